package com.norvetro.player.dataloaders;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the audio files of a folder, found by their extension.
 */
public class FolderLoader
{

	private static final String[] SUPPORTED_EXT = new String[]{"mp3", "mp4", "m4a", "aac", "ogg", "wav", "flac"};

	/**
	 * The audio files in dir (and its sub-folders themselves when acceptDirs), by name. An
	 * unreadable dir gives an empty list.
	 */
	public static List<File> getMediaFiles(File dir, final boolean acceptDirs)
	{
		List<File> list = new ArrayList<>();
		File[] files = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				if (file.isDirectory()) return acceptDirs;
				String name = file.getName();
				return Arrays.asList(SUPPORTED_EXT).contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
			}
		});
		if (files == null) return list;
		list.addAll(Arrays.asList(files));
		Collections.sort(list, new Comparator<File>()
		{
			@Override
			public int compare(File f1, File f2)
			{
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		return list;
	}
}
