package com.belmevik.swingftpuploader.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.StandIn;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.gui.Frames;
import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.io.UploadTrackerFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.TvVideoInfo;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;
import com.belmevik.swingftpuploader.stubs.StandInServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads through the worker that Config.create makes, run as UploaderUI's UploadRunner runs it,
 * against the FTP server of the stand-in.
 */
public class UploadTest {

    /**
     * Config is one shared instance, so its history holds entries from earlier tests; counts are
     * compared before and after a run, never as absolute sizes.
     */
    private final Config conf = Config.instance();
    /**
     * JUnit makes a new instance for each test method, so both tables start empty in every test.
     */
    private final QueueTableModel queue = new QueueTableModel(Frames.frame());
    private final HistoryTableModel done = new HistoryTableModel();

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void videoAndThumbnailLandWithHistoryAndTrackerSteps() throws Exception {
        UploadConfig settings = settings("video", "Clip", ".mp4");
        File media = settings.getMediaFile();
        AtomicReference<String> reported = new AtomicReference<>();
        // Counted before the run because the saved history is shared with earlier uploads.
        int historyBefore = conf.loadHistory().size();

        run(settings, (name, config) -> reported.set(name));

        // A video lands directly under media/ with its local name and identical bytes.
        assertSame(media, new File(StandIn.FTP_ROOT, "media/" + media.getName()));
        // The thumbnail's remote name is the upload's file name with the _640.jpg suffix.
        String thumbnailName = settings.getFileName(Optional.of("_640.jpg"), OptionalInt.empty());
        assertSame(settings.getImageFile(), new File(StandIn.FTP_ROOT, "images/videos/" + thumbnailName));
        // The report callback receives the file name with neither suffix nor index.
        assertEquals(settings.getFileName(Optional.empty(), OptionalInt.empty()), reported.get());
        assertEquals(0, queue.getRowCount());
        assertEquals(1, done.getRowCount());
        List<HistoryData> history = conf.loadHistory();
        assertEquals(historyBefore + 1, history.size());
        assertEquals("Clip", history.get(history.size() - 1).getTitle());
        assertEquals(UploadTracker.STEP_UPLOADED_JPG, listed(settings).getStep());
    }

    @Test
    public void audioGoesToTheAudioFoldersAndClosesTheTracker() throws Exception {
        UploadConfig settings = settings("audio", "Song", ".mp3");
        run(settings, (name, config) -> { });
        String audioName = settings.getFileName(Optional.of(".mp3"), OptionalInt.empty());
        // Audio goes under media/audios/, named with the .mp3 suffix, and its thumbnail under
        // images/audios/.
        assertSame(settings.getMediaFile(), new File(StandIn.FTP_ROOT, "media/audios/" + audioName));
        String thumbnailName = settings.getFileName(Optional.of("_640.jpg"), OptionalInt.empty());
        assertTrue(new File(StandIn.FTP_ROOT, "images/audios/" + thumbnailName).isFile());
        // The tracker object itself, not the API listing, is read here and must have reached
        // STEP_UPDATED_CMS.
        assertEquals(UploadTracker.STEP_UPDATED_CMS, settings.getUploadTracker().getStep());
    }

    @Test
    public void reUploadReplacesTheThumbnailUnderItsTargetName() throws Exception {
        UploadConfig settings = settings("video", "Again", ".mp4");
        run(settings, (name, config) -> { });
        // Another image, with the tracker found again as UploaderUI.reUpload finds it.
        File image = new File(Config.getMediaFolder(), "FTPUploader-Again-2.jpg");
        // Three bytes unlike the first thumbnail, so the later byte comparison proves the new
        // image was the one sent.
        Files.write(image.toPath(), new byte[] { 4, 5, 6 });
        // The tracker is rebuilt from the settings, pointed at the new image and the already
        // uploaded video, queried and marked as a re-upload, in the order UploaderUI.reUpload
        // uses.
        UploadTracker tracker = UploadTrackerFactory.generateUploadTracker(settings);
        tracker.setLocalThumbnail(image.getName());
        tracker.setVideoFile(settings.getMediaFile().getName());
        tracker.queryVideo();
        tracker.setReupload(true);
        settings.setImageFile(image).setUploadTracker(tracker);
        // Set back to one before the second run, as settings did before the first.
        settings.setPendingUploads(1);

        run(settings, (name, config) -> { });
        File images = new File(StandIn.FTP_ROOT, "images/videos");
        // The new image is stored under the tracker's target thumbnail name and not under its own
        // local name.
        assertSame(image, new File(images, tracker.getTargetThumbnail()));
        assertFalse(new File(images, image.getName()).exists());
    }

    @Test
    public void interruptedTransferResumesFromTheServerSize() throws Exception {
        UploadConfig settings = settings("video", "Resumed", ".mp4");
        File media = settings.getMediaFile();
        File remote = new File(StandIn.FTP_ROOT, "media/" + media.getName());
        byte[] bytes = Files.readAllBytes(media.toPath());
        // The first third of the file is put on the server beforehand, 100000 of the 300000 bytes,
        // as an interrupted transfer would leave it; after the run the remote file must match the
        // local one exactly.
        Files.write(remote.toPath(), Arrays.copyOf(bytes, bytes.length / 3));

        run(settings, (name, config) -> { });
        assertSame(media, remote);
    }

    @Test
    public void refusedLoginEndsWithTheRowInError() throws Exception {
        UploadConfig settings = settings("video", "Refused", ".mp4");
        // A wrong FTP password makes the login fail; the finally block restores the right one even
        // when the run throws.
        settings.getMedia().setPassword("wrong");
        try {
            run(settings, (name, config) -> { });
        } finally {
            settings.getMedia().setPassword(StandInServers.FTP_PASSWORD);
        }
        // A failed upload still moves its row to the completed table, with a state ending in
        // error, while the tracker stays at STEP_UPLOADING_VIDEO.
        assertEquals(1, done.getRowCount());
        assertTrue(done.getRow(0).getState(), done.getRow(0).getState().endsWith("error"));
        assertEquals(UploadTracker.STEP_UPLOADING_VIDEO, listed(settings).getStep());
    }

    /**
     * Queues the file and runs its worker as UploaderUI.upload and UploadRunner do.
     */
    private void run(UploadConfig settings, java.util.function.BiConsumer<String, UploadConfig> report)
            throws Exception {
        File file = settings.getMediaFile();
        // The operation label and the queue row are set before the worker is made, in the order
        // UploaderUI.upload uses.
        settings.setOp(1, "Upload 1/1");
        queue.addFile(settings, file, 1, "Connecting");
        FtpWorker worker = conf.create(queue, done, settings, file, report);
        // execute starts the SwingWorker on a background thread; get blocks until it ends and
        // rethrows any failure wrapped in an ExecutionException.
        worker.execute();
        worker.get();
    }

    /**
     * Upload settings of a new media file and thumbnail, tracked by the stand-in, as the upload
     * dialog makes them.
     */
    @Test
    public void pendingUploadsCountDownOnceForEachFinishedUpload() throws Exception {
        UploadConfig settings = new UploadConfig(StandIn.apiConfig(), null, StandInServers.DEMO_USER,
                StandInServers.DEMO_PASSWORD);
        // 200000 pending, and two threads each call uploadDone 100000 times; if every decrement
        // counts exactly once the counter reaches zero, so one more call must return -1.
        settings.setPendingUploads(200000);
        Runnable half = () -> {
            for (int i = 0; i < 100000; i++) {
                settings.uploadDone();
            }
        };
        Thread other = new Thread(half);
        other.start();
        // The test thread runs its half at the same time as the other thread, then joins it so
        // both halves are done before the check.
        half.run();
        other.join();
        assertEquals(-1, settings.uploadDone());
    }

    public static UploadConfig settings(String type, String title, String extension) throws Exception {
        UploadConfig settings = new UploadConfig(StandIn.apiConfig(), StandIn.login(), StandInServers.DEMO_USER,
                StandInServers.DEMO_PASSWORD);
        // The content is seeded from the title's hash, so one title always gives the same 300000
        // bytes.
        byte[] content = new byte[300000];
        new Random(title.hashCode()).nextBytes(content);
        // nanoTime in the name keeps files from repeated calls with the same title apart.
        ClassifiedFile media = UploadConfig.createMediaFile("demo_" + title + "_" + System.nanoTime(), extension);
        Files.write(media.toPath(), content);
        File image = new File(Config.getMediaFolder(), "FTPUploader-" + title + ".jpg");
        // The thumbnail holds the first 5000 bytes of the same random content.
        Files.write(image.toPath(), Arrays.copyOf(content, 5000));
        settings.setFileType(type).setMediaFile(media).setSourceFile(media).setImageFile(image).setTitle(title)
                .setDescription("about " + title).setProperties("").setDuration("00:00:04");
        UploadTracker tracker = UploadTrackerFactory.createUploadTracker(settings);
        tracker.setVideoFile(media.getName());
        settings.setUploadTracker(tracker);
        settings.setPendingUploads(1);
        return settings;
    }

    private static TvVideoInfo listed(UploadConfig settings) {
        return StandIn.restClient().fetchTvVideoUrl(CallAPIFactory.getListMediaUrl(), StandInServers.DEMO_USER,
                StandIn.HASH, settings.getUploadTracker().getVideoSequence());
    }

    /**
     * Fails with the remote path if that file is missing, then compares the full contents of both
     * files byte for byte.
     */
    private static void assertSame(File local, File remote) throws Exception {
        assertTrue(remote + " is missing", remote.isFile());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));
    }
}
