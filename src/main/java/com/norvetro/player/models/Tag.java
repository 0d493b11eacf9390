package com.norvetro.player.models;

/**
 * A muzofond tag from the home page: its name and page url. The id is its index in the drawer
 * submenu.
 */
public class Tag {
    private int id;
    private String name;
    private String url;

    public Tag(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
