/*
 * Runs a modal dialog in which the user picks a media file and a JPEG image, enters a title and
 * description, and on OK writes these into a shared UploadConfig along with a resized thumbnail
 * and icon. Choosing a media file starts a background FileLoader that analyses the file with
 * FFMpegUtility, shows its properties, and supplies a generated or bundled default thumbnail. OK
 * and image selection stay disabled until that loader finishes. Because the dialog is modal and is
 * shown at the end of the constructor, the constructor returns only after OK, Cancel or Abort
 * hides it. Callers then read isValid, isAbort and getUploadSettings.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.MultiMediaCopy;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.io.UploadTrackerFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.media.FFMpegUtility;
import com.belmevik.swingftpuploader.media.VideoValidator;
import com.belmevik.swingftpuploader.model.HistoryData;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.awt.image.ToolkitImage;

/**
 * Modal upload dialog; the valid and abort flags record how it was closed, and uploadSettings
 * receives the entered data only when OK succeeds.
 */
public class FileUploadUI extends JDialog {

    /**
     * Base window title; setMediaFile appends a loading suffix, and FileLoader restores this plain
     * title when loading ends.
     */
    private static final String TITLE = "Add media file";
    /**
     * Title used by every error dialog in this class.
     */
    private static final String ERROR = "Error";

    private static final long serialVersionUID = 1L;

    /**
     * Shared by the static helpers (setImage, makeThumbnail) and the instance code.
     */
    private static final Logger logger = LoggerFactory.getLogger(FileUploadUI.class);

    // GUI components
    private JPanel pMain;
    /**
     * Holds the OK, Cancel and Abort buttons, placed below the separator by the content pane
     * layout.
     */
    private JPanel pButton;
    private JSeparator separator;
    /**
     * initComponents declares a local of the same name and lays the content pane out with that
     * local, so this field stays null.
     */
    private GroupLayout groupLayout;
    /**
     * Label above the read-only media path field.
     */
    private JLabel lblSelectFile;
    /**
     * Opens the media chooser; hidden when the constructor was given a file, since that file is
     * loaded directly.
     */
    private JButton btMediaSelect;
    /**
     * Label above the read-only image name field.
     */
    private JLabel lblSelectImageFile;
    /**
     * Opens the JPEG chooser; hidden and disabled while a media file loads, then re-enabled by
     * FileLoader.
     */
    private JButton btImageSelect;
    /**
     * Titled box around the read-only media properties text.
     */
    private JPanel pProperties;
    private JLabel lblTitle;
    private JLabel lblDescription;
    private JScrollPane scrollPane;
    /**
     * GroupLayout for pMain that positions the file fields and buttons on the left and the
     * properties and preview boxes on the right.
     */
    private GroupLayout panel;
    private JScrollPane spProp;
    /**
     * GroupLayout for pButton that right-aligns the three 100-pixel buttons.
     */
    private GroupLayout buttonLayout;
    /**
     * Shows the absolute path of the chosen media file; not editable by the user.
     */
    private JTextField eMediaFile;
    /**
     * Shows the image name, or a placeholder such as "<generated thumbnail>" when FileLoader
     * supplied the image.
     */
    private JTextField eImageFile;
    /**
     * Title text; OK refuses an exactly empty value.
     */
    private JTextField eTitle;
    private JPanel pPreview;
    /**
     * Preview panel added to pPreview by setImagePanel after initComponents has created pPreview.
     */
    private ImagePanel pImage;
    /**
     * Filled by FileLoader with the analyser's property text; OK copies this text into the
     * settings.
     */
    private JTextArea taProperties;
    /**
     * Description text; OK refuses an exactly empty value.
     */
    private JTextArea taDescription;

    // file to be uploaded
    private ClassifiedFile mediaFile;

    // the selected image file
    private File imgFile;
    /**
     * Image that was current before a new pick; deleted once the new copy succeeds, and restored
     * into imgFile on failure.
     */
    private File oldImgFile;

    // the field to fill with data source data
    private final transient UploadConfig uploadSettings;
    /**
     * Shared configuration; each file pick stores the chosen file's folder as the default and
     * saves the configuration at once.
     */
    private final transient Config conf = Config.instance();

    /**
     * True when this dialog is one step of a multi-file run; only then is Abort shown.
     */
    private final boolean multiple;
    /**
     * A file given by the caller; when present it is loaded right away and the media chooser
     * button is hidden.
     */
    private final transient Optional<File> file;

    // the buttons
    private final JButton btnAbort = new JButton("Abort");
    /**
     * Skips the current file; see btCancelActionPerformed.
     */
    private final JButton btnCancel = new JButton("Cancel");
    /**
     * Enabled by FileLoader only after a file loads with a non-zero duration, so ff is set
     * whenever this button can be clicked.
     */
    private final JButton btUpload = new JButton("OK");

    // return status of dialog
    private boolean valid = false;
    /**
     * Read by the caller of a multi-file run after the constructor returns, to stop processing
     * further files.
     */
    private boolean abort = false; // added for abort, for multiple files

    /**
     * Analyser for the current media file; reset to null at the start of each load and left null
     * when loading fails.
     */
    private transient FFMpegUtility ff;

    /**
     * Built only for video files that load with a non-zero duration; stays null for MP3 files and
     * failed loads.
     */
    protected VideoValidator videoValidator;

    // the parent frame
    protected Frame parent;
    // test mode
    protected static boolean fDebug = Config.isDebug();
    /**
     * Both flags are read once when the class loads, so later changes to the configuration do not
     * affect an open dialog.
     */
    protected static boolean fTrace = Config.isTrace();

    /**
     * Fields are assigned before initComponents because it reads file and multiple to hide
     * buttons. setVisible(true) on a modal dialog blocks until a button hides it, so by the time
     * this returns, valid, abort and uploadSettings hold the result. A given file is loaded before
     * the dialog is shown, so its FileLoader can already be running when the window appears.
     */
    public FileUploadUI(UploaderUI uploaderUI, UploadConfig uploadSettings, Optional<File> file, boolean multiple) {
        super(uploaderUI.getFrame(), TITLE, true);
        parent = uploaderUI.getFrame();
        videoValidator = null;
        // fill up the fields
        this.uploadSettings = uploadSettings;
        this.file = file;
        this.multiple = multiple;

        initComponents();
        setImagePanel();

        pack();

        setLocationRelativeTo(parent);

        if (file.isPresent()) {
            setMediaFile(new ClassifiedFile(file.get().getAbsolutePath()));
        }

        setVisible(true);
    }

    /**
     * Must run after initComponents, which creates pPreview; revalidate makes the layout include
     * the newly added panel.
     */
    private void setImagePanel() {
        pImage = new ImagePanel();
        pPreview.add(pImage, BorderLayout.CENTER);
        pPreview.revalidate();
    }

    /**
     * Initialize the uploader component (designed with SWING designer)
     */
    private void initComponents() {
        // Builds the content pane in three rows from top to bottom: the main form, a 2-pixel
        // separator and the button bar, all stretched to the dialog width.
        pMain = new JPanel();
        pButton = new JPanel();
        separator = new JSeparator();
        // Local layout for the content pane; it is installed as the layout at the end of this
        // method.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(pButton, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(separator, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                                .addGap(1))
                        .addComponent(pMain, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(pMain, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                                .addGap(1)
                                .addComponent(pButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
        );
        lblSelectFile = new JLabel("Select Media File:");

        eMediaFile = new JTextField();
        eMediaFile.setColumns(10);
        eMediaFile.setEditable(false);

        pPreview = new JPanel();
        pPreview.setBorder(new TitledBorder(null, "Image Preview", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        // Placeholder text; the layout fixes the button at 38 pixels wide.
        btMediaSelect = new JButton("New button");
        btMediaSelect.addActionListener(e -> btMediaSelectActionPerformed());

        lblSelectImageFile = new JLabel("Select Image File:");

        eImageFile = new JTextField();
        eImageFile.setColumns(10);
        eImageFile.setEditable(false);

        btImageSelect = new JButton("New button");
        btImageSelect.addActionListener(e -> btImageSelectActionPerformed());

        pProperties = new JPanel();
        pProperties.setBorder(new TitledBorder(null, "File Properties", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        lblTitle = new JLabel(Constants.TITLE);

        eTitle = new JTextField();
        eTitle.setColumns(10);

        lblDescription = new JLabel(Constants.DESCRIPTION);

        scrollPane = new JScrollPane();

        // Left column: media and image fields with their buttons, then title and description;
        // right column: properties box above the image preview, each at least 220 pixels wide.
        panel = new GroupLayout(pMain);
        panel.setHorizontalGroup(
                panel.createParallelGroup(Alignment.LEADING)
                        .addGroup(panel.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panel.createSequentialGroup()
                                        .addGroup(panel.createParallelGroup(Alignment.LEADING)
                                                .addGroup(panel.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(panel.createParallelGroup(Alignment.LEADING)
                                                                .addGroup(panel.createSequentialGroup()
                                                                        .addGroup(panel.createParallelGroup(Alignment.LEADING)
                                                                                .addComponent(eTitle, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                                                                                .addGroup(panel.createSequentialGroup()
                                                                                        .addGroup(panel.createParallelGroup(Alignment.TRAILING)
                                                                                                .addComponent(eImageFile, Alignment.LEADING)
                                                                                                .addComponent(eMediaFile, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                                                                                                .addComponent(lblSelectFile, Alignment.LEADING)
                                                                                        )
                                                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                                                        .addGroup(panel.createParallelGroup(Alignment.TRAILING)
                                                                                                .addComponent(btMediaSelect, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btImageSelect, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                                                                                        )
                                                                                )
                                                                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                                                                        )
                                                                        .addGap(6)
                                                                )
                                                                .addGroup(panel.createSequentialGroup()
                                                                        .addComponent(lblSelectImageFile)
                                                                        .addGap(4)
                                                                )
                                                        )
                                                        .addGroup(panel.createSequentialGroup()
                                                                .addComponent(lblTitle)
                                                                .addGap(4)
                                                        )
                                                )
                                                .addGroup(panel.createSequentialGroup()
                                                        .addComponent(lblDescription)
                                                        .addGap(4)
                                                )
                                        )
                                        .addGroup(panel.createParallelGroup(Alignment.LEADING)
                                                .addComponent(pPreview, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                                .addComponent(pProperties, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                        )
                                )
                                .addContainerGap()
                        )
        );
        panel.setVerticalGroup(
                panel.createParallelGroup(Alignment.LEADING)
                        .addGroup(panel.createSequentialGroup()
                                .addGap(11)
                                .addGroup(panel.createParallelGroup(Alignment.TRAILING)
                                        .addGroup(panel.createSequentialGroup()
                                                .addComponent(pProperties,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        98,
                                                        Short.MAX_VALUE
                                                )
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(pPreview, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                        )
                                        .addGroup(panel.createSequentialGroup()
                                                .addComponent(lblSelectFile)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGroup(panel.createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(eMediaFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(btMediaSelect)
                                                )
                                                .addGap(6)
                                                .addComponent(lblSelectImageFile)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGroup(panel.createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(eImageFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(btImageSelect)
                                                )
                                                .addGap(18)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGap(11)
                                                .addComponent(lblTitle)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(eTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(11)
                                                .addComponent(lblDescription)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
                                                .addContainerGap()
                                        )
                                )
                        )
        );
        // BorderLayout lets the ImagePanel added later to the CENTER fill the whole preview box,
        // which ImagePanel uses as its fitting area.
        pPreview.setLayout(new BorderLayout(0, 0));
        pProperties.setLayout(new BorderLayout(0, 0));
        spProp = new JScrollPane();
        spProp.setViewportBorder(null);
        pProperties.add(spProp, BorderLayout.CENTER);

        // Read-only, non-opaque text area, so the properties read as a label inside the titled box
        // rather than an input.
        taProperties = new JTextArea();
        spProp.setViewportView(taProperties);
        spProp.setOpaque(false);
        taProperties.setFont(new Font("Tahoma", Font.PLAIN, 11));
        taProperties.setEditable(false);
        taProperties.setBackground(SystemColor.control);
        taProperties.setOpaque(false);
        taDescription = new JTextArea();
        taDescription.setFont(new Font("Tahoma", Font.PLAIN, 11));
        scrollPane.setViewportView(taDescription);
        pMain.setLayout(panel);
        // Layout for the buttons
        btnAbort.addActionListener(e -> btAbortActionPerformed());
        btnCancel.addActionListener(e -> btCancelActionPerformed());
        btUpload.addActionListener(e -> btUploadActionPerformed());

        // A container gap of at least 177 pixels on the left pushes the three buttons to the right
        // edge, separated by 18-pixel gaps.
        buttonLayout = new GroupLayout(pButton);
        buttonLayout.setHorizontalGroup(
                buttonLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                buttonLayout.createSequentialGroup()
                                        .addContainerGap(177, Short.MAX_VALUE)
                                        .addComponent(btUpload, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18)
                                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18)
                                        .addComponent(btnAbort, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap()
                        )
        );
        buttonLayout.setVerticalGroup(
                buttonLayout.createParallelGroup(Alignment.LEADING).addGroup(buttonLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(buttonLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(btnAbort)
                                .addComponent(btnCancel)
                                .addComponent(btUpload)

                        )
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
        );
        pButton.setLayout(buttonLayout);

        // the lower buttons (OK, Cancel, Abort)
        btnAbort.setVisible(multiple);
        // Relies on file being assigned before initComponents runs in the constructor.
        btMediaSelect.setVisible(!file.isPresent());
        getContentPane().setLayout(groupLayout);
    }

    /**
     * This function is called if the form fails to update some information. The function just closed the
     * dialog with no changes
     */
    public void btCancelActionPerformed() {
        // if an Image was selected, it must be deleted
        if (imgFile != null) {
            // The image in imgFile is a copy made in the media folder or a generated thumbnail,
            // never the file the user picked, so deleting it on Cancel removes only this dialog's
            // own file.
            imgFile.delete();
            imgFile = null;
        }
        valid = false;
        // Cancel skips only this file; Abort below also stops the remaining files of a
        // multi-file run. Both leave valid false.

        setVisible(false);
    }

    /**
     * This function is called if the form fails to update some information. The function just closed the
     * dialog with no changes
     */
    public void btAbortActionPerformed() {
        // if an Image was selected, it must be deleted
        if (imgFile != null) {
            // Same cleanup as Cancel, because an aborted run never uploads this image either.
            imgFile.delete();
            imgFile = null;
        }
        valid = false;
        // Setting abort in addition to valid = false tells the caller of a multi-file run to stop
        // after this dialog.
        abort = true; // added for multiple files and abort
        setVisible(false);
    }

    /**
     * Called when the OK is pressed. If all required fields are set, it updates the UploadConfig object and
     * re-creates all image files; otherwise, a relevant error message pops-up
     */
    public void btUploadActionPerformed() {

        // Checks run in a fixed order and stop at the first failure, leaving the dialog open so
        // the user can fix the field and press OK again.
        if (mediaFile == null) {
            JOptionPane.showMessageDialog(null, "You have to choose media file for upload", ERROR, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // imgFile may come from the user's pick, the video thumbnail or the default music image;
        // any of these satisfies this check.
        if (imgFile == null) {
            JOptionPane.showMessageDialog(null, "Image required", ERROR, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Only an exactly empty title is rejected; a title of spaces passes.
        if (eTitle.getText().equals("")) {
            JOptionPane.showMessageDialog(null, Constants.PROVIDE_TITLE, ERROR, JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (taDescription.getText().equals("")) {
            JOptionPane.showMessageDialog(null, "Description required", ERROR, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // set the upload type (audio or video)
        uploadSettings
                .setFileType(ff.isVideo() ? "video" : "audio")
                .setMediaFile(mediaFile)
                .setDuration(ff.getDuration())
                .setTitle(eTitle.getText())
                .setDescription(taDescription.getText())
                .setProperties(taProperties.getText())
        ;
        // Builds the thumbnail and icon from the chosen image after the text fields are stored; an
        // image read failure is reported on the status line but does not keep the dialog open.
        setImage(uploadSettings, imgFile);
        // Set only after all checks pass, so isValid is true only for a dialog closed by a
        // successful OK.
        valid = true;

        // Hiding the modal dialog unblocks the constructor, which then returns to its caller.
        setVisible(false);
    }

    /**
     * Fill-up an UploadConfig object using a history row
     *
     * @param hd  the history row
     * @param cfg the UploadConfig object to be filled
     */
    public static void fill(HistoryData hd, UploadConfig cfg) {
        // save data
        cfg
                .setFileType(hd.getFileType())
                .setMediaFile(new ClassifiedFile(hd.getSource()))
                .setDuration(hd.getDuration())
                .setTitle(hd.getTitle())
                .setDescription(hd.getDescription())
                .setProperties(hd.getProperties())
        ;
        // The history row's thumbnail path serves as the source image, so new thumbnail and icon
        // files are generated from it just as for a freshly picked image.
        setImage(cfg, new File(hd.getThumbnail()));
    }

    /**
     * Generate the image files (thumbnail and icon) from the image.
     *
     * @param cfg          - the UploadConfig object
     * @param imageFile    - the original image
     * @see UploadConfig
     */
    private static void setImage(UploadConfig cfg, File imageFile) {
        // Read once at the start of the call, so tracing output follows the setting as it was when
        // the call began.
        boolean fTrack = Config.isTrack();
        // The tracker made from cfg supplies the names of the thumbnail and icon files created
        // below.
        UploadTracker uploadTracker = UploadTrackerFactory.generateUploadTracker(cfg);

        // Set before reading, so cfg keeps the image path even when the read below fails and no
        // thumbnail or icon is produced.
        cfg.setImageFile(imageFile);

        try {
            BufferedImage image = ImageIO.read(imageFile);
            // ImageIO.read returns null, rather than throwing, when no installed reader accepts
            // the file; turning that into an IOException sends it to the same reporting path.
            if (image == null) {
                throw new IOException("No image reader for " + imageFile.getName());
            }
            // Thumbnail fits within 200x100 and icon within 80x40; makeThumbnail returns null on
            // failure and that null is handed to the setter as is.
            cfg
                    .setThumbnailFile(makeThumbnail(uploadTracker, image, 200, 100))
                    .setIconFile(makeThumbnail(uploadTracker, image, 80, 40));
        } catch (IOException e) {
            Config.updateStatusLine(e);
            logger.error("Image read failed", e);
        }

        if (fTrack) {
            logger.info("Prepared images (thumbnail and icon) ...");
            cfg.showBasicAttributes();
        }
    }

    /**
     * Creates a thumbnail by re-sizing the given image
     *
     * @param w - the thumbnail width
     * @param h - the thumbnail height
     * @return - file to the generated thumbnail
     */
    private static File makeThumbnail(UploadTracker uploadTracker, BufferedImage image, int w, int h) {
        // Memory usage is shown before and after the resize, which can hold a second full-size
        // image for a moment.
        Config.updateMemoryLine();
        // The tracker supplies a fresh name on each call, so the thumbnail and the icon get
        // separate temporary files.
        String fn = uploadTracker.makeNewThumbnailName();

        // Written to the JVM temporary folder, unlike the preview images, which go to the media
        // folder.
        File img = new File(System.getProperty("java.io.tmpdir") + File.separator + fn);

        // let the JVM remove the temporary image on exit
        img.deleteOnExit();
        // Only images larger than the box in either direction are scaled; smaller ones are written
        // unchanged, never enlarged.
        if ((image.getWidth() > w) || (image.getHeight() > h)) {
            try {
                // Thumbnailator keeps the aspect ratio inside the w by h box: a 1280x720 image
                // into 200x100 scales by min(200/1280, 100/720) = 0.139 to about 178x100.
                image = Thumbnails.of(image).size(w, h).asBufferedImage();

            } catch (IOException e) {
                Config.updateStatusLine(e);
                logger.error("Image resize failed", e);
                // A null result tells the caller that no thumbnail was produced.
                return null;
            }
        }
        try {
            // Always written as JPEG, whatever the source format was.
            ImageIO.write(image, "jpg", img);
        } catch (IOException e) {
            Config.updateStatusLine(e);
            logger.error("Image write failed", e);
            return null;
        }
        Config.updateMemoryLine();
        return img;
    }

    /**
     * Called to allow the user to select a media file to be uploaded. Sets default media file properties such as duration,
     * file height, width, and creates a default thumbnail. Called after file select and when re-editing history data.
     * The default thumbnail is removed if the user selects a new thumbnail.
     *
     * @param mediaFile - MP4 media file
     */
    public void setMediaFile(File mediaFile) {
        // Wrapped in a new ClassifiedFile even when the argument already is one, so later code
        // works with a ClassifiedFile.
        this.mediaFile = new ClassifiedFile(mediaFile.getAbsolutePath());
        // Remembers the media file's folder so the next chooser, for media or image, opens there.
        conf.setDefaultFolder(mediaFile.getParent());
        conf.saveConf();
        eMediaFile.setText(this.mediaFile.getAbsolutePath());
        // The loading title, the disabled OK button and the hidden image button together mark the
        // loading state; FileLoader's finally block restores all of them.
        setTitle(TITLE + " - loading file");
        btUpload.setEnabled(false);
        btImageSelect.setEnabled(false);
        btImageSelect.setVisible(false);
        // A new FileLoader runs for each selection; the analysis runs off the event thread so the
        // dialog stays responsive.
        new FileLoader().execute();
    }

    /**
     * Select the media file and call setMediaFile to process it
     */
    public void btMediaSelectActionPerformed() {
        // media and audio files
        List<ExtensionFilter> filters = new ArrayList<>();
        // Several extensions appear in both groups because those containers can hold video or
        // audio; FileLoader treats only names ending in ".mp3" as audio.
        filters.add(new ExtensionFilter("Media files", "*.mp4", "*.avi", "*.wmv", "*.m4v", "*.mov", "*.avchd"));
        filters.add(new ExtensionFilter("Audio files", "*.mp3", "*.avi", "*.mp4", "*.mov", "*.avchd"));

        // Blocks until the JavaFX chooser closes and opens in the remembered default folder.
        File f = SynchronousJFXFileChooser.openFile("Open a Media File", conf.initialFolder(), filters);
        // A null result leaves the current media file and its loaded state unchanged.
        if (f != null) {
            setMediaFile(f);
        }
    }

    /**
     * Code called when the Image Selection is activated. Copies the selected image into the
     * media folder as the new thumbnail, shows it in the preview and deletes the previous image.
     */
    public void btImageSelectActionPerformed() {
        // Holds the error text so it can go to the log, the status line and an error dialog.
        String note = null;
        // Saved before the chooser opens so the previous image can be deleted after a successful
        // copy or restored after a failure.
        oldImgFile = imgFile;

        // JPEG files
        List<ExtensionFilter> filters = new ArrayList<>();
        filters.add(new ExtensionFilter("Image files", "*.jpg", "*.jpeg"));

        // Only .jpg and .jpeg files are offered, matching the JPEG output used for the preview and
        // thumbnails.
        File f = SynchronousJFXFileChooser.openFile("Open an Image File", conf.initialFolder(), filters);
        if (f != null) {
            // Holds the user's file only until the copy below replaces it with the copy in the
            // media folder.
            imgFile = f;
            conf.setDefaultFolder(f.getParent());
            conf.saveConf();
            if (fDebug) {
                logger.info("Selected file: {}", imgFile.getAbsolutePath());
            }

            try {
                String user = uploadSettings.getEmail();
                String pass = uploadSettings.getPassword();
                String mediaFolder = Config.getMediaFolder();

                // The tracker is built from the settings' email and password and supplies the
                // thumbnail name used for the copy.
                UploadTracker uploadTracker = new UploadTracker(user, pass);
                // A new thumbnail name is generated before the local thumbnail path is read, so
                // each pick gets its own target name.
                uploadTracker.generateNewThumbnailName();
                String localThumbnail = uploadTracker.getLocalThumbnail();
                MultiMediaCopy multiMediaCopy = new MultiMediaCopy(mediaFolder);
                // Copies the picked image into the media folder under the tracker's name; the
                // user's original file is left in place.
                multiMediaCopy.doInForeground(imgFile, localThumbnail);
                // From here on imgFile names the copy, which is the file Cancel and Abort delete.
                imgFile = multiMediaCopy.getTargetFile();
                if (fDebug) {
                    logger.info("Selected file: {}", imgFile.getAbsolutePath());
                }
                eImageFile.setText(imgFile.getName());
                // Called on the event thread, since this method runs from a button action, so the
                // preview updates directly.
                pImage.setImage(imgFile);
                // delete the old image
                if (oldImgFile != null) {
                    // The old image is deleted only after the copy and preview succeeded. On an
                    // exception it is kept, and imgFile names it again.
                    oldImgFile.delete();
                }
                oldImgFile = null;

            } catch (Exception ex) {
                // Cancel deletes imgFile, which must not be the file the user picked.
                imgFile = oldImgFile;
                // Built from the picked file's name and the exception message, then shown in the
                // log (debug), the status line and a modal error dialog.
                note = "Encountered exception processing selected thumbnail " + f.getName() + ": " + ex.getMessage();
                if (fDebug) {
                    logger.info(note);
                }
                if (fTrace) {
                    ex.printStackTrace();
                }
                Config.updateStatusLine(note);
                // Parented to the main frame so the error dialog centres over it.
                JOptionPane.showMessageDialog(parent, note, ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Looks the resource up on the context class loader; Toolkit loads the image lazily, so the
     * returned Image may not be fully loaded yet.
     */
    public Image getImage(String pathAndFileName) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(pathAndFileName);
        logger.info("get image, url " + url);
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        logger.info("get image, image " + image);
        return image;
    }

    /**
     * Reads a resource from the context class loader fully into memory; a missing resource yields
     * a null URL, which ImageIO.read rejects with an IllegalArgumentException.
     */
    public BufferedImage getBufferedImage(String pathAndFileName) throws IOException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(pathAndFileName);
        logger.info("get image, url " + url);
        BufferedImage bufferedImage = ImageIO.read(url);
        return bufferedImage;
    }

    /**
     * Converts an image to a buffered image.
     *
     * @param img - image for conversion.
     * @return - buffered image
     */
    public static BufferedImage toBufferedImage(Image img) {
        // Images that already hold a BufferedImage are returned without copying; any other image
        // is drawn onto a new canvas below.
        BufferedImage bufferedImage = null;
        // Takes the backing BufferedImage of a Toolkit image directly instead of redrawing it.
        if (img instanceof ToolkitImage) {
            bufferedImage = ((ToolkitImage) img).getBufferedImage();
            return bufferedImage;
        } else if (img instanceof BufferedImage) {
            bufferedImage = (BufferedImage) img;
            return bufferedImage;
        }

        // Create a 640x480 BGR buffered image
        BufferedImage bimage = new BufferedImage(640, 480, BufferedImage.TYPE_INT_BGR);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        // The canvas has a fixed size of 640x480, so a larger image is cropped at the right and
        // bottom, and a smaller one leaves the rest of the canvas black.
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bimage;
    }

    /**
     * Unlike toBufferedImage, this always redraws, even when the input is already a BufferedImage,
     * onto a fixed 640x480 RGB canvas that crops or pads the same way.
     */
    public static BufferedImage imageToBufferedImage(Image im) {
        BufferedImage bi = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics bg = bi.createGraphics();
        bg.drawImage(im, 0, 0, null);
        bg.dispose();
        return bi;
    }

    /**
     * Generates path to new music file Thumbnail.
     *
     * @return - path string.
     */
    public static String newMusicThumbnailPath(File audioFile) {
        // The returned path points into the media folder; this method only builds the string and
        // creates no file.
        String mediaPath = Config.getMediaFolder();
        String audioFileName = audioFile.getName();
        int ncAudioFileName = audioFileName.length();
        String thumbnailFileName = "music";
        // Case-sensitive: "song.mp3" (8 characters) drops its last 4 to give "song" and so
        // "song.jpg"; "SONG.MP3" or "track.wav" keeps the name "music" and gives "music.jpg".
        if (audioFileName.endsWith(".mp3")) {
            thumbnailFileName = audioFileName.substring(0, ncAudioFileName - 4);
        }
        // For example, with media folder M this yields M + separator + "song.jpg".
        String imgFilePath = mediaPath + File.separator + thumbnailFileName + ".jpg"; // new image file path
        return imgFilePath;
    }


    /**
     * Simply uses the default music thumbnail image and creates a new image file.
     *
     * @param file - the music (MP3) audioFile.
     * @return - the new image file.
     */
    public File useDefaultMusicThumbnail(File file) {

        // The default image is copied into the media folder, not the temporary folder, because it
        // becomes the dialog's current image and Cancel deletes it from there.
        String mediaPath = Config.getMediaFolder();

        // The tracker made from the current settings supplies a unique name for the copied default
        // image.
        UploadTracker uploadTracker = UploadTrackerFactory.generateUploadTracker(uploadSettings);
        String name = "img/music.jpg";
        String imgFilePath = mediaPath + File.separator + uploadTracker.makeNewThumbnailName();
        logger.info("image file path: " + imgFilePath);
        BufferedImage bufferedMusicThumbnail = null;
        try {
            // Loads the bundled img/music.jpg from the class path; this throws when the resource
            // is missing, which the catch below turns into a null result.
            bufferedMusicThumbnail = getBufferedImage(name);
            logger.info("bufferedMusicThumbnail " + bufferedMusicThumbnail);
            logger.info("bufferedMusicThumbnail width " + bufferedMusicThumbnail.getWidth());
            logger.info("bufferedMusicThumbnail heigth " + bufferedMusicThumbnail.getHeight());
            logger.info("bufferedMusicThumbnail ColorModel " + bufferedMusicThumbnail.getColorModel());

            // Sets the dialog's current image, so the OK check for a required image passes for MP3
            // files without a manual pick.
            imgFile = createThumbnail(imgFilePath, bufferedMusicThumbnail);
            if (fDebug) {
                logger.info("Selected file: " + imgFile.getAbsolutePath());
            }

            // Copied to a local so the lambda below captures the file as it is now rather than
            // reading the field later.
            File thumbnail = imgFile;
            // Called from FileLoader's background thread, so the preview update is posted to the
            // event thread.
            SwingUtilities.invokeLater(() -> pImage.setImage(thumbnail));
            if (fDebug) {
                logger.info("set text for pImage");
            }
            return imgFile;
        } catch (Exception e) {
            logger.info("An error occurred setting the default music thumbnail");
            logger.info(e.getMessage());
            e.printStackTrace();
            // On any failure, the image field keeps whatever value it had before this call.
            return null;
        }
    }

    /**
     * Creates default thumbnail with a new file name.
     *
     * @param fn    - image file name.
     * @param image - thumbnail image.
     * @return - new image file.
     */
    private File createThumbnail(String fn, BufferedImage image) {
        // Overwrites any existing file at this path.
        File img = new File(fn);

        try {
            // Always written as JPEG into the given path.
            ImageIO.write(image, "jpg", img);

        } catch (IOException e) {
            Config.updateStatusLine(e);
            logger.error("Image write failed", e);
            // The failure is reported to the status line and the log; the caller receives null
            // instead of a file.
            return null;
        }
        logger.info("wrote image file: " + img.getAbsolutePath());
        return img;

    }

    /**
     * @return whether the dialog data are valid (not cancelled)
     */
    @Override
    public boolean isValid() {
        // Overrides the Swing Component method with the dialog result: true only after OK passed
        // all its checks, false after Cancel, Abort or closing the window.
        return valid;
    }

    /**
     * True only after Abort; Cancel leaves it false.
     */
    public boolean isAbort() {
        return abort;
    }


    /**
     * @return the uploadSettings
     */
    public UploadConfig getUploadSettings() {
        // The same object given to the constructor; after a successful OK it holds the entered
        // data and the generated image files.
        return uploadSettings;
    }

    /**
     * A SwingWorker for loading the media file.
     */
    public class FileLoader extends SwingWorker<String, Void> {
        /**
         * Simple implementation of the loading method. This function have to be run in an separated object in
         * order to avoid GUI access time (this is called one on each form-select video-file)
         */
        @Override
        protected String doInBackground() throws Exception {
            // All failures of load are caught here and reported, so the SwingWorker itself always
            // finishes with a null result.
            try {
                load();
            } catch (Exception e) {
                // Covers both analyser errors and the zero-duration case, which load raises as an
                // Exception carrying the warning text.
                Config.updateStatusLine(e);
                logger.error("Failed to load media file", e);
                return null;
            } finally {
                // Runs whether load succeeded or threw, so the dialog does not stay in the loading
                // state. OK is enabled only for a file that loaded with a duration.
                boolean loaded = ff != null && ff.getDurationLong() != 0;
                // Computed on the worker thread and posted to the event thread, where Swing
                // components must be changed. Example: a file whose duration is 0 leaves OK
                // disabled, while the image button and plain title return.
                SwingUtilities.invokeLater(() -> {
                    btUpload.setEnabled(loaded);
                    btImageSelect.setVisible(true);
                    btImageSelect.setEnabled(true);
                    setTitle(TITLE);
                });
            }
            // The result is unused; the dialog reads the fields set during loading.
            return null;
        }

        /**
         * Very simple implementation of the loader function. This function should be run in an separated object in
         * order to avoid GUI access time (this is called on each video-file select only)
         *
         * @throws Exception
         */
        private void load() throws Exception {
            // Read once per load to decide whether to log progress.
            boolean fTrack = Config.isTrack();
            if (fTrack) {
                logger.info("FileUploadUI.load entry.");
            }
            // Assumed true; only a path ending in ".mp3" switches to audio, which means no video
            // thumbnail and no VideoValidator.
            boolean fVideo = true;

            // Case-sensitive suffix test, so "song.MP3" is analysed as video.
            if (mediaFile.getAbsolutePath().endsWith(".mp3")) {
                fVideo = false;
                // Supplies the bundled default image as the current image before the analysis
                // runs.
                useDefaultMusicThumbnail(mediaFile);

                // Marks in the image field that the default music image is in use; posted because
                // this code runs off the event thread.
                SwingUtilities.invokeLater(() -> eImageFile.setText("<default thumbnail>"));
            }

            String errorMessage = null;

            // A file that fails to load leaves no analysis of an earlier file behind.
            ff = null;
            try {
                // Runs the FFMpeg analysis on the background thread; a NullPointerException raised
                // here or below is handled by the catch at the end.
                ff = new FFMpegUtility(mediaFile);
                // A zero duration marks the file as unusable; the message is stored and thrown
                // after the try, so doInBackground reports it and leaves OK disabled.
                if (ff.getDurationLong() == 0) {
                    errorMessage = "File " + mediaFile.getName() + " appears to be invalid. Skipping";
                    String warning = errorMessage;
                    // Uses the final copy warning because a lambda cannot capture errorMessage,
                    // which is assigned more than once.
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(parent, warning, "Warning", JOptionPane.WARNING_MESSAGE));
                } else {
                    if (fTrack) {
                        logger.info("FileUploadUI.load class instance ff created.");
                    }
                    if (fVideo) {
                        // For video, the analyser's extracted frame replaces any previous image as
                        // the current image.
                        imgFile = ff.getThumbnail();
                        // Local copy for the lambda, so the preview shows the frame taken here.
                        File thumbnail = imgFile;
                        SwingUtilities.invokeLater(() -> {
                            pImage.setImage(thumbnail);
                            eImageFile.setText("<generated thumbnail>");
                        });
                        // Built only from a successfully loaded video analysis; getVideoValidator
                        // returns it to callers.
                        videoValidator = new VideoValidator(ff);
                    }
                    // show the media properties
                    String properties = ff.getProperties();
                    // The property text is fetched on the worker thread and only the text update
                    // is posted to the event thread.
                    SwingUtilities.invokeLater(() -> taProperties.setText(properties));
                }
            } catch (NullPointerException fge) {
                // A NullPointerException is logged and not rethrown; with ff reset to null,
                // doInBackground's finally block leaves OK disabled.
                logger.info("FrameGrabber exception caught!", fge);
                ff = null;

            }
            // Thrown outside the try so the NullPointerException catch above cannot swallow it.
            if (errorMessage != null) {
                throw new Exception(errorMessage);
            }
        }
    }

    /**
     * @return the videoValidator
     */
    public VideoValidator getVideoValidator() {
        // Null until a video file has loaded with a non-zero duration.
        return videoValidator;
    }

    /**
     * Shows an image scaled to fit the panel and centred; origImage keeps the full-size picture
     * while image holds the scaled copy that is drawn.
     */
    @SuppressWarnings("restriction")
    public class ImagePanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * The copy that is drawn; null means the panel paints only its background.
         */
        private transient BufferedImage image = null;
        /**
         * Full-size source kept so each resize scales from the original rather than from an
         * already reduced copy.
         */
        private transient BufferedImage origImage;

        /**
         * Recomputes image from origImage for the current panel size. An image that fits is used
         * as is; a larger one is scaled by Thumbnailator to fit within the panel while keeping its
         * aspect ratio.
         */
        public void resize() {
            int w = getWidth();
            int h = getHeight();
            // Example: a 178x100 image in a 220x180 panel fits and is used unscaled; an 800x600
            // image in the same panel is scaled by min(220/800, 180/600) = 0.275 to 220x165.
            if ((origImage.getWidth() <= w) && (origImage.getHeight() <= h)) {
                image = origImage;
            } else {
                try {
                    // On failure image keeps its previous value, so the last good picture stays on
                    // screen.
                    image = Thumbnails.of(origImage).size(w, h).asBufferedImage();
                } catch (IOException e) {
                    Config.updateStatusLine(e);
                    logger.error("Image resize failed", e);
                }
            }
        }

        /**
         * Accepts null to clear the preview; otherwise reads the file fully and sizes it at once.
         */
        public void setImage(File imgFile) {
            // Only image is cleared; origImage keeps the old picture but is not drawn while image
            // is null.
            if (imgFile == null) {
                image = null;
            } else {
                try {
                    // Reading here, on the calling thread, means paintComponent never does file
                    // input.
                    origImage = ImageIO.read(imgFile);
                    resize();
                } catch (IOException e) {
                    Config.updateStatusLine(e);
                    logger.error("Image read failed", e);
                }
            }
            // Requests a repaint in every case, so both clearing and a new picture become visible.
            repaint();
        }

        /**
         * Resizes on each paint so the picture follows changes in the panel size, then centres it.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (image != null) {
                resize();
                // Half the free space on each side: a 178x100 image in a 220x180 panel is drawn at
                // x = (220-178)/2 = 21 and y = (180-100)/2 = 40.
                int x = (getWidth() - image.getWidth()) / 2;
                int y = (getHeight() - image.getHeight()) / 2;
                g.drawImage(image, x, y, null);
            }
        }
    }
}
