package com.norvetro.player.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of songs (a directory or a local playlist) shown as an expandable row. playlist holds
 * the playlist id and is null for a plain folder.
 */
public class SongFolder {
    private String name;
    private String patch;
    private String playlist;
    private boolean expand;
    private List<Song> list = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getPlaylist() {
        return playlist;
    }

    public void setPlaylist(String playlist) {
        this.playlist = playlist;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public void addSong(Song song) {
        list.add(song);
    }

    public List<Song> getList() {
        return list;
    }
}
