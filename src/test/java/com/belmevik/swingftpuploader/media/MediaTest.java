/*
 * Builds a short video and an MP3 under target/samples once, then checks each media step on them.
 * The steps are FFMpegUtility probing, EncodeWorker conversion for single-pass, two-pass and
 * raw-stream input, frame thumbnails, BIF creation and MultiMediaCopy. Encodes are set up through
 * worker(), which needs a login at the web API, so the servers are started first. The pass mode is
 * set on the Config singleton just before each execute. Results arrive on a queue of Optional
 * files that ends with an empty Optional, even when encoding fails.
 */
package com.belmevik.swingftpuploader.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.MediaSamples;
import com.belmevik.swingftpuploader.StandIn;
import com.belmevik.swingftpuploader.bif.BifCreator;
import com.belmevik.swingftpuploader.config.ConversionConfig;
import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.config.UploaderProperties;
import com.belmevik.swingftpuploader.config.VideoConfig;
import com.belmevik.swingftpuploader.gui.Frames;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.MultiMediaCopy;
import com.belmevik.swingftpuploader.io.UploadTrackerFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.model.QueueTableModel;
import com.belmevik.swingftpuploader.stubs.StandInServers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Probing, conversion, BIF files and audio copies on small media made here.
 */
public class MediaTest {

    private static final File SAMPLES = new File("target/samples");
    private static File video;
    private static File audio;

    @BeforeClass
    public static void makeSamples() throws Exception {
        StandIn.start();
        SAMPLES.mkdirs();
        // The assertions below expect this clip to last 3 seconds at 640x360 and 25 frames per
        // second, 75 frames in all.
        video = MediaSamples.video(new File(SAMPLES, "clip.mp4"), 3, 640, 360);
        audio = MediaSamples.audio(new File(SAMPLES, "song.mp3"), 2);
    }

    @Test
    public void probeGivesDurationPropertiesAndThumbnail() throws Exception {
        FFMpegUtility ff = new FFMpegUtility(video);
        assertTrue(ff.isVideo());
        assertEquals("00:00:03", ff.getDuration());
        assertTrue(ff.getProperties(), ff.getProperties().contains("640x360"));
        File thumbnail = ff.getThumbnail();
        assertEquals(640, ImageIO.read(thumbnail).getWidth());
        assertEquals(360, ImageIO.read(thumbnail).getHeight());
    }

    @Test
    public void singlePassEncodesToTheProfileAtTheConfiguredFrameRate() throws Exception {
        VideoConfig tenFrames = new VideoConfig();
        // Ten frames per second overrides the 25 that the other encodes keep.
        tenFrames.setFrameRate(10);
        checkEncoding("single", video, tenFrames, 10);
    }

    @Test
    public void twoPassEncodesToTheProfile() throws Exception {
        checkEncoding("two", video, new VideoConfig(), 25);
    }

    @Test
    public void streamThatReportsNoLengthEncodes() throws Exception {
        // A raw H.264 stream has no container to report a length, and it must still encode at 25
        // frames per second.
        File raw = MediaSamples.rawVideo(new File(SAMPLES, "raw.h264"), 3);
        checkEncoding("single", raw, new VideoConfig(), 25);
    }

    @Test
    public void noThumbnailIsSavedWhereNoFrameIsFound() throws Exception {
        // An MP3 has no video frame, so nothing is saved and the call answers false.
        assertFalse(VideoDataGrabber.savePngThumbnailFromFrame(audio.getPath(), 10,
                new File(SAMPLES, "none.png").getPath()));
    }

    @Test
    public void failedEncodingStillEndsTheQueue() throws Exception {
        ProfileData odd = profile();
        // A width of -2 makes the encoder fail.
        odd.setWidth(-2);
        BlockingQueue<Optional<ClassifiedFile>> transcoded = new LinkedBlockingQueue<>();
        EncodeWorker worker = worker(video, new VideoConfig(), Collections.singletonList(odd), transcoded);
        Config.instance().setBitPass("single");
        worker.execute();
        try {
            worker.get();
            throw new AssertionError("the encoding must fail");
        } catch (ExecutionException expected) {
            // reported to ConversionRunner
        }
        // poll does not wait, so the empty end marker must already be queued when get throws, with
        // no output ahead of it.
        assertEquals(Optional.empty(), transcoded.poll());
    }

    @Test
    public void bifHasOneFramePerSpacing() throws Exception {
        BifCreator creator = new BifCreator();
        creator.setMediaPath(SAMPLES.getPath());
        creator.setBifPath(SAMPLES.getPath());
        creator.setVideoFilename(video.getName());
        // Spacing 1 on the 3-second clip gives the 3 images asserted below.
        creator.setSpacing(1);
        int[] progress = { -1 };
        File bif = creator.create(p -> progress[0] = p);
        assertEquals(100, progress[0]);
        assertEquals(new File(SAMPLES, "clip.bif"), bif);
        try (DataInputStream in = new DataInputStream(new FileInputStream(bif))) {
            byte[] magic = new byte[8];
            in.readFully(magic);
            assertEquals(0x89, magic[0] & 0xff);
            assertEquals("BIF", new String(magic, 1, 3, "US-ASCII"));
            // Header ints are little-endian, hence reverseBytes; after the 8-byte magic come
            // version 0, the image count and 1000.
            assertEquals(0, Integer.reverseBytes(in.readInt()));
            int images = Integer.reverseBytes(in.readInt());
            assertEquals(3, images);
            assertEquals(1000, Integer.reverseBytes(in.readInt()));
            // The header is 64 bytes and 20 have been read (8 + 4 + 4 + 4), so 44 are skipped to
            // reach the index.
            in.skipBytes(64 - 20);
            // Each index entry is 8 bytes: the frame number 0, 1, 2 in little-endian, then an
            // offset this test skips.
            for (int i = 0; i < images; i++) {
                assertEquals(i, Integer.reverseBytes(in.readInt()));
                in.readInt();
            }
            // The closing entry's number is all ones, which reads as -1 in either byte order; its
            // offset must equal the file length, taken unsigned.
            assertEquals(-1, in.readInt());
            assertEquals(bif.length(), Integer.reverseBytes(in.readInt()) & 0xffffffffL);
        }
    }

    @Test
    public void audioIsCopiedAndAFailedCopyReported() throws Exception {
        File folder = new File(Config.getMediaFolder());
        MultiMediaCopy copy = new MultiMediaCopy(folder.getPath());
        // The copy in the media folder must have the source's length.
        assertTrue(copy.doInForeground(audio, "copied.mp3"));
        assertEquals(audio.length(), copy.getTargetFile().length());

        // The target folder lies under the MP3 file itself, so it cannot be created and the copy
        // answers false, yet it still names its target.
        MultiMediaCopy failed = new MultiMediaCopy(new File(audio, "not-a-folder").getPath());
        assertFalse(failed.doInForeground(audio, "copied.mp3"));
        assertEquals("copied.mp3", failed.getTargetFile().getName());
    }

    private void checkEncoding(String bitPass, File source, VideoConfig settings, double frameRate) throws Exception {
        BlockingQueue<Optional<ClassifiedFile>> transcoded = new LinkedBlockingQueue<>();
        EncodeWorker worker = worker(source, settings, Collections.singletonList(profile()), transcoded);
        // Set just before execute so this encode uses the wanted pass mode; single is restored
        // afterwards for the tests that follow.
        Config.instance().setBitPass(bitPass);
        worker.execute();
        worker.get();
        Config.instance().setBitPass("single");

        // take blocks until the worker queues its output; one profile gives one file, then the
        // empty end marker.
        ClassifiedFile output = transcoded.take().get();
        assertTrue(output.isClassifiedAs(1));
        assertFalse(output.isClassifiedAs(0));
        assertEquals(Optional.empty(), transcoded.take());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output)) {
            grabber.start();
            assertEquals(1280, grabber.getImageWidth());
            assertEquals(720, grabber.getImageHeight());
            assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
            assertEquals(frameRate, grabber.getFrameRate(), 0.01);
            // 75 frames at the output frame rate
            assertEquals(75 / frameRate, grabber.getLengthInTime() / 1e6, 0.2);
        }
    }

    private static ProfileData profile() {
        ProfileData profile = new ProfileData();
        profile.setName("720p");
        profile.setWidth(1280);
        profile.setHeight(720);
        profile.setBitRate(2500);
        return profile;
    }

    /**
     * An EncodeWorker set up as UploaderUI's ConversionRunner makes it, after the upload dialog,
     * with the sample video's thumbnail as the chosen image.
     */
    private static EncodeWorker worker(File source, VideoConfig settings, List<ProfileData> profiles,
            BlockingQueue<Optional<ClassifiedFile>> transcoded) throws Exception {
        // The upload settings carry a real login at the web API, so the servers must be running.
        UploadConfig config = new UploadConfig(StandIn.apiConfig(), StandIn.login(), StandInServers.DEMO_USER,
                StandInServers.DEMO_PASSWORD);
        FFMpegUtility ff = new FFMpegUtility(source);
        config.setFileType("video").setMediaFile(new ClassifiedFile(source.getPath())).setSourceFile(source)
                .setImageFile(new FFMpegUtility(video).getThumbnail()).setTitle("Clip").setDescription("d").setDuration(ff.getDuration());
        config.setUploadTracker(UploadTrackerFactory.createUploadTracker(config));
        UploaderProperties props = new UploaderProperties();
        props.setVideo(settings);
        props.setConversionConfig(new ConversionConfig());
        return new EncodeWorker(new QueueTableModel(Frames.frame()), config, props, profiles, transcoded);
    }
}
