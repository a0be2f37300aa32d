package com.belmevik.swingftpuploader.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UploadTrackerException
 * 
 * This exception is thrown by UploadTracker when something goes wrong.
 * 
 */
public class UploadTrackerException extends Exception
{

    // slf4j logger
	private static final Logger logger = LoggerFactory.getLogger(UploadTrackerException.class);

    public UploadTrackerException(String message)
    {
        super(message);
        // Every constructed exception is logged at info, even when the caller catches it.
        logger.info("UploadTrackerException: " + message);
    }
}
