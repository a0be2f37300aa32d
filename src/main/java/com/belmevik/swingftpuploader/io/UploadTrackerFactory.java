/*
 * Builds UploadTracker instances from an UploadConfig's email and password at three levels of
 * setup: credentials only, credentials plus a new thumbnail name, or a full tracker already queued
 * with the site. Site failures during setup are logged and swallowed, so each builder returns a
 * tracker anyway, and callers check its sequence or thumbnail. hexEncoder is a separate helper
 * that turns a string's bytes into hex text.
 */
package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UploadTrackerFactory
 * 
 * My job is to create special UploadTracker objects.
 */
public class UploadTrackerFactory
{

    // slf4j logger
	private static final Logger logger = LoggerFactory.getLogger(UploadTrackerFactory.class);
    private final transient Config config = Config.instance();

    // debug variables
    protected static boolean fDebug = Config.isDebug();
    /**
     * Both flags are read once, when the class loads; createUploadTracker uses fDebug, while the
     * catch blocks call Config.isTrace() directly.
     */
    protected static boolean fTrace = Config.isTrace();

    public static UploadTracker generateUploadTracker(UploadConfig uploadConfig)
    {
        String user = uploadConfig.getEmail();
        String pass = uploadConfig.getPassword();
        UploadTracker uploadTracker = new UploadTracker(user, pass);
        return uploadTracker;
    }

    /**
     * Unlike UploadTracker.generateNewThumbnailName, an exception does not stop this method:
     * lastSeq becomes -1, the suffix becomes -0 and a name is still set.
     */
    public static UploadTracker generateUploadTrackerWithNewThumbnailName(UploadConfig uploadConfig)
    {
        String user = uploadConfig.getEmail();
        String pass = uploadConfig.getPassword();
        UploadTracker uploadTracker = new UploadTracker(user, pass);

        int lastSeq = 0;
        try
        {
            uploadTracker.inquireVideo();
            lastSeq = uploadTracker.getLastVideoSequence();
        }
        catch (Exception e)
        {
            lastSeq = -1;
            logger.info( e.getMessage());
            if (Config.isTrace()) e.printStackTrace();
        }
        int nextSeq = lastSeq + 1;
        String sNextSeq = new Integer(nextSeq).toString();
        String suffix = '-' + sNextSeq;
        String fn = "FTPUploader-" + UUID.randomUUID() + suffix + ".jpg";
        uploadTracker.setLocalThumbnail(fn);
        return uploadTracker;
    }
    
    /**
     * Keeps only the file name of the image but the absolute path of the source video, so the
     * config must hold both files.
     */
    public static UploadTracker createUploadTracker(UploadConfig uploadConfig)
    {
        String user = uploadConfig.getEmail();
        String pass = uploadConfig.getPassword();
        String hash = ConnectionDigest.makeHash(user, pass);
        File imgFile = uploadConfig.getImageFile();
        String localThumbnail = imgFile.getName();
        String videoFile = "";
        String targetThumbnail = "";
        File sourceFile = uploadConfig.getSourceFile();
        String sourceVideo = sourceFile.getAbsolutePath();
        String title = uploadConfig.getTitle();
        String description = uploadConfig.getDescription();

        if (fDebug)
        {
        	logger.info( user );
        	logger.info( hash );
        	logger.info( localThumbnail );
        	logger.info( targetThumbnail );
        	logger.info( videoFile );
        	logger.info( sourceVideo );
        	logger.info( title );
        	logger.info( description );
        	logger.info( "created upload tracker" );
        }

        UploadTracker uploadTracker = new UploadTracker(user, pass, localThumbnail, videoFile, targetThumbnail, sourceVideo, title, description);

        try
        {
            if (fDebug)
            {
            	logger.info( "queueVideo..." );
            }
    	    // A failed queue is only logged, and the tracker is returned with videoSequence still
    	    // 0.
    	    uploadTracker.queueVideo();
        }
        catch (Exception e)
        {
        	logger.info( e.getMessage());
        	if (Config.isTrace()) e.printStackTrace();
        }

        return uploadTracker;
    }
    
    /**
     * Hex of the string's bytes in the platform default charset; null gives null and empty gives
     * empty, e.g. "AB" gives 4142. %x adds no zero padding, so a newline byte gives just a.
     */
    public static String hexEncoder(String name)
    {
    	if (name == null) return null;
    	int nc = name.length();
    	if (nc == 0) return "";
    	byte[] b = name.getBytes();
    	int i = 0;
    	StringBuffer buffer = new StringBuffer();
    	for (i = 0; i < b.length; i++)
    	{
    		buffer.append(String.format("%x",b[i]) );
    	}
    	
    	String result = buffer.toString();
    	return result;
    }
    
}
