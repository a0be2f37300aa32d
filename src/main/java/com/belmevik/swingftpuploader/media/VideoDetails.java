/*
 * Mutable holder for one video's file name, duration, width, height, bitrate and frame rate, with
 * a getter and setter for each field. The fields are package-private, so code in the same package
 * can also read them directly.
 */
package com.belmevik.swingftpuploader.media;

public class VideoDetails {
	String videoFileName;
	/**
	 * Milliseconds when filled by VideoDataGrabber.getVideoDetails.
	 */
	long fileDuration;
	int fileWidth;
	int fileHeight;
	long fileBitrate;
	double fileFrameRate;
	
	public VideoDetails() {
		;
	}
	
	public void setVideoFileName( String videoFileName) {
		this.videoFileName = videoFileName;
	}
	
	public String getVideoFileName() {
		return videoFileName;
	}
	
	public void setFileDuration( long fileDuration) {
		this.fileDuration = fileDuration;
	}
	
	public long getFileDuration() {
		return this.fileDuration;
	}
	
	public void setFileWidth( int fileWidth) {
		this.fileWidth = fileWidth;
	}
	
	public int getFileWidth() {
		return this.fileWidth;
	}
	
	public void setFileHeight( int fileHeight) {
		this.fileHeight = fileHeight;
	}
	
	public int getFileHeight() {
		return this.fileHeight;
	}
	
	public void setFileBitrate( long fileBitrate) {
		this.fileBitrate = fileBitrate;
	}
	
	public long getFileBitrate() {
		return fileBitrate;
	}
	
	public void setFileFrameRate( double frameRate) {
		this.fileFrameRate = frameRate;
	}
	
	public double getFileFrameRate() {
		return this.fileFrameRate;
	}
	
}
