// Stand-in for the Google Cast SDK's com.google.android.gms.cast.MediaMetadata
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). Only the members
// CastHelper uses.
package com.google.android.gms.cast;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "title";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_TRACK_NUMBER = "trackNumber";

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void putInt(String key, int value) {
    }
}
