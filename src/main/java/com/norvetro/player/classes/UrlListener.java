/*
 * Callbacks that report success or failure for a Song.
 */
package com.norvetro.player.classes;

import com.norvetro.player.models.Song;

public interface UrlListener {
    void onSuccess(Song song);
    void onFailure(Song song);
}
