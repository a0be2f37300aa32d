package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.main.Config;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a media or image file into a folder under a new name, on the calling thread.
 */
public class MultiMediaCopy
{
	private static final Logger logger = LoggerFactory.getLogger(MultiMediaCopy.class);

	private final String folder;
	private File targetFile;

	public MultiMediaCopy(String folder)
	{
		this.folder = folder;
	}

	/**
	 * Copies source to the folder as targetName. The target file is known even when the copy
	 * fails. Returns true when the copy has the source's length.
	 */
	public boolean doInForeground(File source, String targetName)
	{
		targetFile = new File(folder, targetName);
		try
		{
			FileUtils.copyFile(source, targetFile);
		}
		catch (IOException e)
		{
			logger.error("Copy of " + source + " to " + targetFile + " failed", e);
			return false;
		}
		return targetFile.length() == source.length();
	}

	public File getTargetFile()
	{
		return targetFile;
	}

	/**
	 * Path of an audio file in the media folder.
	 */
	public static String newMediaAudioPath(File audioFile)
	{
		return Config.getMediaFolder() + File.separator + audioFile.getName();
	}

	/**
	 * Path of the thumbnail that goes with an audio file: its base name plus "_640.jpg".
	 */
	public static String newMusicThumbnailPath(File audioFile)
	{
		return Config.getMediaFolder() + File.separator + FilenameUtils.getBaseName(audioFile.getName())
				+ UploadConfig._640_JPG;
	}
}
