// Stand-in for MyID3's org.cmc.music.metadata.IMusicMetadata (MyID3 is not served);
// only what this app calls.
package org.cmc.music.metadata;

public interface IMusicMetadata {

    String getArtist();

    String getSongTitle();
}
