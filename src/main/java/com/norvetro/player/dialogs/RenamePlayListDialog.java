/*
 * Asks for a new name and renames the playlist whose id was given to newInstance. The result of
 * PlaylistSongLoader.renamePlaylist decides which toast appears: non-null means renamed, null
 * means the rename failed.
 */
package com.norvetro.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.dataloaders.PlaylistSongLoader;

public class RenamePlayListDialog extends DialogFragment
{

	/**
	 * The id is kept in the fragment arguments under "id" and read back only when the user
	 * confirms.
	 */
	public static RenamePlayListDialog newInstance(String id)
	{
		RenamePlayListDialog renamePlayListDialog = new RenamePlayListDialog();
		Bundle args = new Bundle();
		args.putString("id", id);
		renamePlayListDialog.setArguments(args);
		return renamePlayListDialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The name field starts empty rather than holding the current name, and empty input is
		// disallowed.
		return new MaterialDialog.Builder(getActivity())
				.positiveText("Переименовать")
				.negativeText("Отменить")
				.input("Введите название плей-листа", "", false, new MaterialDialog.InputCallback()
				{
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
					{
						String id = getArguments().getString("id");
						// Only null is treated as failure; any non-null result counts as success.
						if (PlaylistSongLoader.renamePlaylist(getActivity(), id, input.toString()) != null)
							Toast.makeText(getActivity(), "Плей-лист переименован",
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(), "Ошибка при переименовании",
									Toast.LENGTH_SHORT).show();
					}
				})
				.build();
	}
}
