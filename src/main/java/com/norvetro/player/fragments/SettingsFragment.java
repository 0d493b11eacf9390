/*
 * Builds the settings screen from an XML preference resource and wires several of its entries to
 * side effects. onCreate loads the preferences, fetches the shared PreferencesUtility, looks up
 * the lockscreen and track-selector switches and attaches listeners that forward each new boolean
 * to the playback service through updateService. Once the view exists, invalidateSettings reads
 * the theme key from the hosting SettingsActivity, syncs the two bar-colouring checkboxes with the
 * stored ATE config, and then the theme is applied to the view. The host activity must be a
 * SettingsActivity, or the cast in invalidateSettings fails.
 */
package com.norvetro.player.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;

import com.afollestad.appthemeengine.ATE;
import com.afollestad.appthemeengine.Config;
import com.afollestad.appthemeengine.prefs.ATECheckBoxPreference;
import com.norvetro.player.R;
import com.norvetro.player.activities.SettingsActivity;
import com.norvetro.player.utils.PreferencesUtility;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TOGGLE_SYSTEM_ANIMATIONS = "toggle_system_animations";

    private static final String TOGGLE_ANIMATIONS = "toggle_animations";
    /**
     * Preference keys; they must match the keys in the preferences XML, since findPreference looks
     * entries up by these exact strings.
     */
    private static final String XPOSED = "toggle_xposed_trackselector";
    private static final String LOCKSCREEN = "show_albumart_lockscreen";
    private static final String NOW_PLAYING_SELECTOR = "now_playing_selector";

    private static final String KEY_SOURCE = "preference_source";
    private static final String KEY_THEME = "theme_preference";
    private static final String LASTFM_LOGIN = "lastfm_login";

    private static final String KEY_ABOUT = "preference_about";

    private static final String KEY_START_PAGE = "start_page_preference";

    private Preference lockscreen;
    private Preference xposed;
    private Preference lastFMlogin;
    private Preference nowPlayingSelector;
    private SwitchPreference toggleAnimations;
    private ListPreference themePreference;

    private PreferencesUtility mPreferences;

    private boolean lastFMlogedin;

    /**
     * Theme key from SettingsActivity; set by invalidateSettings and read by ATE.apply and both
     * checkbox listeners, so it has to be filled before the theme is applied.
     */
    private String mAteKey;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy must be inflated first; findPreference below finds entries only after this
        // call.
        addPreferencesFromResource(R.xml.preferences);

        mPreferences = PreferencesUtility.getInstance(getActivity());

        // Both results are dereferenced in setPreferenceClickListeners, so a key missing from the
        // XML would throw there.
        lockscreen = findPreference(LOCKSCREEN);
        xposed = findPreference(XPOSED);

        setPreferenceClickListeners();
    }


    private void setPreferenceClickListeners() {

        // Runs on every onCreate, so this flag is written as true each time the settings screen is
        // created.
        mPreferences.setLastOpenedAsStartPagePreference(true);


        lockscreen
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        // The bundle carries only the changed flag, for example lockscreen=false,
                        // to the service; returning true lets the framework store the new value.
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("lockscreen", (Boolean) newValue);
                        mPreferences.updateService(bundle);
                        return true;
                    }
                });
        xposed
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("xtrack", (Boolean) newValue);
                        mPreferences.updateService(bundle);
                        return true;
                    }
                });
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: invalidateSettings sets mAteKey before ATE.apply uses it.
        invalidateSettings();
        ATE.apply(view, mAteKey);
    }

    /**
     * Re-reads the theme key on each call and resets both checkboxes from Config, so they show the
     * currently stored theme state.
     */
    public void invalidateSettings() {
        mAteKey = ((SettingsActivity) getActivity()).getATEKey();

        ATECheckBoxPreference coloredStatusBar = (ATECheckBoxPreference) findPreference("colored_status_bar");
        ATECheckBoxPreference coloredNavigationBar = (ATECheckBoxPreference) findPreference("colored_nav_bar");

        // The checked state comes from the ATE config for the current key; each toggle then writes
        // back through ATE.config(...).apply, which stores the value and reapplies it to the
        // activity.
        coloredStatusBar.setChecked(Config.coloredStatusBar(getActivity(), mAteKey));
        coloredStatusBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ATE.config(getActivity(), mAteKey).coloredStatusBar(((Boolean) newValue)).apply(getActivity());
                return true;
            }
        });

        coloredNavigationBar.setChecked(Config.coloredNavigationBar(getActivity(), mAteKey));
        coloredNavigationBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ATE.config(getActivity(), mAteKey).coloredNavigationBar(((Boolean) newValue)).apply(getActivity());
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
