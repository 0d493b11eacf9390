// Part of the stand-in for VK (vk.com, m.vk.com): the audio answers computed from the track and
// playlist data files. Not part of the app.
package com.norvetro.stub.sites;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VK's audio answers, computed from files under {@code <data>/vk.com/}:
 *
 * <p>{@code audio/<owner_id>.txt}, one track a line: {@code id|artist|title|duration|link}.
 * An empty or missing link means the computed one, {@code https://vk.com/mp3/<owner>_<id>.mp3};
 * "-" means the track has no link. A line {@code *N|artist %d|title %d|duration} stands for N
 * tracks numbered 1..N, with ids going on from the line before. Lines starting with '#' are
 * comments.
 *
 * <p>{@code playlists/<owner_id>.txt}, one playlist a line: {@code id|title|author|track ids}
 * (ids separated by ',').
 *
 * <p>Answers:
 * <ul>
 * <li>{@code POST https://vk.com/al_audio.php act=load_section owner_id playlist_id offset
 * [is_loading_all]}: {@code <!--<!json>{"type":"playlist",...,"list":[rows]}<!>}, rows of the
 * owner's tracks (playlist_id -1) or of the playlist, 100 from offset, all with
 * is_loading_all=1.</li>
 * <li>{@code POST https://vk.com/al_audio.php act=reload_audio ids=<owner>_<id>_<h1>_<h2>[,...]}:
 * {@code <!--<!json>[rows]<!>}, a row for each known track, its field 2 the link ("" for a
 * track without one).</li>
 * <li>{@code GET https://m.vk.com/audio?act=audio_playlists<owner>}: the playlists page, items
 * {@code div.audioPlaylistsPage__item} with {@code a.audioPlaylistsPage__itemLink}
 * (href {@code /audio_playlist<owner>_<id>_<hash>}), {@code span.audioPlaylistsPage__title} and
 * {@code span.audioPlaylistsPage__author}.</li>
 * </ul>
 *
 * <p>A row is a JSON array: 0 id, 1 owner id (both as strings), 2 link (empty in lists),
 * 3 title, 4 artist (HTML-escaped), 5 duration in seconds, 13 "0/0/h1/0/0/h2" (the two hashes
 * of the url key), 14 cover links ("" here).
 */
final class VkData {

    static final int PAGE = 100;

    static final class Track {
        String owner;
        String id;
        String artist;
        String title;
        int duration;
        /** null: no link. */
        String link;
    }

    private final File dir;

    VkData(File dir) {
        this.dir = dir;
    }

    Answer alAudio(SitesServer.Request r) throws IOException {
        String act = r.param("act");
        if ("load_section".equals(act)) return loadSection(r);
        if ("reload_audio".equals(act)) return reloadAudio(r);
        return Answer.html("<!--<!>");
    }

    private Answer loadSection(SitesServer.Request r) throws IOException {
        String owner = value(r.param("owner_id"), "");
        String playlistId = value(r.param("playlist_id"), "-1");
        int offset = Integer.parseInt(value(r.param("offset"), "0"));
        boolean all = "1".equals(r.param("is_loading_all"));

        List<Track> tracks = tracks(owner);
        String title = "";
        if (!"-1".equals(playlistId)) {
            List<Track> chosen = new ArrayList<>();
            for (String[] playlist : playlists(owner)) {
                if (!playlist[0].equals(playlistId)) continue;
                title = playlist[1];
                for (String id : playlist[3].split(",")) {
                    for (Track t : tracks) {
                        if (t.id.equals(id.trim())) chosen.add(t);
                    }
                }
            }
            tracks = chosen;
        }
        int from = Math.min(Math.max(offset, 0), tracks.size());
        int to = all ? tracks.size() : Math.min(from + PAGE, tracks.size());
        StringBuilder list = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (list.length() > 0) list.append(',');
            list.append(row(tracks.get(i), ""));
        }
        String json = "{\"type\":\"playlist\",\"ownerId\":" + quote(owner) + ",\"id\":" + quote(playlistId)
                + ",\"title\":" + quote(title) + ",\"list\":[" + list + "],\"hasMore\":" + (to < tracks.size())
                + ",\"nextOffset\":" + to + ",\"totalCount\":" + tracks.size() + "}";
        return Answer.html("<!--<!json>" + json + "<!>");
    }

    private Answer reloadAudio(SitesServer.Request r) throws IOException {
        StringBuilder rows = new StringBuilder();
        for (String key : value(r.param("ids"), "").split(",")) {
            String[] parts = key.trim().split("_");
            if (parts.length < 2) continue;
            for (Track t : tracks(parts[0])) {
                if (!t.id.equals(parts[1])) continue;
                if (parts.length >= 4 && !(parts[2].equals(hash("a", t)) && parts[3].equals(hash("u", t)))) continue;
                if (rows.length() > 0) rows.append(',');
                rows.append(row(t, t.link == null ? "" : t.link));
            }
        }
        return Answer.html("<!--<!json>[" + rows + "]<!>");
    }

    Answer playlistsPage(String owner) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Плейлисты</title></head><body>\n")
                .append("<div class=\"audioPlaylistsPage\">\n");
        for (String[] p : playlists(owner)) {
            String hash = String.format("%08x%08x%04x", (owner + "_" + p[0]).hashCode(), p[1].hashCode(), p[0].hashCode() & 0xffff);
            html.append("<div class=\"audioPlaylistsPage__item\">")
                    .append("<a class=\"audioPlaylistsPage__itemLink\" href=\"/audio_playlist")
                    .append(escape(owner)).append('_').append(escape(p[0])).append('_').append(hash).append("\">")
                    .append("<span class=\"audioPlaylistsPage__title\">").append(escape(p[1])).append("</span></a>")
                    .append("<span class=\"audioPlaylistsPage__author\">").append(escape(p[2])).append("</span>")
                    .append("</div>\n");
        }
        html.append("</div>\n</body></html>\n");
        return Answer.html(html.toString());
    }

    /** The owner's tracks; none when there is no file for the owner. */
    List<Track> tracks(String owner) throws IOException {
        File file = new File(new File(dir, "audio"), owner + ".txt");
        if (owner.isEmpty() || owner.contains("/") || owner.contains("..") || !file.isFile()) {
            return Collections.emptyList();
        }
        List<Track> tracks = new ArrayList<>();
        long lastId = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].startsWith("*")) {
                int count = Integer.parseInt(f[0].substring(1).trim());
                for (int n = 1; n <= count; n++) {
                    Track t = new Track();
                    t.owner = owner;
                    t.id = String.valueOf(++lastId);
                    t.artist = f[1].replace("%d", String.valueOf(n));
                    t.title = f[2].replace("%d", String.valueOf(n));
                    t.duration = f.length > 3 && !f[3].isEmpty() ? Integer.parseInt(f[3].trim()) : 180;
                    t.link = "https://vk.com/mp3/" + owner + "_" + t.id + ".mp3";
                    tracks.add(t);
                }
                continue;
            }
            Track t = new Track();
            t.owner = owner;
            t.id = f[0].trim();
            t.artist = f.length > 1 ? f[1] : "";
            t.title = f.length > 2 ? f[2] : "";
            t.duration = f.length > 3 && !f[3].trim().isEmpty() ? Integer.parseInt(f[3].trim()) : 180;
            String link = f.length > 4 ? f[4].trim() : "";
            t.link = link.equals("-") ? null
                    : link.isEmpty() ? "https://vk.com/mp3/" + owner + "_" + t.id + ".mp3" : link;
            tracks.add(t);
            lastId = Long.parseLong(t.id);
        }
        return tracks;
    }

    /** The owner's playlists as {id, title, author, track ids}. */
    private List<String[]> playlists(String owner) throws IOException {
        File file = new File(new File(dir, "playlists"), owner + ".txt");
        if (owner.isEmpty() || owner.contains("/") || owner.contains("..") || !file.isFile()) {
            return Collections.emptyList();
        }
        List<String[]> playlists = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < 4) continue;
            playlists.add(f);
        }
        return playlists;
    }

    private static String row(Track t, String link) {
        return "[" + quote(t.id) + "," + quote(t.owner) + "," + quote(link) + "," + quote(escape(t.title))
                + "," + quote(escape(t.artist)) + "," + t.duration + ",0,0,\"\",0,0,\"\",\"[]\","
                + quote("0/0/" + hash("a", t) + "/0/0/" + hash("u", t)) + ",\"\"]";
    }

    /** A hash of the url key, fixed for a track. */
    static String hash(String kind, Track t) {
        return String.format("%08x", (kind + t.owner + "_" + t.id).hashCode());
    }

    private static String value(String v, String dflt) {
        return v == null || v.isEmpty() ? dflt : v;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
