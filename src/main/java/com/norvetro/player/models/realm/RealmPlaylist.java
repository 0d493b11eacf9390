package com.norvetro.player.models.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A local playlist as stored in Realm.
 */
public class RealmPlaylist extends RealmObject {
    public String id;
    public String name;
    public RealmList<RealmSong> songs = new RealmList<>();
}
