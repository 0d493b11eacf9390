/*
 * Binds a list of Song objects as station rows: the image through the shared ImageLoader, title
 * and artist text, and a theme-engine title colour chosen by comparing the service's current url
 * with the row's url. A tap starts the service with a one-entry queue holding that station.
 * updateDataSet replaces the whole list.
 */
package com.norvetro.player.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Helpers;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;

import java.util.List;

import okhttp3.Headers;

/**
 * Lists radio stations, each with its image and name. A tap plays the station's stream (its url);
 * the station now playing has its name in the accent colour.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ItemHolder> {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private AppCompatActivity mContext;
    /**
     * The theme-engine key used to look up the accent and primary text colours.
     */
    private String ateKey;
    private List<Song> arraylist;
    private Headers headers;

    public RadioAdapter(AppCompatActivity context) {
        this.mContext = context;
        ateKey = Helpers.getATEKey(context);
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_radio, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // arraylist is non-null here, since getItemCount reports 0 rows while it is null.
        final Song localItem = arraylist.get(position);

        imageLoader.displayImage(localItem.getImage(), holder.image,
                Utils.getOptions(R.mipmap.music_note_white));
        holder.title.setText(localItem.title);
        holder.artist.setText(localItem.artistName);

        if (MusicPlayer.getCurrentAudioUrl().contains(localItem.getUrl())) {
            holder.title.setTextColor(Config.accentColor(mContext, ateKey));
        } else {
            // Recycled holders keep their last colour, so the non-playing case must reset it.
            holder.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song[] songArr = {localItem};
                // A single-station queue at position 0 with no source id, so playback stops when
                // the stream completes.
                MusicPlayer.playAll(mContext, songArr, 0, -1, PlayerUtils.IdType.NA, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Before the first updateDataSet there are no rows.
        return null != arraylist ? arraylist.size() : 0;
    }

    public void updateDataSet(List<Song> data) {
        this.arraylist = data;
        // Redraws every row, which also updates the highlighted station.
        notifyDataSetChanged();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextView title, artist;

        public ItemHolder(View view) {
            super(view);
            image = view.findViewById(R.id.radio_image);
            title = view.findViewById(R.id.radio_title);
            artist = view.findViewById(R.id.radio_artist);
        }
    }
}
