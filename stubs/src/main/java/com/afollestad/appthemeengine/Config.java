// Stand-in for com.afollestad:app-theme-engine (not served): only the members this app calls.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

/**
 * The theme values of one key, kept in the SharedPreferences file "[[ate]]" + key. The chained
 * setters collect changes; commit() saves them, apply(Activity) saves them and themes the
 * activity. Values that nothing here reads are not kept.
 */
public final class Config {

    private static final String PRIMARY_COLOR_DARK = "primary_color_dark";
    private static final String ACCENT_COLOR = "accent_color";
    private static final String COLORED_STATUS_BAR = "colored_status_bar";
    private static final String COLORED_NAV_BAR = "colored_nav_bar";

    private final Context context;
    private final String key;
    private final SharedPreferences.Editor editor;

    Config(Context context, String key) {
        this.context = context;
        this.key = key;
        this.editor = prefs(context, key).edit();
    }

    private static SharedPreferences prefs(Context context, String key) {
        return context.getSharedPreferences("[[ate]]" + key, Context.MODE_PRIVATE);
    }

    /**
     * Ignores its argument and saves nothing, unlike the library's Config, which keeps the value
     * for the theme; coloredActionBar, primaryColorRes and usingMaterialDialogs below do the same.
     */
    public Config activityTheme(int themeRes) {
        return this;
    }

    public Config coloredActionBar(boolean colored) {
        return this;
    }

    public Config primaryColorRes(int colorRes) {
        return this;
    }

    public Config primaryColorDarkRes(int colorRes) {
        editor.putInt(PRIMARY_COLOR_DARK, ContextCompat.getColor(context, colorRes));
        return this;
    }

    public Config accentColorRes(int colorRes) {
        editor.putInt(ACCENT_COLOR, ContextCompat.getColor(context, colorRes));
        return this;
    }

    public Config coloredStatusBar(boolean colored) {
        editor.putBoolean(COLORED_STATUS_BAR, colored);
        return this;
    }

    public Config coloredNavigationBar(boolean colored) {
        editor.putBoolean(COLORED_NAV_BAR, colored);
        return this;
    }

    public Config usingMaterialDialogs(boolean using) {
        return this;
    }

    public void commit() {
        editor.commit();
    }

    public void apply(Activity activity) {
        commit();
        ATE.apply(activity, key);
    }

    public static int accentColor(Context context, String key) {
        return prefs(context, key).getInt(ACCENT_COLOR, Color.parseColor("#FF9800"));
    }

    /**
     * The theme's android:textColorPrimary.
     */
    public static int textColorPrimary(Context context, String key) {
        return themeColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's android:textColorSecondary.
     */
    public static int textColorSecondary(Context context, String key) {
        return themeColor(context, android.R.attr.textColorSecondary, Color.LTGRAY);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    public static boolean coloredStatusBar(Context context, String key) {
        return prefs(context, key).getBoolean(COLORED_STATUS_BAR, true);
    }

    public static boolean coloredNavigationBar(Context context, String key) {
        return prefs(context, key).getBoolean(COLORED_NAV_BAR, false);
    }

    static int primaryColorDark(Context context, String key) {
        return prefs(context, key).getInt(PRIMARY_COLOR_DARK, Color.parseColor("#263238"));
    }
}
