package com.belmevik.swingftpuploader.media;

import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.control.MediaControlException;

import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class performs several video validity checks.
 */
public class VideoValidator {

	private static final Logger logger = LoggerFactory.getLogger(VideoValidator.class);
	
	/***
	 * 
	 * Three parameters are stored in this object. The input video dimensions and bit rate
	 * are needed to determine whether they video meets the minimum standards for creating 
	 * the output video files.
	 * 
	 * inputWidth: frame width in pixels.
	 * inputHeight: frame height in pixels.
	 * inputBitrate: measured in bits per second.
	 */
	int inputWidth;
	int inputHeight;
	long inputBitrate;
	
	/**
	 * Copies the input width, height and bitrate once. Later changes in ffMpegUtility are not seen
	 * here, but the setters below can override them.
	 */
	public VideoValidator( FFMpegUtility ffMpegUtility ) {
		this.inputWidth = ffMpegUtility.getInputWidth();
		this.inputHeight = ffMpegUtility.getInputHeight();
		this.inputBitrate = ffMpegUtility.getInputBitrate();
	}

	
	
	/***
	 * 
	 * Sets the x264 options of the recorder so that a key frame is placed
	 * every 4 seconds of video, based on the frame rate of the grabber.
	 * 
	 * @param recorder Recorder that receives the x264 options.
	 * @param frameGrabber Grabber that supplies the frame rate.
	 * 
	 * @return Always true.
	 */
	public static boolean setRecorderKeyFrames( FrameRecorder recorder, FFmpegFrameGrabber frameGrabber) {
		
		// Setting keyint and min-keyint to the same value and adding no-scenecut gives a fixed key
		// frame spacing. At 29.97 fps this is 119.88, cast down to keyint=119. A frame rate of 0
		// yields keyint=0.
		double keyFrameInterval = 4.0;
		double frameRate = frameGrabber.getFrameRate();
		double keyFrameRate = keyFrameInterval * frameRate;
		int keyFrames = (int)keyFrameRate;
		String sKeyFrames = new Integer( keyFrames).toString();
		String x264opts = "keyint=" + sKeyFrames + ":min-keyint=" + sKeyFrames + ":no-scenecut";
		recorder.setVideoOption("x264opts", x264opts);
		return true;
		
	}
	
	/***
	 * This function performs two validity checks on the video properties.
	 * 
	 * Checks to see that the bitrate is within the maximum frame size.
	 * Checks to see that the input bitrate is high enough if the input size
	 * is the sample as the output size.
	 * 
	 * @param profiles Output profiles to check.
	 * @return false if the input bitrate is too low for a profile of the same size, otherwise true.
	 * @throws MediaControlException If the list is missing or a profile bitrate is too low for its frame size.
	 */
	public boolean isValid(List<ProfileData> profiles) throws MediaControlException {
		ProfileData profileData = null;
		long profileBitrate = 0;
		int profileWidth = 0;
		int profileHeight = 0;
		long profileBits = 0;

		if (profiles == null) {
			throw new MediaControlException("Missing profile data list.");
		}

		int nProfiles = profiles.size();
		for (int iProfile = 0; iProfile < nProfiles; iProfile++) {
			profileData = profiles.get(iProfile);

			// Profile bitrates are multiplied by 1000 so they can be compared with inputBitrate,
			// which is in bits per second. For example, 2500 becomes 2,500,000.
			profileBitrate = profileData.getBitRate() * 1000;
			profileWidth = profileData.getWidth();
			profileHeight = profileData.getHeight();
			// Rule: a profile needs at least one bit per second for each pixel of a frame. For
			// 1920x1080 that is 2,073,600, so the profile needs at least 2074.
			profileBits = profileWidth * profileHeight;
			// A profile that fails this rule aborts the whole check with an exception, whatever
			// the input video is.
			if (profileBits > profileBitrate) {
				logger.info("Profile Bitrate: " + new Long( profileBitrate).toString());
				logger.info("Profile Width: " + new Integer( profileWidth).toString());
				logger.info("Profile Height: " + new Integer( profileHeight).toString());
				throw new MediaControlException(
						"Profile bit rate is too low to support specified frame size");
			}

			// Check to see if profile bitrate is greater than the
			// original video bitrate.
			if (profileWidth == inputWidth && profileHeight == inputHeight) {
				if (profileBitrate > inputBitrate) {
					logger.info("Profile Bitrate: " + new Long( profileBitrate).toString());
					logger.info("Input Bitrate:   " + new Long( inputBitrate).toString());
					logger.info("Input bitrate is to low to meet profile specified bitrate.");
					return false;
				}
			}
		}

		return true;
	}
	
	
	public void setInputWidth(int inputWidth) {
		this.inputWidth = inputWidth;
	}
	public int getInputWidth() {
		return inputWidth;
	}
	public void setInputHeight(int inputHeight) {
		this.inputHeight = inputHeight;
	}
	public int getInputHeight() {
		return inputHeight;
	}
	public void setInputBitrate(long inputBitrate) {
		this.inputBitrate = inputBitrate;
	}
	public long getInputBitrate() {
		return inputBitrate;
	}

}
