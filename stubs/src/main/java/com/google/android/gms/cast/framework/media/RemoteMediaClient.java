// Stand-in for the Google Cast SDK's com.google.android.gms.cast.framework.media.RemoteMediaClient
// (the served Cast framework needs Google Play services and AndroidX, which can't run here). It is
// the stand-in Chromecast device: it plays nothing, it keeps what it was last asked to load, so a
// run can read the content address with getMediaInfo().getContentId() and fetch it.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;
    private boolean autoplay;
    private long playPosition;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.playPosition = playPosition;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }
}
