/*
 * Turns the HTML of a search page into Song objects of muzofond type off the main thread. Each
 * li.item needs a play element plus artist and track spans. The play element's data-id and
 * data-url give the track id and URL. Songs saved on the device carry the file path and no URL;
 * the others are kept only with a non-empty URL.
 */
package com.norvetro.player.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrackSearchMuslo extends AsyncTask<String, Void, List<Song>> {
    private File folder;
    private Context context;

    public TrackSearchMuslo(Context context) {
        this.context = context;
        folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TMP");
    }

    @Override
    protected List<Song> doInBackground(String... strings) {
        List<Song> songs = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return songs;
        }

        try {
            Document doc = Jsoup.parse(strings[0]);
            Elements searchResultList = doc.select("li.item");
            for (Element element : searchResultList) {
                Element play = element.select("li.play").first();
                Element artist = element.select("span.artist").first();
                Element track = element.select("span.track").first();
                Element duration = element.select("div.duration").first();
                // An item that lacks one of them is skipped, and the rest are still read.
                if (play == null || artist == null || track == null) continue;

                Song song = new Song();
                song.setType(AudioType.muzofond.name());
                song.setTrackId(play.attr("data-id"));
                song.setArtistName(artist.text());
                song.setTitle(track.text());
                // data-url may be empty, and such a song is dropped below unless a saved file
                // exists.
                song.setUrl(play.attr("data-url"));
                song.setId(song.hashCode());

                File file = Utils.getTrackFile(context, song.getTitle());
                if (file.exists()) {
                    song.setPatch(file.getAbsolutePath());
                    song.setUrl(null);
                    songs.add(song);
                } else if (!TextUtils.isEmpty(song.getUrl())) {
                    songs.add(song);
                }
            }
        } catch (Throwable throwable) {
            // The try wraps the whole loop, so one failing item ends parsing and returns the songs
            // read so far.
            throwable.printStackTrace();
        }
        return songs;
    }
}
