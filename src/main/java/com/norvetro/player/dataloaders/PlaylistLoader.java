package com.norvetro.player.dataloaders;

import android.content.Context;

import com.norvetro.player.models.Song;
import com.norvetro.player.models.SongFolder;
import com.norvetro.player.models.realm.RealmPlaylist;
import com.norvetro.player.models.realm.RealmSong;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Reads the local playlists from Realm as folders: the playlist's id is the folder's playlist.
 */
public class PlaylistLoader
{

	/**
	 * @param context The {@link Context} to use
	 * @return The playlists.
	 */
	public static List<SongFolder> getPlayLists(Context context)
	{
		List<SongFolder> playlists = new ArrayList<>();
		Realm realm = Realm.getDefaultInstance();
		for (RealmPlaylist playlist : realm.where(RealmPlaylist.class).findAll())
		{
			SongFolder folder = new SongFolder();
			folder.setName(playlist.name);
			folder.setPlaylist(playlist.id);
			for (RealmSong item : playlist.songs)
			{
				Song song = new Song(item.id, item.artistName, item.patch, item.title, item.duration, item.trackNumber);
				song.setUrl(item.url);
				song.setImage(item.image);
				song.setType(item.type);
				song.setTrackId(item.trackId);
				folder.addSong(song);
			}
			playlists.add(folder);
		}
		realm.close();
		return playlists;
	}
}
