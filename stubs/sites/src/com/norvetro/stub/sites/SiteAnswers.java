// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com, m.vk.com,
// api.vk.com): what the stand-in answers to each request. Not part of the app.
package com.norvetro.stub.sites;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A page is the file {@code <data>/<host>/<path>.html} (or .json; "/" is index), or
 * {@code <path>@<param>=<value>.html} for a query parameter. Computed: muzofond's search
 * redirects to its results page, z1's download address redirects to the file with a cookie,
 * z1's and minus1's pages set a session cookie (the app hands a page's cookies on), audio links
 * answer a silent MP3, VK's audio answers come from {@link VkData}, and api.vk.com answers an
 * error without access_token.
 */
final class SiteAnswers {

    private final File dataDir;
    private final VkData vk;
    private final AtomicInteger sessions = new AtomicInteger();

    SiteAnswers(File dataDir) {
        this.dataDir = dataDir;
        this.vk = new VkData(new File(dataDir, "vk.com"));
    }

    Answer answer(SitesServer.Request r) throws IOException {
        if (r.host.equals("dl.minus1.ru") || r.path.endsWith(".mp3")) return Answer.audio();
        if (r.host.equals("muzofond.fm") && r.path.matches("/search/[^/]+")) {
            return Answer.redirect("https://muzofond.fm" + r.rawPath + "/1?" + r.query);
        }
        if (r.host.equals("muzofond.fm") && r.path.matches("/search/[^/]+/1")) {
            File results = find(r.host, r.path.substring(0, r.path.length() - 2), r.params);
            return results != null ? file(results) : file(find(r.host, "/search", r.params));
        }
        if (r.host.equals("z1.fm") && r.path.startsWith("/download/")) {
            return Answer.redirect("https://z1.fm/file/" + r.path.substring("/download/".length()) + ".mp3")
                    .header("set-cookie", "z1_dl=" + sessions.incrementAndGet() + "; path=/");
        }
        if (r.host.equals("vk.com") && r.path.equals("/al_audio.php")) return vk.alAudio(r);
        if (r.host.equals("m.vk.com") && r.path.equals("/audio")) {
            return vk.playlistsPage(r.param("act").substring("audio_playlists".length()));
        }
        if (r.host.equals("api.vk.com") && r.param("access_token").isEmpty()) {
            return Answer.json("{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}");
        }
        File file = find(r.host, r.path, r.params);
        if (file == null) return Answer.notFound();
        if (r.host.equals("z1.fm")) return file(file).header("set-cookie", "z1_sid=" + sessions.incrementAndGet() + "; path=/");
        if (r.host.equals("minus1.ru")) return file(file).header("Set-Cookie", "sid=" + sessions.incrementAndGet() + "; path=/");
        return file(file);
    }

    private static Answer file(File file) throws IOException {
        String type = file.getName().endsWith(".json") ? "application/json" : "text/html";
        return Answer.of(type + "; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    private File find(String host, String path, Map<String, String> params) {
        String base = path.equals("/") ? "index" : path.substring(1);
        for (Map.Entry<String, String> param : params.entrySet()) {
            File f = new File(dataDir, host + "/" + base + "@" + param.getKey() + "=" + param.getValue() + ".html");
            if (f.isFile()) return f;
        }
        for (String ext : new String[]{".html", ".json"}) {
            File f = new File(dataDir, host + "/" + base + ext);
            if (f.isFile()) return f;
        }
        return null;
    }
}
