package com.norvetro.player.listeners;

/**
 * Screens register themselves with BaseActivity.setMusicStateListenerListener and are told of
 * player changes through these calls.
 */
public interface MusicStateListener {

    /**
     * Reloads the screen's own data.
     */
    void restartLoader();

    /**
     * Called when the play queue changes.
     */
    void onPlaylistChanged();

    /**
     * Called when the current track or the play state changes.
     */
    void onMetaChanged();
}
