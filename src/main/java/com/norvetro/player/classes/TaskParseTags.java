/*
 * Parses the popular block of a page into Tag objects, each holding a link's text and URL, off the
 * main thread. It reads the first ul.unstyled under div.module-popular and keeps only links whose
 * href contains the site root given in the code.
 */
package com.norvetro.player.classes;

import android.content.Context;
import android.os.AsyncTask;

import com.norvetro.player.models.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TaskParseTags extends AsyncTask<String, Void, List<Tag>> {

    private Context context;

    public TaskParseTags(Context context) {
        this.context = context;
    }

    @Override
    protected List<Tag> doInBackground(String... strings) {
        List<Tag> tags = new ArrayList<>();
        if (strings == null || strings[0] == null) {
            return tags;
        }

        try {
            Document doc = Jsoup.parse(strings[0]);
            Element searchResultList = doc.select("div.module-popular").first().select("ul.unstyled").first();
            for (Element element : searchResultList.select("li")) {
                Element link = element.select("a").first();
                String url = link.attr("href");
                if (url.contains("https://muzofond.fm/")) {
                    tags.add(new Tag(link.text(), url));
                }
            }
        } catch (Throwable throwable) {
            // Any failure, a missing block included, ends parsing and returns the tags gathered so
            // far.
            throwable.printStackTrace();
        }
        return tags;
    }
}
