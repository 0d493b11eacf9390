/*
 * Keeps the play queue as two lists that are filled in step by the PLAY_ALL command. openCurrent
 * resets the single MediaPlayer, points it at the entry's local file or url and prepares it
 * asynchronously, and onPrepared starts it. When a track completes, next moves mPlayPos forward
 * and opens the following entry until the queue runs out. Each change is announced with the
 * META_CHANGED, PLAYSTATE_CHANGED or QUEUE_CHANGED broadcasts. The service publishes itself
 * through MusicPlayer.mService from onCreate to onDestroy, so the static MusicPlayer calls reach
 * it.
 */
package com.norvetro.player;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norvetro.player.helpers.MusicPlaybackTrack;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the queue from MusicPlayer.playAll (a song's local file when it exists, else its url) and
 * broadcasts each change.
 */
public class MusicService extends Service {

    /**
     * BaseActivity's receiver listens for the first three actions; UPDATE_PREFERENCES and PLAY_ALL
     * are commands that onStartCommand handles.
     */
    public static final String META_CHANGED = "com.norvetro.player.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.norvetro.player.playstatechanged";
    public static final String QUEUE_CHANGED = "com.norvetro.player.queuechanged";
    public static final String UPDATE_PREFERENCES = "com.norvetro.player.updatepreferences";
    public static final String PLAY_ALL = "com.norvetro.player.playall";

    private MediaPlayer mPlayer;
    private MediaSessionCompat mSession;

    // The queue entries and the songs they were made from, index for index.
    private final List<MusicPlaybackTrack> mPlaylist = new ArrayList<>();
    private final List<Song> mSongs = new ArrayList<>();
    /**
     * -1 means no entry is loaded; getCurrentSong and getCurrentUrl return null for any index
     * outside 0..size-1.
     */
    private int mPlayPos = -1;
    /**
     * False from openCurrent's reset until onPrepared; isPlaying and playOrPause check it so they
     * never ask an unprepared player to start or pause.
     */
    private boolean mPrepared;

    /**
     * Read from preferences in onCreate (default true), then replaced by the "lockscreen" extra of
     * an UPDATE_PREFERENCES command.
     */
    private boolean mShowAlbumArtOnLockscreen;
    private boolean mActivateXTrackSelector;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the running instance through the static
        // MusicPlayer.mService instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mShowAlbumArtOnLockscreen = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("show_albumart_lockscreen", true);

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setActive(true);

        mPlayer = new MediaPlayer();
        // prepareAsync finishes here: the flag is set before start, and PLAYSTATE_CHANGED lets the
        // screens switch their play/pause icons.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mp.start();
                sendBroadcast(new Intent(PLAYSTATE_CHANGED));
            }
        });
        // Also called after an error, so a broken entry is skipped too.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                next();
            }
        });

        // Until this runs, MusicPlayer's getters return null, false or an empty queue.
        MusicPlayer.mService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (PLAY_ALL.equals(action)) {
            // Each element is cast to Song below, so the array must come from MusicPlayer.playAll.
            Parcelable[] list = intent.getParcelableArrayExtra("list");
            long sourceId = intent.getLongExtra("sourceId", -1);
            PlayerUtils.IdType sourceType = PlayerUtils.IdType.getTypeById(intent.getIntExtra("sourceType", 0));
            // Both lists are cleared first, so a new PLAY_ALL replaces the queue rather than
            // appending to it.
            mSongs.clear();
            mPlaylist.clear();
            for (int i = 0; i < list.length; i++) {
                Song song = (Song) list[i];
                mSongs.add(song);
                // Each track keeps its index i and the caller's source id and type; mSongs index i
                // is the same song.
                mPlaylist.add(new MusicPlaybackTrack(song.getId(), song.getUrl(), sourceId, sourceType, i));
            }
            // The VK screens pass their row's position with a one-song list: that song plays.
            mPlayPos = Math.min(intent.getIntExtra("position", 0), list.length - 1);
            // QUEUE_CHANGED goes out before openCurrent, whose broadcasts then report the new
            // track.
            sendBroadcast(new Intent(QUEUE_CHANGED));
            openCurrent();
        } else if (UPDATE_PREFERENCES.equals(action)) {
            Bundle extras = intent.getExtras();
            // Each key defaults to its current value, so an intent that carries only one key
            // leaves the other setting unchanged.
            mShowAlbumArtOnLockscreen = extras.getBoolean("lockscreen", mShowAlbumArtOnLockscreen);
            mActivateXTrackSelector = extras.getBoolean("xtrack", mActivateXTrackSelector);
            // updateMediaSession reads the current song's fields, so it runs only while an entry
            // is loaded.
            if (getCurrentSong() != null) {
                updateMediaSession();
            }
        }
        // If the process is killed, the service is not recreated, so the queue is not restored.
        return START_NOT_STICKY;
    }

    /**
     * Loads the entry at mPlayPos; it starts once prepared.
     */
    private void openCurrent() {
        // Requires mPlayPos to be a valid index into mSongs.
        Song song = mSongs.get(mPlayPos);
        String source = song.getUrl();
        // A path is used only when it is non-empty and the file exists; e.g. a path to a deleted
        // file falls back to the url.
        if (!TextUtils.isEmpty(song.getPatch()) && new File(song.getPatch()).exists()) {
            source = song.getPatch();
        }
        // Cleared before reset, so isPlaying and playOrPause leave the player alone until
        // onPrepared sets it again.
        mPrepared = false;
        mPlayer.reset();
        try {
            mPlayer.setDataSource(source);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // A failing source is only logged; the metadata update and broadcasts below still run.
            Log.e("tr", "open " + source + " " + e);
        }
        // These run right away, before preparation ends, so this PLAYSTATE_CHANGED reports not
        // playing.
        updateMediaSession();
        sendBroadcast(new Intent(META_CHANGED));
        sendBroadcast(new Intent(PLAYSTATE_CHANGED));
    }

    /**
     * Title, artist and duration go to the media session; the album art only while the lock screen
     * switch is on.
     */
    private void updateMediaSession() {
        final Song song = getCurrentSong();
        // The builder is final so the image listener can add the art to the same metadata and
        // publish it again.
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration);
        mSession.setMetadata(builder.build());
        if (mShowAlbumArtOnLockscreen && !TextUtils.isEmpty(song.getImage())) {
            ImageLoader.getInstance().loadImage(song.getImage(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The track may have changed while the image was loading.
                    if (song == getCurrentSong() && mShowAlbumArtOnLockscreen) {
                        // Title, artist and duration stay in the builder, so republishing keeps
                        // them alongside the art.
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, loadedImage);
                        mSession.setMetadata(builder.build());
                    }
                }
            });
        }
    }

    Song getCurrentSong() {
        if (mPlayPos >= 0 && mPlayPos < mSongs.size()) {
            return mSongs.get(mPlayPos);
        }
        return null;
    }

    String getCurrentUrl() {
        if (mPlayPos >= 0 && mPlayPos < mPlaylist.size()) {
            return mPlaylist.get(mPlayPos).mUrl;
        }
        return null;
    }

    List<Song> getQueue() {
        // A copy, so callers cannot change the queue that mPlayPos indexes.
        return new ArrayList<>(mSongs);
    }

    boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    void playOrPause() {
        // Taps before preparation ends do nothing and send no broadcast.
        if (!mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        sendBroadcast(new Intent(PLAYSTATE_CHANGED));
    }

    /**
     * Moves to the next entry; after the last one playback stays stopped and that is broadcast.
     */
    void next() {
        // Example: with 3 songs and mPlayPos 2, 3 < 3 fails, so the position stays at 2 and only
        // PLAYSTATE_CHANGED is sent.
        if (mPlayPos + 1 < mSongs.size()) {
            mPlayPos++;
            openCurrent();
        } else {
            sendBroadcast(new Intent(PLAYSTATE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the static calls stop reaching this service before its player and
        // session are released.
        MusicPlayer.mService = null;
        mPlayer.release();
        mSession.release();
        // The action is built from the package name and is not among those that BaseActivity's
        // receiver filters for.
        sendBroadcast(new Intent(getPackageName() + ".music.service.destroy"));
        super.onDestroy();
    }
}
