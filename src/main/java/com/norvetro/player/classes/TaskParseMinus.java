/*
 * Turns the HTML of a track-list page into Song objects off the main thread. doInBackground reads
 * the first table.tracks and takes each row of its first tbody. From each row it builds a download
 * URL out of the data attributes and takes the title and artist from the links in the title cell.
 * Songs already saved on the device, per Utils.getTrackFile, carry the file path instead of a URL.
 */
package com.norvetro.player.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TaskParseMinus extends AsyncTask<String, Void, List<Song>> {
    private Context context;

    public TaskParseMinus(Context context) {
        this.context = context;
    }

    @Override
    protected List<Song> doInBackground(String... strings) {
        List<Song> songs = new ArrayList<>();
        // Only the first argument is read; no page means an empty list.
        if (strings == null || strings[0] == null) {
            return songs;
        }

        Document doc = Jsoup.parse(strings[0]);
        Element searchResultList = doc.select("table.tracks").first();
        Log.e("tr", "table "+searchResultList);
        // A page without the tracks table, such as a search with no results, gives no songs.
        if (searchResultList == null) {
            return songs;
        }
        for (Element element : searchResultList.select("tbody").first().select("tr")) {
            try {
                // The first link in the title cell is the song name and the last is the artist.
                // With one link both get the same text.
                Element songName = element.select("td.title > a").first();
                Element artistName = element.select("td.title > a").last();
                String format = "http://dl.minus1.ru/%s?hash=%s&expire=%s";
                // The three %s slots take data-tid, data-hash and data-expire in that order; a
                // missing attribute becomes an empty string.
                String trackUrl = String.format(format, element.attr("data-tid"), element.attr("data-hash"),
                        element.attr("data-expire"));

                Song song = new Song();
                song.setTrackId(element.attr("data-tid"));
                song.setType(AudioType.minus.name());
                song.setArtistName(artistName.text());
                song.setTitle(songName.text());
                song.setUrl(trackUrl);
                // The id comes from the song's hashCode once its other fields are set.
                song.setId(song.hashCode());
                Log.e("tr", "title " + song.getTitle());

                File file = Utils.getTrackFile(context, song.getTitle());
                if (file.exists()) {
                    song.setPatch(file.getAbsolutePath());
                    // With a saved file the song keeps the path and drops the URL.
                    song.setUrl(null);
                    songs.add(song);
                } else if (!TextUtils.isEmpty(song.getUrl())) {
                    // The format string keeps the URL non-empty, so every row without a saved file
                    // is kept as well.
                    songs.add(song);
                }
            } catch (Throwable throwable) {
                // A failing row is logged and skipped, and the remaining rows are still read.
                throwable.printStackTrace();
            }
        }
        return songs;
    }
}
