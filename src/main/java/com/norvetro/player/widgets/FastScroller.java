/*
 * A vertical drag strip that scrolls an attached RecyclerView and shows a text bubble next to its
 * handle. The handle moves by two paths. When the list scrolls on its own, the scroll listener
 * maps the list's scroll offset onto this view's height. When the user touches the strip, the
 * finger's y is mapped onto an item position and the list is scrolled there. The handle's selected
 * state is the flag the two paths share: a press sets it, a release clears it, and while it is set
 * the listener leaves the handle alone. setRecyclerView must be called before the first drag,
 * because moveTo uses the list directly.
 */
package com.norvetro.player.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.player.R;

/**
 * A handle beside a list: dragging it scrolls the list, and a bubble shows the adapter's text
 * (BubbleTextGetter) for the row it points at.
 */
public class FastScroller extends LinearLayout {
    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    /**
     * This view's own height in pixels, kept by onSizeChanged. Both position mappings scale
     * against it, and it stays 0 until the first layout.
     */
    private int height;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the handle is dragged it sets the position itself.
            if (handle.isSelected()) return;
            int offset = recyclerView.computeVerticalScrollOffset();
            // range is the scrollable distance: total content height minus the visible part. For
            // example, offset 1500 of range 3000 with height 600 puts the handle centre at y 300.
            // When the content fits (range 0 or less), the handle is not moved, which also avoids
            // dividing by zero.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            if (range > 0) setBubbleAndHandlePosition(height * (float) offset / range);
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // attachToRoot is true, so the bubble and handle become children of this layout and the
        // finds below search them.
        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);
        bubble = findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
    }

    /**
     * May be called again for the same or another list; the scroll listener moves with it.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaching from the old list stops it moving the handle after a switch. Setting the same
        // list again removes the listener and re-adds it, so it is never registered twice.
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(onScrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(onScrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches in the handle's column start a drag; others reach the list below.
                if (event.getX() < handle.getX()) return false;
                // Selecting the handle marks the drag so onScrolled stops repositioning it.
                // Returning true keeps the following MOVE and UP events coming to this view.
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selection hands handle positioning back to the scroll listener.
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float y) {
        setBubbleAndHandlePosition(y);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int itemCount = adapter.getItemCount();
        // Maps the finger's share of the height onto the items: y 150 of height 600 with 40 items
        // gives 10. A y above the top or below the bottom is clamped to 0 or itemCount - 1 on the
        // next line.
        int position = (int) (y / height * itemCount);
        position = Math.max(0, Math.min(position, itemCount - 1));
        recyclerView.scrollToPosition(position);
        // The bubble text comes from the adapter only when it implements BubbleTextGetter;
        // otherwise the bubble keeps its last text.
        if (adapter instanceof BubbleTextGetter)
            bubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
    }

    private void setBubbleAndHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        // The handle is centred on y but kept inside the view: with height 600 and handle 40, y 10
        // gives 0 and y 590 gives 560.
        handle.setY(Math.max(0, Math.min(y - handleHeight / 2f, height - handleHeight)));
        int bubbleHeight = bubble.getHeight();
        // The bubble's bottom edge sits at y, so it floats above the finger, clamped to the same
        // bounds as the handle.
        bubble.setY(Math.max(0, Math.min(y - bubbleHeight, height - bubbleHeight)));
    }
}
