package com.norvetro.player;

import android.content.Context;
import android.content.Intent;

import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the playback service, which sets mService while it runs.
 */
public class MusicPlayer {

    static MusicService mService;

    /**
     * Starts the service with the list as the new queue, playing the entry at position.
     */
    public static void playAll(final Context context, final Song[] list, int position,
                               final long sourceId, final PlayerUtils.IdType sourceType,
                               final boolean forceShuffle) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(MusicService.PLAY_ALL);
        intent.putExtra("list", list);
        intent.putExtra("position", position);
        intent.putExtra("sourceId", sourceId);
        intent.putExtra("sourceType", sourceType.mId);
        context.startService(intent);
    }

    /**
     * The song being played, or null when nothing is loaded.
     */
    public static Song getCurrentTrack() {
        if (mService != null) {
            return mService.getCurrentSong();
        }
        return null;
    }

    /**
     * The title of the current song, or null when nothing is loaded.
     */
    public static String getTrackName() {
        Song song = getCurrentTrack();
        if (song != null) {
            return song.getTitle();
        }
        return null;
    }

    public static String getArtistName() {
        Song song = getCurrentTrack();
        if (song != null) {
            return song.getArtistName();
        }
        return null;
    }

    /**
     * The local file path of the current song; null when nothing is loaded or it has none.
     */
    public static String getTrackPatch() {
        Song song = getCurrentTrack();
        if (song != null) {
            return song.getPatch();
        }
        return null;
    }

    /**
     * The url of the current queue entry, or an empty string: rows call contains on it.
     */
    public static String getCurrentAudioUrl() {
        if (mService != null) {
            String url = mService.getCurrentUrl();
            if (url != null) {
                return url;
            }
        }
        return "";
    }

    public static boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    public static void playOrPause() {
        if (mService != null) {
            mService.playOrPause();
        }
    }

    public static void next() {
        if (mService != null) {
            mService.next();
        }
    }

    /**
     * A copy of the queue; empty while the service is not running.
     */
    public static List<Song> getQueue() {
        if (mService != null) {
            return mService.getQueue();
        }
        return new ArrayList<>();
    }
}
