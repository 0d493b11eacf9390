// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.SessionProvider (the
// served Cast framework needs Google Play services and AndroidX, which can't run here). The app
// only names the type; the stand-in has no other session kinds.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
