package com.norvetro.player.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvetro.player.R;

/**
 * View binder for TopTabsFragment. Each lookup throws if the id is missing from the layout or the view
 * has a different type.
 */
public class TopTabsFragment_ViewBinding implements Unbinder {
  private TopTabsFragment target;

  @UiThread
  public TopTabsFragment_ViewBinding(TopTabsFragment target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.item_tab, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopTabsFragment target = this.target;
    // A second call throws, since the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
  }
}
