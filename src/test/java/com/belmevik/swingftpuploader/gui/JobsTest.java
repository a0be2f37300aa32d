package com.belmevik.swingftpuploader.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.CommandBundle;
import com.belmevik.swingftpuploader.MediaSamples;
import com.belmevik.swingftpuploader.StandIn;
import com.belmevik.swingftpuploader.Uploader;
import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.ftp.UploadTest;
import com.belmevik.swingftpuploader.io.ArchiveVideoProcess;
import com.belmevik.swingftpuploader.io.BatchVideoAnswer;
import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.stubs.StandInServers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The jobs of the main window, with the UploaderUI bean built by the Spring context as Uploader.main
 * builds it, and logged in through its own Login dialog. Message boxes are answered with OK and
 * their text kept.
 */
public class JobsTest {

    /**
     * Shared by every test: built once in startAndLogIn and closed in close.
     */
    private static ConfigurableApplicationContext ctx;
    private static UploaderUI ui;
    /**
     * Written by the answer thread and read by the test thread, hence a copy-on-write list.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * volatile so the answer thread sees the flag that close clears.
     */
    private static volatile boolean answering = true;

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        StandIn.start();
        // The answerer starts before the window so no message box during start-up or login waits
        // for a click; as a daemon it does not keep the JVM running.
        Thread answer = new Thread(JobsTest::answerMessages, "answer");
        answer.setDaemon(true);
        answer.start();
        ctx = new SpringApplicationBuilder(Uploader.class, UploaderUI.class).headless(false).web(false)
                .run("--ftp.port=" + StandIn.FTP_PORT);
        ui = ctx.getBean(UploaderUI.class);
        // The window is shown on the event thread and waited for before any button is clicked.
        SwingUtilities.invokeAndWait(() -> ui.setVisible(true));

        // The click is queued rather than waited for, leaving the test thread free to poll for the
        // dialog it opens.
        SwingUtilities.invokeLater(() -> buttons().get(0).doClick());
        ConnectionUI dialog = waitFor(ConnectionUI.class);
        SwingUtilities.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so password fields are excluded to find the user
            // field.
            find(dialog, JTextField.class, c -> !(c instanceof JPasswordField)).setText(StandInServers.DEMO_USER);
            find(dialog, JPasswordField.class, c -> true).setText(StandInServers.DEMO_PASSWORD);
            find(dialog, JButton.class, c -> "Connect".equals(c.getText())).doClick();
        });
        // Runs once the login handler, which waited for the dialog, has finished.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterClass
    public static void close() {
        // Stops the answer loop before the context and the window go away.
        answering = false;
        ctx.close();
        ui.dispose();
    }

    @Test
    public void windowShowsTabsAndToolbarAndLoginEnablesIt() {
        JTabbedPane tabs = find(ui, JTabbedPane.class, c -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        // The five tabs must appear in this order.
        assertEquals(java.util.Arrays.asList("Media Library", "Upload", "Completed", "History", "Recovery"), titles);
        List<AbstractButton> buttons = buttons();
        // Ten toolbar buttons; after login the first, which opened the login, is disabled and the
        // second is enabled.
        assertEquals(10, buttons.size());
        assertFalse(buttons.get(0).isEnabled());
        assertTrue(buttons.get(1).isEnabled());
        assertEquals("BelmeVik Uploader - demo - localhost", ui.getTitle());
    }

    @Test
    public void prerequisitesReadEveryRuntimeVersionForm() {
        // The runtime version property is overwritten for the check and put back in finally, so
        // later tests see the real value.
        String version = System.getProperty("java.runtime.version");
        try {
            // 10+46 passes the check and 11+28 does not, both in the version-plus-build form.
            System.setProperty("java.runtime.version", "10+46");
            assertTrue(UploaderUI.meetsPrerequisites());
            System.setProperty("java.runtime.version", "11+28");
            assertFalse(UploaderUI.meetsPrerequisites());
        } finally {
            System.setProperty("java.runtime.version", version);
        }
    }

    @Test(timeout = 20000)
    public void chooserCallThatCannotStartReturnsNull() throws Exception {
        // Creating a JFXPanel starts the JavaFX platform, so runLater has a thread to run on.
        new javafx.embed.swing.JFXPanel();
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // Keeps the JavaFX thread busy for 1.5 seconds; the latch makes sure that task has started
        // before the call below.
        javafx.application.Platform.runLater(() -> {
            busy.countDown();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        busy.await();
        // A one-element array lets the lambda store its result; starting from "unset" shows that a
        // null seen afterwards came from the call.
        Object[] result = { "unset" };
        // Called from the Swing event thread while the JavaFX thread is busy, so the 100 ms wait
        // runs out first and the call gives null instead of "ran".
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = new SynchronousJFXCaller<>(() -> "ran").call(100, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(null, result[0]);
    }

    @Test
    public void batchFolderTurnsEachFileIntoUploadSettings() throws Exception {
        File folder = new File("target/batch");
        folder.mkdirs();
        // One real video and one real song, 2 seconds each, in the batch folder.
        MediaSamples.video(new File(folder, "one.mp4"), 2, 320, 180);
        MediaSamples.audio(new File(folder, "two.mp3"), 2);
        CommandBundle bundle = new CommandBundle();
        bundle.setArgs(new String[] { "-batch", folder.getPath() });
        UploaderUI.BatchUploadRunner runner = ui.new BatchUploadRunner(ui, null, bundle);

        BatchVideoAnswer video = runner.makeBatchVideo(bundle, "one.mp4");
        assertFalse(video.isAudio());
        assertEquals("video", video.getUploadConfig().getFileType());
        // The duration is read from the 2-second sample and written as hh:mm:ss.
        assertEquals("00:00:02", video.getUploadConfig().getDuration());
        assertTrue(video.getUploadConfig().getImageFile().isFile());

        BatchVideoAnswer audio = runner.makeBatchVideo(bundle, "two.mp3");
        assertTrue(audio.isAudio());
        // Audio is marked as copied, and the copy appears in the media folder under its own name.
        assertTrue(audio.isCopied());
        assertTrue(new File(Config.getMediaFolder(), "two.mp3").isFile());
        assertTrue(audio.getUploadConfig().getImageFile().isFile());

        Files.write(new File(folder, "bogus.mp4").toPath(), "not a video".getBytes());
        // A file that cannot be read as media gives null instead of an answer.
        assertEquals(null, runner.makeBatchVideo(bundle, "bogus.mp4"));
    }

    @Test
    public void linearBatchUploadsWhatTheConverterHandsOn() throws Exception {
        CommandBundle linear = new CommandBundle();
        linear.setArgs(new String[] { "-batch", "target/batch", "-linear" });
        // Puts the program into linear batch mode for this runner; the finally sets an empty
        // bundle back so later tests do not see it.
        Uploader.setCommandBundle(linear);
        try {
            UploadConfig settings = UploadTest.settings("video", "Linear", ".mp4");
            ClassifiedFile converted = settings.getMediaFile();
            converted.setClassification(1);
            // The handoff queue is filled before the runner starts: the converted file, then an
            // empty Optional.
            BlockingQueue<Optional<ClassifiedFile>> transcoded = new LinkedBlockingQueue<>();
            transcoded.add(Optional.of(converted));
            transcoded.add(Optional.empty());

            // run is called directly on the test thread with a single default profile.
            ui.new HandoffRunner(settings, Collections.singletonList(new ProfileData()), transcoded, null, settings).run();
            File remote = new File(StandIn.FTP_ROOT, "media/" + converted.getName());
            // The upload can finish after run returns, so the remote size is polled for up to 10
            // seconds.
            for (int i = 0; i < 100 && remote.length() != converted.length(); i++) {
                Thread.sleep(100);
            }
            assertEquals(converted.length(), remote.length());
        } finally {
            Uploader.setCommandBundle(new CommandBundle());
        }
    }

    @Test
    public void recoveryUploadsATrackedVideoFoundInTheMediaFolder() throws Exception {
        File media = new File(Config.getMediaFolder());
        // A real 2-second video put straight into the media folder, as if left there by an earlier
        // session.
        File video = MediaSamples.video(new File(media, "demo_Lost_1.mp4"), 2, 320, 180);
        File thumbnail = new File(media, "FTPUploader-lost.jpg");
        Files.write(thumbnail.toPath(), new byte[] { 1, 2, 3 });
        // The tracker is made by hand, queued, named and stopped at STEP_ENCODED, so recovery
        // finds a tracked video to pick up.
        UploadTracker tracker = new UploadTracker(StandInServers.DEMO_USER, StandInServers.DEMO_PASSWORD);
        tracker.setLocalThumbnail(thumbnail.getName());
        tracker.queueVideo();
        tracker.setVideoFile(video.getName());
        // Cut before its thumbnail step: the tracker has no target thumbnail yet.
        tracker.trackVideo(UploadTracker.STEP_ENCODED);
        messages.clear();

        // execute starts recovery on a background thread; the test polls instead of calling get.
        ui.new VideoRecoveryRunner(ui, new com.belmevik.swingftpuploader.model.RecoverTableModel(ui)).execute();
        File remote = new File(StandIn.FTP_ROOT, "media/" + video.getName());
        // Waits up to 20 seconds until the remote file is complete and at least one message box
        // has been answered.
        for (int i = 0; i < 200 && !(remote.length() == video.length() && messages.size() > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(video.length(), remote.length());
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("file(s) processed")));
        int step = -1;
        // The API step is polled for up to 20 seconds until the recovered upload reaches
        // STEP_UPDATED_CMS.
        for (int i = 0; i < 200 && step != UploadTracker.STEP_UPDATED_CMS; i++) {
            Thread.sleep(100);
            step = StandIn.restClient().fetchTvVideoUrl(CallAPIFactory.getListMediaUrl(), StandInServers.DEMO_USER,
                    StandIn.HASH, tracker.getVideoSequence()).getStep();
        }
        assertEquals(UploadTracker.STEP_UPDATED_CMS, step);
        // The next upload, as the Upload button starts it, gets its own uuid.
        Optional<HistoryData> recovered = Optional.empty();
        // Searches the saved history for entries whose source is this video's path, keeping the
        // last match through reduce, until one appears.
        for (int i = 0; i < 100 && !recovered.isPresent(); i++) {
            Thread.sleep(100);
            recovered = Config.instance().loadHistory().stream()
                    .filter(h -> video.getAbsolutePath().equals(h.getSource())).reduce((a, b) -> b);
        }
        String uuid = recovered.get().getUuid();
        // The second toolbar button opens the upload dialog, whose settings must get a uuid other
        // than the recovered upload's.
        SwingUtilities.invokeLater(() -> buttons().get(1).doClick());
        FileUploadUI next = waitFor(FileUploadUI.class);
        assertNotEquals(uuid, next.getUploadSettings().getUuid());
        // Cancel closes the dialog, so later window searches do not find this one still showing.
        SwingUtilities.invokeAndWait(() -> find(next, JButton.class, b -> "Cancel".equals(b.getText())).doClick());
    }

    @Test
    public void archiveMovesOnlyFilesOlderThanTheTimeFrame() throws Exception {
        File media = new File(Config.getMediaFolder());
        File old = new File(media, "old.mp4");
        File recent = new File(media, "recent.mp4");
        Files.write(old.toPath(), new byte[] { 1 });
        Files.write(recent.toPath(), new byte[] { 2 });
        // Only the old file is dated three days back, so with a one-day time frame it is the only
        // one moved.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        File archive = new File("target/archive");
        // The archive folder is emptied first, so files from an earlier run cannot satisfy the
        // checks.
        FileUtils.deleteQuietly(archive);
        archive.mkdirs();
        HistoryTableModel history = new HistoryTableModel();
        for (File f : new File[] { old, recent }) {
            // Both files are handed to the archive job as rows of a history table.
            history.append(new HistoryData(f.getPath(), "MP4 File", 1, f.getName(), "Saved.", "today"));
        }

        // The unit "day(s)" with an amount of 1 makes the time frame one day.
        ArchiveVideoProcess process = new ArchiveVideoProcess(ui, history, "day(s)", archive.getPath(), 1);
        process.execute();
        // get waits for the background job to end before the files are checked.
        process.get();
        assertTrue(new File(archive, "old.mp4").isFile());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertFalse(new File(archive, "recent.mp4").exists());
    }

    @Test
    public void archiveDialogClosedFromTheTitleBarArchivesNothing() throws Exception {
        ArchiveVideoJDialog[] dialog = new ArchiveVideoJDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ArchiveVideoJDialog(ui, true);
            dialog[0].setArchiveTimeframes(1);
        });
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        waitFor(ArchiveVideoJDialog.class);
        // OK sets the archive flag.
        SwingUtilities.invokeAndWait(() -> find(dialog[0], JButton.class, b -> "OK".equals(b.getText())).doClick());
        assertTrue(dialog[0].isDoArchive());
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        waitFor(ArchiveVideoJDialog.class);
        // A WINDOW_CLOSING event acts like the title bar's close button and must clear the flag
        // the earlier OK set.
        SwingUtilities.invokeAndWait(() -> dialog[0].dispatchEvent(
                new java.awt.event.WindowEvent(dialog[0], java.awt.event.WindowEvent.WINDOW_CLOSING)));
        assertFalse(dialog[0].isDoArchive());
    }

    @Test
    public void unreadableFileCannotBeSentAndAbortStopsTheRun() throws Exception {
        File bogus = new File("target/batch/bogus.mp4").getAbsoluteFile();
        bogus.getParentFile().mkdirs();
        Files.write(bogus.toPath(), "not a video".getBytes());
        UploadConfig settings = UploadTest.settings("video", "Bogus", ".mp4");
        // Queued on the event thread; the test then polls for the dialog to show.
        SwingUtilities.invokeLater(() -> new FileUploadUI(ui, settings, Optional.of(bogus), true));
        FileUploadUI dialog = waitFor(FileUploadUI.class);
        // Waits up to 10 seconds while the title still ends in "loading file".
        for (int i = 0; i < 100 && dialog.getTitle().endsWith("loading file"); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            // An unreadable file leaves OK disabled; Abort is clicked and recorded on the dialog.
            assertFalse(find(dialog, JButton.class, b -> "OK".equals(b.getText())).isEnabled());
            find(dialog, JButton.class, b -> "Abort".equals(b.getText())).doClick();
        });
        assertTrue(dialog.isAbort());
    }

    @Test
    public void reUploadDialogWithAFileAcceptsOkAndKeepsTheTitle() throws Exception {
        File video = MediaSamples.video(new File("target/batch/again.mp4").getAbsoluteFile(), 2, 320, 180);
        // A fully transparent 300 by 200 PNG, beside a .jpg file that holds only text.
        File transparent = new File("target/batch/clear.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200,
                java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", transparent);
        File notAnImage = new File("target/batch/note.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        UploadConfig settings = UploadTest.settings("video", "Again", ".mp4");
        ReUploadUI[] dialog = new ReUploadUI[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new ReUploadUI(ui, settings, Optional.of(video), false));
        JButton ok = find(dialog[0], JButton.class, b -> "OK".equals(b.getText()));
        // OK turns on once the video has loaded.
        waitUntilEnabled(ok);
        SwingUtilities.invokeAndWait(() -> {
            dialog[0].setImgFile(transparent);
            dialog[0].setTitle("Mine");
            dialog[0].setDescription("again");
            ok.doClick();
        });
        assertTrue(dialog[0].isValid());
        // No JPEG is written from a transparent image, so none is named.
        assertEquals(null, settings.getThumbnailFile());
        SwingUtilities.invokeAndWait(() -> {
            // An unreadable image is tried with OK, then the transparent image and the video are
            // set again; the title typed earlier must survive all of this.
            dialog[0].setImgFile(notAnImage);
            ok.doClick();
            dialog[0].setImgFile(transparent);
            dialog[0].setMediaFile(video);
        });
        waitUntilEnabled(ok);
        assertEquals("Mine", dialog[0].getTitle());
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
    }

    @Test
    public void aboutShowsVersionRuntimeAndProfile() throws Exception {
        // The ninth toolbar button opens the About box.
        SwingUtilities.invokeLater(() -> buttons().get(8).doClick());
        AboutUI about = waitFor(AboutUI.class);
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            collectLabels(about, texts);
            about.dispose();
        });
        // The labels must include the app version, the operating system name and the hd720 profile
        // id.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains(com.belmevik.swingftpuploader.main.Constants.APP_VERSION)));
        assertTrue(texts.toString(), texts.contains(System.getProperty("os.name")));
        assertTrue(texts.toString(), texts.contains("hd720"));
    }

    @Test
    public void trackingKeySwitchesTrackingAndNotTrace() throws Exception {
        // The trace flag is kept to prove that the key changes tracking only.
        boolean trace = Config.isTrace();
        Config.setTrack(false);
        JTextField focused = new JTextField();
        javax.swing.KeyStroke key = javax.swing.KeyStroke.getKeyStroke("control alt F");
        SwingUtilities.invokeAndWait(() -> {
            // A key typed anywhere in the window reaches the frame's bindings.
            Object name = ui.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).get(key);
            ui.getRootPane().getActionMap().get(name).actionPerformed(
                    new java.awt.event.ActionEvent(focused, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
        });
        assertTrue(Config.isTrack());
        assertEquals(trace, Config.isTrace());
        // Tracking is turned off again for later tests.
        Config.setTrack(false);
    }

    @Test
    public void droppedVideoOpensTheUploadDialogAndIsRefusedOnceListed() throws Exception {
        new File("target/batch").mkdirs();
        File video = MediaSamples.video(new File("target/batch/dropped.mp4").getAbsoluteFile(), 2, 320, 180);
        // The first drop opens the upload dialog with the dropped file's path filled in.
        drop(video);
        FileUploadUI dialog = waitFor(FileUploadUI.class);
        JButton ok = find(dialog, JButton.class, b -> "OK".equals(b.getText()));
        waitUntilEnabled(ok);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(find(dialog, JTextField.class, f -> video.getPath().equals(f.getText())) != null);
            // The first editable text field found is the title and the first editable text area
            // the description.
            find(dialog, JTextField.class, JTextField::isEditable).setText("Dropped");
            find(dialog, javax.swing.JTextArea.class, javax.swing.JTextArea::isEditable).setText("dropped file");
            ok.doClick();
        });
        // An empty task on the event thread waits until the work queued by the OK click has run,
        // so the file is listed before the second drop.
        SwingUtilities.invokeAndWait(() -> { });
        messages.clear();
        drop(video);
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The second drop of the same file is refused with this exact message.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.equals("File dropped.mp4 already in list.")));
    }

    /**
     * Drops the file on the Media Library as the drag and drop system does.
     */
    private static void drop(File file) {
        // The drop target of the first tab, the Media Library.
        java.awt.dnd.DropTarget target = ((JTabbedPane) find(ui, JTabbedPane.class, c -> true)).getComponentAt(0)
                .getDropTarget();
        // A drop event whose transferable is replaced to offer a single file in the file-list
        // flavor, the form a dropped file takes.
        java.awt.dnd.DropTargetDropEvent event = new java.awt.dnd.DropTargetDropEvent(target.getDropTargetContext(),
                new java.awt.Point(10, 10), java.awt.dnd.DnDConstants.ACTION_COPY,
                java.awt.dnd.DnDConstants.ACTION_COPY) {
            @Override
            public java.awt.datatransfer.Transferable getTransferable() {
                return new java.awt.datatransfer.Transferable() {
                    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                        return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.javaFileListFlavor };
                    }

                    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
                        return java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) {
                        return java.util.Collections.singletonList(file);
                    }
                };
            }
        };
        // Dropped on the event thread, as real drops are delivered, and not waited for, since the
        // drop can open a dialog.
        SwingUtilities.invokeLater(() -> target.drop(event));
    }

    private static void waitUntilEnabled(JButton button) throws InterruptedException {
        // Polls for up to 10 seconds and returns quietly when time runs out, leaving the caller's
        // next step to fail.
        for (int i = 0; i < 100 && !button.isEnabled(); i++) {
            Thread.sleep(100);
        }
    }

    private static List<AbstractButton> buttons() {
        List<AbstractButton> buttons = new ArrayList<>();
        // Only buttons are kept, so separators in the toolbar do not shift the indexes the tests
        // use.
        for (Component c : find(ui, JToolBar.class, t -> true).getComponents()) {
            if (c instanceof AbstractButton) {
                buttons.add((AbstractButton) c);
            }
        }
        return buttons;
    }

    private static void collectLabels(Container root, List<String> texts) {
        for (Component c : root.getComponents()) {
            // Label texts are collected, while other containers are walked recursively.
            if (c instanceof javax.swing.JLabel) {
                texts.add(((javax.swing.JLabel) c).getText());
            } else if (c instanceof Container) {
                collectLabels((Container) c, texts);
            }
        }
    }

    private static void answerMessages() {
        while (answering) {
            try {
                // Each pass runs on the event thread; any showing dialog that holds an option pane
                // gets its message kept and is answered with OK, and setting the value closes a
                // JOptionPane's dialog.
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            JOptionPane pane = find((Container) w, JOptionPane.class, c -> true);
                            if (pane != null) {
                                messages.add(String.valueOf(pane.getMessage()));
                                pane.setValue(JOptionPane.OK_OPTION);
                            }
                        }
                    }
                });
                // Checks five times a second.
                Thread.sleep(200);
            } catch (Exception e) {
                // Any failure, an interrupt included, ends the loop for good.
                return;
            }
        }
    }

    private static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        // Up to 100 tries, 100 ms apart, about 10 seconds, for a showing window of the given type;
        // the first one in Window.getWindows order is returned.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    /**
     * Depth-first search returning the first component of the type that passes the test, or null;
     * a matching container is returned before its children are searched.
     */
    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
