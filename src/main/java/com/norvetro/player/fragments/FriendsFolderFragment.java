/*
 * Shows the signed-in VK user's friends and lets the user open a friend's tracks, play them or
 * download them. onActivityCreated sets up a one-column grid with dividers, then creates the
 * adapter in initRecyclerView, then fetches the friend list, so the Retrofit callback always has
 * an adapter to fill. Picking a friend loads that friend's songs through VkUtil into the FriendVk
 * object and expands its row. Play and download both first resolve a playable URL with
 * VkUtil.getRealPatch. Download then hands that URL to DownloadService, and play sends a one-song
 * queue to the player. setProgress drives the pull-to-refresh spinner as the busy indicator for
 * the friend list and for track loads.
 */
package com.norvetro.player.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.ATE;
import com.norvetro.player.App;
import com.norvetro.player.DownloadService;
import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.adapters.FriendsVkAdapter;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.classes.UrlListener;
import com.norvetro.player.classes.VkUtil;
import com.norvetro.player.fragments.vk.BaseVkFragment;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.FriendVk;
import com.norvetro.player.models.Song;
import com.norvetro.player.rest.GetFriends;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsFolderFragment extends BaseVkFragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    private GridLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Set in onCreate, so it is ready when onActivityCreated writes to it.
     */
    private PreferencesUtility mPreferences;

    private FriendsVkAdapter mAdapter;
    /**
     * Starts empty and is handed to the adapter. Fetched friends reach the adapter through
     * updateDataSet, not through this field.
     */
    private List<FriendVk> friends = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_vk, container, false);
        ButterKnife.bind(this, view);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // Writes false to the auto-playlist toggle each time this screen is set up, the same as
        // PlaylistFragment does.
        mPreferences.setToggleShowAutoPlaylist(false);
        // initRecyclerView must run before getList, because the response callback calls
        // mAdapter.updateDataSet with no null check.
        initRecyclerView();
        getList();

    }


    private void getList() {
        // Without a signed-in user nothing is requested, and the list stays empty.
        if (vk_user != null) {
            setProgress(true);
            // Asks friends.get for each friend's photo_200_orig field, at API version 5.95. The
            // token travels in the query string.
            String url = "https://api.vk.com/method/friends.get?fields=photo_200_orig&access_token=" + vk_token + "&v=5.95";
            // The request runs asynchronously, and Retrofit on Android delivers both callbacks on
            // the main thread.
            App.getRetrofitApi().getUserFriends(url).enqueue(new Callback<GetFriends>() {
                @Override
                public void onResponse(Call<GetFriends> call, Response<GetFriends> response) {
                    setProgress(false);
                    GetFriends friends = response.body();

                    // A missing body (for example on an error status) or a missing response object
                    // leaves the current list as it is, and only the spinner is hidden.
                    if (friends != null) {
                        GetFriends.Response list = friends.getResponse();
                        if (list != null) {
                            mAdapter.updateDataSet(list.getItems());
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetFriends> call, Throwable t) {
                    // A network failure only stops the spinner. No message is shown and no retry
                    // is made.
                    setProgress(false);
                }
            });
        }
    }

    public void setProgress(boolean progress) {
        // Posted to the view's queue so it runs on the UI thread. The layout is enabled only while
        // a load is running, so the user cannot pull to refresh in between.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setEnabled(progress);
                refreshLayout.setRefreshing(progress);
            }
        });
    }


    private void getList(final FriendVk friend) {
        // Loads the friend's tracks by id with the session cookie. onStart shows the spinner, and
        // both outcomes hide it.
        VkUtil.getList(getActivity(), 0, friend.getId(), cookie, new VkUtil.OnVkTrackListener() {
            @Override
            public void onSuccess(List<Song> songs) {
                setProgress(false);
                // Results that arrive after the fragment detaches are dropped, though the spinner
                // was already turned off above.
                if (getActivity() != null) {
                    // The songs are stored on the FriendVk object itself and the row is marked
                    // expanded. The whole adapter is then rebound rather than one item.
                    friend.setList(songs);
                    friend.setExpand(true);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onStart() {
                setProgress(true);
            }

            @Override
            public void onFailure() {
                setProgress(false);
            }
        });

    }


    @Override
    public void onPlaylistChanged() {
    }

    @Override
    public void restartLoader() {
    }

    @Override
    public void onMetaChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }


    private void initRecyclerView() {
        // The adapter wraps the friends list and takes a MainActivity, so this screen must be
        // hosted by that activity.
        mAdapter = new FriendsVkAdapter(((MainActivity) getActivity()), friends);
        recyclerView.setAdapter(mAdapter);
        /**Load the tracks of a friend*/
        mAdapter.setListTrackListener(new FriendsVkAdapter.PlayListTrackListener() {
            @Override
            public void getPlayList(FriendVk friend) {
                getList(friend);
            }
        });
        /**Download, play*/
        mAdapter.setListener(new SongsListAdapter.VkClickListener() {
            @Override
            public void onDownload(final Song song) {
                // The song's real link is resolved first, using the cookie and user, and only then
                // is a download started.
                VkUtil.getRealPatch(song, cookie, vk_user, new UrlListener() {
                    @Override
                    public void onSuccess(Song item) {
                        Log.e("tr", "url " + item.getUrl());
                        // The application starts the download, so it goes on after the screen is
                        // left.
                        Intent intent = new Intent(App.getInstance(), DownloadService.class);

                        // DownloadService reads the artist, name and url extras.
                        intent.putExtra("artist", item.getArtistName());
                        intent.putExtra("name", item.getTitle());
                        intent.putExtra("url", item.getUrl());
                        App.getInstance().startService(intent);
                        // Right after the service starts, the song's path is set to the file
                        // Utils.getTrackFile names from the title. The rows are then rebound so
                        // they pick up that path.
                        item.setPatch(Utils.getTrackFile(App.getInstance(), item.getTitle()).getAbsolutePath());
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;
                        // Rows are rebound, then a Snackbar says no link was found and offers a
                        // search by track title through MainActivity.showSearchActivity.
                        mAdapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT).setAction("Поиск по названию", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.showSearchActivity(getContext(), item.getTitle(), 0);
                            }
                        }).show();
                    }
                });


            }

            @Override
            public void onPlay(final Song song, final int position) {

                VkUtil.getRealPatch(song, cookie, vk_user, new UrlListener() {
                    @Override
                    public void onSuccess(Song item) {
                        // The screen was left before the link came, so nothing is played.
                        if (getActivity() == null) return;
                        Log.e("tr", "url " + item.getUrl());
                        // Only the resolved song is queued, as a one-item array, along with the
                        // adapter position of the tapped row.
                        Song[] list = new Song[1];
                        list[0] = item;
                        mAdapter.playAll(getActivity(), list, position, -1, PlayerUtils.IdType.NA, false, item, false);

                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;

                        mAdapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT).setAction("Поиск по названию", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.showSearchActivity(getContext(), item.getTitle(), 0);
                            }
                        }).show();
                    }
                });
            }
        });
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the App Theme Engine "dark_theme" config to this fragment's views.
        ATE.apply(this, "dark_theme");
    }


}
