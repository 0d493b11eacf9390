// Stand-in for the Google Cast SDK's com.google.android.gms.cast.MediaMetadata (the served Cast
// framework needs Google Play services and AndroidX, which can't run here). Only the members
// CastHelper uses, plus getters so a run can read what was set.
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final String KEY_TITLE = "title";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_TRACK_NUMBER = "trackNumber";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public int getInt(String key) {
        return values.getInt(key);
    }
}
