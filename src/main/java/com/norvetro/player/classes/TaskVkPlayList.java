/*
 * Parses a playlists page into PlayListVk objects off the main thread. Each item with an author
 * span gives one playlist, whose URL, owner id, id, access hash and name come from its link and
 * title. The constructor ignores its context.
 */
package com.norvetro.player.classes;

import android.content.Context;
import android.os.AsyncTask;

import com.norvetro.player.models.PlayListVk;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TaskVkPlayList extends AsyncTask<String, Void, List<PlayListVk>> {

    public TaskVkPlayList(Context context) {
    }

    @Override
    protected List<PlayListVk> doInBackground(String... strings) {
        List<PlayListVk> playLists = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return playLists;
        }

        Document doc = Jsoup.parse(strings[0]);
        Elements audioRows = doc.select("div.audioPlaylistsPage__item");
        if (audioRows != null) {
            for (Element element : audioRows) {
                try {

                    PlayListVk playList = new PlayListVk();
                    Element link = element.select("a.audioPlaylistsPage__itemLink").first();
                    Element author = element.select("span.audioPlaylistsPage__author").first();
                    // Items without an author span are skipped.
                    if (author != null) {
                        playList.setUrl(link.attr("href"));
                        String url = link.attr("href");
                        int index = url.indexOf("audio_playlist");
                        // The link ends in owner_playlist or owner_playlist_hash, whatever
                        // the lengths of its parts.
                        String ids = url.substring(index + 14).split("[?&#/]")[0];
                        String[] parts = ids.split("_");
                        playList.setOwner_id(parts[0]);
                        // A link with fewer than two parts throws here, and the item is logged and
                        // skipped.
                        playList.setId(parts[1]);
                        playList.setAccess_hash(parts.length > 2 ? parts[2] : "");

                        Element name = element.select("span.audioPlaylistsPage__title").first();
                        playList.setName(name.text());
                        playLists.add(playList);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return playLists;
    }
}
