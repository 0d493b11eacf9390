/*
 * Searches for songs and shows them in a list, using a spinner to pick one of two search types and
 * a SearchView for the text. onActivityCreated sets up both controls and the SongsListAdapter. It
 * then either submits the query from the arguments or, when there is none, fetches a fixed start
 * page. Every fetch, whether the start page, a search or a page named by a location header, ends
 * in parseResult, which runs TrackSearchMuslo on the body and passes the songs to the adapter.
 * searchType is shared state: the spinner writes it, and getTypeMusic and getSearchAudio send it
 * with each request.
 */
package com.norvetro.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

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
import com.norvetro.player.widgets.FastScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment implements MusicStateListener {

    @BindView(R.id.recyclerview)
    BaseRecyclerView recyclerView;
    @BindView(R.id.search_view)
    SearchView searchView;
    @BindView(R.id.item_type)
    Spinner spinnerType;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    private PreferencesUtility mPreferences;
    private SongsListAdapter adapter;
    /**
     * This holds the selected spinner position, 0 or 1. A request sends whatever value it holds at
     * the moment the request is built.
     */
    private int searchType;
    /**
     * The initial query from the arguments, which is read only in onActivityCreated.
     */
    private String query;

    /**
     * The search type must be 0 or 1 because it is used directly as the spinner selection index.
     */
    public static SearchFragment getFragment(int searchType, String query){
        // The values go into the arguments so they survive re-creation. onActivityCreated reads
        // "type" with getInt, which gives 0 when the key is absent.
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",searchType);
        bundle.putString("query",query);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        ButterKnife.bind(this, rootView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), "Нет данных");

        // The fast scroller is not bound through ButterKnife. It is looked up directly and
        // attached to the bound recyclerView, so this must come after bind.
        FastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
        fastScroller.setRecyclerView(recyclerView);

        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);

        return rootView;
    }

    @Override
    public void onMetaChanged() {
        if(adapter != null) adapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The item order defines the meaning of searchType: position 0 is the first label and
        // position 1 is the second, and that index is sent with each request.
        List<String> list = new ArrayList();
        list.add("Название");
        list.add("Артист");
        ArrayAdapter<String> spArrayString = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        spArrayString.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(spArrayString);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A selection that arrives after the fragment is detached leaves searchType
                // unchanged.
                if (getActivity() == null) return;
                searchType = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This expands the field so it is visible at once. The clearFocus call at the end removes
        // the focus so that the view does not keep it on start.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Each submit starts a new request with the current searchType. Returning true
                // tells SearchView that the submit was handled.
                getSearchAudio(s);
                hideKeyboard();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts nothing, and only a submit triggers a search.
                return true;
            }
        });

        adapter = new SongsListAdapter( (AppCompatActivity) getActivity(), false);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        // searchType is read before the query is submitted below, so the first search uses the
        // type from the arguments rather than a default.
        searchType = getArguments().getInt("type");
        spinnerType.setSelection(searchType); //0 or 1

        query = getArguments().getString("query");

        if(!TextUtils.isEmpty(query)) {
            // With submit set to true this fires onQueryTextSubmit, so a non-empty query starts a
            // search here, and the start page is not loaded over its results.
            searchView.setQuery(query, true);
        } else {
            getTypeMusic("https://muzofond.fm/");
        }

        searchView.clearFocus();
    }

    @Override
    public void onPlaylistChanged() {
    }

    /**
     * Loads a page by its address with the current searchType. On success the body goes to
     * parseResult, which also stops the spinner.
     */
    private void getTypeMusic(String patch){
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);

        App.getRetrofitApi().getSearchAudio(patch, searchType).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                String html = response.body();
                parseResult(html);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("tr", "error: " + t.getMessage());
                // When the failure arrives the views may already be unbound or the fragment
                // detached, and in that case the UI is left alone.
                if(refreshLayout == null || getActivity() == null)return;
                Snackbar.make(refreshLayout, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();

                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);

            }
        });

    }

    /**
     * For example, the text "a/b" is appended as "a%2Fb", so it stays a single path segment after
     * the fixed search prefix.
     */
    private void getSearchAudio(String q){
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);

        // The text is one part of the address, so "/", "?" and "#" in it are encoded.
        App.getRetrofitApi().getSearchAudio("https://muzofond.fm/search/"+ Uri.encode(q), searchType).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Headers headers = response.headers();

                // Header names are matched with a contains on "location", in any case. Each
                // match starts one more fetch, and this body is still parsed too, so more than one
                // result can reach the list.
                for (int i = 0; i < headers.size(); i++) {

                    if (headers.name(i).toLowerCase(Locale.ROOT).contains("location")) {
                        // The page is fetched without searchType, and its body also goes to
                        // parseResult. Whichever parse finishes last decides what the list shows.
                        getLocationPage(headers.value(i));
                    }
                }

                String html = response.body();
                parseResult(html);

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("tr", "error: " + t.getMessage());
                if(refreshLayout == null || getActivity() == null)return;
                Snackbar.make(refreshLayout, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();

                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);

            }
        });
    }

    /**
     * Fetches an address taken from a response header. It uses the same success path and failure
     * handling as the other loaders.
     */
    private void getLocationPage(String location){
        App.getRetrofitApi().getSearchAudio(location).enqueue(new Callback<String>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                String html = response.body();
                parseResult(html);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("tr", "error: " + t.getMessage());
                // A detached fragment or unbound views make this failure a silent one.
                if(refreshLayout == null || getActivity() == null)return;
                Snackbar.make(refreshLayout, "Произошла ошибка", Snackbar.LENGTH_SHORT).show();

                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);

            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void parseResult(String html){
        new TrackSearchMuslo(getActivity()){
            @Override
            protected void onPostExecute(List<Song> songList) {
                super.onPostExecute(songList);
                if(getActivity() != null) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);
                    adapter.updateDataSet(songList);
                }
            }
        }.execute(html);
    }

    @Override
    public void restartLoader() {

    }

    /**
     * Hides the soft keyboard of the focused view. Nothing happens when no view has focus or the
     * input service is unavailable. Any exception, such as the one from a null activity after
     * detach, is swallowed.
     */
    protected void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) return;
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }
}
