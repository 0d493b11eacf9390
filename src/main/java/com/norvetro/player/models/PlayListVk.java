package com.norvetro.player.models;

import java.util.List;

/**
 * A VK playlist parsed from the playlists page. Its tracks are loaded on tap: list stays null
 * until then.
 */
public class PlayListVk {
    private String url;
    private String owner_id;
    private String id;
    private String access_hash;
    private String name;
    private List<Song> list;
    private boolean expand;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccess_hash() {
        return access_hash;
    }

    public void setAccess_hash(String access_hash) {
        this.access_hash = access_hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A VK playlist is no local playlist, so this is null.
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
