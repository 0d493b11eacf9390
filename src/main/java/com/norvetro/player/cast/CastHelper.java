/*
 * Starts a song on a Cast receiver by pointing it at an HTTP URL on port 8080 of the address from
 * PlayerUtils.getIPAddress. It hands the song to CastServer, then loads music-track metadata and
 * that URL into the session's remote media client as a buffered audio/mpeg stream. If the URL
 * cannot be built, nothing is set or loaded.
 */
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

    public static void startCasting(CastSession castSession, Song song) {
        String ip = PlayerUtils.getIPAddress(true);
        URL url;
        try {
            url = new URL("http", ip, 8080, "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        // With song id 42 the URL ends in :8080/song?id=42, since the empty file part adds no
        // path.
        String songUrl = url.toString() + "/song?id=" + song.id;
        // Set before load is called.
        CastServer.setSong(song);
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, song.title);
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, song.artistName);
        mediaMetadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, song.trackNumber);
        try {
            MediaInfo mediaInfo = new MediaInfo.Builder(
                    songUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("audio/mpeg")
                    .setMetadata(mediaMetadata)
                    .setStreamDuration(song.duration)
                    .build();
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            // Autoplay is on and playback starts at position 0. A missing client or a build error
            // is only logged.
            remoteMediaClient.load(mediaInfo, true, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
