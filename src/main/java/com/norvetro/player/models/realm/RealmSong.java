package com.norvetro.player.models.realm;

import io.realm.RealmObject;

/**
 * A copy of a Song kept in a playlist; trackId tells the copies apart.
 */
public class RealmSong extends RealmObject {
    public long id;
    public String title;
    public String artistName;
    public String patch;
    public int duration;
    public int trackNumber;
    public String url;
    public String image;
    public String type;
    public String trackId;
}
