// Part of the stand-in for VK (vk.com, m.vk.com): the audio answers computed from the track and
// playlist data files. Not part of the app.
package com.norvetro.stub.sites;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code <data>/vk.com/audio/<owner>.txt}: one track a line, {@code id|artist|title|duration|link},
 * where an empty link is {@code https://vk.com/mp3/<owner>_<id>.mp3} and "-" no link;
 * {@code *N|artist %d|title %d|duration} stands for N tracks with the next ids; '#' starts a
 * comment. {@code <data>/vk.com/playlists/<owner>.txt}: {@code id|title|author|track ids|hash},
 * the link's access hash; a playlist with none has a link without it.
 * Answers al_audio.php's load_section (100 rows from offset, or all with is_loading_all) and
 * reload_audio (field 2 of a row is its link), and m.vk.com's playlists page. A row is a JSON
 * array: 0 id, 1 owner, 2 link, 3 title, 4 artist, 5 duration, 13 "0/0/h1/0/0/h2" (the url key's
 * hashes), 14 cover.
 */
final class VkData {

    private final File dir;

    VkData(File dir) {
        this.dir = dir;
    }

    Answer alAudio(SitesServer.Request r) throws IOException {
        String owner = r.param("owner_id");
        if ("reload_audio".equals(r.param("act"))) {
            String[] key = r.param("ids").split("_");
            StringBuilder rows = new StringBuilder();
            for (String[] t : tracks(key[0])) {
                if (t[0].equals(key[1])) rows.append(row(key[0], t, t[4]));
            }
            return Answer.html("<!--<!json>[" + rows + "]<!>");
        }
        List<String[]> tracks = tracks(owner);
        String playlistId = r.param("playlist_id");
        if (!"-1".equals(playlistId)) {
            List<String[]> chosen = new ArrayList<>();
            for (String[] playlist : lines("playlists", owner)) {
                if (!playlist[0].equals(playlistId)) continue;
                for (String id : playlist[3].split(",")) {
                    for (String[] t : tracks) {
                        if (t[0].equals(id)) chosen.add(t);
                    }
                }
            }
            tracks = chosen;
        }
        int from = Math.min(Integer.parseInt(r.param("offset")), tracks.size());
        int to = "1".equals(r.param("is_loading_all")) ? tracks.size() : Math.min(from + 100, tracks.size());
        StringBuilder list = new StringBuilder();
        for (int i = from; i < to; i++) {
            list.append(i > from ? "," : "").append(row(owner, tracks.get(i), ""));
        }
        return Answer.html("<!--<!json>{\"list\":[" + list + "]}<!>");
    }

    Answer playlistsPage(String owner) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (String[] p : lines("playlists", owner)) {
            html.append("<div class=\"audioPlaylistsPage__item\"><a class=\"audioPlaylistsPage__itemLink\" href=\"/audio_playlist")
                    .append(owner).append('_').append(p[0]).append(p[4].isEmpty() ? "" : "_" + p[4]).append("\">")
                    .append("<span class=\"audioPlaylistsPage__title\">").append(p[1]).append("</span></a>")
                    .append("<span class=\"audioPlaylistsPage__author\">").append(p[2]).append("</span></div>\n");
        }
        return Answer.html(html.append("</body></html>\n").toString());
    }

    /** The owner's tracks as {id, artist, title, duration, link}. */
    private List<String[]> tracks(String owner) throws IOException {
        List<String[]> tracks = new ArrayList<>();
        int lastId = 0;
        for (String[] f : lines("audio", owner)) {
            if (f[0].startsWith("*")) {
                for (int n = 1; n <= Integer.parseInt(f[0].substring(1)); n++) {
                    String id = String.valueOf(++lastId);
                    tracks.add(new String[]{id, f[1].replace("%d", "" + n), f[2].replace("%d", "" + n), f[3],
                            "https://vk.com/mp3/" + owner + "_" + id + ".mp3"});
                }
            } else {
                lastId = Integer.parseInt(f[0]);
                tracks.add(new String[]{f[0], f[1], f[2], f[3],
                        f[4].equals("-") ? "" : "https://vk.com/mp3/" + owner + "_" + f[0] + ".mp3"});
            }
        }
        return tracks;
    }

    private List<String[]> lines(String folder, String owner) throws IOException {
        List<String[]> lines = new ArrayList<>();
        File file = new File(new File(dir, folder), owner + ".txt");
        if (!file.isFile()) return lines;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line.split("\\|", -1));
        }
        return lines;
    }

    private static String row(String owner, String[] t, String link) {
        return "[\"" + t[0] + "\",\"" + owner + "\",\"" + link + "\",\"" + t[2] + "\",\"" + t[1] + "\"," + t[3]
                + ",0,0,\"\",0,0,\"\",\"[]\",\"0/0/a" + t[0] + "/0/0/u" + t[0] + "\",\"\"]";
    }
}
