/*
 * Turns the HTML of a song-list page into Song objects of z1 type off the main thread. For each
 * list item that holds no nested item, it reads the song block for track id, optional image,
 * artist and title, and the item's download span for the URL. Relative paths get the site root
 * prepended. Songs saved on the device, per Utils.getTrackFile, carry the file path and no URL.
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
import org.jsoup.select.Elements;

public class TaskParseZ1 extends AsyncTask<String, Void, List<Song>> {
    private Context context;

    public TaskParseZ1(Context context) {
        this.context = context;
    }

    @Override
    protected List<Song> doInBackground(String... strings) {
        List<Song> songs = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return songs;
        }

        Document doc = Jsoup.parse(strings[0]);
        // Every item of the list is read; a page without the container gives no songs.
        Elements searchResultList = doc.select("section#container").select("div.songs-list > div.songs-list-item");

        // Selecting from the items again also yields items nested inside them, which the size
        // check below filters out.
        for (Element element : searchResultList.select("div.songs-list-item")) {

            // select includes the element itself, so a size of 1 means the item holds no nested
            // item.
            if (element.select("div.songs-list-item").size() == 1) {
                try {
                    Log.e("tr", "element: " + element.html());
                    Element songElement = element.select("div.song").first();
                    Element imgElement = songElement.select("div.song-img > img").first();
                    Element infoElement = songElement.select("div.song-content").first();
                    // Looked up in the whole item, not only in the song block.
                    Element downloads = element.select("ul.song-menu > li > span.song-download").first();
                    Element artist = infoElement.select("div.song-artist > a").first();
                    Element title = infoElement.select("div.song-name > a").first();

                    Song song = new Song();
                    // The image is optional: without an img element the song has no image.
                    if (imgElement != null) {
                        String image = imgElement.attr("data-original");
                        if (!image.contains("https://z1.fm")) {
                            image = "https://z1.fm" + image;
                        }
                        song.setImage(image);
                    }
                    song.setTrackId(songElement.attr("data-play"));
                    song.setType(AudioType.z1.name());
                    song.setArtistName(artist.text());
                    song.setTitle(title.text());
                    String url = downloads.attr("data-url");
                    // Example: data-url /download/5 becomes the site root followed by /download/5.
                    // An empty data-url still gets the root, so the URL is never empty.
                    if (!url.contains("https://z1.fm")) {
                        url = "https://z1.fm" + url;
                    }
                    song.setUrl(url);
                    song.setId(song.hashCode());
                    Log.e("tr", "title " + song.getTitle());

                    // With a saved file the song keeps the path and drops the URL.
                    File file = Utils.getTrackFile(context, song.getTitle());
                    if (file.exists()) {
                        song.setPatch(file.getAbsolutePath());
                        song.setUrl(null);
                        songs.add(song);
                    } else if (!TextUtils.isEmpty(song.getUrl())) {
                        // Because the URL is never empty here, every item without a saved file is
                        // kept.
                        songs.add(song);
                    }
                } catch (Throwable throwable) {
                    // A missing song block, artist, title or download span throws; the item is
                    // logged and skipped.
                    throwable.printStackTrace();
                }
            }
        }
        return songs;
    }
}
