package com.belmevik.swingftpuploader.encode;

import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.config.UploaderProperties;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.UploaderClock;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-call state lives in myKeyFrameSeconds and uploaderClock, so prepareVideo calls on one
 * instance should not overlap.
 */
public class VideoPreparation {
    // Convert video from one profile to another.
    // Uses FFMPEG.
    private static String OS = System.getProperty("os.name").toLowerCase();
    private static final Logger logger = LoggerFactory.getLogger(VideoPreparation.class);
    private final UploaderProperties props;
    private final transient Config config = Config.instance();
    protected UploaderClock uploaderClock;
    protected double myKeyFrameSeconds;

    public VideoPreparation(UploaderProperties props) {
        this.props = props;
        this.uploaderClock = new UploaderClock();
        this.myKeyFrameSeconds = 6.0;
    }

    /**
     * Run modes 0, 1 and 2 set 1, 2 and 4 encoder threads. Mode 3 and any other value set no
     * threads option, leaving the count to ffmpeg, and values other than 0 to 3 log nothing.
     */
    public void setRecorderRunMode(TwoPassAwareRecorder recorder) {
        int runMode = config.getRunMode();
        switch (runMode) {
            case Config.RUNMODE_SAFE: {
                recorder.setVideoOption("threads", "1");
                logger.info("Video Encoder Run Mode: Safe (1 thread).");
                break;
            }

            case Config.RUNMODE_NORMAL: {
                recorder.setVideoOption("threads", "2");
                logger.info("Video Encoder Run Mode: Normal (2 threads).");
                break;
            }

            case Config.RUNMODE_FAST: {
                recorder.setVideoOption("threads", "4");
                logger.info("Video Encoder Run Mode: Fast (4 threads).");
                break;
            }

            case Config.RUNMODE_TURBO: {
                // let ffmpeg decide how many threads to use
                logger.info("Video Encoder Run Mode: Turbo (automatic threads).");
                break;
            }
        }
    }

    /**
     * Prepare video from input video file, scaling to the size specified by the
     * profile, and producing an output video file. The method blocks until
     * conversion is finished. A {@link VideoPreparationProgressListener} is
     * notified of the conversion progress.
     *
     * @param profile          video profile to use
     * @param inputFile        the input video file
     * @param outputFile       the output video file
     * @param progressListener video conversion progress listener
     * @return true on successful conversion
     * @throws VideoPreparationException on encoding errors
     */
    public boolean prepareVideo(
            ProfileData profile,
            File inputFile,
            File outputFile,
            VideoPreparationProgressListener progressListener)
            throws VideoPreparationException {

        Config.updateClockLine("Initializing: please wait...      \n ");
        ProfileData modProfile = new ProfileData();

        // The profile bitrate is in kilobits per second (1000s), while
        // ffmpeg expects bits per second, so multiply by 1000.
        modProfile.setBitRate(profile.getBitRate() * 1000);
        modProfile.setName(profile.getName());
        modProfile.setHeight(profile.getHeight());
        modProfile.setWidth(profile.getWidth());
        int myFrameWidth = modProfile.getWidth();

        // Key-frame spacing depends only on output width: 1920 gives 4 seconds, 1280 gives 2, and
        // any other width 6. doEncodePass reads this field, so it must be set before the passes
        // run.
        myKeyFrameSeconds = 6.0;
        if (myFrameWidth == 1920) {
            myKeyFrameSeconds = 4.0;
        }

        if (myFrameWidth == 1280) {
            myKeyFrameSeconds = 2.0;
        }

        String sKeyFrameSeconds = new Double(myKeyFrameSeconds).toString();

        logger.info("Input file: " + inputFile.toString() + "\n");
        logger.info("Output file: " + outputFile.toString() + "\n");
        logger.info("Key Frame Standard: " + sKeyFrameSeconds + " seconds\n");

        // Pass 1 writes rate statistics to this file and pass 2 reads them, and x264 also writes a
        // .mbtree file beside it. Both are deleted in the finally block on success or failure.
        String statsFilePath = outputFile.getAbsolutePath() + ".log";
        File statsFile = new File(statsFilePath);
        File mbtreeFile = new File(statsFilePath + ".mbtree");

        boolean fReturn = false;
        try {
            // Make certain that we've got a good start of things.
            Config.updateMemoryLine();
            String sStats = Config.getMemoryStatistics();
            logger.info(sStats);
            logger.info("Memory recycling completed.");
            Config.updateMemoryLine();
            sStats = Config.getMemoryStatistics();
            logger.info(sStats);

            progressListener.updateProgress(1, 0);

            // Setup easy to read Clock.
            uploaderClock.start();

            String msg = "Start of encoding pass number 1.";
            logger.info(msg);

            // First pass: create work log,
            // do minimal work and produce minimal (null) video
            // output file.
            doEncodePass(
                    inputFile,
                    outputFile,
                    modProfile,
                    (pass, percent) -> {
                        // Pass 1 fills the first half of the bar, so 0..100 becomes 0..50.
                        if (null != progressListener) {
                            progressListener.updateProgress(1, percent / 2);
                        }
                    },
                    1,
                    statsFile
            );

            Config.updateMemoryLine();
            msg = "Start of encoding pass number 2.";
            logger.info(msg);

            // Second pass: read work log
            // and produce full video output file.
            doEncodePass(
                    inputFile,
                    outputFile,
                    modProfile,
                    (pass, percent) -> {
                        // Pass 2 maps 0..100 to 50..100, so the bar never moves backwards between
                        // passes.
                        if (null != progressListener) {
                            progressListener.updateProgress(2, 50 + percent / 2);
                        }
                    },
                    2,
                    statsFile
            );
            // Only reached when both passes finish, since every failure path throws, so this
            // method returns true or throws.
            fReturn = true;
        } catch (FrameFilter.Exception filterException) {
            logger.info("Caught org.bytedeco.javacv.FrameFilter.Exception.");
            logger.info(filterException.getMessage());
            if (Config.isTrace()) {
                filterException.printStackTrace();
            }

            // Only the message is carried on, and the library exception itself is printed only
            // when tracing.
            throw new VideoPreparationException(filterException.getMessage());
        } catch (FrameGrabber.Exception grabberException) {
            logger.info("Caught org.bytedeco.javacv.FrameGrabber.Exception.");
            logger.info(grabberException.getMessage());
            if (Config.isTrace()) {
                grabberException.printStackTrace();
            }

            throw new VideoPreparationException(grabberException.getMessage());
        } catch (FrameRecorder.Exception recorderException) {
            logger.info("Caught org.bytedeco.javacv.FrameRecorder.Exception.");
            logger.info(recorderException.getMessage());
            if (Config.isTrace()) {
                recorderException.printStackTrace();
            }

            throw new VideoPreparationException(recorderException.getMessage());
        } finally {
            statsFile.delete();
            mbtreeFile.delete();
        }

        Config.updateMemoryLine();
        Config.updateClockLine(" ");
        return fReturn;
    }

    private String getNullDeviceName() {
        final String outputFileName;
        // os.name is lower-cased, so any name containing "win" selects NUL.
        if (OS.indexOf("win") >= 0) {
            outputFileName = "NUL";
        } else {
            // null device the same as standard *nix environments
            outputFileName = "/dev/null";
        }

        return outputFileName;
    }

    private void doEncodePass(
            File inputFile,
            File outputFile,
            ProfileData profile,
            VideoPreparationProgressListener progressListener,
            int pass,
            File statsFile)
            throws FrameFilter.Exception, FrameGrabber.Exception, FrameRecorder.Exception {
        FixedFilter filter = null;

        String msg = "Start of: doEncodePass...\n";
        logger.info(msg);

        // The grabber is closed at the end of each pass, so pass 2 reopens the input and reads it
        // again from the start.
        try (FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(inputFile)) {
            frameGrabber.start();
            Config.updateMemoryLine();

            int originalWidth = frameGrabber.getImageWidth();
            int originalHeight = frameGrabber.getImageHeight();

            // Filter is used to scale and/or pad frames. If
            // scaling and/or padding is not neccessary, we
            // don't create a filter.

            int iWidthOut = profile.getWidth();
            int iHeightOut = profile.getHeight();
            int iWidthIn = originalWidth;
            int iHeightIn = originalHeight;
            // No filter is built when the input already matches the profile size, and frames then
            // reach the recorder unchanged.
            if (originalWidth != profile.getWidth() || originalHeight != profile.getHeight()) {
                //
                // Must scale and/or pad.
                // First compute dimensions for scaling in one
                // dimension.
                // Convert to pixels to prevent partial pixel rendering
                //
                msg = "computing frame scaling/padding.\n";
                logger.info(msg);
                String filterDescr = null;
                int x = 0, y = 0, iWidthScale = iWidthOut, iHeightScale = iHeightOut;
                double dWidth = iWidthOut;
                double dHeight = iHeightOut;
                double dWidthIn = iWidthIn;
                double dHeightIn = iHeightIn;
                double dAspectVert = dHeight / dHeightIn;
                double dAspectHoriz = dWidth / dWidthIn;

                // Now, compute scaling to use.
                // Then, compute left and top padding
                if (dAspectHoriz > dAspectVert) {
                    // Vertical limiting
                    // Scale to height
                    dWidth = dAspectVert * dWidthIn;
                    // Adding 0.5 before rounding pushes fractions up. An exact 1440.0 becomes 1441
                    // and the odd check drops it back to 1440, while 853.3 becomes 854 and stays.
                    iWidthScale = (int) Math.round(dWidth + 0.5);
                    // Now, be sure and force next lower value to even
                    // because some codes can't handle odd number of
                    // pixels.
                    if ((iWidthScale & 1) == 1) {
                        iWidthScale--;
                    }
                } else {
                    // Horizontal limiting
                    // Scale to width
                    dHeight = dAspectHoriz * dHeightIn;
                    iHeightScale = (int) Math.round(dHeight + 0.5);
                    // Now, be sure and force next lower value to even
                    // because some codes can't handle odd number of
                    // pixels.
                    if ((iHeightScale & 1) == 1) {
                        iHeightScale--;
                    }
                }

                // Now, compute centered x and y.
                x = (iWidthOut - iWidthScale) / 2;
                y = (iHeightOut - iHeightScale) / 2;

                String sWidthIn = Integer.toString(iWidthIn);
                String sHeightIn = Integer.toString(iHeightIn);
                String sWidthScale = Integer.toString(iWidthScale);
                String sHeightScale = Integer.toString(iHeightScale);
                String sWidth = Integer.toString(originalWidth);
                String sHeight = Integer.toString(originalHeight);
                String sX = Integer.toString(x);
                String sY = Integer.toString(y);

                msg =
                        "Input: Width="
                                + sWidthIn
                                + ", Height="
                                + sHeightIn
                                + "; Computed: WidthScale="
                                + sWidthScale
                                + ", HeightScale="
                                + sHeightScale
                                + ", Width="
                                + sWidth
                                + ", Height="
                                + sHeight
                                + ", x="
                                + sX
                                + ", y="
                                + sY
                                + ".\n";

                logger.info(msg);

                if (x == 0 && y == 0) {
                    // Centering not needed.
                    // No left or top padding.
                    filterDescr =
                            String.format(
                                    "scale=w=%d:h=%d", iWidthScale, iHeightScale);
                } else {
                    // Scaling and centering is needed.
                    filterDescr =
                            String.format(
                                    "scale=w=%d:h=%d,pad=width=%d:height=%d:x=%d:y=%d",
                                    iWidthScale,
                                    iHeightScale,
                                    iWidthOut,
                                    iHeightOut,
                                    x,
                                    y);
                }
                msg = filterDescr;

                if (msg == null) {
                    msg = "";
                }

                msg = msg + "\n";

                logger.info(msg);
                // The filter is given the source size because it receives grabbed frames before
                // scaling.
                filter = new FixedFilter(filterDescr, originalWidth, originalHeight);

                filter.start();
                msg = "Started FixedFilter\n";
                logger.info(msg);

            } else {
                msg = "doEncodePass: no filtering to do!\n";
                logger.info(msg);
            }

            int audioChannels = frameGrabber.getAudioChannels();

            // Pass 1 only gathers statistics, so its video goes to the null device and is
            // discarded.
            String outputFilePath = (pass == 1) ? getNullDeviceName() : outputFile.getAbsolutePath();

            try (TwoPassAwareRecorder recorder =
                         new TwoPassAwareRecorder(
                                 outputFilePath,
                                 profile.getWidth(),
                                 profile.getHeight(),
                                 audioChannels,
                                 pass)) {

                recorder.setAudioCodec(frameGrabber.getAudioCodec());
                // Determine which video bitrate to use:
                // First, get video bitrate.
                // target bitrate is = profile target bitrate (in bits/sec,
                // not KBits/second).
                // If video's bitrate is within 10% of profile bit rate,
                // then use the video file's bitrate.
                //
                // Otherwise, use the profile's target bitrate.
                //
                // On pass = 2 the bitrate is also used as maxrate and bufsize.
                int originalBitrate = frameGrabber.getVideoBitrate();
                // Example: a profile of 2000 kbit/s is 2,000,000 here, allowing 200,000 of
                // difference. A 2,150,000 source keeps its own rate, and a 2,500,000 source is
                // encoded at 2,000,000.
                int maxBitrateDifference = profile.getBitRate() / 10;
                int targetBitrate = originalBitrate;
                if (Math.abs(originalBitrate - profile.getBitRate()) > maxBitrateDifference) {
                    // Use the profile bitrate target to transcode to.
                    // Otherwise, use the video files' bitrate target.
                    targetBitrate = profile.getBitRate();
                }

                String passOption = String.format("+pass%d", pass);
                // Both passes get the same stats path, so pass 2 finds what pass 1 wrote.
                recorder.setVideoOption("flags", passOption);
                recorder.setVideoOption("stats", statsFile.getAbsolutePath());
                recorder.setVideoOption("b", "" + targetBitrate);
                // On pass 2, maxrate and bufsize equal the bitrate, so the rate is capped at the
                // target and the buffer holds about one second of video.
                if (pass == 2) {
                    recorder.setVideoOption("maxrate", "" + targetBitrate);
                    recorder.setVideoOption("bufsize", "" + targetBitrate);
                }

                setRecorderRunMode(recorder);

                Double dRateFps = props.getVideo().getFrameRate();
                double dFrameRate =
                        (dRateFps == null || dRateFps == 0.0) ? frameGrabber.getFrameRate() : dRateFps;
                recorder.setFrameRate(dFrameRate);

                // On second thought, why not always use the input frame rate
                dFrameRate = frameGrabber.getFrameRate(); // use the input frame rate

                recorder.setFrameRate(dFrameRate);
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setFormat("mp4");

                recorder.setVideoBitrate(targetBitrate);
                msg = "target bitrate: {}\n";
                logger.info(msg, Integer.toString(targetBitrate));

                recorder.setAudioBitrate(frameGrabber.getAudioBitrate());
                recorder.setSampleRate(frameGrabber.getSampleRate());

                //
                // Set x264 options, particularly key frames.
                //
                double dKeyFrames = myKeyFrameSeconds * frameGrabber.getFrameRate();
                int iKeyFrames = (int) dKeyFrames;
                String sKeyFrames = new Integer(iKeyFrames).toString();
                String sKeyFrameValue =
                        "rc-lookahead="
                                + sKeyFrames
                                + ":keyint="
                                + sKeyFrames
                                + ":min-keyint="
                                + sKeyFrames
                                + ":no-scenecut";

                recorder.setVideoOption("x264opts", sKeyFrameValue);

                // This peculiar string forces key frames to be
                // inserted at a fixed frame interval.
                sKeyFrameValue = "expr:equal(mod(n," + sKeyFrames + "),0)";
                // Forces a key frame on every frame number that is a multiple of the same interval
                // used for keyint above.
                recorder.setVideoOption("force_key_frames", sKeyFrameValue);

                recorder.start();

                int totalFrames = frameGrabber.getLengthInFrames();

                // Two pass means twice as many frames to translate.
                // The clock is counted with 2 pass in mind: current/total where
                // total is always doubled.
                // percent is used to report only when it changes.
                int percent = 0;

                int frameCnt = 0;
                long triggerTime = 0;
                // Every grabbed frame is recorded, but only frames carrying an image count toward
                // frameCnt and progress.
                while (true) {
                    final Frame frame;

                    frame = frameGrabber.grab();
                    if (null == frame) {
                        // Reached end of stream.
                        break;
                    }
                    if (null != frame.image) {
                        ++frameCnt;

                        // Status reporting for video frames:
                        {
                            //
                            // Update the clock whenever the elapsed time advances.
                            //
                            long now = uploaderClock.elapsed();
                            if (now > triggerTime) {
                                triggerTime = now;
                                int grandFrames = totalFrames * 2;
                                //
                                // grandCount only has to be right in the ballpark,
                                // not perfection
                                int grandCount = (pass - 1) * totalFrames + frameCnt;
                                String sClock = uploaderClock.measure(grandCount, grandFrames);
                                Config.updateClockLine(sClock);
                            }

                            final int percentTemp;

                            // Progress is reported only when the whole percent rises, so each
                            // value is sent at most once per pass.
                            percentTemp = totalFrames > 0 ? Math.min((frameCnt * 100) / totalFrames, 100) : 0;

                            if (percentTemp > percent) {
                                percent = percentTemp;
                                progressListener.updateProgress(pass, percent);
                            }
                        }

                        // Apply scale and/or frame processing:
                        if (null != filter) {
                            Frame frameOut;
                            filter.push(frame, frameGrabber.getPixelFormat());
                            // A filter may hold frames back or emit several per push, so drain it
                            // until pull returns null.
                            while (null != (frameOut = filter.pull())) {
                                recorder.record(frameOut);
                            }
                        } else {
                            recorder.record(frame);
                        }
                    } else {
                        // Non-image frames are recorded unfiltered.
                        recorder.record(frame);
                    }
                    if (0 == (frameCnt & 4095)) {
                        Config.updateMemoryLine();
                    }
                }
            }

            // Sent after the loop so every pass ends at 100 even when the frame count from the
            // grabber was off.
            progressListener.updateProgress(pass, 100);

            // Now clean up for garbage collection.
            frameGrabber.flush();

        } finally {
            // Closes the filter even when a pass throws. It is null when no filter was needed.
            safeClose(filter);
        }
        Config.updateMemoryLine();
    }

    /**
     * Close errors are swallowed so cleanup never replaces an exception already propagating.
     */
    private void safeClose(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignore; only print when tracing.
            if (Config.isTrace()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes current JVM heap and non-heap usage to the memory line.
     */
    public static void memoryWatcher() {
        // Dump memory usage.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // Heap
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        String sHeapUsage = heapUsage.toString();

        // Non-Heap
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        String sNonHeapUsage = nonHeapUsage.toString();

        // Show the values
        String memMsg = "Memory Usage- Heap: " + sHeapUsage + "; Nonheap: " + sNonHeapUsage;
        Config.updateMemoryLine(memMsg);
    }
}
