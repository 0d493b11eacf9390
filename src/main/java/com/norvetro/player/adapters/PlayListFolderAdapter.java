/*
 * Shows song folders as rows, each with a nested list of songs. The nested list is either the
 * folder's full list or, when collapsed, only the track now playing if the folder holds it. Every
 * bind makes a new SongsListAdapter for the row and feeds it the matching songs. Tapping a row
 * flips its expand flag, marks it as the selected row and rebinds all rows, so only the selected
 * row can appear expanded. The popup menu renames, clears or removes the playlist whose id the
 * folder carries.
 */
package com.norvetro.player.adapters;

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

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.dataloaders.PlaylistSongLoader;
import com.norvetro.player.dialogs.RenamePlayListDialog;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.widgets.BaseRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PlayListFolderAdapter extends RecyclerView.Adapter<PlayListFolderAdapter.ItemHolder> {
    /**
     * -1 until a row is tapped; a row's stored expand flag counts only while that row is this
     * index. Example: expand row 0, then tap row 3. Row 0 keeps its flag but is drawn collapsed.
     * Tapping row 0 again clears the flag, so a second tap is needed to reopen it.
     */
    private int selectPosition = -1;

    @Override
    public PlayListFolderAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_folder, parent, false);
        return new PlayListFolderAdapter.ItemHolder(v);
    }


    private AppCompatActivity mContext;

    /**
     * Holds the caller's list by reference.
     */
    public PlayListFolderAdapter(AppCompatActivity context, List<SongFolder> arraylist) {
        this.arraylist = arraylist;
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(PlayListFolderAdapter.ItemHolder holder, final int position) {

        final SongFolder localItem = arraylist.get(position);

        // Every folder row gets the same fixed playlist icon.
        holder.image.setImageResource(R.drawable.ic_playlist_play_white_24dp);

        holder.title.setText(localItem.getName());
        // The second text line shows the folder's patch value.
        holder.patch.setText(localItem.getPatch());

        // No VkClickListener is given to this inner adapter, unlike in the other two adapters.
        SongsListAdapter adapter = new SongsListAdapter(mContext, true);
        holder.recyclerView.setAdapter(adapter);
        adapter.setPlaylistId(localItem.getPlaylist());

        if (selectPosition == position && localItem.isExpand()) {
            adapter.setExpand(true);
            adapter.updateDataSet(localItem.getList());
        } else {
            // Collapsed: show only the currently playing track, if it belongs to this list
            Song currentTrack = MusicPlayer.getCurrentTrack();
            // The song list is not checked for null here, so each folder needs a non-null list
            // whenever a track is playing.
            if (currentTrack != null) {
                for (Song item : localItem.getList()) {
                    // The patch is compared first, and the URL only when that fails; the loop
                    // stops at the first hit. Example: a current track with an empty patch and URL
                    // u matches the first folder song whose URL is u.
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

        // Every tap flips the flag and rebinds all rows; this adapter has no load step.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPosition = position;
                localItem.setExpand(!localItem.isExpand());
                notifyDataSetChanged();
            }
        });
        // Menu actions pass the folder's playlist id to the rename dialog or to
        // PlaylistSongLoader. Returning false leaves the click marked as not consumed.
        holder.itemPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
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
        // Zero rows when no list has been set.
        return null != arraylist ? arraylist.size() : 0;
    }

    private List<SongFolder> arraylist;

    /**
     * Swaps in the new list without resetting selectPosition, so the selected index may now name a
     * different folder.
     */
    public void updateDataSet(List<SongFolder> data) {
        this.arraylist = data;
        notifyDataSetChanged();
    }

    /**
     * View lookups and the nested list's layout manager are set once per holder and reused across
     * binds.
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
}
