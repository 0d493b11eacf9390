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
        List<PlayListVk> songs = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return songs;
        }

        Document doc = Jsoup.parse(strings[0]);
        Elements audioRows = doc.select("div.audioPlaylistsPage__item");
        if (audioRows != null) {
            for (Element element : audioRows) {
                try {

                    PlayListVk songVk = new PlayListVk();
                    Element link = element.select("a.audioPlaylistsPage__itemLink").first();
                    Element author = element.select("span.audioPlaylistsPage__author").first();
                    if (author != null) {
                        songVk.setUrl(link.attr("href"));
                        String url = link.attr("href");
                        int eq = url.indexOf("audio_playlist");
                        // The link ends in owner_playlist or owner_playlist_hash, whatever
                        // the lengths of its parts.
                        String f = url.substring(eq + 14).split("[?&#/]")[0];
                        String[] ff = f.split("_");
                        songVk.setOwner_id(ff[0]);
                        songVk.setId(ff[1]);
                        songVk.setAccess_hash(ff.length > 2 ? ff[2] : "");

                        Element name = element.select("span.audioPlaylistsPage__title").first();
                        songVk.setName(name.text());
                        songs.add(songVk);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return songs;
    }
}
