/*
 * Opens a media file with JavaCV's FFmpegFrameGrabber and keeps the grabber running. The
 * constructor starts the grabber, records the length, dimensions and bitrate, and builds a text
 * summary that differs for video and mp3 sources. getThumbnail later seeks that same grabber,
 * grabs one frame and writes it as a 640x360 JPEG into a newly created media file. If the grabber
 * fails to start, the failure goes to the status line, and the duration, size and summary keep
 * their empty defaults.
 */
package com.belmevik.swingftpuploader.media;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.main.Config;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMpegUtility {

    /** Length of the media in microseconds */
    private long duration = 0;
    /**
     * Multi-line summary built in the constructor; empty if the grabber failed to start.
     */
    private String fileProp = "";
    /**
     * Kept open after the constructor so getThumbnail can seek and grab from it.
     */
    private FFmpegFrameGrabber frameGrabber;
    /**
     * Video bitrate from the grabber; -1 marks an mp3 source and 0 means the grabber failed to
     * start.
     */
    protected int inputBitrate;
    protected int inputWidth;
    protected int inputHeight;
    private static Logger logger = LoggerFactory.getLogger(FFMpegUtility.class);

    /**
     * Thumbnail target, created anew on each getThumbnail call and written by dumpImageToFile.
     */
    private File imgFile;

    public FFMpegUtility(File videoFile) {
        boolean fDebug = Config.isDebug();
        if(fDebug){
            logger.debug("Init FFMpeg {}... ", videoFile.getAbsolutePath()); 
        }
        // Created before the try block, so the grabber exists even if start fails, and isVideo
        // does not throw for a missing grabber.
        frameGrabber = new FFmpegFrameGrabber(videoFile.getAbsolutePath());
        inputBitrate = 0;
        inputWidth = 0;
        inputHeight = 0;
        try {
            if(fDebug){
                logger.debug("Start FFMpeg ... ");
            }
            // isVideo and getLengthInTime need the stream opened by start.
            frameGrabber.start();
            duration = frameGrabber.getLengthInTime();
            if (isVideo()) {
                fileProp = "Format: " + frameGrabber.getFormat() + "\n";
                fileProp += "Resolution: " + frameGrabber.getImageWidth() + "x" + frameGrabber.getImageHeight() + "\n";
                fileProp += "Duration: " + getDuration() + "\n";
                inputBitrate = frameGrabber.getVideoBitrate();
                inputWidth = frameGrabber.getImageWidth();
                inputHeight = frameGrabber.getImageHeight();
            } else {
                inputBitrate = -1;
                fileProp = "Format: " + frameGrabber.getFormat() + "\n";
                // The audio bitrate is in bits per second and is shown in kbps by integer
                // division, so 128000 gives "128kbps".
                fileProp += "Bitrate: " + frameGrabber.getAudioBitrate() / 1000 + "kbps\n";
                fileProp += "Duration: " + getDuration() + "\n";
                fileProp += "Artist: " + frameGrabber.getMetadata("Artist") + "\n";
                fileProp += "Album: " + frameGrabber.getMetadata("Album") + "\n";
                fileProp += "Title: " + frameGrabber.getMetadata("Title");
            }
            if(fDebug){
                logger.debug(fileProp);
            }
        } catch (FrameGrabber.Exception e) {
            // The error is only reported and logged, so the object is still usable, with zero
            // duration and size.
            Config.updateStatusLine(e);
            logger.error("Error init FFMpeg: ", e);
        }
    }

    public int getInputBitrate() {
        return inputBitrate;
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    /**
     * Anything that is not an mp3 is treated as video.
     *
     * @return
     */
    public boolean isVideo() {
        boolean fDebug = Config.isDebug();
        if (frameGrabber == null) {
            logger.info("frame Grabber has no instance:isVideo.FFMpegUtility");            
            throw new RuntimeException("File does not present as a media file.");
        }
        String theMediaFormat = frameGrabber.getFormat();
        if(fDebug){
            logger.info("The Media Format: {}", theMediaFormat);
        }
        // Any format name containing "mp3" counts as audio; every other format, including other
        // audio formats, counts as video.
        return !theMediaFormat.contains("mp3");
    }

    public String getProperties() {
        return fileProp;
    }

    public FFmpegFrameGrabber getFrameGrabber() {
        return frameGrabber;
    }

    /**
     * @return the duration formatted as hh:mm:ss
     */
    public String getDuration() {
        // duration is in microseconds, so dividing by 1000 gives milliseconds. For example,
        // 3,723,000,000 µs becomes 3,723,000 ms, which formats as "01:02:03"; hours are not
        // wrapped, so 100 hours shows "100".
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration / 1000),
                TimeUnit.MILLISECONDS.toMinutes(duration / 1000) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration / 1000) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Raw length in microseconds.
     */
    public Long getDurationLong() {
        return duration;
    }

    public File getThumbnail() {
        boolean fDebug = Config.isDebug();
        String mediaFileName = UploadConfig.makeFileName(Optional.empty(), Optional.of(".jpg"));
        imgFile = UploadConfig.createMediaFile(mediaFileName, "");

        try {
            // the middle of the clip, but at most 30 seconds in (microseconds)
            long ts = Math.min(duration / 2L, 30000000L);
            frameGrabber.setTimestamp(ts);
            if(fDebug){
                logger.debug("Set timestamp to {}s. Current frame: {}", ts, frameGrabber.getFrameNumber());
            }
            // If the seek left the frame number at 0, a key frame is grabbed so the grabber moves
            // forward before the image grab.
            if(frameGrabber.getFrameNumber() == 0){
                logger.debug("Frame is 0!! Grab for move..");
                frameGrabber.grabKeyFrame();
                logger.debug("Current frame: {}", frameGrabber.getFrameNumber());
            }
            Java2DFrameConverter converter = new Java2DFrameConverter();
            Frame frame = frameGrabber.grabImage();

            BufferedImage image = converter.convert(frame);
            if(fDebug){
                logger.debug("Grab Frame {} successfuly! Resize and save...", frameGrabber.getFrameNumber());
            }
            // The raw frame is also written to tmp.jpg in the system temp folder, overwritten on
            // each call; only the scaled file is returned.
            ImageIO.write(image, "jpg", new File(System.getProperty("java.io.tmpdir") + File.separator + "tmp.jpg"));
            // A null result means writing the thumbnail failed; dumpImageToFile has already
            // reported it.
            if (dumpImageToFile(image) == null) {
                return null;
            }
        } catch (IOException e) {
            Config.updateStatusLine(e);
            logger.error("GetThumbnail failed ", e);
            return null;
        }

        return imgFile;
    }

    /**
     * Scales the image to fit 640x360, centers it on a dark gray background
     * and writes it to the thumbnail file.
     *
     * @param image
     * @return the path of the thumbnail, or null if writing failed
     */
    private String dumpImageToFile(BufferedImage image) {
        try {
            // Thumbnailator keeps the aspect ratio while fitting within 640x360: 1920x1080 becomes
            // 640x360, and 1440x1080 becomes 480x360.
            BufferedImage scaled = Thumbnails.of(image).size(640, 360).asBufferedImage();
            BufferedImage newImage = new BufferedImage(640, 360, scaled.getType());
            // Centering offsets: the 480x360 case gives x = (640-480)/2 = 80 and y = 0, leaving an
            // 80-pixel gray bar on each side.
            int x = (640 - scaled.getWidth()) / 2;
            int y = (360 - scaled.getHeight()) / 2;
            Graphics2D graphics = newImage.createGraphics();
            graphics.setColor(Color.DARK_GRAY);
            graphics.fillRect(0, 0, 640, 360);
            // Only the scaled area is overwritten; the margins keep the dark gray fill.
            graphics.drawImage(scaled, (BufferedImageOp) null, x, y);
            graphics.dispose();

            ImageIO.write(newImage, "jpg", imgFile);
            logger.debug("Thumbnail generated successfully! {}", imgFile.getAbsolutePath());

            return imgFile.getAbsolutePath();

        } catch (IOException e) {
            Config.updateStatusLine(e);
            logger.error("dumpImageToFile failed ", e);
        }

        return null;
    }

    /**
     * Tests whether the image is completely black.
     * It returns true if blank.
     * @param bufferedImage
     * @return
     */
    static boolean isBlank(BufferedImage bufferedImage) {
        WritableRaster raster = bufferedImage.getRaster();
        boolean result = true;

        // A null raster skips both passes, so the image counts as blank.
        if (raster != null) {
            byte[][] pixels = new byte[bufferedImage.getWidth()][];

            for (int x = 0; x < raster.getWidth(); x++) {
                pixels[x] = new byte[raster.getHeight()];
                for (int y = 0; y < raster.getHeight(); y++) {
                    // If the pixel is black, it's 0. Else it's 1.
                    pixels[x][y] = (byte) (bufferedImage.getRGB(x, y) == Color.BLACK.getRGB() ? 0 : 1);
                    result = true;
                }
            }

            // The second pass stops at the first non-black pixel, breaking out of both loops.
            for (int x = 0; x < raster.getWidth(); x++) {
                for (int y = 0; y < raster.getHeight(); y++) {
                    if (pixels[x][y] != 0) {
                        result = false;
                        break;
                    }
                }

                if (!result) {
                    break;
                }
            }
        }

        return result;
    }
    
}
