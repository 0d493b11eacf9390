// Stand-in for the StartApp ads SDK's com.startapp.android.publish.adsCommon.StartAppAd (not served
// by any registry reached here). It shows no ad: showAd only logs that an ad would be shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    public static void showAd(Context context) {
        Log.e("tr", "StartAppAd stand-in: showAd");
    }
}
