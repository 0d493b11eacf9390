package com.norvetro.player.dataloaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;

import com.norvetro.player.models.AudioType;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.utils.PreferencesUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SongLoader
{
	/**
	 * @param cursor The {@link Cursor} to use
	 * @return The song
	 */
	public static ArrayList<Song> getSongsForCursor(Cursor cursor)
	{
		ArrayList<Song> arrayList = new ArrayList<>();
		if ((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				// Indices follow the projection in makeSongCursor: 0 id, 1 title, 2 artist, 4
				// duration, 5 track, 8 file path.
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String artist = cursor.getString(2);
				int duration = cursor.getInt(4);
				int trackNumber = cursor.getInt(5);
				String patch = cursor.getString(8);
				// A null result means the file could not be opened or has no extension, and the
				// row is dropped.
				Song song = getSongForMetadata(new File(patch));
				if (song != null)
				{
					song.setType(AudioType.file.name());
					song.setId(id);
					song.setPatch(patch);
					// Tag values from the file take priority; MediaStore values only fill an empty
					// field.
					if (TextUtils.isEmpty(song.getArtistName()))
						song.setArtistName(artist);
					if (TextUtils.isEmpty(song.getTitle()))
						song.setTitle(title);
					// This overwrites the MediaStore id set above with the Song's hash code.
					song.setId(song.hashCode());
					arrayList.add(song);
				}
			} while (cursor.moveToNext());
		}
		// The cursor is always closed here, so callers must not use it afterwards.
		if (cursor != null)
			cursor.close();
		return arrayList;
	}

	/**
	 * @param cursor The {@link Cursor} to use
	 * @return The song
	 */
	public static Song getSongForCursor(Cursor cursor)
	{
		// An empty Song is returned when there is no row, never null; only the first row is read.
		Song song = new Song();
		if (cursor != null && cursor.moveToFirst())
		{
			long id = cursor.getLong(0);
			String title = cursor.getString(1);
			int duration = cursor.getInt(4);
			int trackNumber = cursor.getInt(5);
			String artist = cursor.getString(2);
			String patch = cursor.getString(8);
			song = new Song(id, artist, patch, title, duration, trackNumber);
		}
		if (cursor != null)
			cursor.close();
		return song;
	}

	/**
	 * Load all folders (patches)
	 *
	 * @param context The {@link Context} to use
	 * @return List<SongFolder> list all folders
	 */
	public static List<SongFolder> loadSongFolders(Context context)
	{
		List<SongFolder> songFolders = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		String path;
		Cursor cursor = makeSongCursor(context, null, null);
		if ((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				// Folders are keyed by the parent directory of each file; a repeated directory is
				// skipped.
				path = new File(cursor.getString(8)).getParent();
				if (!paths.contains(path))
				{
					paths.add(path);
					// Create list folder
					SongFolder songFolder = new SongFolder();
					songFolder.setPatch(path);
					// The name is the last path segment, e.g. "/storage/music/rock" gives "rock".
					songFolder.setName(path.substring(path.lastIndexOf("/") + 1));
					songFolders.add(songFolder);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return songFolders;
	}


	/**
	 * Opening a subdirectory fails with FileNotFoundException, so only plain files can become
	 * songs.
	 */
	public static void getAllSongsFolder(SongFolder folder)
	{
		File musicDirectory = new File(folder.getPatch());
		if (musicDirectory.isDirectory())
		{
			// Load all files of the folder
			File[] files = musicDirectory.listFiles();
			Song song;
			for (File f : files)
			{
				song = getSongForMetadata(f);
				if (song != null)
					folder.addSong(song);
			}
		}
	}

	/**
	 * Load song for metadata
	 * <p>
	 * If the metadata can't be read, the title is taken from the file name
	 *
	 * @param file The file to use
	 * @return The song, or null if the file can't be used
	 */
	private static Song getSongForMetadata(File file)
	{
		// Builds a Song from the file's tags, falling back to the file name when tags are missing
		// or unreadable.
		Song song = new Song();
		MediaMetadataRetriever metadata = null;
		FileInputStream inputStream = null;
		song.setType(AudioType.file.name());
		song.setPatch(file.getAbsolutePath());
		try
		{
			inputStream = new FileInputStream(file);
			metadata = new MediaMetadataRetriever();
			metadata.setDataSource(inputStream.getFD());
			String artistName = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String title = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			song.setArtistName(artistName);
			song.setTitle(title);
			if (TextUtils.isEmpty(artistName))
				song.setArtistName("<unknown>");
			if (TextUtils.isEmpty(title))
				song.setTitle(file.getName().substring(0, file.getName().lastIndexOf(".")));
		}
		catch (RuntimeException re)
		{
			// setDataSource throws a RuntimeException for data it can't read; such files are kept
			// only if the name has an extension.
			if (!file.getName().contains("."))
				return null;
			song.setTitle(file.getName().substring(0, file.getName().lastIndexOf(".")));
			song.setArtistName("<unknown>");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// The file and the retriever are let go whichever way the tags were read.
			try
			{
				if (metadata != null)
					metadata.release();
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return song;
	}

	/**
	 * @param context The {@link Context} to use
	 * @param id      The ID of the song to create
	 * @return The song
	 */
	public static Song getSongForID(Context context, long id)
	{
		Cursor cursor = makeSongCursor(context, MediaStore.Audio.AudioColumns._ID + "=" + String.valueOf(id), null);
		return getSongForCursor(cursor);
	}

	/**
	 * @param context The {@link Context} to use
	 * @return Local songs whose title matches the text, at most limit of them
	 */
	public static List<Song> searchSongs(Context context, String text, int limit)
	{
		// Titles starting with the text come first.
		final Cursor cursor = makeSongCursor(context, MediaStore.Audio.AudioColumns.TITLE + " LIKE ?",
				new String[]{text + "%"});

		List<Song> results = getSongsForCursor(cursor);

		// This second query needs at least one character before the text, so it targets matches
		// inside the title, and leaves out the titles the first query found.
		if(results.size() < limit)
			results.addAll(getSongsForCursor(makeSongCursor(context,
					MediaStore.Audio.AudioColumns.TITLE + " LIKE ? AND " + MediaStore.Audio.AudioColumns.TITLE + " NOT LIKE ?",
					new String[]{"%_" + text + "%", text + "%"})));

		// With limit 10, 4 prefix matches plus 9 inner matches give 13, cut to the first 10.
		return results.size() >= limit ? results.subList(0, limit) : results;
	}

	/**
	 * @param context   The {@link Context} to use
	 * @param selection The selection statement
	 * @param values    The selection arguments
	 * @return The {@link Cursor} used to run songs query
	 */
	public static Cursor makeSongCursor(final Context context, final String selection,
	                                    final String[] values)
	{
		// The sort order comes from the user's preferences.
		return makeSongCursor(context, selection, values, PreferencesUtility.getInstance(context)
				.getSongSortOrder());
	}

	/**
	 * @param context       The {@link Context} to use
	 * @param selection     The selection statement
	 * @param selectionArgs The selection arguments
	 * @param sortOrder     The sort order
	 * @return The {@link Cursor} used to run songs query
	 */
	private static Cursor makeSongCursor(final Context context, String selection,
	                                     String[] selectionArgs, final String sortOrder)
	{
		final ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Every query is limited to music with a non-empty title; a caller's selection is added
		// with AND.
		selection = !TextUtils.isEmpty(selection) ? "is_music=1 AND title != '' AND " + selection
				: "is_music=1 AND title != ''";
		// This column order fixes the indices read in getSongsForCursor, getSongForCursor and
		// loadSongFolders.
		return resolver.query(uri, new String[]{BaseColumns._ID, AudioColumns.TITLE,
						AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.DURATION, AudioColumns.TRACK,
						AudioColumns.ARTIST_ID, AudioColumns.ALBUM_ID, AudioColumns.DATA},
				selection, selectionArgs, sortOrder);
	}

}
