/*
 * Turns the HTML of a radio page into Song objects of radio type off the main thread. It finds the
 * radio list inside section#container. For each item it takes the image, station id, title and
 * stream URL from the first link, and the artist from the last link. Every item that parses is
 * added, with no saved-file check.
 */
package com.norvetro.player.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TaskParseRadio extends AsyncTask<String, Void, List<Song>> {
    private Context context;

    public TaskParseRadio(Context context) {
        this.context = context;
    }

    @Override
    protected List<Song> doInBackground(String... strings) {
        List<Song> songs = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return songs;
        }

        Document doc = Jsoup.parse(strings[0]);
        Element searchResultList = doc.select("section#container").first().select("div#radio-carou2 > div.radio_list2").first();

        for (Element element : searchResultList.select("div.item")) {

            // select includes the element itself, so a size of 1 means the item holds no nested
            // item. Outer items that wrap others are skipped.
            if (element.select("div.item").size() == 1) {
                try {
                    Log.e("tr", "element: " + element.html());

                    Element link = element.select("a").first();
                    Element artistLink = element.select("a").last();
                    Element imgElement = link.select("img").last();
                    String image = imgElement.attr("src");
                    // A relative image path gets the site root prepended; a path that already
                    // contains it stays as it is.
                    if (!image.contains("https://z1.fm")) {
                        image = "https://z1.fm" + image;
                    }

                    Song song = new Song();
                    song.setType(AudioType.radio.name());
                    song.setImage(image);
                    song.setTrackId(link.attr("data-sid"));
                    song.setArtistName(artistLink.text());
                    song.setTitle(link.attr("data-title"));
                    song.setUrl(link.attr("data-href"));
                    song.setId(song.hashCode());
                    songs.add(song);
                } catch (Throwable throwable) {
                    // A failing item is logged and skipped, and the others are still read.
                    throwable.printStackTrace();
                }
            }
        }
        return songs;
    }
}
