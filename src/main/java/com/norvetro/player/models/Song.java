/*
 * Holds one track's metadata and moves it between components as a Parcelable. The Parcel
 * constructor reads the ten fields in the order writeToParcel writes them, and CREATOR ties the
 * two together. Six fields are public and can be read directly or through the getters; url, image,
 * type and trackId are reached only through accessors.
 */
package com.norvetro.player.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track from any source: a local file (patch) or a remote one (url). The type is an
 * AudioType name.
 */
public class Song implements Parcelable {
    public long id;
    public String title;
    public String artistName;
    public String patch;
    public int duration;
    public int trackNumber;

    private String url;
    private String image;
    private String type;
    private String trackId;

    public Song() {
    }

    /**
     * Fills only the local-file fields. url, image, type and trackId stay null until set, so
     * isVk() is false for such a song.
     */
    public Song(long id, String artistName, String patch, String title, int duration, int trackNumber) {
        this.id = id;
        this.artistName = artistName;
        this.patch = patch;
        this.title = title;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }

    /**
     * Order must mirror writeToParcel exactly: id, title, artistName, patch, duration,
     * trackNumber, url, image, type, trackId. Null strings survive the round trip because
     * writeString and readString carry null.
     */
    protected Song(Parcel in) {
        id = in.readLong();
        title = in.readString();
        artistName = in.readString();
        patch = in.readString();
        duration = in.readInt();
        trackNumber = in.readInt();
        url = in.readString();
        image = in.readString();
        type = in.readString();
        trackId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(patch);
        dest.writeInt(duration);
        dest.writeInt(trackNumber);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(type);
        dest.writeString(trackId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild songs from intents and bundles.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public boolean isVk() {
        // Calling equals on the constant keeps a null type from throwing; a song with no type
        // simply reports false.
        return AudioType.vk.name().equals(type);
    }

    /**
     * No track is disabled: every listed track can be played.
     */
    public boolean isDisable() {
        return false;
    }
}
