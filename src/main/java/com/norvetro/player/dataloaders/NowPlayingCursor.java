/*
 * Exposes the list from MusicPlayer.getQueue() as a read-only cursor whose rows are the queue's
 * songs in order. AbstractCursor keeps the position, and each getter reads the song at that
 * position.
 */
package com.norvetro.player.dataloaders;

import android.content.Context;
import android.database.AbstractCursor;

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.models.Song;

import java.util.List;

/**
 * The play queue as a cursor. QueueLoader reads the columns by position: getLong(0), getString(1)
 * and (2), getInt(5) and (6).
 */
public class NowPlayingCursor extends AbstractCursor
{

	private static final String[] PROJECTION = new String[]{
			"_id", "title", "artist", "album", "_data", "duration", "track"
	};

	/**
	 * Captured once in the constructor, so the count and rows follow that list object.
	 */
	private final List<Song> mQueue;

	/**
	 * @param context The {@link Context} to use
	 */
	public NowPlayingCursor(final Context context)
	{
		mQueue = MusicPlayer.getQueue();
	}

	@Override
	public int getCount()
	{
		return mQueue.size();
	}

	@Override
	public String[] getColumnNames()
	{
		return PROJECTION;
	}

	@Override
	public String getString(int column)
	{
		Song song = mQueue.get(getPosition());
		switch (column)
		{
			case 1:
				return song.getTitle();
			case 2:
				return song.getArtistName();
			default:
				// Columns 0 and 3 to 6 have no text value here, so getString gives null for them.
				return null;
		}
	}

	@Override
	public long getLong(int column)
	{
		Song song = mQueue.get(getPosition());
		switch (column)
		{
			case 0:
				return song.getId();
			case 5:
				return song.duration;
			case 6:
				return song.trackNumber;
			default:
				// Columns 1 to 4 read as 0 through every numeric getter.
				return 0;
		}
	}

	@Override
	public short getShort(int column)
	{
		// Narrowing cast: values outside the short range wrap.
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column)
	{
		return (int) getLong(column);
	}

	@Override
	public float getFloat(int column)
	{
		return getLong(column);
	}

	@Override
	public double getDouble(int column)
	{
		return getLong(column);
	}

	@Override
	public boolean isNull(int column)
	{
		// Decided by getString, so only a title or artist column with a value reads as non-null.
		return getString(column) == null;
	}
}
