// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com, m.vk.com,
// api.vk.com, oauth.vk.com): what the stand-in answers to each request. Not part of the app.
package com.norvetro.stub.sites;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a request from the data folder, or computes the answer where it depends on the
 * request.
 *
 * <p>Static files: {@code <data>/<host>/<path>}; a path ending in "/" is {@code <path>index}, and
 * a path naming no file is tried as {@code <path>/index}; the file may carry ".html" or ".json"
 * after the name. Pages that differ
 * by query: {@code <name>@<param>=<value>[.html]} is tried first for each query parameter in
 * turn (e.g. z1.fm's {@code /?sort=week} is {@code z1.fm/index@sort=week.html}), then the plain
 * name. Content types follow the extension.
 *
 * <p>Computed answers:
 * <ul>
 * <li>muzofond.fm {@code /search/<q>} (any query): 302 with {@code location:
 * https://muzofond.fm/search/<q>/1} (same query); {@code /search/<q>/<n>}: the results page
 * {@code muzofond.fm/search/<q>.html}, else {@code muzofond.fm/search.html}.</li>
 * <li>z1.fm {@code /download/<id>}: 302 with {@code location: https://z1.fm/file/<id>.mp3} and a
 * {@code set-cookie}; z1.fm and minus1.ru pages carry a session {@code set-cookie} too.</li>
 * <li>dl.minus1.ru, any path: audio.</li>
 * <li>Any path ending in ".mp3" that has no file: audio ({@link SilentMp3}).</li>
 * <li>vk.com {@code POST /al_audio.php} and m.vk.com {@code /audio?act=audio_playlists<owner>}:
 * {@link VkData}.</li>
 * <li>api.vk.com {@code /method/<name>}: an API error without access_token, else the file
 * {@code api.vk.com/method/<name>.json}.</li>
 * </ul>
 */
final class SiteAnswers {

    private static final Pattern SEARCH = Pattern.compile("^/search/([^/]+)/?$");
    private static final Pattern SEARCH_PAGE = Pattern.compile("^/search/([^/]+)/(\\d+)/?$");
    private static final Pattern Z1_DOWNLOAD = Pattern.compile("^/download/([^/]+)/?$");

    private final File dataDir;
    private final VkData vk;
    private final AtomicInteger sessions = new AtomicInteger();

    SiteAnswers(File dataDir) {
        this.dataDir = dataDir;
        this.vk = new VkData(new File(dataDir, "vk.com"));
    }

    Answer answer(SitesServer.Request r) throws IOException {
        String host = r.host;
        if (host.equals("dl.minus1.ru")) return Answer.audio();
        if (host.equals("muzofond.fm")) return muzofond(r);
        if (host.equals("z1.fm")) return z1(r);
        if (host.equals("minus1.ru")) return withSession(plain(r), "minus_sid");
        if (host.equals("vk.com") && r.path.equals("/al_audio.php")) return vk.alAudio(r);
        if (host.equals("m.vk.com") && r.path.equals("/audio")) {
            String act = r.param("act");
            if (act != null && act.startsWith("audio_playlists")) {
                return vk.playlistsPage(act.substring("audio_playlists".length()));
            }
        }
        if (host.equals("api.vk.com") && r.path.startsWith("/method/")) return vkApi(r);
        return plain(r);
    }

    private Answer muzofond(SitesServer.Request r) throws IOException {
        Matcher search = SEARCH.matcher(r.path);
        if (search.matches()) {
            return Answer.redirect("https://muzofond.fm/search/" + encode(search.group(1)) + "/1"
                    + (r.query.isEmpty() ? "" : "?" + r.query));
        }
        Matcher page = SEARCH_PAGE.matcher(r.path);
        if (page.matches()) {
            File results = find("muzofond.fm", "/search/" + page.group(1), r.params);
            if (results == null) results = find("muzofond.fm", "/search", r.params);
            if (results != null) return file(results);
        }
        return plain(r);
    }

    private Answer z1(SitesServer.Request r) throws IOException {
        Matcher download = Z1_DOWNLOAD.matcher(r.path);
        if (download.matches()) {
            return Answer.redirect("https://z1.fm/file/" + encode(download.group(1)) + ".mp3")
                    .header("Set-Cookie", "z1_dl=" + sessions.incrementAndGet() + "; path=/");
        }
        return withSession(plain(r), "z1_sid");
    }

    private Answer vkApi(SitesServer.Request r) throws IOException {
        String token = r.param("access_token");
        if (token == null || token.isEmpty()) {
            return Answer.json("{\"error\":{\"error_code\":5,\"error_msg\":"
                    + "\"User authorization failed: no access_token passed.\"}}");
        }
        File file = find(r.host, r.path, r.params);
        if (file == null) {
            return Answer.json("{\"error\":{\"error_code\":3,\"error_msg\":\"Unknown method passed\"}}");
        }
        return file(file);
    }

    /** A page gets a session cookie, as the app hands the page's cookies on to downloads. */
    private Answer withSession(Answer answer, String name) {
        if (answer.status == 200 && answer.contentType().startsWith("text/html")) {
            answer.header("Set-Cookie", name + "=" + sessions.incrementAndGet() + "; path=/");
        }
        return answer;
    }

    /** A static file, else audio for a ".mp3" path, else 404. */
    private Answer plain(SitesServer.Request r) throws IOException {
        File file = find(r.host, r.path, r.params);
        if (file != null) return file(file);
        if (r.path.toLowerCase(Locale.ROOT).endsWith(".mp3")) return Answer.audio();
        return Answer.text(404, "Not in the stand-in's data: " + r.getUrl());
    }

    private static Answer file(File file) throws IOException {
        return new Answer(200).body(contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** The data file for a host and path, or null; see the class comment for the mapping. */
    File find(String host, String path, Map<String, String> params) {
        File hostDir = new File(dataDir, host);
        String rel = path.startsWith("/") ? path.substring(1) : path;
        for (String segment : rel.split("/")) {
            if (segment.equals("..") || segment.equals(".")) return null;
        }
        String[] bases = rel.isEmpty() || rel.endsWith("/")
                ? new String[]{rel + "index"} : new String[]{rel, rel + "/index"};
        String[] extensions = {"", ".html", ".json"};
        for (String base : bases) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                String variant = base + "@" + safe(param.getKey()) + "=" + safe(param.getValue());
                for (String ext : extensions) {
                    File f = new File(hostDir, variant + ext);
                    if (f.isFile()) return f;
                }
            }
            for (String ext : extensions) {
                File f = new File(hostDir, base + ext);
                if (f.isFile()) return f;
            }
        }
        return null;
    }

    private static String safe(String s) {
        return s.replace('/', '_').replace('\\', '_');
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".php")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        // An extensionless page name (e.g. "index") is a page.
        if (n.indexOf('.') < 0) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
