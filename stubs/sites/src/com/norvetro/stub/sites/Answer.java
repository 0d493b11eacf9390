// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): one HTTP
// answer of the stand-in. Not part of the app.
package com.norvetro.stub.sites;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Status, headers and body of one answer. Header names are sent in lower case, as the sites
 * that speak HTTP/2 send them (the app matches "location" and "set-cookie" by case), except for
 * minus1.ru, whose names go out capitalised ("Set-Cookie", as the app matches them there).
 */
final class Answer {

    final int status;
    final List<String[]> headers = new ArrayList<>();
    byte[] body = new byte[0];

    Answer(int status) {
        this.status = status;
    }

    Answer header(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    Answer body(String contentType, byte[] body) {
        this.body = body;
        return header("Content-Type", contentType);
    }

    String contentType() {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase("Content-Type")) return h[1];
        }
        return "";
    }

    static Answer text(int status, String text) {
        return new Answer(status).body("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Answer html(String html) {
        return new Answer(200).body("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Answer json(String json) {
        return new Answer(200).body("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static Answer audio() {
        return new Answer(200).body("audio/mpeg", SilentMp3.bytes());
    }

    static Answer redirect(String location) {
        return new Answer(302).header("Location", location)
                .body("text/html; charset=utf-8", new byte[0]);
    }

    void write(OutputStream out, String host, boolean head, boolean close) throws IOException {
        boolean capitalised = host != null && (host.equals("minus1.ru") || host.endsWith(".minus1.ru"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        StringBuilder head0 = new StringBuilder();
        head0.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        List<String[]> all = new ArrayList<>(headers);
        all.add(new String[]{"Content-Length", String.valueOf(body.length)});
        all.add(new String[]{"Cache-Control", "no-store"});
        all.add(new String[]{"Server", "sites-stand-in"});
        if (close) all.add(new String[]{"Connection", "close"});
        for (String[] h : all) {
            String name = capitalised ? h[0] : h[0].toLowerCase(Locale.ROOT);
            head0.append(name).append(": ").append(h[1]).append("\r\n");
        }
        head0.append("\r\n");
        text.write(head0.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) text.write(body);
        out.write(text.toByteArray());
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            default: return "Status";
        }
    }
}
