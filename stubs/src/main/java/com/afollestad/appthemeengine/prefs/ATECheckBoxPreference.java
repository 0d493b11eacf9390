// Stand-in for com.afollestad:app-theme-engine (not served): only the members this app calls.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A plain CheckBoxPreference that a preference XML can name.
 */
public class ATECheckBoxPreference extends CheckBoxPreference {

    public ATECheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
