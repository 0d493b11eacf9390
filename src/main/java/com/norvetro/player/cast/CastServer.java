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
 * Serves the song CastHelper last sent to the receiver at http://<ip>:8080/song?id=<song id>. It
 * runs while a cast session runs: BaseBillingActivity starts it when a session starts or resumes
 * and stops it when the session ends. Only a song with a local file (its patch) can be served;
 * any other id gets 404.
 */
public class CastServer extends NanoHTTPD {
    public static final int PORT = 8080;

    private static CastServer server;
    private static volatile Song song;

    private CastServer() {
        super(PORT);
    }

    /**
     * CastHelper calls this with the song whose address it is about to send.
     */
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
        Song current = song;
        List<String> ids = session.getParameters().get("id");
        if ("/song".equals(session.getUri()) && ids != null && current != null
                && ids.get(0).equals(String.valueOf(current.id)) && !TextUtils.isEmpty(current.patch)) {
            File file = new File(current.patch);
            try {
                return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", new FileInputStream(file), file.length());
            } catch (IOException e) {
                Log.e("tr", "cast server: " + e.getMessage());
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
