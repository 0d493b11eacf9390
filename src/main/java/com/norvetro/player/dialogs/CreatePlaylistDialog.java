/*
 * Shows an input dialog for a playlist name and creates the playlist through PlaylistSongLoader.
 * When a Song was passed to newInstance, the song is then added to the new playlist; otherwise a
 * toast confirms creation. A failed creation shows an error toast instead.
 */
package com.norvetro.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.dataloaders.PlaylistSongLoader;
import com.norvetro.player.models.Song;

public class CreatePlaylistDialog extends DialogFragment
{
	/**
	 * Passing null makes the dialog only create an empty playlist.
	 */
	public static CreatePlaylistDialog newInstance()
	{
		return CreatePlaylistDialog.newInstance(null);
	}

	/**
	 * @param song The {@link Song} to use
	 * @return A new instance of CreatePlaylistDialog, add song to playlist
	 */
	public static CreatePlaylistDialog newInstance(Song song)
	{
		CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
		Bundle args = new Bundle();
		// The song rides in the fragment arguments under "song", so it survives the fragment being
		// recreated; a null song is stored as well.
		args.putParcelable("song", song);
		createPlaylistDialog.setArguments(args);
		return createPlaylistDialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The false passed to input disallows empty text, so the positive button stays disabled
		// until a name is typed.
		return new MaterialDialog.Builder(getActivity())
				.positiveText("Создать")
				.negativeText("Отменить")
				.input("Введите название плей-листа", "", false, new MaterialDialog.InputCallback()
				{

					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
					{
						Song song = getArguments().getParcelable("song");
						// A null id means creation failed, so no song is added.
						String id = PlaylistSongLoader.createPlaylist(getActivity(), input.toString());
						if (id != null)
						{
							// Adding a song shows no toast here; the success toast is only for an
							// empty playlist.
							if (song != null)
								PlaylistSongLoader.addToPlaylist(getActivity(), song, id);
							else
								Toast.makeText(getActivity(), "Плей-лист создан", Toast.LENGTH_SHORT).show();
						}
						else
							Toast.makeText(getActivity(), "Ошибка при создании", Toast.LENGTH_SHORT).show();
					}
				}).build();
	}

}
