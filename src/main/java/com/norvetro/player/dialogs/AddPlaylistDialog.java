/*
 * Lets the user put a song into a stored playlist or a new one. newInstance puts the song in the
 * fragment arguments, and onCreateDialog lists the playlists read by PlaylistLoader. A pick either
 * hands the song on to CreatePlaylistDialog or stores it with PlaylistSongLoader.addToPlaylist.
 */
package com.norvetro.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.dataloaders.PlaylistLoader;
import com.norvetro.player.dataloaders.PlaylistSongLoader;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.SongFolder;

import java.util.ArrayList;
import java.util.List;

public class AddPlaylistDialog extends DialogFragment
{
	public static AddPlaylistDialog newInstance(Song song)
	{
		AddPlaylistDialog addPlaylistDialog = new AddPlaylistDialog();
		Bundle args = new Bundle();
		// Kept as a Parcelable in the arguments rather than a field, so it is still there when the
		// fragment is recreated.
		args.putParcelable("song", song);
		addPlaylistDialog.setArguments(args);
		return addPlaylistDialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The first item makes a new playlist, the others are the stored playlists in order.
		final List<SongFolder> playlists = PlaylistLoader.getPlayLists(getActivity());
		List<String> items = new ArrayList<>();
		items.add("Новый плейлист…");
		for (SongFolder playlist : playlists)
			items.add(playlist.getName());
		return new MaterialDialog.Builder(getActivity())
				.title("Добавить в плей-лист")
				.items(items)
				.itemsCallback(new MaterialDialog.ListCallback()
				{
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
					{
						// Read back from the arguments at tap time.
						Song song = getArguments().getParcelable("song");
						if (position == 0)
						{
							CreatePlaylistDialog.newInstance(song).show(
									getActivity().getSupportFragmentManager(), "CREATE_PLAYLIST");
							return;
						}
						// position - 1 undoes the leading new-playlist item. Tapping position 2
						// adds to playlists.get(1), the second stored playlist. The list is the
						// one loaded when the dialog was built.
						PlaylistSongLoader.addToPlaylist(getActivity(), song, playlists.get(position - 1).getPlaylist());
						Toast.makeText(getActivity(), "Добавлено в плей-лист", Toast.LENGTH_SHORT).show();
					}
				}).build();
	}
}
