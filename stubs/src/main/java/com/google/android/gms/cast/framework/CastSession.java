// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.CastSession (the served
// Cast framework needs Google Play services and AndroidX, which can't run here). A run creates one
// with `new CastSession()` and starts it through SessionManager.startSession; its stand-in device
// (RemoteMediaClient) keeps what it was asked to load.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
