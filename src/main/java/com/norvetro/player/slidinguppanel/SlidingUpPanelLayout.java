/*
 * Lays out two children itself. onMeasure gives the content the full height minus a fixed strip,
 * or all of it when the panel is hidden. onLayout places the full-height panel at a top chosen by
 * the current state. State changes go through setState, which re-lays out and reports only 0 or 1
 * to the listener, never an intermediate offset.
 */
package com.norvetro.player.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The first child is the content, the second a bottom panel: collapsed to a strip, expanded over
 * the whole layout, or hidden. A tap on the collapsed panel expands it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Told of the panel's position: 0 collapsed, 1 expanded.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
    }

    private static final int PANEL_HEIGHT_DP = 56;

    private static final int COLLAPSED = 0;
    private static final int EXPANDED = 1;
    private static final int HIDDEN = 2;

    private int mState = COLLAPSED;
    private final int mPanelHeight;
    private View mMainView;
    private View mSlideableView;
    private PanelSlideListener mPanelSlideListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 56dp to pixels, rounded to nearest. At density 3 that is 168 + 0.5, truncated
        // to 168.
        mPanelHeight = (int) (PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is expected to hold at least two children, the content first and the panel
        // second.
        mMainView = getChildAt(0);
        mSlideableView = getChildAt(1);
        mSlideableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == COLLAPSED) {
                    setState(EXPANDED);
                }
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public boolean isPanelHidden() {
        return mState == HIDDEN;
    }

    public boolean isPanelExpanded() {
        return mState == EXPANDED;
    }

    public void hidePanel() {
        // Sets the state directly rather than through setState, so the listener is not told of
        // hiding.
        mState = HIDDEN;
        mSlideableView.setVisibility(GONE);
        requestLayout();
    }

    /**
     * Brings a hidden panel back collapsed; a shown panel stays as it is.
     */
    public void showPanel() {
        if (mState == HIDDEN) {
            mSlideableView.setVisibility(VISIBLE);
            setState(COLLAPSED);
        }
    }

    public void collapsePanel() {
        setState(COLLAPSED);
    }

    private void setState(int state) {
        mState = state;
        requestLayout();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(mSlideableView, state == EXPANDED ? 1f : 0f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // For example, a 1920px-high layout with a 168px strip gives the content 1752px; when
        // hidden, the content takes all 1920px.
        int contentHeight = mState == HIDDEN ? height : height - mPanelHeight;
        mMainView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        // The panel is always measured at the full layout height, so a state change only moves its
        // top.
        mSlideableView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mMainView.layout(0, 0, width, mMainView.getMeasuredHeight());
        int top;
        // Collapsed puts the panel's top at 1752 in the example above, leaving only the strip on
        // screen. Hidden puts it just below the bottom edge.
        if (mState == EXPANDED) {
            top = 0;
        } else if (mState == COLLAPSED) {
            top = height - mPanelHeight;
        } else {
            top = height;
        }
        mSlideableView.layout(0, top, width, top + height);
    }
}
