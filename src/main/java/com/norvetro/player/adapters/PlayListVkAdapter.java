/*
 * Lists online playlists, each row holding a nested list of songs. The nested list is shown in
 * full when the row is selected and expanded, or reduced to the current track when collapsed. A
 * row whose song list is still null is loaded on demand: tapping it hands the playlist to the
 * PlayListTrackListener instead of expanding it. Each bind builds a new SongsListAdapter and gives
 * it the VkClickListener and the playlist id. playAll plays a song array locally, or casts the
 * chosen song when the host BaseActivity has an active cast session.
 */
package com.norvetro.player.adapters;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastSession;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.cast.CastHelper;
import com.norvetro.player.dataloaders.PlaylistSongLoader;
import com.norvetro.player.dialogs.RenamePlayListDialog;
import com.norvetro.player.models.PlayListVk;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.NavigationUtils;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.widgets.BaseRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PlayListVkAdapter extends RecyclerView.Adapter<PlayListVkAdapter.ItemHolder> {

    /**
     * Selected row index, -1 at start. Every row other than this one is drawn collapsed, whatever
     * its own expand flag says.
     */
    private int selectPosition = -1;

    public PlayListTrackListener getListTrackListener() {
        return listTrackListener;
    }

    public void setListTrackListener(PlayListTrackListener listTrackListener) {
        this.listTrackListener = listTrackListener;
    }

    /**
     * Needed before tapping a playlist whose songs are not loaded yet, because it is called
     * without a null check.
     */
    private PlayListTrackListener listTrackListener;

    public SongsListAdapter.VkClickListener getListener() {
        return listener;
    }

    public void setListener(SongsListAdapter.VkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PlayListVkAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_folder, parent, false);
        return new PlayListVkAdapter.ItemHolder(v);
    }


    private AppCompatActivity mContext;
    /**
     * Handed to each inner adapter on bind; changing it affects a row only after that row is
     * rebound.
     */
    private SongsListAdapter.VkClickListener listener;

    /**
     * Stores the list reference given by the caller.
     */
    public PlayListVkAdapter(AppCompatActivity context, List<PlayListVk> arraylist) {
        this.arraylist = arraylist;
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(PlayListVkAdapter.ItemHolder holder, final int position) {

        final PlayListVk localItem = arraylist.get(position);

        // All playlist rows share one fixed icon. The patch view is left untouched here.
        holder.image.setImageResource(R.drawable.ic_playlist_play_white_24dp);

        holder.title.setText(localItem.getName());

        // Built anew on every bind, so the nested list keeps no state from earlier binds of this
        // holder.
        SongsListAdapter adapter = new SongsListAdapter(mContext, true);
        holder.recyclerView.setAdapter(adapter);
        adapter.setListener(listener);
        adapter.setPlaylistId(localItem.getPlaylist());

        // The full song list is shown only for the selected row whose expand flag is set.
        if (selectPosition == position && localItem.isExpand()) {
            adapter.setExpand(true);
            adapter.updateDataSet(localItem.getList());
        } else {
            // Collapsed: show only the currently playing track, if it belongs to this list
            Song currentTrack = MusicPlayer.getCurrentTrack();
            // The null check on the list covers playlists not yet loaded. Otherwise the first song
            // whose patch (or, failing that, URL) equals the current track's non-empty value
            // becomes a one-song list. With no match, the inner adapter is left without data from
            // this bind.
            if (currentTrack != null && localItem.getList() != null) {
                for (Song item : localItem.getList()) {
                    if (!TextUtils.isEmpty(currentTrack.getPatch()) && currentTrack.getPatch().equals(item.getPatch())) {
                        List<Song> list = new ArrayList<>();
                        list.add(item);
                        adapter.setExpand(false);
                        adapter.updateDataSet(list);
                        break;
                    } else if (!TextUtils.isEmpty(currentTrack.getUrl()) && currentTrack.getUrl().equals(item.getUrl())) {
                        List<Song> list = new ArrayList<>();
                        list.add(item);
                        adapter.setExpand(false);
                        adapter.updateDataSet(list);
                        break;
                    }

                }
            }
        }

        // Selection is recorded in both branches. Example: row 2 has no songs yet, so
        // selectPosition becomes 2 and the listener is asked to fetch them. This path does not
        // touch the expand flag. Once a list exists, a tap toggles the flag and rebinds all rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localItem.getList() == null) {
                    selectPosition = position;
                    listTrackListener.getPlayList(localItem);
                } else {
                    selectPosition = position;
                    localItem.setExpand(!localItem.isExpand());
                    notifyDataSetChanged();
                }
            }
        });
        // The menu button is hidden on these rows.
        holder.itemPopup.setVisibility(View.GONE);
        holder.itemPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Rename, clear and delete all act on the row's playlist id. Returning
                        // false marks the click as not consumed.
                        switch (item.getItemId()) {
                            case R.id.action_rename_playlist:
                                RenamePlayListDialog
                                        .newInstance(localItem.getPlaylist())
                                        .show(mContext.getSupportFragmentManager(), "RENAME_PLAYLIST");
                                break;
                            case R.id.action_clear_auto_playlist:
                                PlaylistSongLoader.clearPlaylist(mContext, localItem.getPlaylist());
                                break;
                            case R.id.action_delete_playlist:
                                PlaylistSongLoader
                                        .removePlaylist(mContext, localItem.getPlaylist());
                                break;
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_playlist_detail);

                popup.show();
            }
        });
    }


    @Override
    public int getItemCount() {
        // No list means zero rows.
        return null != arraylist ? arraylist.size() : 0;
    }

    private List<PlayListVk> arraylist;

    /**
     * Replaces the list reference and rebinds every row; selectPosition is not reset.
     */
    public void updateDataSet(List<PlayListVk> data) {
        this.arraylist = data;
        notifyDataSetChanged();
    }

    /**
     * Casting takes priority. When the context is a BaseActivity with a cast session, only
     * selectedSong is cast and startActivity is forced off. Otherwise the array plays through
     * MusicPlayer.playAll from the given position with id -1 and IdType.NA. The now-playing screen
     * then opens if startActivity is true.
     */
    @SuppressWarnings("deprecation")
    public void playAll(final Activity context, final Song[] list, final int position, long playlistId, final PlayerUtils.IdType playlistType, boolean force, final Song selectedSong,
                        boolean startActivity) {
        if (context instanceof BaseActivity) {
            CastSession session = ((BaseActivity) context).getCastSession();
            if (session != null) {
                startActivity = false;
                CastHelper.startCasting(session, selectedSong);
            } else {
                MusicPlayer.playAll(context, list, position, -1, PlayerUtils.IdType.NA, false);
            }
        } else {
            MusicPlayer.playAll(context, list, position, -1, PlayerUtils.IdType.NA, false);
        }
        if (startActivity) {
            NavigationUtils.navigateToNowplaying(context, true);
        }
    }

    /**
     * Binds the row's views once. The nested recycler's vertical LinearLayoutManager is built from
     * the activity stored in the outer adapter.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        protected TextView title;
        protected TextView patch;
        protected ImageView image;
        protected ImageView itemPopup;
        private BaseRecyclerView recyclerView;

        public ItemHolder(View view) {
            super(view);

            this.title = view.findViewById(R.id.folder_title);
            this.patch = view.findViewById(R.id.folder_patch);
            this.image = view.findViewById(R.id.folder_icon);
            this.itemPopup = view.findViewById(R.id.item_popup);

            recyclerView = itemView.findViewById(R.id.folder_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        }
    }


    /**
     * Asked to fetch the songs of a playlist row that was tapped while its list was null.
     */
    public interface PlayListTrackListener {
        void getPlayList(PlayListVk item);
    }
}
