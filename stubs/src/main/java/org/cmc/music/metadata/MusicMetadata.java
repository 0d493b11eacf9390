// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadata (MyID3 is not served);
// only what this app calls: the artist and the song title.
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {

    private String artist;
    private String songTitle;

    public MusicMetadata(String name) {
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }
}
