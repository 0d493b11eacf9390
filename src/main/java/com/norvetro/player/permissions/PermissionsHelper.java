/*
 * Wraps the support-library permission calls around static state. init stores the application
 * context for checkPermission, and askForPermission stores the callback. The activity must forward
 * its onRequestPermissionsResult here so that callback is invoked.
 */
package com.norvetro.player.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests; the callback of the last request gets its result.
 */
public class PermissionsHelper {

    private static Context context;
    private static PermissionCallback callback;

    /**
     * Must run before checkPermission, which reads this static context. Keeping the application
     * context avoids holding an activity.
     */
    public static void init(Context context) {
        PermissionsHelper.context = context.getApplicationContext();
    }

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        PermissionsHelper.callback = callback;
        // Every request uses code 1, and the result handler below does not look at the code.
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * All granted calls permissionGranted(), anything else (also an empty result: the request was
     * cancelled) permissionRefused().
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starting from length > 0 makes an empty array count as refused. For example, results
        // {GRANTED, DENIED} set granted to false at the second entry.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) callback.permissionGranted();
        else callback.permissionRefused();
    }
}
