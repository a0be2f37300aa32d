/*
 * Re-encodes one video file into an H.264/AAC MP4 in a single pass with JavaCV's FFmpeg grabber
 * and recorder, scaling frames to the profile's size and padding them when needed. encodeVideo
 * copies the profile with its bitrate multiplied by 1000, picks a keyframe interval from the
 * output width, and calls doEncode, turning the three JavaCV exception types into
 * SinglePassVideoEncoderException. doEncode reads frames, pushes video through the optional scale
 * filter and records everything. It reports progress to the listener and an elapsed-time estimate
 * to the Config clock line. myKeyFrameSeconds and uploaderClock are instance state that each
 * encodeVideo call rewrites and doEncode then reads.
 */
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
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SinglePassVideoEncoder {

	private static String OS = System.getProperty("os.name").toLowerCase();

	private static final Logger logger = LoggerFactory.getLogger(SinglePassVideoEncoder.class);
	
	private final UploaderProperties props;
	private final transient Config config = Config.instance();
  
  protected UploaderClock uploaderClock;

  /**
   * Keyframe spacing in seconds; encodeVideo sets it before each encode and doEncode multiplies it
   * by the input frame rate.
   */
  protected double myKeyFrameSeconds;
  
	public SinglePassVideoEncoder(UploaderProperties props) {
		this.props = props;
    this.uploaderClock = new UploaderClock();
    this.myKeyFrameSeconds = 6;
	}

    /**
     * Maps the configured run mode to FFmpeg's threads option: safe gives 1, normal 2 and fast 4.
     * Turbo and any unlisted mode set nothing, leaving the encoder's own thread choice.
     */
    public void setRecorderRunMode(FFmpegFrameRecorder recorder) {
        int runMode = config.getRunMode();
        switch (runMode) {
        case Config.RUNMODE_SAFE:
            recorder.setVideoOption("threads", "1");
            logger.info("Video Encoder Run Mode: Safe (1 thread).");
            break;
        case Config.RUNMODE_NORMAL:
            recorder.setVideoOption("threads", "2");
            logger.info("Video Encoder Run Mode: Normal (2 threads).");
            break;
        case Config.RUNMODE_FAST:
            recorder.setVideoOption("threads", "4");
            logger.info("Video Encoder Run Mode: Fast (4 threads).");
            break;
        case Config.RUNMODE_TURBO:
            logger.info("Video Encoder Run Mode: Turbo (automatic threads).");
            break;
        }

    }
  
	public boolean encodeVideo(ProfileData profile, File inputFile, File outputFile,
			SinglePassVideoEncoderProgressListener progressListener)
			throws SinglePassVideoEncoderException {

  	Config.updateClockLine("Initializing: please wait...      \n ");
  	
		// Works on a copy so the caller's profile is untouched; only bitrate, name, height and
		// width carry over. The bitrate is multiplied by 1000, so 2500 becomes 2,500,000, the
		// bits-per-second form the recorder settings take.
		ProfileData modProfile = new ProfileData();
		modProfile.setBitRate(profile.getBitRate() * 1000);
		modProfile.setName(profile.getName());
		modProfile.setHeight(profile.getHeight());
		modProfile.setWidth(profile.getWidth());
		
    int myFrameWidth = modProfile.getWidth();
    // Reset to 6 on every call so the previous encode's value never carries over; exact widths
    // 1920 and 1280 give 4 and 2 seconds, and any other width keeps 6. The width tested is the
    // profile's output width, not the input's.
    this.myKeyFrameSeconds = 6;
    if (myFrameWidth == 1920)
      this.myKeyFrameSeconds = 4;
    if (myFrameWidth == 1280)
      this.myKeyFrameSeconds = 2;
    
    String sKeyFrameSeconds = new Double(this.myKeyFrameSeconds).toString();
    logger.info("Input file: " + inputFile.toString() + "\n");
    logger.info("Output file: " + outputFile.toString() + "\n");
    logger.info("Key Frame Standard: " + sKeyFrameSeconds + " seconds\n");

		boolean fReturn = false;

		try {
      String sStats;
    	Config.updateMemoryLine();
      sStats =  Config.getMemoryStatistics();
      logger.info(sStats);
      logger.info("Memory recycling completed.");
    	Config.updateMemoryLine();
      sStats =  Config.getMemoryStatistics();
      logger.info(sStats);
      logger.info("Start of fast encoding.");
			// The lambda absorbs a null listener, so doEncode can call updateProgress without
			// checking.
			doEncode(inputFile, outputFile, modProfile, (percent) -> {
				if (progressListener != null)
					progressListener.updateProgress(percent);
			});
			fReturn = true;

		} catch (org.bytedeco.javacv.FrameFilter.Exception frameFilterException) {
			logger.info("Caught org.bytedeco.javacv.FrameFilter.Exception.");
			logger.info(frameFilterException.getMessage());
			if (config.isTrace())
				frameFilterException.printStackTrace();
			throw new SinglePassVideoEncoderException(frameFilterException.getMessage());
		} catch (org.bytedeco.javacv.FrameGrabber.Exception frameGrabberException) {
			logger.info("Caught org.bytedeco.javacv.FrameGrabber.Exception.");
			logger.info(frameGrabberException.getMessage());
			if (config.isTrace())
				frameGrabberException.printStackTrace();
			throw new SinglePassVideoEncoderException(frameGrabberException.getMessage());
		  
		} catch (org.bytedeco.javacv.FrameRecorder.Exception frameRecorderException) {
			logger.info("Caught org.bytedeco.javacv.FrameRecorder.Exception.");
			logger.info(frameRecorderException.getMessage());
			if (config.isTrace())
				frameRecorderException.printStackTrace();
			throw new SinglePassVideoEncoderException(frameRecorderException.getMessage());
		  }

    Config.updateMemoryLine();
    Config.updateClockLine(" ");
		return fReturn;
	}

	/**
	 * Any OS name containing "win" gets "NUL"; every other OS gets "/dev/null".
	 */
	private String getNullDeviceName()
	{
		if (OS.indexOf("win") >= 0) { return "NUL"; }
		return "/dev/null";
	}
	
	private void doEncode(File inputFile, File outputFile, ProfileData profile,
			SinglePassVideoEncoderProgressListener progressListener) throws FrameFilter.Exception, org.bytedeco.javacv.FrameGrabber.Exception,
			org.bytedeco.javacv.FrameRecorder.Exception {

		FixedFilter filter = null;
    String msg;
    logger.info("Start of: doEncodePass...\n");
		
		// try-with-resources closes the grabber when the block ends, before the finally clause
		// closes the filter.
		try (FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(inputFile)) {
			
			frameGrabber.start();
			Config.updateMemoryLine();

			final int originalWidth = frameGrabber.getImageWidth();
			final int originalHeight = frameGrabber.getImageHeight();
      
        int iWidthScale;
        int iHeightScale;
        int iWidthOut;
        int iHeightOut;
        int x;
        int y;

        iWidthScale = iWidthOut = profile.getWidth();
        iHeightScale = iHeightOut = profile.getHeight();
        int iWidthIn = originalWidth;
        int iHeightIn = originalHeight;

      // A filter is built only when the input size differs from the profile size; otherwise filter
      // stays null and frames go to the recorder untouched.
      if (originalWidth != profile.getWidth() || originalHeight != profile.getHeight()){
        logger.info("computing frame scaling/padding.\n");
        String filterDescr = null;

        x=0;
        y=0;

        iWidthScale = iWidthOut;
        iHeightScale = iHeightOut;

        double dWidth = iWidthOut;
        double dHeight = iHeightOut;
        double dWidthIn = iWidthIn;
        double dHeightIn = iHeightIn;

        // Scale to fit: the smaller ratio limits the size and the other dimension is padded.
        // Example: 1440x1080 into 1920x1080 gives vertical 1.0 and horizontal 1.333, so width is
        // restricted; 1440 becomes round(1440.5) = 1441, evened to 1440, giving x = 240 and y = 0.
        double dAspectVert = dHeight/dHeightIn;
        double dAspectHoriz = dWidth/dWidthIn;
      
        if (dAspectHoriz > dAspectVert){
            //width restricted
            dWidth = dAspectVert * dWidthIn;
            iWidthScale = (int) Math.round(dWidth + 0.5);       
            //scaled width must be even
            if ((iWidthScale & 1) == 1)
               iWidthScale -= 1;
        } else {
            //height restricted
            dHeight = dAspectHoriz * dHeightIn;
            // Example: 1920x800 into 1280x720 gives 0.667 horizontally, so height becomes
            // round(533.3 + 0.5) = 534, already even, and y = 93. Equal ratios also land here:
            // 3840x2160 into 1920x1080 yields 1081, trimmed to 1080, so x and y stay 0.
            iHeightScale = (int) Math.round(dHeight + 0.5);     
            //scaled height must be even
            if ((iHeightScale & 1) == 1)
               iHeightScale -= 1;
        }
        // Centers the scaled picture; integer division puts an odd leftover pixel on the right or
        // bottom edge.
        x = (iWidthOut - iWidthScale) / 2;
        y = (iHeightOut - iHeightScale) / 2;

        String sWidthIn = Integer.toString (iWidthIn);
        String sHeightIn = Integer.toString (iHeightIn);
        String sWidthScale = Integer.toString (iWidthScale);
        String sHeightScale = Integer.toString (iHeightScale);
        String sWidth = Integer.toString (originalWidth);
        String sHeight = Integer.toString (originalHeight);
        String sX = Integer.toString (x);
        String sY = Integer.toString (y);
        msg = "Input: Width="+sWidthIn+", Height="+sHeightIn+"; "+
              "Computed: " + 
              "WidthScale=" + sWidthScale + ", "+
              "HeightScale=" + sHeightScale + ", "+
              "Width=" + sWidth + ", "+
              "Height=" + sHeight + ", "+
              "x=" + sX + ", " + 
              "y="+sY+".\n";
        logger.info(msg);

       // Zero offsets mean the picture fills the frame, so only a scale is needed; otherwise pad
       // places it at x, y inside the full profile size.
       if (x == 0 && y == 0)
          filterDescr = String.format ("scale=w=%d:h=%d",iWidthScale, iHeightScale);
        else
          filterDescr = String.format ("scale=w=%d:h=%d,pad=width=%d:height=%d:x=%d:y=%d",
            iWidthScale, iHeightScale, iWidthOut, iHeightOut, x, y);
          msg = filterDescr;
        if (msg == null)
          msg = "";
        msg = msg + "\n";
        logger.info(msg);
      
        // The filter is given the input's original dimensions and is started before any frame is
        // pushed.
        filter = new FixedFilter(filterDescr, originalWidth, originalHeight);

				filter.start();
        logger.info("Started FixedFilter\n");
        
      } else {
        logger.info("doEncodePass: no filtering to do!\n");
      }
      
			final int audioChannels = frameGrabber.getAudioChannels();

			String outputFilePath = outputFile.getAbsolutePath();
			try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outputFilePath, profile.getWidth(),
					profile.getHeight(), audioChannels)) {
				// The AAC setting further down replaces this input codec before start.
				recorder.setAudioCodec(frameGrabber.getAudioCodec());

				// Not exact, but accurate enough
				int originalBitrate = frameGrabber.getVideoBitrate();

        // Keeps the source bitrate when it lies within 10% of the profile's. With a profile rate
        // of 2,500,000 the tolerance is 250,000: a source at 2,400,000 is kept, while one at
        // 5,000,000 or reporting 0 gets 2,500,000.
        int maxBitrateDifference = profile.getBitRate() / 10;
        int targetBitrate = originalBitrate;
        if (Math.abs(originalBitrate - profile.getBitRate()) > maxBitrateDifference) {
          targetBitrate = profile.getBitRate();
        }

        // Set bitrate limits
        recorder.setVideoOption("b", "" + targetBitrate);
        // Setting maxrate and bufsize equal to the target caps the rate, with a buffer holding one
        // second's worth of bits.
        recorder.setVideoOption("maxrate", "" + targetBitrate);
        recorder.setVideoOption("bufsize", "" + targetBitrate);
        
        setRecorderRunMode(recorder);

        Double frameRate = props.getVideo().getFrameRate();
        // A configured rate of null or 0 falls back to the input's rate; the null test comes first
        // because comparing with 0 unboxes the Double.
        recorder.setFrameRate(frameRate != null && frameRate != 0 ? frameRate : frameGrabber.getFrameRate());

        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setFormat("mp4");

        recorder.setVideoBitrate(targetBitrate);
        logger.info("target bitrate: {}\n",Integer.toString(targetBitrate));
        recorder.setAudioBitrate(frameGrabber.getAudioBitrate());
        recorder.setSampleRate(frameGrabber.getSampleRate());

        // The keyframe interval in frames uses the input's frame rate, truncated: 4 seconds at
        // 29.97 fps is 119.88, so 119. Lookahead, keyint and min-keyint all take that value and
        // scene-cut keyframes are off. With force_key_frames marking every frame index divisible
        // by 119, keyframes fall at a fixed spacing.
        double dKeyFrames = this.myKeyFrameSeconds * frameGrabber.getFrameRate();
        int iKeyFrames = (int)dKeyFrames;
        String sKeyFrames = new Integer(iKeyFrames).toString();
        String x264opts = "rc-lookahead=" + sKeyFrames +
                          ":keyint="      + sKeyFrames+
                          ":min-keyint="  + sKeyFrames +
                          ":no-scenecut";
         recorder.setVideoOption("x264opts", x264opts);
        String forceKeyFrames = "expr:equal(mod(n," + sKeyFrames + "),0)";
        recorder.setVideoOption("force_key_frames", forceKeyFrames);
        
 				recorder.start();

				// Started just before the loop so elapsed time and the estimate cover only frame
				// processing.
				uploaderClock.start();

				Frame frame;
				// This is the reported length and may differ from the frames actually read, so the
				// percentage is capped at 100. A container that reports no length shows 0.
				int totalFrames = frameGrabber.getLengthInFrames();
				int percent = 0;
				int frameCnt = 0;
        // Last elapsed value shown; the clock line is redrawn only when elapsed() grows past it.
        long frameStep = 0;
				progressListener.updateProgress(0);

				// grab returns null at the end of the input.
				while (null != (frame = frameGrabber.grab())) {
					// Only care about frames with video
					if (null != frame.image) {
						frameCnt += 1;

            // update clock only when the elapsed time has advanced
						long step = uploaderClock.elapsed();
            if (step > frameStep) {
              frameStep = step;
              String sClock = uploaderClock.measure(frameCnt, totalFrames);
              config.updateClockLine(sClock);
            }

            // grabbing progress bar percentage
						int locPerc = totalFrames > 0 ? Math.min((frameCnt * 100 / totalFrames), 100) : 0;
						if (locPerc > percent) {
							percent = locPerc;
							progressListener.updateProgress(percent);
						}

						// One push can yield zero or more filtered frames, so the filter is
						// drained before the next grab.
						if (filter != null) {
							filter.push(frame, frameGrabber.getPixelFormat());
							Frame filteredFrame;
							while (null != (filteredFrame = filter.pull())) {
								recorder.record(filteredFrame);
							}
						} else {
							recorder.record(frame);
						}
					} else {
						// Frames without an image, such as audio, bypass the filter and the frame
						// count.
						recorder.record(frame);
					}
          // The test also runs for non-video frames, so while the count sits on a multiple of
          // 4096, including 0 before the first video frame, each such frame refreshes the memory
          // line.
          if ((frameCnt & 4095) == 0)
            Config.updateMemoryLine();
				}

			}

			// Reached after the recorder's try block has closed it, so 100 is reported only once
			// recording has ended.
			progressListener.updateProgress(100);

			frameGrabber.flush();

		} finally {
      // Runs on success and on failure; safeClose ignores a null filter, as in the no-scaling
      // case.
      safeClose(filter);
		}
    
    Config.updateMemoryLine();

	}
  
  /**
   * Swallows an IOException from close and prints it only in trace mode, so a close failure never
   * replaces an exception already in flight.
   */
  private void safeClose(Closeable closeable) {
     if (closeable != null) {
       try {
         closeable.close();
       } catch (IOException ioe) {
           if (config.isTrace())
             ioe.printStackTrace();
       }
     }
  }

  /**
   * Formats current heap and non-heap usage from the JVM memory bean into one message for the
   * Config memory line.
   */
  public static void memoryWatcher() {
    MemoryUsage heapUsage;
    MemoryUsage nonHeapUsage;
    
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    heapUsage = memoryBean.getHeapMemoryUsage();
    String sHeapUsage = heapUsage.toString();
    nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
    String sNonHeapUsage = nonHeapUsage.toString();
    String memMsg = "Memory Usage- Heap: " + sHeapUsage + "; "+
                 "Nonheap: " + sNonHeapUsage;
    Config.updateMemoryLine(memMsg);
  } 

}
