// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.CastContext (the served
// Cast framework needs Google Play services and AndroidX, which can't run here). As the real one,
// getSharedInstance reads the options provider named by the manifest meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, creates it and asks it for
// the CastOptions; with no provider named it throws. One instance is kept per application.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    private static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context applicationContext;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            getOptionsProvider(applicationContext).getCastOptions(applicationContext);
            instance = new CastContext(applicationContext);
        }
        return instance;
    }

    private static OptionsProvider getOptionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                className = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the manifest meta-data", e);
        }
        if (className == null) {
            throw new IllegalStateException("No options provider is named by the manifest meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
        }
        try {
            return (OptionsProvider) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the options provider " + className, e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
