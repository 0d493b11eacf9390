/*
 * Backs a RecyclerView of song rows, each showing cover art, title and artist, with the row the
 * player is currently on tinted in the accent colour and marked by a visualizer while playback
 * runs. Songs arrive through updateDataSet or addDataSet, which also rebuild the songIDs array
 * that non-vk row clicks hand to playAll as the queue. A row's popup menu offers search, download,
 * playlist, share, delete and edit actions, hiding items according to the adapter flags and
 * whether the song already has a local patch. Downloads are sent to DownloadService as intents
 * whose extras depend on the song type, and for the minus and z1 types they use cookies from the
 * headers set through setHeaders. vk songs whose URL has no https address are passed to the
 * VkClickListener for playing and downloading.
 */
package com.norvetro.player.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.appthemeengine.Config;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.player.App;
import com.norvetro.player.DownloadService;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.dialogs.AddPlaylistDialog;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Helpers;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.BubbleTextGetter;
import com.norvetro.player.widgets.MusicVisualizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also supplies the fast-scroll bubble text, which is the first character of a row's title.
 */
public class SongsListAdapter extends BaseSongAdapter<SongsListAdapter.ItemHolder>
        implements BubbleTextGetter {
    /**
     * Shared ImageLoader instance that loads cover art into each row's albumArt view.
     */
    private ImageLoader imageLoader;
    /**
     * Array copy of arraylist, rebuilt on every data change, so that a click on a non-vk row
     * queues the whole list from the clicked position.
     */
    private Song[] songIDs;
    private AppCompatActivity mContext;
    /**
     * Theme key passed to every Config colour lookup, so rows follow the activity's current theme.
     */
    private String ateKey;
    /**
     * When false, onBindViewHolder attaches no row click listener. The popup menu button is wired
     * either way.
     */
    private boolean expand = true;
    /**
     * updateDataSet stores the caller's list by reference, so later addDataSet and removeSongAt
     * calls change that same list object.
     */
    private List<Song> arraylist;
    /**
     * Read only by the remove-from-playlist menu action. Set it with setPlaylistId before that
     * item can be chosen.
     */
    private String playlistId;
    /**
     * In playlist mode the popup hides add-to-playlist and shows remove-from-playlist, except for
     * vk songs. Outside playlist mode, remove-from-playlist is always hidden.
     */
    private boolean isPlaylist;
    private boolean animate;
    private int lastPosition = -1;
    /**
     * Set only by the three-argument constructor. When true, the download item is hidden in every
     * popup.
     */
    private boolean vk;
    /**
     * Receives vk songs that have no https address, for both play and download. It has to be set
     * before such rows are clicked.
     */
    private VkClickListener listener;
    /**
     * Response headers whose Set-Cookie entries are forwarded to the minus and z1 downloads. Set
     * them with setHeaders before those menu actions run.
     */
    private Headers headers;



    /**
     * Two-argument form. The vk flag stays false here, so the download item can appear.
     */
    public SongsListAdapter(AppCompatActivity context, boolean isPlaylist) {
        imageLoader = ImageLoader.getInstance();
        arraylist = new ArrayList<>();
        mContext = context;
        this.isPlaylist = isPlaylist;
        ateKey = Helpers.getATEKey(context);
    }

    /**
     * Same setup as the two-argument constructor, plus the vk flag that hides downloading.
     */
    public SongsListAdapter(AppCompatActivity context, boolean isPlaylist, boolean vk) {
        imageLoader = ImageLoader.getInstance();
        arraylist = new ArrayList<>();
        mContext = context;
        this.isPlaylist = isPlaylist;
        ateKey = Helpers.getATEKey(context);
        this.vk = vk;
    }


    public VkClickListener getListener() {
        return listener;
    }

    public void setListener(VkClickListener listener) {
        this.listener = listener;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_search_song, viewGroup, false);
        return new ItemHolder(itemView);
    }

    public void setExpand(boolean state) {
        expand = state;
    }

    @Override
    public void onBindViewHolder(final ItemHolder vh, final int position) {
        final Song localItem = arraylist.get(position);
        imageLoader.displayImage(localItem.getImage(), vh.albumArt,
                Utils.getOptions(R.mipmap.music_note_white));
        vh.title.setText(localItem.title);

        vh.artist.setText(localItem.artistName);

        // With no local patch, the song is matched against the player by URL containment. For
        // example, a current URL "…/a.mp3?x=1" contains the song URL "…/a.mp3", so that row is
        // highlighted.
        if (TextUtils.isEmpty(localItem.getPatch())) {
            vh.itemDownload.setVisibility(View.GONE);
            if (MusicPlayer.getCurrentAudioUrl().contains(localItem.getUrl())) {
                vh.title.setTextColor(Config.accentColor(mContext, ateKey));
                if (MusicPlayer.isPlaying()) {
                    vh.visualizer.setColor(Config.accentColor(mContext, ateKey));
                    vh.visualizer.setVisibility(View.VISIBLE);
                } else vh.visualizer.setVisibility(View.GONE);
            } else {
                vh.visualizer.setVisibility(View.GONE);
                vh.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
            }

        } else {
            // A downloaded song is matched by its file path instead of its URL. The download icon
            // is shown in both branches because here it marks that a local file exists.
            if (MusicPlayer.getTrackPatch() != null && localItem.getPatch() != null && MusicPlayer.getTrackPatch().contains(localItem.getPatch())) {
                vh.itemDownload.setVisibility(View.VISIBLE);
                vh.title.setTextColor(Config.accentColor(mContext, ateKey));

                if (MusicPlayer.isPlaying()) {
                    vh.visualizer.setColor(Config.accentColor(mContext, ateKey));
                    vh.visualizer.setVisibility(View.VISIBLE);
                } else {
                    vh.visualizer.setVisibility(View.GONE);
                }
            } else {
                vh.itemDownload.setVisibility(View.VISIBLE);

                vh.visualizer.setVisibility(View.GONE);
                vh.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
            }
        }
        // Every branch that changes visuals also resets them, because RecyclerView reuses holders
        // and would otherwise keep an earlier row's colours.
        if (expand) {
            if (localItem.isVk()) {
                // Disabled vk rows lose the click handler a recycled row may hold and are drawn in
                // the dimmed colour below; other rows get the artist colour back.
                if (!localItem.isDisable())
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A local file or a direct https address plays at once as a one-song
                            // queue. Any other vk address is handed to the listener, which is
                            // expected to resolve it.
                            if (!TextUtils.isEmpty(localItem.getPatch())) {
                                Song[] songArr={localItem};
                                playAll(mContext,songArr, position, -1, PlayerUtils.IdType.NA,
                                            false,localItem,false);

                            } else if (localItem.getUrl().contains("https://")) {
                                Song[] songArr={localItem};

                                playAll(mContext,songArr, position, -1, PlayerUtils.IdType.NA,
                                        false,localItem,false);
                            } else
                                listener.onPlay(localItem, position);
                        }
                    });
                if (localItem.isDisable()) {
                    vh.itemView.setOnClickListener(null);
                    vh.title.setTextColor(mContext.getResources().getColor(R.color.colorSelectableItemWhite));
                    vh.artist.setTextColor(mContext.getResources().getColor(R.color.colorSelectableItemWhite));
                } else
                    vh.artist.setTextColor(Config.textColorSecondary(mContext, ateKey));
            } else
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAll(mContext,songIDs, position, -1, PlayerUtils.IdType.NA, false,localItem,false);
                    }
                });
        }


        // A new PopupMenu is built on each tap, so the menu's visible items always reflect the
        // song's current state.
        vh.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(mContext, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.popup_name:
                                MainActivity.showSearchActivity(mContext, localItem.getTitle(), 0);
                                break;
                            case R.id.popup_artist:
                                MainActivity.showSearchActivity(mContext, localItem.getArtistName(), 1);
                                break;
                            // Download branch. Song types other than vk, muzofond, minus and z1
                            // fall through without doing anything.
                            case R.id.popup_download: {
                                Intent intent = new Intent(mContext, DownloadService.class);
                               StringBuilder cookie=new StringBuilder();
                               Map<String,String> headersMap=new HashMap<>();
                                switch (localItem.getType()) {
                                    case "vk":
                                        // A vk song without an https address has no direct address
                                        // to download, so the listener handles it.
                                        if (!localItem.getUrl().contains("https://"))
                                            listener.onDownload(localItem);
                                        else {
                                            intent.putExtra("artist", localItem.getArtistName());
                                            intent.putExtra("name", localItem.getTitle());
                                            intent.putExtra("url", localItem.getUrl());
                                            mContext.startService(intent);
                                            // The patch is set to the expected file path as soon
                                            // as the service is started, without waiting for the
                                            // download to finish. The row and its menu then switch
                                            // to the downloaded state.
                                            localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                            notifyDataSetChanged();
                                        }
                                        break;
                                    // Same as the direct vk download, but with no check on the URL
                                    // form.
                                    case "muzofond":
                                            intent.putExtra("artist", localItem.getArtistName());
                                            intent.putExtra("name", localItem.getTitle());
                                            intent.putExtra("url", localItem.getUrl());
                                            mContext.startService(intent);
                                            localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                            notifyDataSetChanged();

                                        break;

                                    case "minus":
                                        // The title is added to the request as a save parameter.
                                        // The service gets the Set-Cookie header values from the
                                        // stored headers, joined with a trailing space after each
                                        // one.
                                        intent.putExtra("url", localItem.getUrl() + "&" + "save=" + localItem.getTitle());
                                        StringBuilder cookies=new StringBuilder();
                                        for (int i=0;i<headers.size();i++){
                                            if (headers.name(i).contains("Set-Cookie")){
                                                cookies.append(headers.value(i));
                                                cookies.append(" ");
                                            }
                                        }
                                        intent.putExtra("artist", localItem.getArtistName());
                                        intent.putExtra("name", localItem.getTitle());
                                        intent.putExtra("cookie",cookies.toString());
                                        mContext.startService(intent);
                                        localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                        notifyDataSetChanged();

                                        break;
                                    case "z1":

                                        // Only header names containing the lower-case "set-cookie"
                                        // are collected. Their values are sent as the "cookie"
                                        // request header of the address lookup below.
                                        for (int i=0;i<headers.size();i++){
                                            if (headers.name(i).contains("set-cookie")){
                                                cookie.append(headers.value(i));
                                                cookie.append(" ");
                                            }
                                        }
                                        headersMap.put("cookie",cookie.toString());
                                        Log.e("tr","cookie "+headersMap.keySet());
                                    // The z1 address is resolved asynchronously, and the download
                                    // starts only in onResponse. On failure, or with no redirect
                                    // address, nothing is started, the patch stays empty and a
                                    // message says so.
                                    App.getRetrofitApi().getUrlAudio(localItem.getUrl(),headersMap).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> data) {
                                            // The real audio address comes back as a redirect location
                                            String url=data.headers().get("location");
                                            if (url == null) {
                                                Toast.makeText(mContext, "Неудалось получить ссылку", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // Cookies issued by the redirect response itself are
                                            // collected and passed to the download, together with
                                            // the resolved address.
                                            StringBuilder cookies=new StringBuilder();
                                            for (int i=0;i<data.headers().size();i++){
                                                if (data.headers().name(i).contains("set-cookie")){
                                                    cookies.append(data.headers().value(i));
                                                    cookies.append(" ");
                                                }
                                            }

                                            // A fresh intent is built because this callback runs
                                            // after the menu handler has already returned.
                                            Intent intent = new Intent(mContext, DownloadService.class);
                                            intent.putExtra("artist", localItem.getArtistName());
                                            intent.putExtra("name", localItem.getTitle());
                                            intent.putExtra("url", url);
                                            intent.putExtra("cookie",cookies.toString());
                                            mContext.startService(intent);
                                            localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            Toast.makeText(mContext, "Неудалось получить ссылку", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                        break;
                                }


                                break;
                            }
                            case R.id.popup_add_playlist:
                                // Opens the playlist picker for this one song, tagged
                                // "ADD_PLAYLIST" in the fragment manager.
                                AddPlaylistDialog.newInstance(localItem).show(
                                        mContext.getSupportFragmentManager(), "ADD_PLAYLIST");
                                break;
                            case R.id.popup_song_delete:
                                // The adapter and position are passed so the dialog can remove the
                                // row through removeSongAt.
                                PlayerUtils.showDeleteDialog(mContext, localItem.title, localItem.patch, SongsListAdapter.this, position);
                                break;
                            case R.id.popup_song_share:
                                PlayerUtils.shareTrack(mContext, localItem.id);
                                break;
                            case R.id.popup_edit:
                                PlayerUtils.shareTrackToEdit(mContext,localItem.patch,false);
                                break;
                            case R.id.popup_remove_playlist:
                                PlayerUtils.removeFromPlaylist(mContext, localItem.getTrackId(), playlistId);
                                break;

                        }
                        // Returning false leaves the menu click marked as not consumed. Each
                        // action is already done in the switch above.
                        return false;
                    }
                });
                // The menu is inflated and shown before items are hidden. The setVisible calls
                // below still update the displayed menu.
                popupMenu.inflate(R.menu.popup_song);
                popupMenu.show();
                if (vk)
                    popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);


                if (isPlaylist) {
                    popupMenu.getMenu().findItem(R.id.popup_add_playlist).setVisible(false);
                    if (localItem.isVk()) {
                        popupMenu.getMenu().findItem(R.id.popup_remove_playlist).setVisible(false);
                    }
                } else
                    popupMenu.getMenu().findItem(R.id.popup_remove_playlist).setVisible(false);
                // Songs with a non-empty, non-https address cannot be added to a playlist.
                if (!TextUtils.isEmpty(localItem.getUrl()) && !localItem.getUrl().contains("https://")) {
                    popupMenu.getMenu().findItem(R.id.popup_add_playlist).setVisible(false);
                }
                // Share, delete and edit need a local file, so they appear only with a patch. A
                // song that already has one loses the download item.
                if (TextUtils.isEmpty(localItem.getPatch())) {
                    popupMenu.getMenu().findItem(R.id.popup_song_share).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.popup_song_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.popup_edit).setVisible(false);
                } else {
                    popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);
                }


            }
        });

    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, which keeps getSongIds and binding safe before any data
        // arrives.
        return arraylist != null ? arraylist.size() : 0;
    }

    /**
     * Copies the list, in order, into a new array sized by getItemCount. For example, three songs
     * give an array of length three.
     */
    public Song[] getSongIds() {
        Song[] songs = new Song[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            songs[i] = arraylist.get(i);
        }
        return songs;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (arraylist == null || arraylist.size() == 0)
            return "";

        String name = arraylist.get(pos).title;
        if (TextUtils.isEmpty(name))
            return "";

        Character ch = name.charAt(0);
        if (Character.isDigit(ch))
            return "#";

        return Character.toString(ch);
    }

    @Override
    public void updateDataSet(List<Song> arraylist) {
        this.arraylist = arraylist;
        songIDs = getSongIds();
        notifyDataSetChanged();
    }

    @Override
    public void addDataSet(List<Song> arraylist) {
        this.arraylist.addAll(arraylist);
        songIDs = getSongIds();
        notifyDataSetChanged();
    }

    @Override
    public void removeSongAt(int i) {
        arraylist.remove(i);
        updateDataSet(arraylist);
    }

    /**
     * Looks up every row view once at creation, so binding does no view lookups.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        protected ImageView albumArt, popupMenu, itemDownload;
        protected TextView title, artist;
        private MusicVisualizer visualizer;

        public ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            albumArt = itemView.findViewById(R.id.albumArt);
            popupMenu = itemView.findViewById(R.id.item_popup);
            itemDownload = itemView.findViewById(R.id.item_download);
            visualizer = itemView.findViewById(R.id.visualizer);
        }


    }

    /**
     * Callback that resolves vk songs without a direct https address. onPlay gets the song and its
     * adapter position, and onDownload gets the song.
     */
    public interface VkClickListener {
        void onDownload(Song items);
        void onPlay(Song song,int position);


    }
}
