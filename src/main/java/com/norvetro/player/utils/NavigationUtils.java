package com.norvetro.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvetro.player.activities.MainActivity;

public class NavigationUtils {

    /**
     * Opens MainActivity, where the now playing panel is. No extras: extras mean a search launch
     * there.
     */
    public static Intent getNowPlayingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Brings MainActivity forward.
     */
    public static void navigateToNowplaying(Activity context, boolean withAnimations) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
