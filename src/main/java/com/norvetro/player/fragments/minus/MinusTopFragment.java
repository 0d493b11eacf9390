/*
 * Shows a list of songs for one path given at creation. getFragment stores the path in the
 * arguments, onActivityCreated reads it back, and getTypeMusic sends it through the Retrofit API's
 * getSearchAudio. The returned body goes to a TaskParseMinus task, and the task's song list,
 * together with the response headers, is handed to the SongsListAdapter. The swipe layout acts
 * only as a loading indicator: it is switched on when a request starts and off again when it ends
 * either way. The fragment also registers as the activity's music state listener, so the list is
 * redrawn when the playing track changes.
 */
package com.norvetro.player.fragments.minus;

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
import com.norvetro.player.classes.TaskParseMinus;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MinusTopFragment extends Fragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    private PreferencesUtility mPreferences;
    private SongsListAdapter adapter;

    /**
     * Stores the path under the "patch" key, which onActivityCreated reads, so a fragment made
     * without this method has no arguments to read.
     */
    public static MinusTopFragment getFragment(String patch) {
        MinusTopFragment fragment = new MinusTopFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patch", patch);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the preferences
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Views are bound here, before onActivityCreated, which relies on recyclerView and
        // refreshLayout already being set.
        View rootView = inflater.inflate(R.layout.fragment_tags, container,
                false);
        ButterKnife.bind(this, rootView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");
        return rootView;
    }

    @Override
    public void onMetaChanged() {
        // The adapter exists only from onActivityCreated on, so a change before that is ignored.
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

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new SongsListAdapter((AppCompatActivity) getActivity(), false);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        ((BaseActivity)getActivity()).setMusicStateListenerListener(this);
        // The load starts only once the adapter is attached, so the results always have somewhere
        // to go.
        getTypeMusic(getArguments().getString("patch"));
    }

    private void getTypeMusic(String type) {
        // The layout must be enabled for its spinner to show; both calls are undone when the
        // request or its parsing ends.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        App.getRetrofitApi().getSearchAudio(type).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                Log.e("tr", "headers " + response.headers().toString());
                // The raw page text becomes the task's only input, and the task hands back the
                // songs to onPostExecute.
                final String html = response.body();
                new TaskParseMinus(getActivity()) {
                    @Override
                    protected void onPostExecute(List<Song> list) {
                        super.onPostExecute(list);
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);
                        // The spinner is stopped in any case; the adapter is fed only while the
                        // fragment is still attached to an activity.
                        if (getActivity() != null) {
                            // The headers come from the captured response, so they belong to the
                            // same page the songs were parsed from.
                            adapter.setHeaders(response.headers());
                            adapter.updateDataSet(list);
                        }
                    }
                }.execute(html);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("tr", "error: " + t.getMessage());
                // A failed call leaves the list as it was and only reports the error.
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);
                Snackbar.make(recyclerView, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
}
