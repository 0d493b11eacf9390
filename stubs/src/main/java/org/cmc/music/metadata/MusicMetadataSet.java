// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadataSet (MyID3 is not served);
// only what this app calls: the simplified view of a file's tags.
package org.cmc.music.metadata;

public class MusicMetadataSet {

    private final MusicMetadata simplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    /**
     * The artist and title of the file: from its ID3v2 tag, else from its ID3v1 tag; null
     * values when it has neither.
     */
    public IMusicMetadata getSimplified() {
        return simplified;
    }
}
