/*
 * Shows songs returned by a remote search for a tag passed in when the fragment is created.
 * getFragment stores the tag in the arguments; onCreateView binds the list and registers with the
 * host BaseActivity for playback events, and onActivityCreated attaches a SongsListAdapter and
 * starts getTypeMusic. That method shows the spinner, queries the Retrofit API with the tag and 0,
 * parses the raw response body with TrackSearchMuslo off the main thread and puts the parsed songs
 * in the adapter. On a network failure it stops the spinner and shows a short error Snackbar.
 */
package com.norvetro.player.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvetro.player.App;
import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.classes.TrackSearchMuslo;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagsFragment extends Fragment implements MusicStateListener {
    private PreferencesUtility mPreferences;
    private SongsListAdapter adapter;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;

    /**
     * Use this factory rather than the constructor so the tag is kept in the arguments Bundle
     * across recreation; onActivityCreated reads it back under the same key.
     */
    public static TagsFragment getFragment(String patch) {
        TagsFragment fragment = new TagsFragment();
        Bundle args = new Bundle();
        args.putString("patch", patch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        ButterKnife.bind(this, rootView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Placeholder text shown while the adapter holds no songs.
        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        return rootView;
    }


    @Override
    public void onMetaChanged() {
        // Null until onActivityCreated creates the adapter, while events can already arrive
        // because the listener is registered in onCreateView.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new SongsListAdapter((AppCompatActivity) getActivity(), false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        // getArguments is non-null only when the fragment was built through getFragment.
        String patch = getArguments().getString("patch");
        getTypeMusic(patch);
    }

    private void getTypeMusic(String tag) {
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        // The response body arrives as a raw String and is parsed locally by the task below, not
        // by a Retrofit converter.
        App.getRetrofitApi().getSearchAudio(tag, 0).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String body = response.body();
                new TrackSearchMuslo(getActivity()) {

                    @Override
                    protected void onPostExecute(List<Song> songs) {
                        super.onPostExecute(songs);

                        // The spinner stops even if the fragment has detached; the list is updated
                        // only while it is still attached.
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);
                        if (getActivity() != null) {
                            adapter.updateDataSet(songs);
                        }
                    }
                }.execute(body);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Retrofit reaches this branch for network or conversion errors; an HTTP error
                // status still goes to onResponse, with a null body.
                Log.e("tr", "error: " + t.getMessage());
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);
                Snackbar.make(recyclerView, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void restartLoader() {

    }

    @Override
    public void onPlaylistChanged() {

    }

}
