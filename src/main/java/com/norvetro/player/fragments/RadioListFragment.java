/*
 * Fetches a page from the path passed as the "patch" argument and shows the radio entries parsed
 * from it in a list. getFragment stores the path in the arguments, onCreateView binds and prepares
 * the recycler view, and onActivityCreated creates the RadioAdapter, registers the fragment as the
 * host activity's music state listener and starts the fetch. The response body goes through
 * TaskParseRadio, and its result, together with the response headers, is handed to the adapter.
 * The refresh layout is enabled only to show progress while the request and the parse run.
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
import com.norvetro.player.adapters.RadioAdapter;
import com.norvetro.player.classes.TaskParseRadio;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PreferencesUtility;
import com.norvetro.player.widgets.BaseRecyclerView;
import com.norvetro.player.widgets.DividerItemDecoration;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RadioListFragment extends Fragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    private PreferencesUtility mPreferences;
    private RadioAdapter adapter;

    /**
     * The path goes into the arguments Bundle because the framework keeps arguments across
     * fragment re-creation. onActivityCreated reads it back, so the fragment must be created
     * through this method.
     */
    public static RadioListFragment getFragment(String patch){
        RadioListFragment fragment = new RadioListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patch",patch);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public RadioListFragment() {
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

        // This must run before recyclerView or refreshLayout is used, because those fields are
        // assigned here from rootView.
        ButterKnife.bind(this, rootView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");

        return rootView;
    }

    @Override
    public void onMetaChanged() {
        // The activity calls this when the playing track changes, and every row is redrawn. The
        // adapter only exists once onActivityCreated has run, so an earlier call is ignored.
        if(adapter != null) adapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The host activity must be an AppCompatActivity for this cast, and a BaseActivity for the
        // listener registration below.
        adapter = new RadioAdapter( (AppCompatActivity) getActivity());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);

        // The load starts only after the adapter is attached, so the response always has an
        // adapter to fill.
        getTypeMusic(getArguments().getString("patch"));

    }

    @Override
    public void onPlaylistChanged() {

    }

    /**
     * The layout is enabled only so its spinner can show. Both the success path and the failure
     * path disable it again, so there is no pull-to-refresh afterwards.
     */
    private void getTypeMusic(String patch){
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);

        App.getRetrofitApi().getSearchAudio(patch).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {

                Log.e("tr","headers "+response.headers().toString());

                String html = response.body();
                // The body is parsed by TaskParseRadio, and its onPostExecute receives the
                // resulting List<Song>. The response is final so that the anonymous task can also
                // pass its headers to the adapter.
                new TaskParseRadio(getActivity()){
                    @Override
                    protected void onPostExecute(List<Song> listSong) {
                        super.onPostExecute(listSong);

                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);

                        // The fragment may have been detached while the parse ran, and in that
                        // case the result is dropped.
                        if(getActivity() != null) {
                            adapter.setHeaders(response.headers());
                            adapter.updateDataSet(listSong);
                        }

                    }
                }.execute(html);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("tr", "error: " + t.getMessage());

                // The spinner is stopped before the error message is shown, so no progress
                // indicator stays on screen.
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);
                Snackbar.make(recyclerView, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void restartLoader() {

    }
}
