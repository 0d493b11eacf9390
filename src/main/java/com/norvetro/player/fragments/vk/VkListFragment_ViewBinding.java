/*
 * Carries out ButterKnife's binding for VkListFragment: the constructor looks up the recycler
 * view, the swipe layout and the search view by id in the inflated layout and stores them in the
 * fragment's fields, and unbind sets those fields back to null.
 */
package com.norvetro.player.fragments.vk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvetro.player.R;
import com.norvetro.player.widgets.BaseRecyclerView;

public class VkListFragment_ViewBinding implements Unbinder {
  private VkListFragment target;

  @UiThread
  public VkListFragment_ViewBinding(VkListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if a view is missing or of
    // another type.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", BaseRecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VkListFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.refreshLayout = null;
    target.searchView = null;
  }
}
