/*
 * Assigns SearchFragment's four bound view fields from views found by id in the inflated layout,
 * and sets them back to null on unbind. ButterKnife.bind in SearchFragment produces this binding.
 * Each lookup throws, naming the field, if its id is missing or the view has another type.
 */
package com.norvetro.player.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvetro.player.R;
import com.norvetro.player.widgets.BaseRecyclerView;

public class SearchFragment_ViewBinding implements Unbinder {
    private SearchFragment target;

    @UiThread
    public SearchFragment_ViewBinding(SearchFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", BaseRecyclerView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.spinnerType = Utils.findRequiredViewAsType(source, R.id.item_type, "field 'spinnerType'", Spinner.class);
        target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchFragment target = this.target;
        // unbind may run only once. Because target is set to null here, a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, the fragment's callbacks see null for these fields. That is why the failure
        // handlers in SearchFragment check refreshLayout.
        target.recyclerView = null;
        target.refreshLayout = null;
        target.spinnerType = null;
        target.searchView = null;
    }
}
