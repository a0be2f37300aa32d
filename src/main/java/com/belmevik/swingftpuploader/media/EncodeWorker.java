/*
 * Runs on a SwingWorker background thread and encodes the queued source file once per configured
 * profile. The configured pass count picks the path: 1 uses the single-pass encoder and 2 uses the
 * VideoPreparation path. Each finished rendition goes onto a blocking queue as Optional.of(file),
 * and the run ends with Optional.empty(), which a consumer waits for as the end marker. After the
 * first rendition, a BIF file is built from it when the source runs longer than 15 minutes, and
 * its progress is reported to the queue table through BIFCreationProgress. An encoding failure
 * marks the table row failed, updates the status lines and ends the run with an exception.
 */
package com.belmevik.swingftpuploader.media;

import com.belmevik.swingftpuploader.UploaderException;
import com.belmevik.swingftpuploader.bif.BifCreator;
import com.belmevik.swingftpuploader.bif.BifException;
import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.config.UploaderProperties;
import com.belmevik.swingftpuploader.encode.SinglePassVideoEncoder;
import com.belmevik.swingftpuploader.encode.VideoPreparation;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.BlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SwingWorker subclass that encodes a video file once per profile and puts
 * each result on the transcoded queue.
 */
public class EncodeWorker extends SwingWorker<UploadConfig, Void> {

    private static final Logger logger = LoggerFactory.getLogger(EncodeWorker.class);
    /**
     * Queue table whose row for currentFile receives progress, reset and failure updates.
     */
    private final QueueTableModel library;
    private final UploadConfig uploadConfig;
    private final UploaderProperties props;
    /** Profiles to encode with */
    private final List<ProfileData> profiles;
    /** Destination queue for transcoded segments. */
    private final BlockingQueue<Optional<ClassifiedFile>> transcoded;
    /**
     * Source file read once from uploadConfig; every encoder, listener and table update uses it.
     */
    private final File currentFile;
    protected volatile boolean error = false;
    protected volatile boolean completed = false;
    /**
     * Shared configuration singleton: supplies the pass count and drives the clock, memory and
     * status lines.
     */
    private final transient Config conf = Config.instance();
    /**
     * Set from uploadConfig in the constructor and read again after encoding; each rendition's
     * name is passed to it through setVideoFile.
     */
    protected UploadTracker uploadTracker=null;

    // ----------------------------------------------------------- Constructors
    /**
     * Create an EncodeWorker to encode a single file.
     *
     * @param library
     * @param uploadConfig
     * @param props
     * @param profiles
     * @param transcoded
     */
    public EncodeWorker(QueueTableModel library,
            UploadConfig uploadConfig,
            UploaderProperties props,
            List<ProfileData> profiles,
            BlockingQueue<Optional<ClassifiedFile>> transcoded) {
        this.currentFile = uploadConfig.getMediaFile();
        this.props = props;
        this.library = library;
        this.uploadConfig = uploadConfig;
        this.profiles = profiles;
        this.transcoded = transcoded;
        // doInBackground calls queryVideo on this tracker without a null check, so the config must
        // supply one.
        uploadTracker = uploadConfig.getUploadTracker();
    }

    // --------------------------------------------------------- Public Methods
    /**
     * {@inheritDoc}
     */
    @Override
    protected UploadConfig doInBackground() throws Exception {
        // Shadows the field; it is only left null when an exception escapes, and then the method
        // throws instead of returning it.
        UploadConfig uploadConfig = null; // assume the worst
        // bitPass is only used to build the error message for an unsupported pass count.
        String bitPass = conf.getBitPass();
        int nPasses = conf.getBitPassCount();
        // These tracker calls run before any encoding, so they happen even when encoding then
        // fails.
        uploadTracker.queryVideo();
        uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
        try {
        // Pass count 1 selects single-pass encoding and 2 selects VideoPreparation; any other
        // value, for example 3, throws before any file is encoded.
        switch (nPasses) {
            case 1: {
                uploadConfig = this.doEncodeInBackground();
            }
            break;
            case 2: {
                uploadConfig = this.doTwoPassConversionInBackground();
            }
            break;
            default: {
                throw new UploaderException("Unknown bitPass option value:  '" + bitPass + "'");
            }
        }
        } catch (Exception e) {
            // HandoffRunner waits for the end marker, so a failed encoding queues it too.
            transcoded.put(Optional.empty());
            // Rethrown so the SwingWorker completes exceptionally and get() reports the failure;
            // the tracker update below is then skipped.
            throw e;
        }
        
        try{
            // Both encode methods return the uploadConfig field, so the tracker is read from the
            // same config the constructor used.
            uploadTracker = uploadConfig.getUploadTracker();
            uploadTracker.encodedVideo();

        }catch(Exception e){
            // A failure to record the finished encoding is only logged; the config is still
            // returned as a success.
            logger.info(e.getMessage());
            if(Config.isTrace()){
                e.printStackTrace();
            }
        }
        
        return uploadConfig;
    } // doInBackground()

    
    /**
     * Encodes the source once per profile in list order and queues each output, then queues the
     * empty end marker. An encoding failure throws out of the loop, so later profiles are skipped;
     * doInBackground then queues the end marker. An empty profile list queues only the marker.
     */
    protected UploadConfig doTwoPassConversionInBackground() throws Exception {
        boolean fDebug = Config.isDebug();
        // In dual mode, seq advances inside the file-name expression, after setOp has used it, so
        // both see the same number. For example, with two profiles the first gets setOp(1,…) and
        // name #1, and the second gets 2. When dual is off, seq stays 1 for every profile and the
        // names carry no number.
        int seq=1;
        // Counts every profile whether or not dual mode is on, so it alone identifies the first
        // rendition.
        int profileIndex=0;
        for (ProfileData profile : profiles) {
            profileIndex++;
            uploadConfig.setOp(seq,String.format("Normal Convert %s/%s",seq,profiles.size()));
            Optional<String> opfn = Optional.of(uploadConfig.getFileName(Optional.of(".mp4"),props.getConversionConfig().isDual() ? OptionalInt.of(seq++) : OptionalInt.empty()));
            Optional<String> opext  = Optional.empty();
            String fn = UploadConfig.makeFileName(opfn,opext);
            ClassifiedFile dst = UploadConfig.createMediaFile(fn, "");
            dst.setClassification(1);
            String targetMediaName = dst.getName();
            // The tracker is told each rendition name in turn; after the loop it holds the last
            // one.
            uploadTracker.setVideoFile(targetMediaName);
            // A new listener and a new VideoPreparation are made for each profile.
            VideoPreparationListener preparationListener = new VideoPreparationListener(currentFile, library);
            VideoPreparation videoPreparation = new VideoPreparation(props);
            boolean fEncoded = false;
            String sEncodeMessage = "Video could not be encoded";
            // A false return and an exception both lead to the failure branch; only the exception
            // adds a reason to the message.
            try {
                 fEncoded = videoPreparation.prepareVideo(profile, currentFile, dst, preparationListener);
            } catch (Exception generalException) {
                fEncoded = false;
                sEncodeMessage = "Video could not be encoded.  Reason: " + generalException.getMessage();
            }
            if (!fEncoded) {
                logger.error(sEncodeMessage);
                conf.updateClockLine(" ");
                // On failure, the row is marked failed first, then its progress is reset and the
                // status line shows the reason.
                showVideoError();
                preparationListener.updateProgress(1, 0);
                conf.updateMemoryLine();
                conf.updateStatusLine(sEncodeMessage);
                if(fDebug){
                    // Copied because sEncodeMessage is reassigned and so cannot be captured by the
                    // lambda; invokeLater puts the dialog on the event thread, since this code
                    // runs on the worker thread.
                    String message = sEncodeMessage;
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(null, message, "Video Error", JOptionPane.ERROR_MESSAGE));
                }
                // Renditions already queued stay on the queue; doInBackground adds the end marker
                // after this exception.
                throw new Exception(sEncodeMessage);
            }
            if (profileIndex == 1) {
                //here we create BIF file after first rendition
                int interval = 10;

                // The BIF is built from the first rendition's name, not from the source, with both
                // media and BIF paths set to the media folder and a spacing of 10.
                String videoFile = targetMediaName;
                String mediaPath = Config.getMediaFolder();
                String bifPath = Config.getMediaFolder();
                logger.info("videoFile = " + videoFile);
                logger.info("mediaPath = " + mediaPath);
                logger.info("bifPath = " + bifPath);
                BifCreator bc = new BifCreator();
                bc.setBifPath(bifPath);
                bc.setMediaPath(mediaPath);
                bc.setSpacing(interval);
                bc.setVideoFilename(videoFile);
                
                // duration is colon separated, e.g. hh:mm:ss
                int seconds = 0;
                // The hh:mm:ss fields fold into seconds: "01:02:03" gives ((0*60+1)*60+2)*60+3 =
                // 3723. Each field is parsed as a Byte, so a non-numeric field or one above 127
                // throws NumberFormatException. That exception is not caught here, so it fails the
                // run before this rendition is queued.
                for (String x : uploadConfig.getDuration().split(":")) {
                    seconds = (seconds * 60) + new Byte(x);
                }

                // The test is strictly greater: "00:15:00" is 900 and skips the BIF, while
                // "00:15:01" is 901 and builds it.
                if (seconds > 15 * 60) { //only generate BIF file if video length is > 15 minutes
                    logger.info("Creating BIF File");
                    BIFCreationProgress progressListener = new BIFCreationProgress(currentFile, library);
                    conf.updateClockLine(" ");
                    // The row's progress is reset to 0 before BIF creation starts reporting.
                    progressListener.updateProgress(0);
                    try {
                        bc.create(progressListener);
                        logger.info("Created BIF File");
                    } catch (DecoderException | BifException | IOException ex) {
                        logger.error(ex.getMessage());
                        logger.error("Failed creating BIf File");
                    }
                } else {
                    logger.info("Video length is less than 15 minutes so no need to handle video creation");
                }
            }
            // BlockingQueue.put waits while a bounded queue is full, so encoding pauses until the
            // consumer takes items.
            transcoded.put(Optional.of(dst));
        }
        // an empty entry marks the end of the queue
        transcoded.put( Optional.empty());
        logger.info("Transcoding finished for " +uploadConfig.getMediaFile().getAbsolutePath() );    
        return uploadConfig;
    }

    /**
     * Reports BIF creation progress to the queue table.
     */
    public class BIFCreationProgress implements BIFCreationProgressListener {

        /**
         * Keys the table row whose progress is updated.
         */
        File inputFile;
        QueueTableModel library;

        public BIFCreationProgress(File inputFile, QueueTableModel library) {
            this.inputFile = inputFile;
            this.library = library;
        }

        @Override
        public void updateProgress(int progress) {
            // Passes the progress straight to the row with both flags false, where showVideoError
            // passes true for both.
            library.updateStatus(inputFile, progress, false, false);
        }
    }

    /**
     * Single-pass version of doTwoPassConversionInBackground. It uses the same per-profile naming,
     * the same BIF step after the first profile and the same queueing, but encodes with
     * SinglePassVideoEncoder and labels each op "Fast Encode n/N". A failure throws before the end
     * marker is queued, and doInBackground then supplies it.
     */
    protected UploadConfig doEncodeInBackground() throws Exception {
        boolean fDebug = Config.isDebug();
        int seq=1;
        String targetMediaName = "";
        // Counts every profile; only the value 1 triggers BIF creation.
        int iPass = 0;
        for (ProfileData profile : profiles) {
            iPass++;
            uploadConfig.setOp(seq,String.format("Fast Encode %s/%s",seq,profiles.size()));
            Optional<String> opfn = Optional.of(uploadConfig.getFileName(Optional.of(".mp4"),props.getConversionConfig().isDual() ? OptionalInt.of(seq++) : OptionalInt.empty()));
            Optional<String> opext  = Optional.empty();
            String fn = UploadConfig.makeFileName(opfn,opext);
            ClassifiedFile dst = UploadConfig.createMediaFile(fn, "");
            targetMediaName = dst.getName();
            uploadTracker.setVideoFile(targetMediaName);
            dst.setClassification(1);

            SinglePassVideoEncoderListener preparationListener = new SinglePassVideoEncoderListener(currentFile, library);
            SinglePassVideoEncoder videoEncoder = new SinglePassVideoEncoder(props);

            boolean fEncoded = false;
            String sEncodeMessage = "Video could not be encoded";
            try {
                // A false return and an exception are both treated as a failed encode.
                fEncoded = videoEncoder.encodeVideo(profile, currentFile, dst, preparationListener);
            } catch (Exception generalException) {
                fEncoded = false;
                sEncodeMessage = "Video could not be encoded.  Reason: " + generalException.getMessage();
            }
            if (!fEncoded) {
                logger.error(sEncodeMessage);
                conf.updateClockLine(" ");
                showVideoError();
                preparationListener.updateProgress(0);
                conf.updateMemoryLine();
                conf.updateStatusLine(sEncodeMessage);
                if(fDebug){
                    String message = sEncodeMessage;
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(null, message, "Video Error", JOptionPane.ERROR_MESSAGE));
                }
                // Stops the loop; doInBackground queues the end marker after catching this.
                throw new Exception(sEncodeMessage);
            }
            if (iPass == 1) {
                //here we create BIF file after first rendition
                int interval = 10;

                String videoFile = targetMediaName;
                String mediaPath = Config.getMediaFolder();
                String bifPath = Config.getMediaFolder();
                logger.info("videoFile = " + videoFile);
                logger.info("mediaPath = " + mediaPath);
                logger.info("bifPath = " + bifPath);
                BifCreator bc = new BifCreator();
                bc.setBifPath(bifPath);
                bc.setMediaPath(mediaPath);
                bc.setSpacing(interval);
                bc.setVideoFilename(videoFile);

                // duration is colon separated, e.g. hh:mm:ss
                int seconds = 0;
                // Same hh:mm:ss to seconds fold as the two-pass path, with the same Byte range
                // limit per field.
                for (String x : uploadConfig.getDuration().split(":")) {
                    seconds = (seconds * 60) + new Byte(x);
                }

                if (seconds > 15 * 60) { //only generate BIF file if video length is > 15 minutes
                    logger.info("Creating BIF File");
                    BIFCreationProgress progressListener = new BIFCreationProgress(currentFile, library);
                    conf.updateClockLine(" ");
                    progressListener.updateProgress(0);
                    try {
                        bc.create(progressListener);
                        logger.info("Created BIF File");
                    } catch (DecoderException | BifException | IOException ex) {
                        logger.error(ex.getMessage());
                        logger.error("Failed creating BIf File");
                    }
                } else {
                    logger.info("Video length is less than 15 minutes so no need to handle video creation");
                }
            }
            // May wait here while a bounded queue is full.
            transcoded.put(Optional.of(dst));
        }
        // Here the log line comes before the end marker; the two-pass path logs after it.
        logger.info("Transcoding finished for " +uploadConfig.getMediaFile().getAbsolutePath() );
        // an empty entry marks the end of the queue
        transcoded.put( Optional.empty());
        return uploadConfig;
    }

    /**
     * Marks the current file as failed in the queue table.
     */
    public void showVideoError() {
        // Progress 0 with both flags true; called in the failure branch before the exception is
        // thrown.
        library.updateStatus(currentFile, 0, true, true);
    }


}
