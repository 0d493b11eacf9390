// Stand-in for MyID3's org.cmc.music.myid3.MyID3 (MyID3 is not served); only what this app
// calls. The tag work is handed on to com.mpatric:mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {

    /**
     * Reads the artist and title of an MP3 file (ID3v2, else ID3v1). A file that is missing or
     * is not an MP3 the tag library can read is an IOException.
     */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3 = open(file);
        MusicMetadata metadata = new MusicMetadata("simplified");
        if (mp3.hasId3v2Tag()) {
            ID3v2 tag = mp3.getId3v2Tag();
            metadata.setArtist(tag.getArtist());
            metadata.setSongTitle(tag.getTitle());
        }
        if (mp3.hasId3v1Tag()) {
            ID3v1 tag = mp3.getId3v1Tag();
            if (metadata.getArtist() == null) metadata.setArtist(tag.getArtist());
            if (metadata.getSongTitle() == null) metadata.setSongTitle(tag.getTitle());
        }
        return new MusicMetadataSet(metadata);
    }

    /**
     * Writes the given artist and title into the file's ID3v2 tag (a new ID3v2.4 tag when it has
     * none). The tagged copy goes to a temporary file beside it, which then replaces the original.
     */
    public void update(File file, MusicMetadataSet set, MusicMetadata values)
            throws IOException, ID3WriteException {
        Mp3File mp3 = open(file);
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        tag.setArtist(values.getArtist());
        tag.setTitle(values.getSongTitle());
        mp3.setId3v2Tag(tag);

        File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".id3tmp");
        try {
            mp3.save(temp.getAbsolutePath());
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (NotSupportedException e) {
            throw new ID3WriteException(e.getMessage(), e);
        } finally {
            temp.delete();
        }
    }

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException | RuntimeException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }
}
