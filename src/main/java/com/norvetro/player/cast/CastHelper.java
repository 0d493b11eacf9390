package com.norvetro.player.cast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class CastHelper {

    public static void startCasting(CastSession mCastSession, Song player) {
        String ip = PlayerUtils.getIPAddress(true);
        URL url;
        try {
            url = new URL("http", ip, 8080, "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        String xx = url.toString() + "/song?id=" + player.id;
        CastServer.setSong(player);
        MediaMetadata mediaMetadata = new MediaMetadata(3);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, player.title);
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, player.artistName);
        mediaMetadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, player.trackNumber);
        try {
            MediaInfo mediaInfo = new MediaInfo.Builder(
                    xx)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("audio/mpeg")
                    .setMetadata(mediaMetadata)
                    .setStreamDuration(player.duration)
                    .build();
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            remoteMediaClient.load(mediaInfo, true, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
