/*
 * Shows the signed-in user's VK tracks in pages and lets the user filter, play or download them.
 * getList asks VkUtil for the tracks that follow the ones already shown, keeps the full loaded
 * list in list and feeds the adapter. The scroll listener calls getList again near the end of the
 * list, and the refresh flag stops a second request while one is running. Typing in the search
 * view filters a copy of list on a background task, and an empty query restores it. Playing or
 * downloading first resolves a usable link through VkUtil.getRealPatch and then hands the song to
 * the player or to DownloadService.
 */
package com.norvetro.player.fragments.vk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvetro.player.App;
import com.norvetro.player.DownloadService;
import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.classes.UrlListener;
import com.norvetro.player.classes.VkUtil;
import com.norvetro.player.fragments.TagsFragment;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;
import com.norvetro.player.widgets.FastScroller;

import java.util.ArrayList;
import java.util.List;

public class VkListFragment extends BaseVkFragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.search_view)
    SearchView searchView;

    /**
     * There is one span, so findFirstVisibleItemPositions gives a single position and index 0 is
     * the top row.
     */
    public StaggeredGridLayoutManager mLayoutManager;
    private SongsListAdapter adapter;

    /**
     * Every track loaded so far, unfiltered; null until the first successful load.
     */
    private List<Song> list;

    /**
     * True while a page request started from scrolling is in flight; cleared in getList's failure
     * callback, or in its success callback while the fragment is still attached.
     */
    private boolean refresh;

    /**
     * Top visible position, kept between scroll events and updated whenever the layout manager
     * reports one.
     */
    private int pastVisiblesItems;

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public static TagsFragment getFragment(String patch) {
        TagsFragment fragment = new TagsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patch", patch);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ftagment_vk, container,
                false);
        ButterKnife.bind(this, rootView);

        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // The listener reads mLayoutManager, which is assigned just above and set on the view on
        // the next line.
        recyclerView.setOnScrollListener(onScroll);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");
        FastScroller scroller = rootView.findViewById(R.id.fastscroller);
        scroller.setRecyclerView(recyclerView);
        ((BaseActivity)getActivity()).setMusicStateListenerListener(this);
        return rootView;
    }

    @Override
    public void onMetaChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void restartLoader() {

    }

    private RecyclerView.OnScrollListener onScroll = new RecyclerView.OnScrollListener() {
        int visibleItemCount;
        int totalItemCount;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = mLayoutManager.getChildCount();
            totalItemCount = mLayoutManager.getItemCount();
            int[] firstVisibleItems = mLayoutManager.findFirstVisibleItemPositions(null);
            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                pastVisiblesItems = firstVisibleItems[0];
            }

            // Near the end means within five rows: with 100 items, 10 visible and the top row at
            // 86, 10 + 86 = 96 is at least 95, so the next page is considered.
            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 5) {
                Log.e("tr", "adapter count " + adapter.getItemCount());
                // A filtered view is not the loaded list, so no page is asked for while a search
                // text is in the box.
                if (!isRefresh() && TextUtils.isEmpty(searchView.getQuery())) {
                    // Only a count that is a multiple of 100 asks for more: at 200 items a request
                    // goes out, and at 137 none does. A count of 0 also passes this test.
                    if (adapter.getItemCount() % 100 == 0) {
                        // The flag is raised before the call, so further scroll events during the
                        // request do not start another one.
                        setRefresh(true);
                        getList(true);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new SongsListAdapter((AppCompatActivity) getActivity(), false, true);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new SongsListAdapter.VkClickListener() {
            @Override
            public void onDownload(final Song song) {
                // The song is resolved to a real link with the saved cookie and user id before
                // anything is downloaded.
                VkUtil.getRealPatch(song, cookie, vk_user, new UrlListener() {
                    @Override
                    public void onSuccess(Song song) {
                        Log.e("tr", "url " + song.getUrl());
                        // The application starts the download, so it goes on after the screen is
                        // left.
                        Intent intent = new Intent(App.getInstance(), DownloadService.class);
                        intent.putExtra("artist", song.getArtistName());
                        intent.putExtra("name", song.getTitle());
                        intent.putExtra("url", song.getUrl());
                        App.getInstance().startService(intent);
                        // The song's path is set to the file Utils.getTrackFile gives for its
                        // title, and then the list is redrawn.
                        song.setPatch(Utils.getTrackFile(App.getInstance(), song.getTitle()).getAbsolutePath());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;
                        // After a failed lookup the list is redrawn, and the snackbar's action
                        // opens the search screen with the track title instead.
                        adapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT)
                                .setAction("Поиск по названию", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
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
                    public void onSuccess(Song song) {
                        // The screen was left before the link came, so nothing is played.
                        if (getActivity() == null) return;
                        Log.e("tr", "url " + song.getUrl());
                        // Only the resolved song is queued, wrapped in a one-element array, and
                        // the row's position is passed along.
                        Song[] songs = new Song[1];
                        songs[0] = song;
                        adapter.playAll(getActivity(), songs, position, -1, PlayerUtils.IdType.NA, false, song, false);
                    }

                    @Override
                    public void onFailure(final Song item) {
                        // The screen was left before the answer came, so no message is shown.
                        if (getActivity() == null) return;
                        // Failure is handled the same way as for downloads.
                        adapter.notifyDataSetChanged();
                        Snackbar.make(recyclerView, "Неудалось получить ссылку", Snackbar.LENGTH_SHORT)
                                .setAction("Поиск по названию", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MainActivity.showSearchActivity(getContext(), item.getTitle(), 0);
                                    }
                                }).show();
                    }
                });
            }
        });

        // Loading starts only after the adapter and its listener are in place, since getList reads
        // the adapter's item count as its offset.
        init();

        // The search box is expanded right away; the clearFocus at the end drops the focus it
        // takes, so the box does not hold focus when the screen opens.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("tr", "onQueryTextSubmit " + query);
                // Submitting only removes focus, because filtering has already happened on each
                // text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores list, which holds every page loaded so far.
                if (TextUtils.isEmpty(newText)) {
                    adapter.updateDataSet(list);
                } else {
                    // Each change starts a fresh filter task over a copy of list.
                    whereSave(newText);
                }
                return true;
            }
        });
        searchView.clearFocus();
    }

    @SuppressLint("StaticFieldLeak")
    private void whereSave(String newText) {
        // The task copies list in its constructor, on the calling thread, so the background filter
        // works on a snapshot that later pages do not change; its result replaces what the adapter
        // shows.
        new WhereTask(list) {
            @Override
            protected void onPostExecute(List<Song> list) {
                super.onPostExecute(list);
                adapter.updateDataSet(list);
            }
        }.execute(newText);
    }

    private void init() {
        // Without a saved login nothing is requested here, so list stays null and the adapter
        // starts empty.
        if (login) {
            getList(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getList(final boolean add) {
        // The adapter's current item count is the offset, so the request picks up right after the
        // rows already shown.
        VkUtil.getList(getActivity(), adapter.getItemCount(), vk_user, cookie, new VkUtil.OnVkTrackListener() {
            @Override
            public void onSuccess(List<Song> list) {
                // list stays the whole list the adapter shows: an added page goes onto a new copy
                // of it, since the adapter appends the page in place to the list object it holds.
                if (add && VkListFragment.this.list != null) {
                    List<Song> all = new ArrayList<>(VkListFragment.this.list);
                    all.addAll(list);
                    VkListFragment.this.list = all;
                } else {
                    VkListFragment.this.list = list;
                }
                // The spinner is stopped even if the fragment is gone; the adapter and the refresh
                // flag are touched only while it is attached.
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
                if (getActivity() != null) {
                    if (add) {
                        // A page loaded from scrolling is appended, while a first load replaces
                        // the adapter's data.
                        adapter.addDataSet(list);
                    } else {
                        adapter.updateDataSet(list);
                    }
                    setRefresh(false);
                }
            }

            @Override
            public void onStart() {
                // Shows the spinner at VkUtil's start signal, for first loads and later pages
                // alike.
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onFailure() {
                // Clearing the flag lets the next scroll near the end retry the same page, since
                // the item count is unchanged.
                setRefresh(false);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            }
        });
    }

    /**
     * Case-insensitive filter over a private copy of the loaded tracks; it keeps a song when its
     * artist name or title contains the query, so "bea" matches an artist "The Beatles".
     */
    public class WhereTask extends AsyncTask<String, Void, List<Song>> {

        /**
         * This private copy is filled in the constructor, and the loop below reads only this copy.
         */
        List<Song> list = new ArrayList<>();
        List<Song> listResult = new ArrayList<>();

        public WhereTask(List<Song> list) {
            // the list is not loaded yet before the first successful request
            if (list != null) {
                this.list.addAll(list);
            }
        }

        @Override
        protected List<Song> doInBackground(String... strings) {
            // Both sides are lowercased before contains, and the result keeps the order of list.
            String search = strings[0].toLowerCase();
            for (Song song : list) {
                if (song.getArtistName().toLowerCase().contains(search) || song.getTitle().toLowerCase().contains(search)) {
                    listResult.add(song);
                }
            }
            return listResult;
        }
    }
}
