/*
 * Turns a video into a BIF file in two phases: frames are decoded and the first one reaching each
 * spacing boundary is scaled and held as JPEG bytes in memory, then header, index and images are
 * written in one pass. The setters must run before create, which reads the fields directly. A
 * listener, when given, hears progress while frames are grabbed and 100 once the file is closed.
 */
package com.belmevik.swingftpuploader.bif;

import com.belmevik.swingftpuploader.media.BIFCreationProgressListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a BIF (trick-play index) file, bifPath/basename.bif, from one frame every "spacing"
 * seconds of mediaPath/videoFilename. Layout: the 8-byte magic, version 0, the image count and
 * the timestamp multiplier in milliseconds (little-endian words) padded to 64 bytes, then one
 * (timestamp, offset) pair per image and a closing (0xffffffff, end offset) pair, then the JPEGs.
 */
public class BifCreator {

    private static final Logger logger = LoggerFactory.getLogger(BifCreator.class);
    private static final String MAGIC = "894249460d0a1a0a";
    /**
     * After the 8 signature bytes and three 4-byte words, 44 zero bytes fill up to this index
     * start.
     */
    private static final int HEADER_SIZE = 64;
    private static final int IMAGE_WIDTH = 320;

    private String bifPath;
    private String mediaPath;
    private String videoFilename;
    /**
     * Seconds between kept frames, also written as the millisecond multiplier, so index entry i
     * means i * spacing seconds.
     */
    private int spacing = 10;

    public void setBifPath(String bifPath) {
        this.bifPath = bifPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setVideoFilename(String videoFilename) {
        this.videoFilename = videoFilename;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * @return the BIF file written
     */
    public File create(BIFCreationProgressListener listener) throws DecoderException, BifException, IOException {
        byte[] magic = Hex.decodeHex(MAGIC.toCharArray());
        File video = new File(mediaPath, videoFilename);
        File bif = new File(bifPath, FilenameUtils.getBaseName(videoFilename) + ".bif");

        List<byte[]> images = new ArrayList<>();
        Java2DFrameConverter converter = new Java2DFrameConverter();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            long length = grabber.getLengthInTime();
            // Grabber timestamps are in microseconds: 10 seconds becomes 10,000,000.
            long step = spacing * 1000000L;
            long next = 0;
            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                // With spacing 10 and frames at 0 s, 9.96 s and 10.03 s, only the 0 s and 10.03 s
                // frames are kept.
                if (frame.timestamp < next) {
                    continue;
                }
                BufferedImage image = Thumbnails.of(converter.convert(frame)).width(IMAGE_WIDTH)
                        .asBufferedImage();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                images.add(jpeg.toByteArray());
                // The boundary moves one step per kept image, so after a jump from 0 s to 25 s the
                // frames at 25.00 s and 25.04 s are both kept, moving next to 20 s and then 30 s.
                next += step;
                if (listener != null && length > 0) {
                    // Progress uses next, one step ahead of the kept frame, hence the clamp: next
                    // at 30 s of a 120 s video gives 25.
                    listener.updateProgress((int) Math.min(100, next * 100 / length));
                }
            }
            grabber.stop();
        } catch (FrameGrabber.Exception e) {
            throw new BifException("Cannot read " + video, e);
        }

        // Opened only after grabbing succeeds, so a grab failure never opens the output.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bif))) {
            out.write(magic);
            writeWord(out, 0);
            writeWord(out, images.size());
            writeWord(out, spacing * 1000);
            out.write(new byte[HEADER_SIZE - out.size()]);
            // Images follow one 8-byte pair per image plus the closing pair: 3 images start at 64
            // + 8 * 4 = 96.
            long offset = HEADER_SIZE + 8L * (images.size() + 1);
            for (int i = 0; i < images.size(); i++) {
                writeWord(out, i);
                writeWord(out, offset);
                offset += images.get(i).length;
            }
            writeWord(out, 0xffffffffL);
            writeWord(out, offset);
            for (byte[] image : images) {
                out.write(image);
            }
        }
        if (listener != null) {
            listener.updateProgress(100);
        }
        logger.info("Wrote {} images to {}", images.size(), bif.getAbsolutePath());
        return bif;
    }

    /**
     * Low 32 bits, little-endian: 96 gives bytes 60 00 00 00 and 0xffffffffL gives ff ff ff ff.
     */
    private static void writeWord(DataOutputStream out, long value) throws IOException {
        out.write((int) value & 0xff);
        out.write((int) (value >> 8) & 0xff);
        out.write((int) (value >> 16) & 0xff);
        out.write((int) (value >> 24) & 0xff);
    }
}
