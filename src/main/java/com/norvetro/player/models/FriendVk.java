package com.norvetro.player.models;

import java.util.List;

/**
 * A VK friend, one item of friends.get (read by Gson, fields named as the JSON keys). The tracks
 * are loaded later: list stays null until then.
 */
public class FriendVk {
    private String id;
    private String first_name;
    private String last_name;
    private String photo_200_orig;

    private transient List<Song> list;
    private transient boolean expand;

    public String getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhoto_200_orig() {
        return photo_200_orig;
    }

    /**
     * A friend is no local playlist, so this is null.
     */
    public String getPlaylist() {
        return null;
    }

    public List<Song> getList() {
        return list;
    }

    public void setList(List<Song> list) {
        this.list = list;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }
}
