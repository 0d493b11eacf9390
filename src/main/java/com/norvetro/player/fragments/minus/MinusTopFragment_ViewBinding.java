package com.norvetro.player.fragments.minus;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvetro.player.R;
import com.norvetro.player.widgets.BaseRecyclerView;

/**
 * View binder for MinusTopFragment. Each lookup throws if the id is missing from the layout or the view
 * has a different type.
 */
public class MinusTopFragment_ViewBinding implements Unbinder {
  private MinusTopFragment target;

  @UiThread
  public MinusTopFragment_ViewBinding(MinusTopFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", BaseRecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MinusTopFragment target = this.target;
    // A second call throws, since the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.refreshLayout = null;
  }
}
