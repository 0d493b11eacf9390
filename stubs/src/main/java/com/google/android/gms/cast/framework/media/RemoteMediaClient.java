// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.media.RemoteMediaClient
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). It is the
// stand-in Chromecast device: it plays nothing and keeps what it was last asked to load, so a run
// can read the content address with getMediaInfo().getContentId() and fetch it.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
