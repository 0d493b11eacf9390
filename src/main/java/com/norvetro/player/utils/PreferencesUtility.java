/*
 * Wraps the default SharedPreferences behind a lazily created shared instance. getInstance builds
 * it once from the application context, the accessors read and write three keys, and updateService
 * forwards setting changes to MusicService by intent.
 */
package com.norvetro.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.norvetro.player.MusicService;

public class PreferencesUtility {

    private static final String SONG_SORT_ORDER = "song_sort_order";
    private static final String TOGGLE_SHOW_AUTO_PLAYLIST = "toggle_show_auto_playlist";
    private static final String LAST_OPENED_IS_START_PAGE = "last_opened_is_start_page";

    private static PreferencesUtility sInstance;
    private SharedPreferences mPreferences;
    private Context context;

    public PreferencesUtility(final Context context) {
        this.context = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final PreferencesUtility getInstance(final Context context) {
        // The first call creates the instance; later calls return it and ignore their context.
        if (sInstance == null) {
            sInstance = new PreferencesUtility(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The order of the phone's songs (a MediaStore sort order).
     */
    public final String getSongSortOrder() {
        // Falls back to MediaStore's default audio sort order when no order has been saved.
        return mPreferences.getString(SONG_SORT_ORDER, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public void setToggleShowAutoPlaylist(final boolean show) {
        // apply() updates memory at once and writes to disk in the background.
        mPreferences.edit().putBoolean(TOGGLE_SHOW_AUTO_PLAYLIST, show).apply();
    }

    public void setLastOpenedAsStartPagePreference(boolean preference) {
        mPreferences.edit().putBoolean(LAST_OPENED_IS_START_PAGE, preference).apply();
    }

    /**
     * Hands the changed settings ("lockscreen", "xtrack") to the playback service.
     */
    public void updateService(Bundle extras) {
        final Intent intent = new Intent(context, MusicService.class);
        // MusicService recognises this intent by the UPDATE_PREFERENCES action; the extras carry
        // the changed values.
        intent.setAction(MusicService.UPDATE_PREFERENCES);
        intent.putExtras(extras);
        context.startService(intent);
    }
}
