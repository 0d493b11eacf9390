// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.media.MediaIntentReceiver
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). Only
// the two action names CastOptionsProvider puts in the notification options.
package com.google.android.gms.cast.framework.media;

public class MediaIntentReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "stand-in.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP_CASTING = "stand-in.STOP_CASTING";
}
