/*
 * Snapshot of one video's local state: the constructor copies file names from a TvVideoInfo and
 * checks the media folder once for the video and the local thumbnail, recording whether each
 * exists and its size. Status, message and the combined existence flag are left for callers to
 * fill through setters. makeUploadTracker turns the wrapped TvVideoInfo plus credentials from a
 * basic tracker into a new tracker marked as a re-upload. The path getters rebuild full paths from
 * the current media folder on each call.
 */
package com.belmevik.swingftpuploader.main;

import com.belmevik.swingftpuploader.io.UploadTracker;

import java.io.File;

public class TvVideoLocalInfo {
    /**
     * Null only after the no-argument constructor, in which case makeUploadTracker throws.
     */
    private TvVideoInfo tvVideoInfo;

    private String status;
    private String message;

    private String videoFile;
    private boolean videoExists;
    private long videoSize;

    private String thumbnailFile;
    private boolean thumbnailExists;
    private int thumbnailSize;

    /**
     * Never computed here; stays false until setBothFilesExist is called.
     */
    private boolean bothFilesExists;

    private String localThumbnail;
    
    public TvVideoLocalInfo() {
	super();

	tvVideoInfo = null;
    }

    public TvVideoLocalInfo(TvVideoInfo tvVideoInfo) {
	super();

	this.tvVideoInfo = tvVideoInfo;

	videoFile = tvVideoInfo.getVideoFile();
	thumbnailFile = tvVideoInfo.getThumbnailFile();
	localThumbnail = tvVideoInfo.getLocalThumbnail();

	// Existence and size are read once here; later file changes or a changed media folder are not
	// reflected until a new object is built.
	String mediaFolder = Config.getMediaFolder();

	String localThumbnailPath = mediaFolder + File.separator + localThumbnail;
	// The check uses the local thumbnail name, not thumbnailFile, which is the target name handed
	// to the tracker.
	File localThumbnailFile = new File(localThumbnailPath);

	thumbnailExists = localThumbnailFile.exists();
	// File.length returns 0 for a missing file, so a missing thumbnail reads as size 0.
	thumbnailSize = (int) localThumbnailFile.length();

	String localVideoFileName = mediaFolder + File.separator + videoFile;
	File localVideoFile = new File(localVideoFileName);

	videoExists = localVideoFile.exists();
	videoSize = localVideoFile.length();
    }

    public UploadTracker makeUploadTracker(UploadTracker basicUploadTracker) throws NullPointerException {
	String user = basicUploadTracker.getUser();
	String pass = basicUploadTracker.getPass();

	// The tracker is built before the null check, so a default-constructed object throws only
	// after the credentials are read; a null basicUploadTracker throws first, from getUser.
	UploadTracker uploadTracker = new UploadTracker(user, pass);

	if (tvVideoInfo == null) {
	    throw new NullPointerException("tvVideoInfo Object not set: default construction not allowed");
	}

	// Values come from tvVideoInfo, not from this object's fields, so calling setVideoFile or
	// setLocalThumbnail on this object does not change the tracker.
	uploadTracker.setVideoFile(tvVideoInfo.getVideoFile());
	uploadTracker.setTargetThumbnail(tvVideoInfo.getThumbnailFile());
	uploadTracker.setLocalThumbnail(tvVideoInfo.getLocalThumbnail());

	uploadTracker.setReupload(true);
	uploadTracker.setStep(tvVideoInfo.getStep());
	uploadTracker.setMetadataExists(tvVideoInfo.doesMetadataExist());

	return uploadTracker;
    }

    public TvVideoInfo getTvVideoInfo() {
	return tvVideoInfo;
    }

    public String getStatus() {
	return status;
    }

    public void setStatus(String status) {
	this.status = status;
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public String getVideoFile() {
	return videoFile;
    }

    public void setVideoFile(String videoFile) {
	this.videoFile = videoFile;
    }

    public String getVideoFilePath() {
	String mediaFolder = Config.getMediaFolder();
	String videoFilePath = mediaFolder + File.separator + videoFile;

	return videoFilePath;
    }

    public boolean doesVideoExist() {
	return videoExists;
    }

    public void setVideoExists(boolean videoExists) {
	this.videoExists = videoExists;
    }

    public void setVideoSize(long videoSize) {
	this.videoSize = videoSize;
    }

    public long getVideoSize() {
	return videoSize;
    }

    public String getThumbnailFile() {
	return thumbnailFile;
    }

    public void setThumbnailFile(String thumbnailFile) {
	this.thumbnailFile = thumbnailFile;
    }

    public String getThumbnailFilePath() {
	String mediaFolder = Config.getMediaFolder();
	// Joins the target thumbnail name, unlike getLocalThumbnailPath, which joins the local name
	// the constructor checked.
	String thumbnailFilePath = mediaFolder + File.separator + thumbnailFile;

	return thumbnailFilePath;
    }

    public String getLocalThumbnailPath() {
	String mediaFolder = Config.getMediaFolder();
	String thumbnailFilePath = mediaFolder + File.separator + localThumbnail;

	return thumbnailFilePath;
    }

    public boolean doesThumbnailExist() {
	return thumbnailExists;
    }

    public void setThumbnailExists(boolean thumbnailExists) {
	this.thumbnailExists = thumbnailExists;
    }

    public void setThumbnailSize(int thumbnailSize) {
	this.thumbnailSize = thumbnailSize;
    }

    public int getThumbnailSize() {
	return thumbnailSize;
    }

    public boolean doBothFilesExist() {
	return bothFilesExists;
    }

    public void setBothFilesExist(boolean bothFilesExists) {
	this.bothFilesExists = bothFilesExists;
    }

    public void setLocalThumbnail(String localThumbnail) {
	this.localThumbnail = localThumbnail;
    }

    public String getLocalThumbnail() {
	return localThumbnail;
    }


    @Override
    public String toString() {
	// Null status, message, video and thumbnail names are left out, while localThumbnail is always
	// printed, showing "null" when unset.
	StringBuffer line = new StringBuffer();

	line.append("TvVideoLocalInfo\n(");

	if (status != null) {
	    line.append("status:" + status + "\n ");
	}

	if (message != null) {
	    line.append("message:" + message + "\n ");
	}

	if (videoFile != null) {
	    line.append("video_file:" + videoFile + "\n ");
	}

	String sVideoExists = videoExists ? "extant" : "missing";
	line.append("video_exits:" + sVideoExists + "\n ");

	String sVideoSize = new Long(videoSize).toString();
	line.append("video_size:" + sVideoSize + "\n ");

	if (thumbnailFile != null) {
	    line.append("thumbnail_file: " + thumbnailFile + "\n ");
	}

	String sThumbnailExists = thumbnailExists ? "extant" : "missing";
	line.append("thumbnail_exists:" + sThumbnailExists + "\n ");

	String sThumbnailSize = new Integer(thumbnailSize).toString();
	line.append("thumbnail_size:" + sThumbnailSize + "\n ");

	line.append("local_thumbnail:" + localThumbnail);
	
	line.append(")");

	return line.toString();
    }

}
