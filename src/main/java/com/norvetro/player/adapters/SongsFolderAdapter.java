package com.norvetro.player.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.widgets.BaseRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's music folders, drawn as PlayListFolderAdapter draws playlists; a folder's songs are
 * loaded on its first tap.
 */
public class SongsFolderAdapter extends RecyclerView.Adapter<SongsFolderAdapter.ItemHolder> {
    /**
     * -1 means no row has been tapped. It is not reset by updateDataSet.
     */
    private int selectPosition = -1;

    private AppCompatActivity mContext;
    private OnSongLoadListener listener;
    private List<SongFolder> arraylist;

    public SongsFolderAdapter(AppCompatActivity context) {
        this.mContext = context;
    }

    public void setListener(OnSongLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public SongsFolderAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_folder, parent, false);
        return new SongsFolderAdapter.ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(SongsFolderAdapter.ItemHolder holder, final int position) {

        final SongFolder localItem = arraylist.get(position);

        holder.image.setImageResource(R.drawable.ic_playlist_play_white_24dp);

        holder.title.setText(localItem.getName());
        holder.patch.setText(localItem.getPatch());

        // A new nested adapter on each bind keeps recycled holders from showing stale songs. These
        // are plain files, not a playlist's.
        SongsListAdapter adapter = new SongsListAdapter(mContext, false);
        holder.recyclerView.setAdapter(adapter);

        // isExpand stays on the model, so a row that was expanded before another row was tapped
        // is still drawn collapsed.
        if (selectPosition == position && localItem.isExpand()) {
            adapter.setExpand(true);
            adapter.updateDataSet(localItem.getList());
        } else {
            // Collapsed: show only the currently playing track, if it belongs to this folder
            Song currentTrack = MusicPlayer.getCurrentTrack();
            if (currentTrack != null) {
                for (Song item : localItem.getList()) {
                    // A song matches by path first and by URL otherwise, and empty values never
                    // match. The first match wins. With no match, the nested adapter gets no data.
                    if ((!TextUtils.isEmpty(currentTrack.getPatch()) && currentTrack.getPatch().equals(item.getPatch()))
                            || (!TextUtils.isEmpty(currentTrack.getUrl()) && currentTrack.getUrl().equals(item.getUrl()))) {
                        List<Song> list = new ArrayList<>();
                        list.add(item);
                        adapter.setExpand(false);
                        adapter.updateDataSet(list);
                        break;
                    }

                }
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPosition = position;
                // The listener loads an empty folder and expands it; a loaded one toggles.
                if (localItem.getList().isEmpty()) {
                    listener.onSongLoad(localItem);
                } else {
                    localItem.setExpand(!localItem.isExpand());
                    notifyDataSetChanged();
                }
            }
        });
        // The playlist menu does not apply to folders.
        holder.itemPopup.setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        return null != arraylist ? arraylist.size() : 0;
    }

    public void updateDataSet(List<SongFolder> data) {
        this.arraylist = data;
        notifyDataSetChanged();
    }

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
     * Asked to load the songs of a tapped folder whose list is still empty.
     */
    public interface OnSongLoadListener {
        void onSongLoad(SongFolder songFolder);
    }
}
