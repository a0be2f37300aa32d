package com.belmevik.swingftpuploader;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a filename filter for use with File.list() to find only the file
 * type specified by the fileType property.
 * 
 */
public class BatchFilenameFilter implements FilenameFilter
{
	/**
	 * Logger for this filter.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BatchFilenameFilter.class);

	/** The wildcard extension to check for, e.g. "mp4", "avi", "mkv" */
	protected String fileType = "mp4";

	/**
	 * Sets file type for wildcard search
	 * 
	 * @param fileType
	 */
	public void setFileType(String fileType)
	{
		//-- Force lower-case.
		this.fileType = fileType.toLowerCase();
	}

	/** Gets file type for wildcard search */
	public String getFileType()
	{
		return fileType;
	}

	/**
	 * Callback from File.list(FilenameFilter filter) to accept or reject files
	 * in the current folder.
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		boolean result = false;

		//-- Short hand version.
		final String ext = "." + fileType.toLowerCase();
		// Both sides are lowercased, so the match ignores case: "Clip.MP4" is accepted when
		// fileType is "mp4".
		final String lowerName = name.toLowerCase();

		logger.info("Scanning for ext " + ext + ": file=" + lowerName);

		// Only the name's ending is tested, including the dot, so "clip.xmp4" is rejected for
		// "mp4". The dir argument is never consulted.
		if (lowerName.endsWith(ext))
		{
			result = true;
		}

		return result;
	}

}
