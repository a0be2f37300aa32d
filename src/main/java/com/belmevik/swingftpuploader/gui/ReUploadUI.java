/*
 * A modal dialog that collects a media file, a thumbnail image, a title and a description, and on
 * OK writes them into the UploadConfig passed to the constructor. Setting a media file through
 * setMediaFile(File) disables OK and starts FileLoader. FileLoader's load() builds the
 * FFMpegUtility in ff and posts the media properties and image preview back to the Swing thread,
 * and OK is enabled again only if ff was created. The OK handler reads file type and duration from
 * ff, and setImage turns the image into two JPEG thumbnails in the temp folder. The static fill()
 * fills a config the same way from a HistoryData record without showing anything. After doModal()
 * returns, isValid() and isAbort() tell which button hid the dialog.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.io.UploadTrackerFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.media.FFMpegUtility;
import com.belmevik.swingftpuploader.model.HistoryData;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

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

public class ReUploadUI extends JDialog {
	private static final String TITLE = "Reupload media file";
	private static final String ERROR = "Error";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ReUploadUI.class);

	private JTextField eMediaFile;
	private JTextField eImageFile;

	private JTextField eTitle;

	private JPanel pPreview;
	private ImagePanel pImage;

	private JTextArea taProperties;
	private JTextArea taDescription;
	/**
	 * The media file that load() probes and OK writes into the config; either setMediaFile
	 * overload sets it.
	 */
	private ClassifiedFile mediaFile;
	/**
	 * Image used for the preview and both thumbnails; OK refuses to finish while it is null.
	 */
	private File imgFile;
	private final transient UploadConfig uploadSettings;

	private final transient Config conf = Config.instance();
	/**
	 * When true, the Abort button is shown.
	 */
	private final boolean multiple;
	/**
	 * When present, its file is loaded during construction.
	 */
	private final transient Optional<File> file;
	private final JButton btnAbort = new JButton("Abort");
	private final JButton btnCancel = new JButton("Cancel");
	private final JButton btUpload = new JButton("OK");
	/**
	 * Only an OK that passes every check sets valid, and only Cancel sets abort; both stay false
	 * until a button is pressed.
	 */
	private boolean valid = false;
	private boolean abort = false;
	/**
	 * Set by load() on the worker thread; the OK handler reads its type and duration from it.
	 */
	private transient FFMpegUtility ff;

	/**
	 * Create the dialog.
	 */
	public ReUploadUI(UploaderUI uploaderUI, UploadConfig uploadSettings, Optional<File> file, boolean multiple) {
		super(uploaderUI.getFrame(), TITLE, true);
		this.uploadSettings = uploadSettings;
		this.file = file;
		this.multiple = multiple;
		initComponents();
		setImagePanel();
		pack();
		setLocationRelativeTo(null);
		// The File overload saves the folder and starts FileLoader, which sets ff for OK.
		if (file.isPresent())
			setMediaFile(file.get());
	}

	// Strips a leading "<html>" and a trailing "</html>" from the text
	public static String plainTextFilter(String htmlText) {
		if (htmlText == null)
			return "";

		String text;
		int nc = htmlText.length();
		if (nc < 1)
			return "";
		int start = 0, stop = nc;
		// Text shorter than the six-character opening tag cannot hold a tag, so it is returned
		// unchanged.
		if (nc < 6)
			return htmlText;

		if (htmlText.substring(0, 6).equals("<html>"))
			start = 6;
		// The closing tag has seven characters, so it would start at nc - 7; for "<html>ab</html>"
		// nc is 15, start 6, pos 8, and the result is "ab".
		int pos = nc - 7;
		if (pos >= 0 && htmlText.substring(pos, nc).equals("</html>"))
			stop = pos;
		// No ending of "<html>" begins "</html>", so the tags cannot overlap and start never
		// exceeds stop; "<html>" alone gives an empty result.
		text = htmlText.substring(start, stop);
		return text;
	}

	public void doModal() {
		// The dialog is modal, so this call blocks until a button hides it.
		setVisible(true);
	}

	/**
	 * Must run after initComponents, which creates pPreview and gives it the BorderLayout that
	 * this CENTER placement needs.
	 */
	private void setImagePanel() {
		pImage = new ImagePanel();
		pPreview.add(pImage, BorderLayout.CENTER);
		pPreview.revalidate();
	}

	/**
	 * Builds the widget tree; the content pane stacks the main panel, a separator and the button
	 * row.
	 */
	private void initComponents() {
		JPanel pMain = new JPanel();
		JPanel pButton = new JPanel();
		JSeparator separator = new JSeparator();
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// All three rows span the full width; vertically only the main panel grows, the separator
		// stays 2 pixels high and the button row keeps its preferred height.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(pButton, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE).addGroup(groupLayout
						.createSequentialGroup().addComponent(separator, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
						.addGap(1))
				.addComponent(pMain, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
								.addComponent(pMain, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(separator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
								.addGap(1).addComponent(pButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)));

		JLabel lblSelectFile = new JLabel("Reuploadable Media File:");

		eMediaFile = new JTextField();
		eMediaFile.setColumns(10);
		eMediaFile.setEditable(false);

		pPreview = new JPanel();
		pPreview.setBorder(
				new TitledBorder(null, "Image Preview", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		JButton btMediaSelect = new JButton("New button");
		JLabel lblSelectImageFile = new JLabel("Reuploadable Image File:");
		eImageFile = new JTextField();
		eImageFile.setColumns(10);
		eImageFile.setEditable(false);

		JButton btImageSelect = new JButton("New button");

		JPanel pProperties = new JPanel();
		pProperties.setBorder(
				new TitledBorder(null, "File Properties", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		JLabel lblTitle = new JLabel(Constants.TITLE);
		eTitle = new JTextField();
		eTitle.setColumns(10);

		JLabel lblDescription = new JLabel(Constants.DESCRIPTION);

		JScrollPane scrollPane = new JScrollPane();
		GroupLayout panel = new GroupLayout(pMain);
		// The left column holds the media and image path rows, the title field and the description
		// area; the right column holds the properties above the preview, both 220 wide by default.
		panel.setHorizontalGroup(panel.createParallelGroup(Alignment.LEADING).addGroup(panel.createSequentialGroup()
				.addContainerGap()
				.addGroup(panel.createSequentialGroup()
						.addGroup(panel.createParallelGroup(Alignment.LEADING)
								.addGroup(panel.createParallelGroup(Alignment.LEADING)
										.addGroup(panel.createParallelGroup(Alignment.LEADING)
												.addGroup(panel.createSequentialGroup()
														.addGroup(panel.createParallelGroup(Alignment.LEADING)
																.addComponent(eTitle, GroupLayout.DEFAULT_SIZE, 253,
																		Short.MAX_VALUE)
																.addGroup(panel.createSequentialGroup()
																		.addGroup(panel
																				.createParallelGroup(
																						Alignment.TRAILING)
																				.addComponent(eImageFile,
																						Alignment.LEADING)
																				.addComponent(eMediaFile,
																						Alignment.LEADING,
																						GroupLayout.DEFAULT_SIZE, 209,
																						Short.MAX_VALUE)
																				.addComponent(lblSelectFile,
																						Alignment.LEADING))
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addGroup(panel.createParallelGroup(
																				Alignment.TRAILING)
																				.addComponent(btMediaSelect,
																						GroupLayout.PREFERRED_SIZE, 38,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(btImageSelect,
																						GroupLayout.PREFERRED_SIZE, 38,
																						GroupLayout.PREFERRED_SIZE)))
																.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE,
																		253, Short.MAX_VALUE))
														.addGap(6))
												.addGroup(panel.createSequentialGroup().addComponent(lblSelectImageFile)
														.addGap(4)))
										.addGroup(panel.createSequentialGroup().addComponent(lblTitle).addGap(4)))
								.addGroup(panel.createSequentialGroup().addComponent(lblDescription).addGap(4)))
						.addGroup(panel.createParallelGroup(Alignment.LEADING)
								.addComponent(pPreview, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
								.addComponent(pProperties, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
				.addContainerGap()));
		panel.setVerticalGroup(panel.createParallelGroup(Alignment.LEADING).addGroup(panel.createSequentialGroup()
				.addGap(11)
				.addGroup(panel.createParallelGroup(Alignment.TRAILING)
						.addGroup(panel.createSequentialGroup()
								.addComponent(pProperties, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(pPreview, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
						.addGroup(panel.createSequentialGroup().addComponent(lblSelectFile)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(panel.createParallelGroup(Alignment.BASELINE)
										.addComponent(eMediaFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btMediaSelect))
								.addGap(6).addComponent(lblSelectImageFile)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(panel.createParallelGroup(Alignment.BASELINE)
										.addComponent(eImageFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btImageSelect))
								.addGap(18).addPreferredGap(ComponentPlacement.RELATED).addGap(11).addComponent(lblTitle)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(eTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(11).addComponent(lblDescription).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
								.addContainerGap()))));

		// BorderLayout lets the ImagePanel added later fill the preview border.
		pPreview.setLayout(new BorderLayout(0, 0));

		pProperties.setLayout(new BorderLayout(0, 0));
		{
			JScrollPane spProp = new JScrollPane();
			spProp.setViewportBorder(null);
			pProperties.add(spProp, BorderLayout.CENTER);

			// Read-only and transparent, so the properties text appears on the panel background.
			taProperties = new JTextArea();
			spProp.setViewportView(taProperties);
			spProp.setOpaque(false);
			taProperties.setFont(new Font("Tahoma", Font.PLAIN, 11));
			taProperties.setEditable(false);
			taProperties.setBackground(SystemColor.control);
			taProperties.setOpaque(false);
		}
		{
			taDescription = new JTextArea();
			taDescription.setFont(new Font("Tahoma", Font.PLAIN, 11));
			scrollPane.setViewportView(taDescription);
		}
		pMain.setLayout(panel);
		// Each handler that closes the dialog only hides it without disposing, so the getters
		// still work after doModal returns.
		btnAbort.addActionListener(e -> btAbortActionPerformed());
		btnCancel.addActionListener(e -> btCancelActionPerformed());
		btUpload.addActionListener(e -> btUploadActionPerformed());
		GroupLayout buttonLayout = new GroupLayout(pButton);
		// The buttons sit right-aligned at 100 pixels each with 18-pixel gaps; the leading gap of
		// at least 177 takes up any extra width.
		buttonLayout.setHorizontalGroup(buttonLayout.createParallelGroup(Alignment.LEADING).addGroup(
				Alignment.TRAILING,
				buttonLayout.createSequentialGroup().addContainerGap(177, Short.MAX_VALUE)
						.addComponent(btUpload, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addGap(18)
						.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addGap(18)
						.addComponent(btnAbort, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		buttonLayout.setVerticalGroup(buttonLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(buttonLayout.createSequentialGroup().addContainerGap()
						.addGroup(buttonLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnAbort)
								.addComponent(btnCancel).addComponent(btUpload))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		pButton.setLayout(buttonLayout);
		// Abort appears only when multiple is true.
		btnAbort.setVisible(multiple);
		btMediaSelect.setVisible(!file.isPresent());
		getContentPane().setLayout(groupLayout);
		// Both select buttons end up hidden in every case, so the paths come only from the
		// constructor and the setters.
		btMediaSelect.setVisible(false);
		btImageSelect.setVisible(false);
	}

	/**
	 * Unlike Abort, Cancel also sets abort.
	 */
	public void btCancelActionPerformed() {
		valid = false;
		abort = true;
		setVisible(false);
	}

	/**
	 * Only valid is cleared; abort keeps its current value.
	 */
	public void btAbortActionPerformed() {
		valid = false;
		setVisible(false);
	}

	/**
	 * Redirected to the title text field, so the window caption can be changed only through
	 * super.setTitle, as setMediaFile and FileLoader do.
	 */
	@Override
	public void setTitle(String title) {
		eTitle.setText(title);
	}

	@Override
	public String getTitle() {
		return eTitle.getText();
	}

	public void setDescription(String description) {
		taDescription.setText(description);
	}

	public String getDescription() {
		return taDescription.getText();
	}

	/**
	 * This overload only records the file and starts no FileLoader, so ff is not set from it.
	 */
	public void setMediaFile(ClassifiedFile mediaFile) {
		this.mediaFile = mediaFile;
		eMediaFile.setText(mediaFile.getAbsolutePath());
	}

	public ClassifiedFile getMediaFile() {
		return this.mediaFile;
	}

	/**
	 * Does not refresh the preview; load() shows whatever imgFile holds when its Swing task runs.
	 */
	public void setImgFile(File imgFile) {
		this.imgFile = imgFile;
		eImageFile.setText(imgFile.getAbsolutePath());
	}

	public File getImgFile() {
		return this.imgFile;
	}

	/**
	 * The checks run in order and only the first failure is reported, with the dialog left open;
	 * an empty title or description fails, but text made only of spaces passes.
	 */
	public void btUploadActionPerformed() {
		if (mediaFile == null)
			JOptionPane.showMessageDialog(null, "You have to choose media file for upload", ERROR,
					JOptionPane.ERROR_MESSAGE);
		else if (imgFile == null)
			JOptionPane.showMessageDialog(null, "Image required", ERROR, JOptionPane.ERROR_MESSAGE);
		else if (eTitle.getText().equals(""))
			JOptionPane.showMessageDialog(null, Constants.PROVIDE_TITLE, ERROR, JOptionPane.ERROR_MESSAGE);
		else if (taDescription.getText().equals(""))
			JOptionPane.showMessageDialog(null, "Description required", ERROR, JOptionPane.ERROR_MESSAGE);
		else {
			// ff must already be set by load(); setMediaFile(File) keeps OK disabled until
			// FileLoader finishes.
			uploadSettings.setFileType(ff.isVideo() ? "video" : "audio").setMediaFile(mediaFile).setDuration(ff.getDuration())
					.setTitle(eTitle.getText()).setDescription(taDescription.getText()).setProperties(taProperties.getText());
			// Thumbnails are made after the text values are stored, and their failures reach only
			// the status line and the log, so valid is set regardless.
			setImage(uploadSettings, imgFile);
			valid = true;
			setVisible(false);
		}
	}

	/**
	 * Fills cfg the way OK does, but takes the type and duration from the stored record instead of
	 * probing the media, and uses the stored thumbnail as the image.
	 */
	public static void fill(HistoryData hd, UploadConfig cfg) {
		cfg.setFileType(hd.getFileType())
				.setMediaFile(new ClassifiedFile(hd.getSource())).setDuration(hd.getDuration())
				.setTitle(hd.getTitle()).setDescription(hd.getDescription()).setProperties(hd.getProperties());
		setImage(cfg, new File(hd.getThumbnail()));
	}
	
	/**
	 * The tracker is created first because it names the thumbnail files. The image file is stored
	 * even if reading fails, and in that case the thumbnail and icon settings keep their earlier
	 * values.
	 */
	private static void setImage(UploadConfig cfg, File imageFile) {
		UploadTracker uploadTracker = UploadTrackerFactory.generateUploadTracker(cfg);
		cfg.setImageFile(imageFile);
		try {
			BufferedImage image = ImageIO.read(imageFile);
			// ImageIO.read returns null when no reader fits the format; throwing here sends that
			// case to the same handler as a read error.
			if (image == null)
				throw new IOException("No image reader for " + imageFile.getName());
			// Both sizes come from the one decoded image: a 200x100 thumbnail and an 80x40 icon,
			// and either may be null if makeThumbnail fails.
			cfg.setThumbnailFile(makeThumbnail(uploadTracker, image, 200, 100)).setIconFile(makeThumbnail(uploadTracker, image, 80, 40));
		} catch (IOException e) {
			Config.updateStatusLine(e);
			logger.error("Image read failed", e);
		}
	}


	/**
	 * Writes the image as a JPEG under a tracker-made name in the temp folder, marked for deletion
	 * when the JVM exits, and returns that file, or null if resizing or writing fails.
	 */
	private static File makeThumbnail(UploadTracker uploadTracker, BufferedImage image, int w, int h) {
		boolean fDebug = Config.isDebug();
		Config.updateMemoryLine();
		if (fDebug)
			logger.info("makeThumbnail...entry.");
		String fn = uploadTracker.makeNewThumbnailName();
		File img = new File(System.getProperty("java.io.tmpdir") + File.separator + fn);
		img.deleteOnExit();

		// Only images larger than the box in some dimension are scaled, and Thumbnailator keeps
		// the aspect ratio: 400x100 in a 200x100 box becomes 200x50, while 150x80 is written
		// unchanged.
		if (image.getWidth() > w || image.getHeight() > h) {
			try {
				image = Thumbnails.of(image).size(w, h).asBufferedImage();
			} catch (IOException e) {
				Config.updateStatusLine(e);
				logger.error("Image resize failed", e);
				return null;
			}
		}
		try {
			// No JPEG writer takes some images, such as a PNG with transparency.
			if (!ImageIO.write(image, "jpg", img))
				return null;
		} catch (IOException e) {
			Config.updateStatusLine(e);
			logger.error("Image write failed", e);
			return null;
		}
		Config.updateMemoryLine();
		return img;
	}

	/**
	 * Saves the parent folder as the next default, shows the path, then loads the file in the
	 * background; OK stays disabled until that load ends.
	 */
	public void setMediaFile(File mediaFile) {
		boolean fDebug = Config.isDebug();
		this.mediaFile = new ClassifiedFile(mediaFile.getAbsolutePath());

		// saveConf runs on the calling thread before the background load starts.
		conf.setDefaultFolder(mediaFile.getParent());
		conf.saveConf();

		if (fDebug)
			logger.info("Selected file: {}", this.mediaFile.getAbsolutePath());
		eMediaFile.setText(this.mediaFile.getAbsolutePath());
		// The loading notice goes to the dialog caption, not the title field. FileLoader resets it
		// to TITLE when done.
		super.setTitle(TITLE + " - loading file");
		btUpload.setEnabled(false);
		(new FileLoader()).execute();
	}

	/**
	 * Overrides Component.isValid to report whether OK passed its checks.
	 */
	@Override
	public boolean isValid() {
		return valid;
	}

	public boolean isAbort() {
		return abort;
	}

	public UploadConfig getUploadSettings() {
		return uploadSettings;
	}

	/**
	 * Runs load() in the background. Every failure is logged rather than rethrown, and the finally
	 * block enables OK once ff is set and resets the dialog caption.
	 */
	public class FileLoader extends SwingWorker<String, Void> {

		@Override
		protected String doInBackground() throws Exception {
			try {
				load();
			} catch (Exception e) {
				Config.updateStatusLine(e);
				logger.error("Failed to load media file", e);
			} finally {
				// Read on the worker thread and captured as a fixed value for the Swing task; ff
				// is still null if FFMpegUtility was never created.
				boolean loaded = ff != null;
				SwingUtilities.invokeLater(() -> {
					btUpload.setEnabled(loaded);
					// The qualified super call reaches the JDialog caption and bypasses the
					// setTitle override that writes to the title field.
					ReUploadUI.super.setTitle(TITLE);
				});
			}
			return null;
		}
	}

	/**
	 * Usually runs on the FileLoader thread, so widget updates are posted to the Swing thread.
	 */
	public void load() {
		boolean fDebug = Config.isDebug();
		if (fDebug)
			logger.info("ReUploadUI.load entry.");
		try {
			// Replaces any earlier ff; if this constructor throws, ff keeps its previous value.
			ff = new FFMpegUtility(mediaFile);
			if (fDebug)
				logger.info("ReUploadUI.load class instance ff created.");
			String properties = ff.getProperties();
			// The marker text replaces any path shown by setImgFile, and a null imgFile clears the
			// preview.
			SwingUtilities.invokeLater(() -> {
				pImage.setImage(imgFile);
				eImageFile.setText("<existing thumbnail>");
				taProperties.setText(properties);
			});
		} catch (NullPointerException fge) {
			// Only NullPointerException is caught here, and other exceptions reach
			// doInBackground's catch; if getProperties throws one, ff stays set, so OK is enabled
			// with no properties shown.
			logger.info("FrameGrabber exception caught!",fge);
		}
		if (fDebug)
			logger.info("ReUploadUI.load exit.");
	}

	/**
	 * Shows an image centred and scaled down to fit the panel; origImage keeps the decoded
	 * original, so each resize starts from full quality.
	 */
	public class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private transient BufferedImage image = null;
		private transient BufferedImage origImage;

		/**
		 * An image that fits is used as is, and a larger one is scaled to fit the current panel
		 * size with its aspect ratio kept; if scaling fails, the previous image stays.
		 */
		public void resize() {
			int w = getWidth();
			int h = getHeight();
			if (origImage.getWidth() <= w && origImage.getHeight() <= h) {
				image = origImage;
			} else {
				try {
					image = Thumbnails.of(origImage).size(w, h).asBufferedImage();
				} catch (IOException e) {
					Config.updateStatusLine(e);
					logger.error("Image resize failed", e);
				}
			}
		}

		/**
		 * A null file clears the shown image but keeps origImage; a read failure leaves both
		 * unchanged.
		 */
		public void setImage(File imgFile) {
			if (imgFile == null)
				image = null;
			else
				try {
					origImage = ImageIO.read(imgFile);
					resize();
				} catch (IOException e) {
					Config.updateStatusLine(e);
					logger.error("Image read failed", e);
				}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) {
				// Resizing on every paint keeps the image fitted after the panel changes size.
				resize();
				// Centres the image: a 200x100 image in a 220x200 panel is drawn at 10, 50.
				int x = (getWidth() - image.getWidth()) / 2;
				int y = (getHeight() - image.getHeight()) / 2;
				g.drawImage(image, x, y, null);
			}
		}
	}
}
