// Stand-in for com.afollestad:app-theme-engine (not served): only the members this app calls.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps theme values per key (see Config) and paints an activity's bars and toolbar from them.
 */
public final class ATE {

    private ATE() {
    }

    public static Config config(Context context, String key) {
        return new Config(context, key);
    }

    /**
     * Status bar: primary dark colour when coloured, else black; navigation bar the same with its
     * own switch; the toolbar, if the window has one, gets the primary colour when the action bar
     * is coloured.
     */
    public static void apply(Activity activity, String key) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int dark = Config.primaryColorDark(activity, key);
            window.setStatusBarColor(Config.coloredStatusBar(activity, key) ? dark : Color.BLACK);
            window.setNavigationBarColor(Config.coloredNavigationBar(activity, key) ? dark : Color.BLACK);
        }
        if (Config.coloredActionBar(activity, key)) {
            Toolbar toolbar = findToolbar(window.getDecorView());
            if (toolbar != null) toolbar.setBackgroundColor(Config.primaryColor(activity, key));
        }
    }

    public static void apply(Fragment fragment, String key) {
        if (fragment.getActivity() != null) apply(fragment.getActivity(), key);
    }

    /**
     * Themes the activity the view belongs to, if it has one.
     */
    public static void apply(View view, String key) {
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) apply((Activity) context, key);
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) return toolbar;
            }
        }
        return null;
    }
}
