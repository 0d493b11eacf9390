// Stand-in for Yandex Metrica's com.yandex.metrica.YandexMetrica. The served
// com.yandex.android:mobmetricalib is an Android library with Google Play services parts that could
// not be checked under Robolectric here in time, so this plain stand-in sends nothing: it only
// logs the calls the app makes.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.e("tr", "YandexMetrica stand-in: activate");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.e("tr", "YandexMetrica stand-in: enableActivityAutoTracking");
    }

    public static void reportEvent(String eventName) {
        Log.e("tr", "YandexMetrica stand-in: event " + eventName);
    }
}
