package com.norvetro.player.dataloaders;

import android.content.Context;
import android.text.TextUtils;

import com.norvetro.player.models.Song;
import com.norvetro.player.models.realm.RealmPlaylist;
import com.norvetro.player.models.realm.RealmSong;

import java.util.UUID;

import io.realm.Realm;

/**
 * Changes the local playlists kept in Realm. Each change is one transaction, so the Realm change
 * listeners see it.
 */
public class PlaylistSongLoader
{

	/**
	 * @param context The {@link Context} to use
	 * @return the new playlist's id, or null for a blank name
	 */
	public static String createPlaylist(Context context, String name)
	{
		if (name.trim().isEmpty())
			return null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		RealmPlaylist playlist = realm.createObject(RealmPlaylist.class);
		playlist.id = UUID.randomUUID().toString();
		playlist.name = name;
		realm.commitTransaction();
		realm.close();
		return playlist.id;
	}

	/**
	 * Stores a copy of the song at the end of the playlist. A song without a trackId (null or empty) gets one, so
	 * it can be removed from the playlist later.
	 *
	 * @param context The {@link Context} to use
	 */
	public static void addToPlaylist(Context context, Song song, String id)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmPlaylist playlist = realm.where(RealmPlaylist.class).equalTo("id", id).findFirst();
		realm.beginTransaction();
		RealmSong item = new RealmSong();
		item.id = song.id;
		item.title = song.title;
		item.artistName = song.artistName;
		item.patch = song.patch;
		item.duration = song.duration;
		item.trackNumber = song.trackNumber;
		item.url = song.getUrl();
		item.image = song.getImage();
		item.type = song.getType();
		item.trackId = TextUtils.isEmpty(song.getTrackId()) ? UUID.randomUUID().toString() : song.getTrackId();
		playlist.songs.add(item);
		realm.commitTransaction();
		realm.close();
	}

	/**
	 * @param context The {@link Context} to use
	 * @return the playlist's id, or null when there is no such playlist
	 */
	public static String renamePlaylist(Context context, String id, String name)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmPlaylist playlist = realm.where(RealmPlaylist.class).equalTo("id", id).findFirst();
		if (playlist == null)
		{
			realm.close();
			return null;
		}
		realm.beginTransaction();
		playlist.name = name;
		realm.commitTransaction();
		realm.close();
		return id;
	}

	/**
	 * @param context The {@link Context} to use
	 */
	public static void clearPlaylist(Context context, String id)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmPlaylist playlist = realm.where(RealmPlaylist.class).equalTo("id", id).findFirst();
		realm.beginTransaction();
		playlist.songs.deleteAllFromRealm();
		realm.commitTransaction();
		realm.close();
	}

	/**
	 * @param context The {@link Context} to use
	 */
	public static void removePlaylist(Context context, String id)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmPlaylist playlist = realm.where(RealmPlaylist.class).equalTo("id", id).findFirst();
		realm.beginTransaction();
		playlist.songs.deleteAllFromRealm();
		playlist.deleteFromRealm();
		realm.commitTransaction();
		realm.close();
	}
}
