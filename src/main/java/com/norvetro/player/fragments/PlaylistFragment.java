/*
 * Lists the saved playlists from PlaylistLoader in a one-column grid and keeps that list in step
 * with the default Realm. A Realm opened in onCreate gets a change listener in onActivityCreated.
 * On every change the playlists are read again, and a new adapter replaces the old one. The
 * options menu adds a new-playlist entry that opens CreatePlaylistDialog.
 */
package com.norvetro.player.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.ATE;
import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.adapters.PlayListFolderAdapter;
import com.norvetro.player.dataloaders.PlaylistLoader;
import com.norvetro.player.dialogs.CreatePlaylistDialog;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.DividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements MusicStateListener {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    private PreferencesUtility mPreferences;
    private SharedPreferences preferences;
    /**
     * One instance per fragment, used here to carry the change listener.
     */
    private Realm realm;

    private PlayListFolderAdapter mAdapter;
    /**
     * Replaced as a whole by each load and never edited in place here.
     */
    private List<SongFolder> playlists = new ArrayList<>();

    public PlaylistFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
        // Each getDefaultInstance call must be balanced by a close, which happens in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        // A GridLayoutManager with a span of 1 lays rows out like a plain vertical list.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        mPreferences.setToggleShowAutoPlaylist(false);
        // Loaded once up front. After that, only the Realm listener reloads it.
        playlists = PlaylistLoader.getPlayLists(getActivity());
        initRecyclerView();
        // Registered last, once the list and the adapter exist.
        realm.addChangeListener(realmRealmChangeListener);
    }


    /**
     * Runs on any commit to the default Realm, not only on playlist writes. It builds a new
     * adapter instead of updating the old one.
     */
    private RealmChangeListener<Realm> realmRealmChangeListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm realm) {
            playlists = PlaylistLoader.getPlayLists(getActivity());
            initRecyclerView();
        }
    };

    /**
     * The listener goes with the screen, and the Realm opened in onCreate is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.removeChangeListener(realmRealmChangeListener);
        realm.close();
    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void restartLoader() {


    }

    @Override
    public void onMetaChanged() {
        // The adapter is null until onActivityCreated. After that, a track change rebinds every
        // row.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void initRecyclerView() {
        // Casts the host to MainActivity, so this screen must be hosted by that activity.
        mAdapter = new PlayListFolderAdapter((MainActivity) getActivity(), playlists);
        recyclerView.setAdapter(mAdapter);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the App Theme Engine "dark_theme" config to this fragment's views.
        ATE.apply(this, "dark_theme");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs only because setHasOptionsMenu(true) was called in onActivityCreated.
        inflater.inflate(R.menu.menu_playlist, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_new_playlist:
                // The dialog is shown in the child fragment manager under the tag CREATE_PLAYLIST.
                // This handler does not reload the list; that is left to the Realm listener.
                CreatePlaylistDialog.newInstance().show(getChildFragmentManager(), "CREATE_PLAYLIST");
                return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }


}
