/*
 * Keeps an optional empty view in step with the adapter. setAdapter and setEmptyView both run
 * checkIfEmpty, and a data observer re-runs it when the adapter reports a full data change.
 */
package com.norvetro.player.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A RecyclerView that shows an empty view with the caller's text while it has no rows.
 */
public class BaseRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Only onChanged is overridden, so only notifyDataSetChanged updates the empty view;
     * item-range notifications leave it as it was.
     */
    private AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }
    };

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering from the old adapter stops its later changes from toggling this view's
        // empty view.
        if (oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(emptyObserver);
        checkIfEmpty();
    }

    public void setEmptyView(Context context, View emptyView, String text) {
        // The view must be a TextView, since the text is set on it through a cast.
        this.emptyView = emptyView;
        ((TextView) emptyView).setText(text);
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (emptyView == null) return;
        // No adapter counts as empty, as does an item count of zero.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
