package com.norvetro.player.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastSession;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.cast.CastHelper;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.util.List;

/**
 * Base of the song list adapters: the data set calls and playAll.
 */
public abstract class BaseSongAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract void updateDataSet(List<Song> arraylist);

    public abstract void addDataSet(List<Song> arraylist);

    public abstract void removeSongAt(int i);

    /**
     * With a cast session only selectedSong is cast; otherwise list plays from position. Every
     * caller passes false for startActivity.
     */
    public void playAll(final Activity context, final Song[] list, final int position, long playlistId, final PlayerUtils.IdType playlistType, boolean force, final Song selectedSong,
                        boolean startActivity) {
        CastSession session = ((BaseActivity) context).getCastSession();
        if (session != null) {
            CastHelper.startCasting(session, selectedSong);
        } else {
            MusicPlayer.playAll(context, list, position, -1, PlayerUtils.IdType.NA, false);
        }
    }
}
