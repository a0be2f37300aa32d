package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.main.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thumbnails for media that have no picture of their own, such as audio.
 */
public class MultiMediaThumbnail
{
	private static final Logger logger = LoggerFactory.getLogger(MultiMediaThumbnail.class);
	private static final String MUSIC_IMAGE = "img/music.jpg";

	private final UploadConfig uploadConfig;

	public MultiMediaThumbnail(UploadConfig uploadConfig)
	{
		this.uploadConfig = uploadConfig;
	}

	/**
	 * Writes the bundled music picture into the media folder under a fresh tracker thumbnail name.
	 * Returns null when it cannot be written.
	 */
	public File makeDefaultAudioThumbnail()
	{
		UploadTracker uploadTracker = UploadTrackerFactory.generateUploadTracker(uploadConfig);
		File imgFile = new File(Config.getMediaFolder(), uploadTracker.makeNewThumbnailName());
		try
		{
			URL url = Thread.currentThread().getContextClassLoader().getResource(MUSIC_IMAGE);
			BufferedImage image = ImageIO.read(url);
			ImageIO.write(image, "jpg", imgFile);
		}
		catch (IOException | IllegalArgumentException e)
		{
			logger.error("Default audio thumbnail failed", e);
			return null;
		}
		logger.info("wrote image file: " + imgFile.getAbsolutePath());
		return imgFile;
	}
}
