// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): one HTTP
// answer of the stand-in. Not part of the app.
package com.norvetro.stub.sites;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Status, headers and body of one answer. Header names go out as given: in lower case, as the
 * sites send them (the app matches "location" and z1's "set-cookie" by case), but minus1.ru's
 * "Set-Cookie" capitalised, as the app matches it there.
 */
final class Answer {

    private final int status;
    private final String headers;
    private final byte[] body;

    private Answer(int status, String headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    static Answer of(String contentType, byte[] body) {
        return new Answer(200, "content-type: " + contentType + "\r\n", body);
    }

    static Answer html(String html) {
        return of("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Answer json(String json) {
        return of("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static Answer audio() {
        return of("audio/mpeg", SilentMp3.bytes());
    }

    static Answer redirect(String location) {
        return new Answer(302, "location: " + location + "\r\n", new byte[0]);
    }

    static Answer notFound() {
        return new Answer(404, "", new byte[0]);
    }

    Answer header(String name, String value) {
        return new Answer(status, headers + name + ": " + value + "\r\n", body);
    }

    void write(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 " + status + " \r\n" + headers + "content-length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
