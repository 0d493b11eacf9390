/*
 * Static helpers for activities: they show two informational MaterialDialog boxes with a single OK
 * button and supply the theme engine key.
 */
package com.norvetro.player.utils;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.BuildConfig;
import com.norvetro.player.R;

public class Helpers {

    /**
     * The about dialog: app name and version.
     */
    public static void showAbout(Activity activity) {
        // The version comes from BuildConfig.VERSION_NAME, inserted into the about_version string
        // resource as a format argument.
        new MaterialDialog.Builder(activity)
                .title(R.string.app_name)
                .content(activity.getString(R.string.about_version, BuildConfig.VERSION_NAME))
                .positiveText(R.string.dialog_ok)
                .show();
    }

    /**
     * The privacy policy dialog.
     */
    public static void showPolitic(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.politic_title)
                .content(R.string.politic_text)
                .positiveText(R.string.dialog_ok)
                .show();
    }

    /**
     * The theme engine key every screen uses.
     */
    public static String getATEKey(Context context) {
        // The context is not consulted; every caller gets the same key.
        return "dark_theme";
    }
}
