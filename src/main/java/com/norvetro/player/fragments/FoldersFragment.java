/*
 * Lists audio files found under the app's base folder as songs, reading each file's ID3 artist and
 * title. onCreateView and restartLoader start a loadFolders task. Its background step scans the
 * folder and builds Song objects. Its UI-thread step attaches the adapter built in
 * onActivityCreated, fills it, and swaps the progress bar for the fast scroller. The fragment
 * registers itself with the hosting BaseActivity as its music-state listener, so a track change
 * rebinds the rows.
 */
package com.norvetro.player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norvetro.player.R;
import com.norvetro.player.activities.BaseActivity;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.dataloaders.FolderLoader;
import com.norvetro.player.listeners.MusicStateListener;
import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.DividerItemDecoration;
import com.norvetro.player.widgets.FastScroller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class FoldersFragment extends Fragment implements MusicStateListener {
    private RecyclerView recyclerView;
    private FastScroller fastScroller;

    private SongsListAdapter mAdapter;
    private ProgressBar mProgressBar;

    public FoldersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folders, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        fastScroller = view.findViewById(R.id.fastscroller);
        mProgressBar = view.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The scan needs the activity to find the base folder, so it starts only while the
        // fragment is attached.
        if (getActivity() != null) new loadFolders().execute("");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setItemDecoration() {
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((BaseActivity) getActivity()).setMusicStateListenerListener(this);
        // Every loadFolders run reuses this one adapter and only replaces its data set, so rows
        // and listeners stay tied to a single object.
        mAdapter = new SongsListAdapter((AppCompatActivity) getActivity(), false);
    }

    @Override
    public void onMetaChanged() {
        // The adapter is null until onActivityCreated. After that, a track change rebinds every
        // row through notifyDataSetChanged.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPlaylistChanged() {

    }

    /**
     * Scans the base folder for media files and reads their ID3 tags into songs.
     */
    private class loadFolders extends AsyncTask<String, Void, List<Song>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Song> doInBackground(String[] params) {
            // Runs off the UI thread, and each returned file yields at most one Song.
            List<File> list = FolderLoader.getMediaFiles(Utils.getBaseFolder(getActivity()), true);
            List<Song> songs = new ArrayList<Song>();
            for (File file : list) {
                // Logs each candidate path before its tags are read, so files that get skipped
                // still show up in the log.
                Log.e("tr", "patch " + file.getPath());
                Song targetSong = new Song();
                // Marks the song as a local file, as opposed to one that must be resolved online.
                targetSong.setType(AudioType.file.name());

                MusicMetadataSet id3v1 = null;
                try {
                    // An IOException from reading the tags skips this file through the outer
                    // catch. Anything thrown while mapping the tags, including a null result from
                    // read, is caught by the inner catch. Either way the file is left out and the
                    // scan goes on.
                    id3v1 = new MyID3().read(file);
                    try {
                        IMusicMetadata metadata = id3v1.getSimplified();
                        targetSong.setPatch(file.getAbsolutePath());
                        targetSong.setArtistName(metadata.getArtist());
                        targetSong.setTitle(metadata.getSongTitle());
                        // The id comes from the Song's hashCode, taken after path, artist and
                        // title are set. A song is added only once all of these are filled.
                        targetSong.setId(targetSong.hashCode());
                        songs.add(targetSong);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return songs;
        }

        @Override
        protected void onPostExecute(List<Song> result) {
            // The adapter is attached only when data is ready. On a reload the same adapter is set
            // again.
            recyclerView.setAdapter(mAdapter);
            // A reload keeps the one divider the list already has.
            if (getActivity() != null && recyclerView.getItemDecorationCount() == 0) {
                setItemDecoration();
            }

            mAdapter.updateDataSet(result);
            // The progress bar is hidden, and the fast scroller is shown and bound, only after the
            // data is in.
            mProgressBar.setVisibility(View.GONE);
            fastScroller.setVisibility(View.VISIBLE);
            fastScroller.setRecyclerView(recyclerView);
        }
    }

    @Override
    public void restartLoader() {
        // Called through MusicStateListener. It reruns the full scan and replaces the list, while
        // the decoration check in onPostExecute keeps a single divider.
        if (getActivity() != null) {
            new loadFolders().execute("");
        }
    }
}
