// Stand-in for com.afollestad:app-theme-engine (not served): only the members this app calls.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps theme values per key (see Config) and colours an activity's status and navigation bars
 * from them.
 */
public final class ATE {

    public static Config config(Context context, String key) {
        return new Config(context, key);
    }

    /**
     * Each bar gets the primary dark colour when its switch is on, else black.
     */
    public static void apply(Activity activity, String key) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int dark = Config.primaryColorDark(activity, key);
        window.setStatusBarColor(Config.coloredStatusBar(activity, key) ? dark : Color.BLACK);
        window.setNavigationBarColor(Config.coloredNavigationBar(activity, key) ? dark : Color.BLACK);
    }

    public static void apply(Fragment fragment, String key) {
        apply(fragment.getActivity(), key);
    }

    /**
     * Views keep their theme's colours.
     */
    public static void apply(View view, String key) {
    }
}
