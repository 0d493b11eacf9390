/*
 * Reads every row of a NowPlayingCursor into a Song, returning them in cursor order, then closes
 * the cursor; a cursor with no rows yields an empty list.
 */
package com.norvetro.player.dataloaders;

import android.content.Context;

import com.norvetro.player.models.Song;

import java.util.ArrayList;
import java.util.List;

public class QueueLoader
{
	/**
	 * The cursor used to run the query.
	 */
	private static NowPlayingCursor mCursor;

	/**
	 * @param context The {@link Context} to use
	 * @return The queue.
	 */
	public static List<Song> getQueueSongs(final Context context)
	{
		final List<Song> queueSongs = new ArrayList<>();
		mCursor = new NowPlayingCursor(context);
		if (mCursor != null && mCursor.moveToFirst())
		{
			do
			{
				long id = mCursor.getLong(0);
				String title = mCursor.getString(1);
				String artist = mCursor.getString(2);
				// Indexes 3 and 4 are skipped; duration and track number come from columns 5 and
				// 6.
				int duration = mCursor.getInt(5);
				int trackNumber = mCursor.getInt(6);
				queueSongs.add(new Song(id, artist, "", title, duration, trackNumber));
			}
			while (mCursor.moveToNext());
		}
		if (mCursor != null)
		{
			mCursor.close();
			// Clearing the static field keeps no closed cursor between calls.
			mCursor = null;
		}
		return queueSongs;
	}

}
