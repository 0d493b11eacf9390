/*
 * Shows a user's audio playlists in a pull-to-refresh list and lets each playlist be opened and
 * its tracks played or downloaded. On start it fetches the playlists page with the stored cookie,
 * parses it in a background task and gives the result to the adapter. Picking a playlist sends a
 * second request whose JSON answer becomes that playlist's track list, shown expanded. Playing or
 * downloading a track first resolves its real link through VkUtil, then passes it to the adapter's
 * player or to a download service. The refresh spinner goes on before each request and off in its
 * callbacks.
 */
package com.norvetro.player.fragments.vk;

import android.annotation.SuppressLint;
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
import com.norvetro.player.adapters.PlayListVkAdapter;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.classes.TaskVkPlayList;
import com.norvetro.player.classes.UrlListener;
import com.norvetro.player.classes.VkUtil;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.PlayListVk;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must be a MainActivity, since the code casts it both to BaseActivity and to
 * MainActivity.
 */
public class VkPlayListFragment extends BaseVkFragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    /**
     * A grid with one column, so the rows stack like a vertical list.
     */
    private GridLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    /**
     * Created in initRecyclerView; the network callbacks and onMetaChanged all go through it.
     */
    private PlayListVkAdapter mAdapter;

    private PreferencesUtility mPreferences;
    /**
     * Starts empty and is handed to the adapter; the first page load then passes its parsed
     * playlists to updateDataSet.
     */
    private List<PlayListVk> playlists = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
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
        mPreferences.setToggleShowAutoPlaylist(false);
        // The adapter has to exist before getList runs, because the request callbacks write to
        // mAdapter.
        initRecyclerView();
        getList();
    }


    /**
     * Without both a user id and a cookie, nothing is requested and the list stays empty.
     */
    private void getList() {
        if (vk_user == null || cookie == null) {
            return;
        }
        setProgress(true);
        App.getRetrofitApi().playList("https://m.vk.com/audio?act=audio_playlists" + vk_user, cookie).enqueue(new Callback<ResponseBody>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Turned off before the body is read, so a slow parse or a read error never leaves
                // the spinner running.
                setProgress(false);
                try {
                    // An error answer has no body and leaves the list as it is.
                    final String htmlString = response.body() != null ? response.body().string() : null;
                    if (htmlString != null) {
                        // The page is parsed in the background task, and onPostExecute hands the
                        // playlists to the adapter on the UI thread.
                        new TaskVkPlayList(getActivity()) {
                            @Override
                            protected void onPostExecute(List<PlayListVk> playListVks) {
                                super.onPostExecute(playListVks);
                                mAdapter.updateDataSet(playListVks);
                            }
                        }.execute(htmlString);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                setProgress(false);
            }
        });
    }

    /**
     * Posts to the layout's queue so any callback can call it. The layout is enabled only while
     * loading, so the user can't pull to refresh at other times.
     */
    public void setProgress(final boolean progress) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setEnabled(progress);
                refreshLayout.setRefreshing(progress);

            }
        });
    }

    /**
     * Loads one playlist's tracks when the adapter asks for them; the playlist object is changed
     * in place and the whole adapter is redrawn.
     */
    private void getList(final PlayListVk playList) {
        setProgress(true);
        // Form fields for the request: the owner, id and access hash come from the chosen
        // playlist, from_id is the user, and offset starts at 0.
        Map<String, String> params = new HashMap<>();
        params.put("access_hash", playList.getAccess_hash());
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("from_id", vk_user);
        params.put("is_loading_all", "1");
        params.put("offset", "0");
        params.put("owner_id", playList.getOwner_id());
        params.put("playlist_id", playList.getId());
        params.put("type", "playlist");
        App.getRetrofitApi().alAudio("https://vk.com/al_audio.php", cookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A missing body becomes an empty string, so it fails the marker split below
                    // instead of causing a null error.
                    String reply = response.body() != null ? response.body().string() : "";
                    final List<Song> tracks = new ArrayList<>();
                    try {
                        // Takes the text between the first <!json> and the next <!>. For a reply
                        // a<!json>{"list":[]}<!>b that is {"list":[]}. An empty reply splits into
                        // a one-element array, so index 1 throws and is caught below.
                        JSONObject jsonObject = new JSONObject(reply.split("<!json>")[1].split("<!>")[0]);
                        JSONArray array = jsonObject.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            // Each entry of list is itself a JSON array and is passed to
                            // VkUtil.addTrack together with the tracks list to fill.
                            VkUtil.addTrack(getActivity(), array.getJSONArray(i), tracks);
                        }
                        // Skips the update if the fragment was detached while the request was
                        // running.
                        if (getActivity() != null) {
                            playList.setList(tracks);
                            playList.setExpand(true);
                            mAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // An answer without the JSON marker, such as an error page.
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after every parse outcome, so the spinner stops even when the answer could
                // not be read.
                setProgress(false);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                setProgress(false);
            }
        });
    }

    @Override
    public void restartLoader() {

    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void onMetaChanged() {
        // Before initRecyclerView there is no adapter yet, so a metadata change is ignored.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initRecyclerView() {
        // Requires the host to be a MainActivity.
        mAdapter = new PlayListVkAdapter((MainActivity) getActivity(), playlists);
        recyclerView.setAdapter(mAdapter);
        // Opening a playlist in the adapter starts the track request for it.
        mAdapter.setListTrackListener(new PlayListVkAdapter.PlayListTrackListener() {
            @Override
            public void getPlayList(PlayListVk playList) {
                getList(playList);
            }
        });
        mAdapter.setListener(new SongsListAdapter.VkClickListener() {
            @Override
            public void onDownload(final Song item) {
                // Both actions first resolve the track's real link with the cookie and user id;
                // nothing is downloaded or played until onSuccess.
                VkUtil.getRealPatch(item, cookie, vk_user, new UrlListener() {
                    @Override
                    public void onSuccess(Song song) {
                        Log.e("tr", "url "+song.getUrl());
                        // The application starts the download, so it goes on after the screen is
                        // left.
                        Intent i = new Intent(App.getInstance(), DownloadService.class);
                        i.putExtra("artist", song.getArtistName());
                        i.putExtra("name", song.getTitle());
                        i.putExtra("url", song.getUrl());

                        App.getInstance().startService(i);
                        // Records where the downloaded file will be, named after the song title,
                        // then redraws so the row shows it.
                        song.setPatch(Utils.getTrackFile(App.getInstance(), song.getTitle()).getAbsolutePath());
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;
                        mAdapter.notifyDataSetChanged();
                        // On failure, a short message offers a search by the song's title instead.
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT).setAction("Поиск по названию", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.showSearchActivity(VkPlayListFragment.this.getContext(), item.getTitle(), 0);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onPlay(final Song songItem, final int pos) {
                VkUtil.getRealPatch(songItem, cookie, vk_user, new UrlListener() {
                    @Override
                    public void onSuccess(Song song) {
                        // The screen was left before the link came, so nothing is played.
                        if (getActivity() == null) return;

                        Log.e("tr", "url "+song.getUrl());
                        // The resolved song is wrapped in a one-item array for playAll.
                        Song[] songs = new Song[1];
                        songs[0] = song;
                        mAdapter.playAll(getActivity(), songs, pos, -1, PlayerUtils.IdType.NA, false, song, false);
                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;
                        mAdapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT).setAction("Поиск по названию", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.showSearchActivity(VkPlayListFragment.this.getContext(), item.getTitle(), 0);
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
        // Applies the theme stored under the key dark_theme once the view exists.
        ATE.apply(VkPlayListFragment.this, "dark_theme");
    }

}
