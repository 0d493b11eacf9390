/*
 * Runs a NanoHTTPD server on port 8080 as a single static instance. startServer and stopServer
 * create and tear it down under the class lock, and setSong publishes the song to serve. Each
 * request in serve works from one snapshot of that song.
 */
package com.norvetro.player.cast;

import android.text.TextUtils;
import android.util.Log;

import com.norvetro.player.models.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the song CastHelper last cast, at http://<ip>:8080/song?id=<song id>, while BaseActivity's
 * cast session runs: its local file, or a redirect to its link when it has no file.
 */
public class CastServer extends NanoHTTPD {
    /**
     * Null while stopped. It is set only after start succeeds, so a failed start leaves it null
     * and the next startServer tries again.
     */
    private static CastServer server;
    /**
     * Volatile so that request threads see the latest setSong without taking the lock.
     */
    private static volatile Song song;

    private CastServer() {
        super(8080);
    }

    public static void setSong(Song song) {
        CastServer.song = song;
    }

    public static synchronized void startServer() {
        if (server != null) {
            return;
        }
        try {
            CastServer castServer = new CastServer();
            castServer.start();
            server = castServer;
        } catch (IOException e) {
            Log.e("tr", "cast server: " + e.getMessage());
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Read the field once so that every check and the response use the same song, even if
        // setSong runs during the request.
        Song current = song;
        List<String> ids = session.getParameters().get("id");
        // Only the first id value is compared, as text: /song?id=42 matches only a song whose id
        // is 42.
        if ("/song".equals(session.getUri()) && ids != null && current != null
                && ids.get(0).equals(String.valueOf(current.id))) {
            // A local path wins over a link. If opening the file fails, control falls through to
            // the not-found reply.
            if (!TextUtils.isEmpty(current.patch)) {
                File file = new File(current.patch);
                try {
                    return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", new FileInputStream(file), file.length());
                } catch (IOException e) {
                    Log.e("tr", "cast server: " + e.getMessage());
                }
            } else if (!TextUtils.isEmpty(current.getUrl())) {
                Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, MIME_PLAINTEXT, "");
                redirect.addHeader("Location", current.getUrl());
                return redirect;
            }
        }
        // Reached for any other path, a missing or stale id, no song, or a file that could not be
        // opened.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
