// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.Session (the served Cast
// framework needs Google Play services and AndroidX, which can't run here): the base type of the
// stand-in CastSession.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
