/*
 * Static helpers built on JavaCV's FFmpegFrameGrabber that decode a video to pull one frame as a
 * BufferedImage, write images as PNG or JPEG through ImageIO, scale an image, and copy stream
 * properties into a VideoDetails object. The two save-thumbnail methods chain
 * getThumbnailFromFrame into savePngImage or saveJpgImage, which return false when no frame came
 * back. Apart from the logger, nothing is shared between calls, and each method that reads a video
 * opens its own grabber.
 */
package com.belmevik.swingftpuploader.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDataGrabber {

	private static final Logger logger = LoggerFactory.getLogger(VideoDataGrabber.class);

	/**
	 * Skips forward by grabbing frames one at a time, up to frameNumber or the length the grabber
	 * reports, whichever is smaller. It falls back to a key frame if the frame counter is still
	 * zero, and returns null if that also fails. Otherwise it converts the next image frame. The
	 * try-with-resources closes the grabber even when decoding throws.
	 */
	public static BufferedImage getThumbnailFromFrame(String videoPath, int frameNumber) throws IOException {
		Frame frame = new Frame();
		BufferedImage bufferedImage = null;
		int maxFrames = 0;
		int lengthInFrames = 0;

		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath)) {
			grabber.start();
			lengthInFrames = grabber.getLengthInFrames();
			// Caps the skip at the reported length, e.g. frameNumber 300 on a video that reports
			// 120 frames gives maxFrames 120, so the loop never reads past the end.
			maxFrames = (frameNumber > lengthInFrames) ? lengthInFrames : frameNumber;
			logger.info("VideoDataGrabber.getThumnailFromFrame({}, {})", videoPath, frameNumber);
			logger.info("Note: maxFrames={},lengthInFrames={}", maxFrames, lengthInFrames);

			// Move to the desired frame.
			for (int iFrame = 0; iFrame < maxFrames; ++iFrame) {
				// Only the stream position matters here, because the assigned frame is replaced by
				// grabImage below.
				frame = grabber.grab();
			}

			// The counter stays at zero when the loop did not run, for instance when frameNumber
			// is 0 or negative, or the reported length is 0.
			if (grabber.getFrameNumber() == 0) {
				logger.info("Searching for frame...");
				grabber.grabKeyFrame();
			}

			if (grabber.getFrameNumber() == 0) {
				logger.info("Frame not found.");
				grabber.stop();
				bufferedImage = null;
			} else {
				logger.info("Frame found.");
				// The thumbnail is the next image after the position reached, so it is the frame
				// just after the skipped ones.
				frame = grabber.grabImage();
				Java2DFrameConverter converter = new Java2DFrameConverter();
				// The conversion can return null, and callers such as savePngImage treat that as
				// no frame.
				bufferedImage = converter.convert(frame);

				if (bufferedImage != null) {
					logger.info("BufferedImage bufferedImage: " + bufferedImage.toString());
				}

				grabber.stop();
				grabber.release();
			}

		}
		return bufferedImage;
	}

	public static boolean savePngThumbnailFromFrame(String videoPath, int frameNumber, String imagePath)
			throws IOException {
		BufferedImage bufferedImage = getThumbnailFromFrame(videoPath, frameNumber);
		return savePngImage(bufferedImage, imagePath);
	}

	public static boolean saveJpgThumbnailFromFrame(String videoPath, int frameNumber, String imagePath)
			throws IOException {
		BufferedImage bufferedImage = getThumbnailFromFrame(videoPath, frameNumber);
		return saveJpgImage(bufferedImage, imagePath);
	}

	/**
	 * Returns false without touching the disk when there is no image, which is how a missing frame
	 * from getThumbnailFromFrame surfaces.
	 */
	public static boolean savePngImage(BufferedImage bufferedImage, String imagePath) throws IOException {
		if (bufferedImage == null) {
			return false;
		}
		File imageFile = new File(imagePath);
		ImageIO.write(bufferedImage, "png", imageFile);
		return true;
	}

	/**
	 * Same null rule as savePngImage, writing JPEG instead.
	 */
	public static boolean saveJpgImage(BufferedImage bufferedImage, String imagePath) throws IOException {
		if (bufferedImage == null) {
			return false;
		}
		File imageFile = new File(imagePath);
		ImageIO.write(bufferedImage, "jpg", imageFile);
		return true;
	}

	/**
	 * Stretches the whole source into newW by newH with bilinear interpolation, ignoring aspect
	 * ratio. The copy keeps the source image type, so a TYPE_CUSTOM source makes the BufferedImage
	 * constructor throw IllegalArgumentException.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage dimg = new BufferedImage(newW, newH, img.getType());
		Graphics2D g = dimg.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);
		g.dispose();
		return dimg;
	}

	/**
	 * Fills the caller's VideoDetails in place instead of returning a new object.
	 */
	public static void getVideoDetails(VideoDetails videoDetails, String mediaFile) throws Exception {
		double frameTime = 0;
		double frameMillis = 0;
		long lFrameTime = 0;

		FFmpegFrameGrabber grabber = null;
		// This sets FFmpeg's native log level for the whole process, not just this grabber.
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);

		logger.info("Create FFmpegFrameGrabber for " + mediaFile);
		grabber = new FFmpegFrameGrabber(mediaFile);

		logger.info("Starting grabber...");
		try {
			grabber.start();
		} catch (Exception e) {
			// Closes the grabber before rethrowing, so a file that cannot be opened does not leave
			// native resources held.
			grabber.close();
			throw e;
		}
		logger.info("grabber started.");

		final int imageHeight = grabber.getImageHeight();
		final int imageWidth = grabber.getImageWidth();

		final String videoFormat = grabber.getFormat();

		final double videoFrameRate = grabber.getFrameRate();
		final long lengthInTime = grabber.getLengthInTime();

		final int pixelFormat = grabber.getPixelFormat();
		final int sampleFormat = grabber.getSampleFormat();
		final int sampleRate = grabber.getSampleRate();
		final int videoBitrate = grabber.getVideoBitrate();

		final int videoCodecId = grabber.getVideoCodec();

		final int lengthInFrames = grabber.getLengthInFrames();

		logger.info("VIDEO INFORMATION (from FFmpegFrameGrabber)");
		logger.info("image height: {}", Integer.toString(imageHeight));
		logger.info("image width:  {}", Integer.toString(imageWidth));
		logger.info("video format:  {}", videoFormat);
		logger.info("video frame rate:  {}", Double.toString(videoFrameRate));
		logger.info("length in time:  {}", Long.toString(lengthInTime) );
		logger.info("length in frames:  {}", Integer.toString(lengthInFrames) );

		logger.info("pixel format:  {}", Integer.toString(pixelFormat) );
		logger.info("sample format:  {}", Integer.toString(sampleFormat) );
		logger.info("sample rate:  {}", Integer.toString(sampleRate) );
		logger.info("video bitrate:  {}", Integer.toString(videoBitrate) );
		logger.info("video codec id:  {}", Integer.toString(videoCodecId) );

		// Calculate frame time.
		frameTime = lengthInFrames;
		// Duration is frames divided by frame rate, e.g. 900 frames at 30 fps gives 30 s. A zero
		// frame rate yields 0 instead of infinity or NaN.
		frameTime = (videoFrameRate == 0.0) ? 0.0 : frameTime / videoFrameRate;
		frameMillis = frameTime * 1000.0;
		// Truncated to whole milliseconds, so 30 s becomes 30000.
		lFrameTime = (long)frameMillis;

		// Save detail info.
		videoDetails.setFileHeight(imageHeight);
		videoDetails.setFileWidth(imageWidth);
		videoDetails.setFileDuration( lFrameTime);
		videoDetails.setFileBitrate( videoBitrate );
		videoDetails.setFileFrameRate( videoFrameRate );
		
		grabber.stop();
		grabber.close();
		
	}
}
