package com.norvetro.player.dataloaders;

import android.content.Context;
import android.database.AbstractCursor;

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.models.Song;

import java.util.List;

/**
 * A cursor over the play queue as it was when the cursor was made. QueueLoader reads the columns
 * by position, so their order must stay: id, title, artist, album, path, duration, track number.
 */
public class NowPlayingCursor extends AbstractCursor {

    private static final String[] PROJECTION = new String[]{
            "_id", "title", "artist", "album", "_data", "duration", "track"
    };

    private final List<Song> mQueue;

    public NowPlayingCursor(final Context context) {
        mQueue = MusicPlayer.getQueue();
    }

    @Override
    public int getCount() {
        return mQueue.size();
    }

    @Override
    public String[] getColumnNames() {
        return PROJECTION;
    }

    @Override
    public String getString(int column) {
        Song song = mQueue.get(getPosition());
        switch (column) {
            case 0:
                return String.valueOf(song.getId());
            case 1:
                return song.getTitle();
            case 2:
                return song.getArtistName();
            case 4:
                return song.getPatch();
            case 5:
                return String.valueOf(song.duration);
            case 6:
                return String.valueOf(song.trackNumber);
            default:
                // Songs carry no album.
                return null;
        }
    }

    @Override
    public long getLong(int column) {
        Song song = mQueue.get(getPosition());
        switch (column) {
            case 0:
                return song.getId();
            case 5:
                return song.duration;
            case 6:
                return song.trackNumber;
            default:
                return 0;
        }
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return getLong(column);
    }

    @Override
    public boolean isNull(int column) {
        return getString(column) == null;
    }
}
