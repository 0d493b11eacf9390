// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.OptionsProvider (the
// served Cast framework needs Google Play services and AndroidX, which can't run here).
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
