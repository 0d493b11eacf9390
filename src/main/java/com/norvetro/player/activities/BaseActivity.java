/*
 * Keeps one receiver for the service's three broadcasts and for download progress, from onCreate
 * to onDestroy. It passes each event on to the screens registered as MusicStateListener, and a
 * track or play-state change also refreshes the quick controls. The quick controls are inflated
 * later by initQuickControls and read the current track through MusicPlayer's static calls. Cast
 * support is checked once in onCreate. When it is available, a session listener is attached only
 * between onResume and onPause, and the session it tracks starts or stops CastServer.
 */
package com.norvetro.player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.MusicService;
import com.norvetro.player.R;
import com.norvetro.player.cast.CastServer;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Download;
import com.norvetro.player.models.Song;
import com.norvetro.player.slidinguppanel.SlidingUpPanelLayout;
import com.norvetro.player.utils.Utils;

import java.util.ArrayList;

/**
 * Passes the playback service's broadcasts and finished downloads to the screens and quick
 * controls; holds the cast session and runs the cast song server while it lasts.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The default shared preferences, loaded in onCreate for subclasses to use.
     */
    protected SharedPreferences preferences;
    /**
     * Set once in onCreate; every call on mSessionManager is guarded by it, since the manager is
     * null when the cast context failed.
     */
    protected boolean playServicesAvailable;

    /**
     * Only added to and never removed; a listener registered twice is told twice.
     */
    private final ArrayList<MusicStateListener> mMusicStateListener = new ArrayList<>();
    private PlaybackStatus mPlaybackStatus;

    private SessionManager mSessionManager;
    /**
     * Null whenever no cast session is active; updated by onResume and the session listener.
     */
    private CastSession mCastSession;

    /**
     * Null until initQuickControls' onPostExecute inflates it; updateQuickControls and the slide
     * listener do nothing until then.
     */
    private View mQuickControls;

    private final SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Starting and resuming a session do the same three steps; the ended callback undoes
            // them.
            mCastSession = session;
            CastServer.startServer();
            showCastMiniController();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The remaining callbacks are empty, so a failed start or a suspension leaves
            // mCastSession and the server as they were.
            mCastSession = null;
            CastServer.stopServer();
            hideCastMiniController();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            mCastSession = session;
            CastServer.startServer();
            showCastMiniController();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Without an options provider in the manifest the cast context throws.
        try {
            // Throws when cast is not set up; the catch below turns that into
            // playServicesAvailable = false.
            mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
            playServicesAvailable = true;
        } catch (Exception e) {
            playServicesAvailable = false;
        }

        // Registered here and unregistered in onDestroy, so broadcasts keep arriving while the
        // activity is paused.
        mPlaybackStatus = new PlaybackStatus();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.META_CHANGED);
        filter.addAction(MusicService.PLAYSTATE_CHANGED);
        filter.addAction(MusicService.QUEUE_CHANGED);
        // The download progress action; PlaybackStatus reloads the screens when its progress
        // reaches 100.
        filter.addAction("message_progress");
        registerReceiver(mPlaybackStatus, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playServicesAvailable) {
            // Reread on resume because the listener is detached while paused and misses any change
            // in that time.
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playServicesAvailable) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in onCreate.
        unregisterReceiver(mPlaybackStatus);
        super.onDestroy();
    }

    /**
     * Each screen registers itself here to be told of player changes.
     */
    public void setMusicStateListenerListener(final MusicStateListener status) {
        mMusicStateListener.add(status);
    }

    /**
     * The track or the play state changed.
     */
    public void onMetaChanged() {
        // The quick controls update before the listeners are told.
        updateQuickControls();
        for (final MusicStateListener listener : mMusicStateListener) {
            listener.onMetaChanged();
        }
    }

    private void onPlaylistChanged() {
        for (final MusicStateListener listener : mMusicStateListener) {
            listener.onPlaylistChanged();
        }
    }

    private void restartLoader() {
        for (final MusicStateListener listener : mMusicStateListener) {
            listener.restartLoader();
        }
    }

    /**
     * BaseSongAdapter casts instead of playing locally when this is non-null.
     */
    public CastSession getCastSession() {
        return mCastSession;
    }

    /**
     * Empty hooks that subclasses may override to show or hide a cast controller.
     */
    public void showCastMiniController() {
    }

    public void hideCastMiniController() {
    }

    /**
     * As the panel opens, the large art in the quick controls fades in and the small one out.
     */
    public void setPanelSlideListeners(SlidingUpPanelLayout panelLayout) {
        panelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Example: slideOffset 0 (collapsed) gives the small art alpha 1 and the big art
                // alpha 0; at 0.5 both are at half.
                if (mQuickControls != null) {
                    mQuickControls.findViewById(R.id.quick_art).setAlpha(1 - slideOffset);
                    mQuickControls.findViewById(R.id.quick_art_big).setAlpha(slideOffset);
                }
            }
        });
    }

    private void updateQuickControls() {
        if (mQuickControls == null) {
            return;
        }
        ((TextView) mQuickControls.findViewById(R.id.quick_title)).setText(MusicPlayer.getTrackName());
        ((TextView) mQuickControls.findViewById(R.id.quick_artist)).setText(MusicPlayer.getArtistName());
        // With nothing loaded, title, artist and image are all null.
        Song song = MusicPlayer.getCurrentTrack();
        String image = song != null ? song.getImage() : null;
        ImageLoader.getInstance().displayImage(image, (ImageView) mQuickControls.findViewById(R.id.quick_art),
                Utils.getOptions(R.mipmap.music_note_white));
        ImageLoader.getInstance().displayImage(image, (ImageView) mQuickControls.findViewById(R.id.quick_art_big),
                Utils.getOptions(R.mipmap.music_note_white));
        ((ImageView) mQuickControls.findViewById(R.id.quick_play_pause)).setImageResource(MusicPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * Puts the quick controls (art, title, artist, play/pause, next) into the sliding panel.
     */
    public class initQuickControls extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Nothing runs in the background; the task only defers the inflation in onPostExecute
            // to the main thread.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The subclass layout must contain quickcontrols_container.
            ViewGroup container = findViewById(R.id.quickcontrols_container);
            mQuickControls = getLayoutInflater().inflate(R.layout.fragment_quick_controls, container, false);
            container.addView(mQuickControls);
            mQuickControls.findViewById(R.id.quick_play_pause).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicPlayer.playOrPause();
                }
            });
            mQuickControls.findViewById(R.id.quick_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicPlayer.next();
                }
            });
            // Filled at once instead of waiting for the next broadcast.
            updateQuickControls();
        }
    }

    /**
     * Receives the playback service's broadcasts.
     */
    private class PlaybackStatus extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // META_CHANGED and PLAYSTATE_CHANGED both refresh the rows and the quick controls; a
            // finished download (DownloadService's progress 100) reloads the screens.
            if (MusicService.QUEUE_CHANGED.equals(intent.getAction())) {
                onPlaylistChanged();
            } else if ("message_progress".equals(intent.getAction())) {
                // Progress below 100 is ignored; only a finished download triggers restartLoader.
                Download download = intent.getParcelableExtra("download");
                if (download.getProgress() == 100) {
                    restartLoader();
                }
            } else {
                // Any other action in the filter lands here, that is, META_CHANGED and
                // PLAYSTATE_CHANGED.
                onMetaChanged();
            }
        }
    }
}
