/*
 * Shows a song list fetched from a remote source named by the string passed as the fragment
 * argument, which TopTabsFragment sets from the chosen tab. getFragment stores it;
 * onActivityCreated builds a SongsListAdapter, registers with the host BaseActivity for playback
 * events and starts getTypeMusic. That method shows the spinner, requests the source through the
 * Retrofit API and parses the raw body with TaskParseZ1 off the main thread. It then hands both
 * the response headers and the parsed songs to the adapter.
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
import com.norvetro.player.classes.TaskParseZ1;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopFragment extends Fragment implements MusicStateListener {
    private PreferencesUtility mPreferences;
    private SongsListAdapter adapter;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;

    /**
     * TopTabsFragment passes the selected tab's tag here; onActivityCreated reads it back under
     * the same key.
     */
    public static TopFragment getFragment(String patch) {
        TopFragment fragment = new TopFragment();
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

        // Reuses the tags layout, so it needs the same refresh_layout, recyclerview and list_empty
        // ids.
        View rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        ButterKnife.bind(this, rootView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");
        return rootView;
    }


    @Override
    public void onMetaChanged() {
        // Null before onActivityCreated; here the listener is registered only after the adapter
        // exists.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new SongsListAdapter((AppCompatActivity) getActivity(), false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        String patch = getArguments().getString("patch");
        getTypeMusic(patch);
    }

    private void getTypeMusic(String tag) {
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        // This overload takes only the string; the raw body is parsed locally by the task below
        // rather than by Retrofit.
        App.getRetrofitApi().getSearchAudio(tag).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                Log.e("tr", "headers " + response.headers().toString());
                String body = response.body();
                new TaskParseZ1(getActivity()) {

                    @Override
                    protected void onPostExecute(List<Song> songs) {
                        super.onPostExecute(songs);

                        // The spinner stops even after a detach; headers and songs reach the
                        // adapter only while the fragment is still attached.
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);
                        if (getActivity() != null) {
                            // Headers are set before the data so they are already in place when
                            // the new rows are bound; response is declared final so this inner
                            // task can read it.
                            adapter.setHeaders(response.headers());
                            adapter.updateDataSet(songs);
                        }
                    }
                }.execute(body);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On a network failure the list keeps its current contents and only the spinner
                // and a short Snackbar change.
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
