/*
 * Lists the device's music grouped by folder in a swipe-refresh list and loads each folder's songs
 * on demand. After the views are bound, onActivityCreated registers with the host BaseActivity for
 * playback events, sets up the list and adapter, and starts reloadFolders, which loads the folder
 * list off the main thread and hands it to SongsFolderAdapter. When the adapter reports a folder,
 * reloadSongs fills that folder in the background, marks it expanded and redraws the list. Both
 * loaders drive the spinner through setProgress and skip their work once the fragment has no
 * activity.
 */
package com.norvetro.player.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.adapters.SongsFolderAdapter;
import com.norvetro.player.dataloaders.SongLoader;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.List;

public class SongsFragment extends Fragment implements MusicStateListener {
    /**
     * Filled by ButterKnife.bind in onCreateView through the generated SongsFragment_ViewBinding.
     */
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;
    @BindView(R.id.list_empty)
    TextView textEmpty;
    private PreferencesUtility mPreferences;
    private SongsFolderAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must contain refresh_layout, recyclerview and list_empty, because the binding
        // below requires all three.
        View rootView = inflater.inflate(R.layout.fragment_playlist_vk, container, false);
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);

        // Needs the views bound in onCreateView; the adapter is only created here, which is why
        // onMetaChanged checks it for null.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(getActivity(), textEmpty, "Нет данных");
        mAdapter = new SongsFolderAdapter((AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // The adapter passes a folder back here, and reloadSongs fills that same SongFolder object
        // instead of returning a new list.
        mAdapter.setListener(new SongsFolderAdapter.OnSongLoadListener() {
            @Override
            public void onSongLoad(SongFolder songFolder) {
                reloadSongs(songFolder);
            }
        });
        reloadFolders();
    }

    /**
     * Posted to the refresh layout so the change runs on the UI thread; enabling and refreshing
     * always take the same value, so swipe-to-refresh is active only while a load is showing.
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
     * Rebuilds the folder list from scratch when the listener host asks for a reload.
     */
    @Override
    public void restartLoader() {
        reloadFolders();
    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void onMetaChanged() {
        // Redraws every row on a metadata change; the null check covers calls that arrive before
        // onActivityCreated creates the adapter.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();

    }

    @SuppressLint("StaticFieldLeak")
    private void reloadFolders() {
        // Returns early when detached; getActivity is checked again in each step because the task
        // can outlive the fragment.
        if (getActivity() == null) return;
        new AsyncTask<Void, Void, List<SongFolder>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgress(true);
            }

            @Override
            protected List<SongFolder> doInBackground(Void... voids) {
                if (getActivity() == null) return null;
                return SongLoader.loadSongFolders(getActivity());
            }

            @Override
            protected void onPostExecute(List<SongFolder> songFolders) {
                // With a null result, from a detach during loading, neither the spinner nor the
                // list is touched.
                if (getActivity() != null && songFolders != null) {
                    setProgress(false);
                    mAdapter.updateDataSet(songFolders);
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public void reloadSongs(final SongFolder songFolder) {
        if (getActivity() == null) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgress(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (getActivity() != null) {
                    // Fills the given folder in place; the change is shown by notifyDataSetChanged
                    // after loading, not passed back as a result.
                    SongLoader.getAllSongsFolder(songFolder);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (getActivity() != null) {
                    setProgress(false);
                    // The folder is marked expanded only after its songs are loaded, so the
                    // adapter has them when it redraws.
                    songFolder.setExpand(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }
}
