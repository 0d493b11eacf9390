package com.norvetro.player.classes;

import android.content.Context;
import android.util.Log;

import com.norvetro.player.App;
import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Talks to VK's al_audio.php with the session cookie: loads an owner's tracks a page at a time and
 * resolves a track's url key into its link. Replies are read from the JSON between "<!json>" and
 * the next "<!>". Callbacks arrive on the main thread.
 */
public class VkUtil {

    private static final String AL_AUDIO = "https://vk.com/al_audio.php";

    public interface OnVkTrackListener {
        void onStart();

        void onSuccess(List<Song> list);

        void onFailure();
    }

    /**
     * Loads one page of the owner's tracks, starting at offset. The reply's "list" rows become
     * songs through addTrack.
     */
    public static void getList(final Context context, int offset, String ownerId, String cookie, final OnVkTrackListener listener) {
        listener.onStart();
        Map<String, String> params = new HashMap<>();
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("offset", String.valueOf(offset));
        params.put("owner_id", ownerId);
        params.put("playlist_id", "-1");
        params.put("type", "playlist");
        App.getRetrofitApi().alAudio(AL_AUDIO, cookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final List<Song> tracks = new ArrayList<>();
                try {
                    String list = response.body().string();
                    JSONObject jsonObject = new JSONObject(list.split("<!json>")[1].split("<!>")[0]);
                    JSONArray array = jsonObject.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        addTrack(context, array.getJSONArray(i), tracks);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }
                listener.onSuccess(tracks);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure();
            }
        });
    }

    /**
     * Reads one row of a VK audio list into a Song and adds it to tracks. A bad row is logged and
     * skipped, so the caller can go on with the rest of the rows.
     */
    public static void addTrack(Context context, JSONArray row, List<Song> tracks) {
        try {
            String id = row.getString(0);
            String owner_id = row.getString(1);
            String artist = Parser.unescapeEntities(row.getString(4), true);
            String title = Parser.unescapeEntities(row.getString(3), true);
            // The url key: owner_id_id_ and the 3rd and 6th "/"-separated parts of field 13.
            String url = owner_id + "_" + id + "_" + row.getString(13).split("/")[2] + "_" + row.getString(13).split("/")[5];
            Song vkAudio = new Song();
            Log.e("tr", "url "+url);
            vkAudio.setType(AudioType.vk.name());
            vkAudio.setId(Integer.parseInt(owner_id));
            vkAudio.setTrackId(id);
            vkAudio.setArtistName(artist);
            vkAudio.setTitle(title);
            vkAudio.setUrl(url);

            // A downloaded track is played from its file.
            final File savedFile = Utils.getTrackFile(context, vkAudio.getTitle());
            if (savedFile.exists()) {
                vkAudio.setType(AudioType.file.name());
                vkAudio.setPatch(savedFile.getAbsolutePath());
                vkAudio.setUrl("");
            }
            tracks.add(vkAudio);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the link of the song's url key: field 2 of the first row in the reply. An https
     * link becomes the song's url and goes to onSuccess; anything else to onFailure.
     */
    public static void getRealPatch(final Song song, String cookie, String vkUser, final UrlListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "reload_audio");
        params.put("al", "1");
        params.put("ids", song.getUrl());
        App.getRetrofitApi().alAudio(AL_AUDIO, cookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String url = null;
                try {
                    String reply = response.body().string();
                    JSONArray array = new JSONArray(reply.split("<!json>")[1].split("<!>")[0]);
                    url = array.getJSONArray(0).getString(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (url != null && url.contains("https://")) {
                    song.setUrl(url);
                    listener.onSuccess(song);
                } else {
                    listener.onFailure(song);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(song);
            }
        });
    }
}
