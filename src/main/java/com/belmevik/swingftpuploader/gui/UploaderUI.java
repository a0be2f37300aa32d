/*
 * Runs the main window of a desktop media uploader: it logs in, builds one shared set of upload
 * settings, and turns files from the upload button, drag and drop, a batch folder, a history
 * re-upload or a server-side recovery list into conversion and FTP upload jobs. Each job works on
 * a clone or copy of the shared settings. update() either copies audio into the media folder and
 * uploads it, or starts a ConversionRunner on the converter thread that fills a queue, which a
 * HandoffRunner on the handoff thread drains into upload(). upload() adds a queue row and runs an
 * UploadRunner on the single uploader thread, whose FtpWorker reports back to registerUpload to
 * save the metadata. Login must come first, because it is what fills uploadSettings; the
 * frame-wide uploadTracker, the table models and Config's pending counters are shared by all these
 * paths.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.CommandBundle;
import com.belmevik.swingftpuploader.Uploader;
import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.config.ProfileData;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.config.UploaderProperties;
import com.belmevik.swingftpuploader.ftp.FTPException;
import com.belmevik.swingftpuploader.ftp.FTPUtility;
import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.ftp.FtpWorker;
import com.belmevik.swingftpuploader.io.ArchiveVideoProcess;
import com.belmevik.swingftpuploader.io.BatchVideoAnswer;
import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.LoginController;
import com.belmevik.swingftpuploader.io.MultiMediaCopy;
import com.belmevik.swingftpuploader.io.MultiMediaThumbnail;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.io.UploadTrackerFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.main.RestClient;
import com.belmevik.swingftpuploader.main.TvQueueInfo;
import com.belmevik.swingftpuploader.main.TvVideoInfo;
import com.belmevik.swingftpuploader.main.TvVideoLocalInfo;
import com.belmevik.swingftpuploader.media.EncodeWorker;
import com.belmevik.swingftpuploader.media.FFMpegUtility;
import com.belmevik.swingftpuploader.media.VideoValidator;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;
import com.belmevik.swingftpuploader.model.RecoverTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UploaderUI extends JActiveFrame {

	/**
	 * Set to this frame in the constructor; the login listener hands it to BatchUploadRunner, and
	 * several inner classes use it as the owner of their dialogs.
	 */
	public JActiveFrame parent=null;
	/**
	 * Result of meetsPrerequisites(); start() opens the login dialog only when this is true.
	 */
	boolean fEnough;
	/**
	 * Counts failed logins across every opening of the login dialog, so the limit below applies to
	 * the whole session, not to one dialog.
	 */
	int loginRetryCount;
	/**
	 * Frame-wide tracker that the login listener, update(), reUpload() and the recovery runner
	 * each replace. Whatever reads it later sees the last one assigned, so per-file work keeps its
	 * own tracker on its UploadConfig.
	 */
	UploadTracker uploadTracker;
	/**
	 * Kept only when ConnectionUI returns a controller; it stays null after a failed connection.
	 */
	protected LoginController loginController;	
	
	private static final String UNEXPECTED_EXCEPTION_CAUGHT = "Unexpected exception caught";

	private static final Logger logger = LoggerFactory.getLogger(UploaderUI.class);

	/**
	 * Lower-case extensions that dragEnter accepts; the suffix after the last dot is lower-cased
	 * before it is looked up, so "MOV" matches too.
	 */
	private static final Set<String> EXTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { "mp3","mp4", "avi", "mov","avchd" }))); //$NON-NLS-1$
	
	private final transient Config conf = Config.instance();
	
	/**
	 * Read once when the frame is built. The Ctrl+Alt actions below change the Config flags later,
	 * so code that must follow those toggles calls Config.isDebug() and the like instead of using
	 * these fields.
	 */
	protected final transient boolean fDebug = Config.isDebug();
	protected final transient boolean fTrace = Config.isTrace();
	protected final transient boolean fTrack = Config.isTrack();

	/**
	 * All three factories make daemon threads, so queued conversions or uploads never keep the JVM
	 * alive after the window exits; the names make each thread easy to spot in logs and thread
	 * dumps.
	 */
	private class UploaderThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			final Thread t = new Thread(r, "Uploader"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		}
	}

	private class ConverterThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			final Thread t = new Thread(r, "Converter"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		}
	}

	private class HandoffThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			final Thread t = new Thread(r, "handoff"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		}
	}
	
	/**
	 * One thread, so uploads run one at a time in the order upload() submits them.
	 */
	private final transient ExecutorService uploader = Executors.newSingleThreadExecutor(r -> new UploaderThreadFactory().newThread(r));

	/**
	 * One thread; ConversionRunner blocks on its encoder, so files are converted one after
	 * another.
	 */
	private final transient ExecutorService converter = Executors.newSingleThreadExecutor(r -> new ConverterThreadFactory().newThread(r));

	/**
	 * One thread: a HandoffRunner waits on its own file's queue until that file is done, and the
	 * next file's HandoffRunner starts only after that.
	 */
	private final transient ExecutorService handoff = Executors.newSingleThreadExecutor(r -> new HandoffThreadFactory().newThread(r));

	/**
	 * The tip is asked of the model with the column given as -1 - col, so view column 0 becomes -1
	 * and column 2 becomes -3. JTable passes negative column indices to the model unchanged, so
	 * the text comes from how the model answers those indices.
	 */
	private final JTable libraryTable = new JTable() {
		public String getToolTipText(MouseEvent e) {
			int rowIndex = rowAtPoint(e.getPoint());
			int colIndex = columnAtPoint(e.getPoint());
			Object tt = getValueAt(rowIndex, -1 - colIndex);
			return tt == null ? null : tt.toString();
		}
	};
	/**
	 * Rows for files being converted; dropFile also checks it for duplicates, and the state
	 * updaters refresh its rows.
	 */
	private final QueueTableModel libraryModel = new QueueTableModel(this);
	/**
	 * Rows for pieces being uploaded; registerUpload writes the metadata status into its column
	 * 10.
	 */
	private final QueueTableModel queueModel = new QueueTableModel(this);
	/**
	 * Rows for videos re-queued by recovery; upload state updates refresh them as well.
	 */
	private final RecoverTableModel recoverModel = new RecoverTableModel(this);

	private final JTable queueTable = new JTable() {
		public String getToolTipText(MouseEvent e) {
			int rowIndex = rowAtPoint(e.getPoint());
			int colIndex = columnAtPoint(e.getPoint());
			Object tt = getValueAt(rowIndex, -1 - colIndex);
			return tt == null ? null : tt.toString();
		}
	};
	/**
	 * Starts empty and is handed to every FtpWorker made by conf.create.
	 */
	private final HistoryTableModel completedModel = new HistoryTableModel();
	private final JTable completedTable = new JTable();

	/**
	 * Filled from the saved history when the frame is built; reUpload, the popup menu and the
	 * archive process all read it.
	 */
	private final HistoryTableModel historyModel = new HistoryTableModel(conf.loadHistory());
	private final JTable historyTable = new JTable();

	private final JTable recoverTable = new JTable();

	private final JToolBar toolbar = new JToolBar();

	/**
	 * Icons come from the classpath through getImage, relative to its root.
	 */
	private final ImageIcon loginIcon = new ImageIcon(getImage("img/login.jpg"));
	private final ImageIcon uploadIcon = new ImageIcon(getImage("img/upload.jpg"));
	private final ImageIcon batchIcon = new ImageIcon(getImage("img/batch.png"));
	private final ImageIcon ftpOptionsIcon = new ImageIcon(getImage("img/ftp5.png"));
	private final ImageIcon bitOptionsIcon = new ImageIcon(getImage("img/bitopts.png"));
	private final ImageIcon logoutIcon = new ImageIcon(getImage("img/logout.png"));
	private final ImageIcon aboutIcon = new ImageIcon(getImage("img/about.jpg"));
	private final ImageIcon reUploadIcon = new ImageIcon(getImage("img/reload.jpg"));
	private final ImageIcon recoverIcon = new ImageIcon(getImage("img/recover.png"));
	private final ImageIcon archiveIcon = new ImageIcon(getImage("img/archive.png"));
  
  
	private final JButton loginButton = new JButton(loginIcon);
	private final JButton uploadButton = new JButton(uploadIcon);
	private final JButton batchButton = new JButton(batchIcon);
	private final JButton ftpOptionsButton = new JButton(ftpOptionsIcon);
	private final JButton bitOptionsButton = new JButton(bitOptionsIcon);
	private final JButton aboutButton = new JButton(aboutIcon);
	private final JButton logoutButton = new JButton(logoutIcon);
	private final JButton reUploadButton = new JButton(reUploadIcon);
	private final JButton recoverButton = new JButton(recoverIcon);
	private final JButton archiveButton = new JButton(archiveIcon);

	private final JTabbedPane tabbedPane = new JTabbedPane();

	private final JPanel libraryPanel = new JPanel();
	private final JPanel queuePanel = new JPanel();
	private final JPanel completedPanel = new JPanel();
	private final JPanel historyPanel = new JPanel();
	private final JPanel recoverPanel = new JPanel();


	private final JPanel statusPanel = new JPanel();
	private final JLabel statusLabel = new JLabel();
	private final JLabel clockLabel = new JLabel();
	private final JLabel memoryLabel = new JLabel();

	private final JPopupMenu historyPopupMenu = new JPopupMenu();
	/**
	 * Stays disabled until a history row with a uuid is pressed.
	 */
	private final JMenuItem historyMenuItemReUpload = new JMenuItem("Re-upload selected"); //$NON-NLS-1$

	/**
	 * Null until the first login builds it. It is written on the event thread but read by the
	 * batch and recovery workers, and volatile makes the newest reference visible to them. Most
	 * callers clone it; the recovery runner writes into it directly.
	 */
	private transient volatile UploadConfig uploadSettings;

	private final transient UploaderProperties props;
	private final transient RestClient restClient;

	/**
	 * Field initializers run in the order written, so recoverModel and historyModel above already
	 * exist when these listeners are built.
	 */
	protected final RecoverListener recoverListener=new RecoverListener(this, recoverModel);
	protected final ArchiveListener archiveListener=new ArchiveListener(this, historyModel);
	
	/**
	 * Bound to Ctrl+Alt+D in the constructor; it changes the live Config flag, not the frame's
	 * fDebug snapshot.
	 */
	Action debugOptionFunctionAction = new AbstractAction(){   // create a new Action
		public void actionPerformed(ActionEvent e) {
			int result=0;
			// Debug is switched off before the answer is checked. Cancel or closing the prompt
			// therefore leaves it off, and only OK turns it on.
			result=JOptionPane.showConfirmDialog(null, "This will increase log file size adding debug messages. Are you sure", "Debug Option", JOptionPane.OK_CANCEL_OPTION);	
			Config.setDebug(false);
			Config.updateStatusLine("Debug turned off.");
			if (result != JOptionPane.OK_OPTION)
				return;
			Config.updateStatusLine("Debug turned on.");
			Config.setDebug(true);
			}
	};
	 
	/**
	 * Bound to Ctrl+Alt+T.
	 */
	Action traceOptionFunctionAction = new AbstractAction(){   // create a new Action
		public void actionPerformed(ActionEvent e) {
		int result=0;
		// Trace is switched off before the answer is checked. Cancel or closing the prompt
		// therefore leaves it off, and only OK turns it on.
		result=JOptionPane.showConfirmDialog(null, "This will increase log file size adding stack traces of exceptions. Are you sure", "Debug Option", JOptionPane.OK_CANCEL_OPTION);	
		Config.setTrace(false);
		Config.updateStatusLine("Trace turned off.");
		if (result != JOptionPane.OK_OPTION)
			return;
		Config.updateStatusLine("Trace turned on.");
		Config.setTrace(true);
		}
	};
	
	/**
	 * Bound to Ctrl+Alt+F. As with the other two, tracking is set off first, so only an OK answer
	 * leaves it on.
	 */
	Action trackOptionFunctionAction = new AbstractAction(){   // create a new Action
		public void actionPerformed(ActionEvent e) {
		int result=0;
		result=JOptionPane.showConfirmDialog(null, "This will increase log file size adding FTP tracking information. Are you sure", "Debug Option", JOptionPane.OK_CANCEL_OPTION);	
		Config.setTrack(false);
		Config.updateStatusLine("Track turned off.");
		if (result != JOptionPane.OK_OPTION)
			return;
		Config.updateStatusLine("Track turned on.");
		Config.setTrack(true);
		}
	};
	
	/**
	 * Holds the latest batch runner; each new batch replaces it.
	 */
	protected BatchUploadRunner batchUploadRunner=null;
	/**
	 * ff and imgFile are rewritten by makeBatchVideo for every batch entry, so they hold only the
	 * most recent entry's values.
	 */
	private transient FFMpegUtility ff;
	private File imgFile;
	/**
	 * Also rebuilt by makeBatchVideo for each entry from that entry's FFmpeg utility.
	 */
	protected VideoValidator videoValidator;

	/**
	 * Hooks the status, clock and memory labels into Config, binds the three logging shortcuts,
	 * cleans the media folder, checks the runtime and then builds the toolbar, five tabs, status
	 * bar and drop target. Every action button except about and exit starts disabled; a successful
	 * login enables them.
	 */
	@Autowired
	public UploaderUI(final UploaderProperties props, RestClient restClient) {
		parent=this;
		fEnough=false;
		fIndicate=false;
		this.props = props;
		this.restClient = restClient;

		// From here on Config's status, clock and memory lines are drawn in these labels.
		conf.setStatusUpdater(statusLabel::setText);
		conf.setClockUpdater(clockLabel::setText);
		conf.setMemoryUpdater(memoryLabel::setText);
		loginRetryCount=0;
	
	
		// WHEN_IN_FOCUSED_WINDOW makes the shortcut work whichever component inside the frame has
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control alt D"), "DebugOptionFunction");
		getRootPane().getActionMap().put("DebugOptionFunction", debugOptionFunctionAction);
	
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control alt T"), "TraceOptionFunction");
		getRootPane().getActionMap().put("TraceOptionFunction", traceOptionFunctionAction);
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control alt F"), "TrackOptionFunction");
		getRootPane().getActionMap().put("TrackOptionFunction", trackOptionFunctionAction);
		
		// Runs on every start, before any conversion can write to the media folder.
		conf.cleanMediaFolder();
		
		fEnough=meetsPrerequisites();
		if (fEnough) {
			logger.info("Prerequisites are enough to correctly run uploader.");
		}

		loginButton.setToolTipText("Login"); //$NON-NLS-1$
		// Opens the login dialog, then builds uploadSettings and the session tracker from what was
		// entered, probes the FTP image endpoint and, when a batch bundle is already set, starts
		// the batch.
		loginButton.addActionListener(event -> {

			// Called by ConnectionUI with the user name; it reads the outcome from the
			// LoginController singleton.
			final ConnectionUI connectionUI = new ConnectionUI(this, props.getFtp(), restClient, loggedInUser->{
				String lcStatus=LoginController.getInstance().getStatus();
				logger.info("Login Status: " + lcStatus);
				
				// A failure returns before any button is enabled, so the toolbar stays locked.
				if (lcStatus.equals("failure")){
					++loginRetryCount;
					// The count is checked before the message: failures 1 to 10 each show the
					// error, and the 11th exits at once without one.
					if (loginRetryCount>10)
						System.exit( 0 );
					JOptionPane.showMessageDialog(this, "Invalid Username or Password.", "UploaderUI(401)", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Re-upload stays disabled even after login; it is enabled only by pressing a
				// history row that has a uuid.
				loginButton.setEnabled(false);
				uploadButton.setEnabled(true);
				batchButton.setEnabled(true);
				ftpOptionsButton.setEnabled(true);
				bitOptionsButton.setEnabled(true);
				aboutButton.setEnabled(true);
				logoutButton.setEnabled(true);
				reUploadButton.setEnabled(false);
				recoverButton.setEnabled(true);
				archiveButton.setEnabled(true);
				String loginAppDomain=LoginController.getInstance().getAppDomain();
				String loginTitle = "BelmeVik Uploader - " + loggedInUser + " - " + loginAppDomain;
				setTitle(loginTitle);	
	
			});
			// Everything below reads the dialog's results once setVisible returns.
			connectionUI.setVisible(true);
			FtpInfo ftp=connectionUI.getFtpInfo();
			if (ftp==null)
				JOptionPane.showMessageDialog(this, "Connection failed. Please check the error log.", "UploaderUI(407)", JOptionPane.ERROR_MESSAGE);
			
			final LoginController loginController = connectionUI.getLoginController();
			if (loginController == null)
				JOptionPane.showMessageDialog(this, "Connection failed. Please check the error log.", "UploaderUI(415)", JOptionPane.ERROR_MESSAGE);
			else {
				this.loginController=loginController;
				String appDomain=loginController.getAppDomain();
				String user=loginController.getUser();
					String title = "BelmeVik Uploader - " + user + " - " + appDomain;
				setTitle(title);
			}
			
			// The master settings that every later clone is made from: upload button, drops, batch
			// entries and re-uploads.
			uploadSettings = new UploadConfig(
					props.getFtp(),
					connectionUI.getFtpInfo(),
					connectionUI.getLogin(),
					connectionUI.getPwd()
					);
			
			String username=connectionUI.getLogin();
			String password=connectionUI.getPwd();
			// A tracker for the logged-in account, set on the frame and on the master settings.
			uploadTracker = new UploadTracker(username, password);
			uploadSettings.setUploadTracker(uploadTracker);
						
			// Disposed only after the login, password and FTP info have been read.
			connectionUI.dispose();

			// The FTP probe uses the image endpoint and looks for readme.txt in its upload path.
			EndPoint endPoint=uploadSettings.getImage();
			String fileName="readme.txt"; //$NON-NLS-1$
        	
			FTPUtility ftpUtil=new FTPUtility(endPoint.getHost(),
					uploadSettings.getFtp().getPort(),
					 endPoint.getUsername(),
					 endPoint.getPassword(),
					 uploadSettings.getEmail(),
					 Optional.empty()
					);
        	
		
			String destDir=endPoint.getUploadPath();
			File readmeFile=new File(fileName);
			long readmeSize=0;
			String message=""; //$NON-NLS-1$
			// A failed connect only shows and logs the error; the size check below still runs.
			try {
				ftpUtil.connect();
			}
			catch (FTPException ftpException)
			{
				message=ftpException.getMessage();
				JOptionPane.showMessageDialog(this, message, "FTP Port Issue", JOptionPane.ERROR_MESSAGE);
				logger.error(message);
			}
			catch (InterruptedException interruptedException)
			{

				message=interruptedException.getMessage();
				JOptionPane.showMessageDialog(this, message, "FTP Port Issue", JOptionPane.ERROR_MESSAGE);
				logger.error(message);
			}
			try {
				// A size above 0 gives "FTP Port Access Confirmed" and 0 gives "FTP Port Tested".
				// A negative size first gets the second text, then replaces it with the utility's
				// own message and shows it as a blocked port.
				readmeSize=ftpUtil.listFileSize(destDir, readmeFile);
				if (readmeSize>0) 
					message="FTP Port Access Confirmed"; //$NON-NLS-1$
				else 
					message="FTP Port Tested"; //$NON-NLS-1$
				if (readmeSize<0) {
					Config.updateStatusLine("Make sure FTP is not blocked by firewall or antivirus.");
					message=ftpUtil.getMessage();
					logger.info("FTP port not accessible");
					JOptionPane.showMessageDialog(this, message, "FTP Port Blocked?", JOptionPane.ERROR_MESSAGE);
				}
				logger.info(message);
				
			}
			catch (IOException ftpIoException) {
				message=ftpIoException.getMessage();
				JOptionPane.showMessageDialog(this, message, "FTP Port Issue", JOptionPane.ERROR_MESSAGE);
				logger.error(message);
			}
			

			// The bundle is global; one set before login, as well as one stored by batchUpload,
			// starts a batch right after login.
			CommandBundle commandBundle=Uploader.getCommandBundle();
	
			boolean batchMode=commandBundle.isBatchMode();
			if (batchMode){
				this.batchUploadRunner=new BatchUploadRunner(parent, libraryModel, commandBundle);
				this.batchUploadRunner.execute();
			}
		});
		
		


		uploadButton.setToolTipText("Upload a file"); //$NON-NLS-1$
		uploadButton.setEnabled(false);
		uploadButton.addActionListener(event ->{
			
			// The dialog edits a clone, so cancelling leaves the master settings untouched; the
			// accepted result is copied once more before update() uses it.
			final FileUploadUI uploadFileUI = new FileUploadUI(this, uploadSettings.clone(), Optional.empty(), false);
			if (uploadFileUI.isValid()) {
				UploadConfig uploadConversion = uploadFileUI.getUploadSettings();
				update(uploadConversion.copyInstance());
			}
			
			uploadFileUI.dispose();
		});

		ftpOptionsButton.setToolTipText("FTP Options"); //$NON-NLS-1$
		ftpOptionsButton.setEnabled(false);
		ftpOptionsButton.addActionListener(event ->{
			final FtpOptionsUI ftpOptionsUI = new FtpOptionsUI(getFrame(), true);
			ftpOptionsUI.setVisible(true);
			ftpOptionsUI.dispose();
		});
		
		bitOptionsButton.setToolTipText("Bitrate Options"); //$NON-NLS-1$
		bitOptionsButton.setEnabled(false);
		bitOptionsButton.addActionListener(event ->{
			// Bitrate options are shown as a dialog owned by this frame.
			bitOptsEvent(event);
		});

		aboutButton.setToolTipText("About Application"); //$NON-NLS-1$
		aboutButton.setEnabled(true);
		aboutButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				try {
					final AboutUI dialog = new AboutUI();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setLocationRelativeTo(parent);
					dialog.setVisible(true);
				} catch (Exception e) {
					logger.info(e.getMessage());
					Config conf=Config.instance();
					if (conf.isTrace()) {
						e.printStackTrace();
						}
				}
			}
		});

		logoutButton.setToolTipText("Exit"); //$NON-NLS-1$
		logoutButton.setEnabled(true);
		// result starts at 0, which is JOptionPane.OK_OPTION, so with nothing pending the app
		// exits without asking. With pending work, OK (0) exits, while Cancel (2) or closing the
		// prompt (-1) keeps the app running.
		logoutButton.addActionListener(event ->{
			int result=0;
			// The flag is set before the prompt and set back to false when the user stays.
			setNormalShutdown(true);
			
			if (Config.conversionsPending()>0 ||
					Config.uploadsPending()>0 ) {
				logger.info("Detected pending conversion/uploads."); //$NON-NLS-1$
				result=JOptionPane.showConfirmDialog(null, "There are pending conversions/uploads. Are you sure", "Exit", JOptionPane.OK_CANCEL_OPTION);
			}
			if (result==JOptionPane.OK_OPTION) {
				logger.info("Terminated by user.");
				logger.info(Constants.DISCONNECTED);
				System.exit( 0 );
				}
			else
				setNormalShutdown(false);
		});

		batchButton.setToolTipText("Batch folder upload"); //$NON-NLS-1$
		batchButton.setEnabled(false);
		// batchUpload shows the batch dialog and may start a runner.
		batchButton.addActionListener(this::batchUpload);
		
		reUploadButton.setToolTipText("Re-upload selected file"); //$NON-NLS-1$
		reUploadButton.setEnabled(false);
		// The toolbar button and the history popup item share reUpload, which reads the selected
		// history row.
		reUploadButton.addActionListener(this::reUpload);
		
		recoverButton.setToolTipText("Recover encoded video"); //$NON-NLS-1$
		recoverButton.setEnabled(false);
		// Each press makes a new VideoRecoveryRunner.
		recoverButton.addActionListener(recoverListener);
		
		archiveButton.setToolTipText("Archive encoded videos"); //$NON-NLS-1$
		archiveButton.setEnabled(false);
		archiveButton.addActionListener(archiveListener);

		toolbar.add(loginButton);
		toolbar.addSeparator();
		toolbar.add(uploadButton);
		toolbar.add(batchButton);
		toolbar.add(reUploadButton);
		toolbar.add(recoverButton);
		toolbar.add(archiveButton);
		toolbar.addSeparator();
		toolbar.add(ftpOptionsButton);
		toolbar.add(bitOptionsButton);
		toolbar.addSeparator();
		toolbar.add(aboutButton);
		toolbar.add(logoutButton);

		libraryTable.setRowHeight(48);
		libraryTable.setModel(libraryModel);
		// The model puts a ready-made Component in column 0, and the renderer returns it as is.
		libraryTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					return (Component) value;
				}
			});
		// Found by column name, so the model needs a column whose identifier is "Status".
		libraryTable.getColumn("Status").setCellRenderer(new ProgressCellRender());

		queueTable.setRowHeight(48);
		queueTable.setModel(queueModel);
		queueTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					return (Component) value;
				}
			});
		queueTable.getColumn("Status").setCellRenderer(new ProgressCellRender());

		// Completed and history rows hold only text, hence the smaller row height than the 48 used
		// for the tables with component cells.
		completedTable.setRowHeight(24);
		completedTable.setModel(completedModel);

		historyTable.setRowHeight(24);
		historyTable.setModel(historyModel);
		
		recoverTable.setRowHeight(48);
		recoverTable.setModel(recoverModel);
		recoverTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				return (Component) value;
			}
		});
		libraryPanel.setLayout(new BorderLayout());
		queuePanel.setLayout(new BorderLayout());
		completedPanel.setLayout(new BorderLayout());
		historyPanel.setLayout(new BorderLayout());
		recoverPanel.setLayout(new BorderLayout());
		

		tabbedPane.addTab("Media Library", libraryPanel);
		tabbedPane.addTab("Upload", queuePanel);
		tabbedPane.addTab("Completed", completedPanel);
		tabbedPane.addTab("History", historyPanel);
		tabbedPane.addTab("Recovery", recoverPanel);

		libraryPanel.add(new JScrollPane(libraryTable));
		queuePanel.add(new JScrollPane(queueTable));
		completedPanel.add(new JScrollPane(completedTable));
		historyPanel.add(new JScrollPane(historyTable));
		recoverPanel.add(new JScrollPane(recoverTable));

		statusPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

		// Only the Media Library tab accepts drops; DTListener filters and handles them.
		DropTarget dt = new DropTarget(libraryPanel, new DTListener());
		libraryPanel.setDropTarget(dt);



		// Closing the window exits directly, without the pending-work prompt that the exit button
		// shows.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		setLayout(new BorderLayout());

		add(toolbar, BorderLayout.NORTH);
		add(tabbedPane);
		add(statusPanel, BorderLayout.SOUTH);
		
		statusPanel.setPreferredSize(new Dimension(getWidth(), 40));
		statusPanel.setLayout(new BoxLayout(statusPanel,BoxLayout.X_AXIS));
		statusLabel.setHorizontalAlignment(JLabel.LEFT);
		statusPanel.add(statusLabel);
		statusPanel.add(clockLabel);
		statusPanel.add(memoryLabel);

		historyPopupMenu.add(historyMenuItemReUpload);
		historyMenuItemReUpload.addActionListener(this::reUpload);
		historyMenuItemReUpload.setEnabled(false);

		historyTable.setComponentPopupMenu(historyPopupMenu);
		// Pressing a row selects it and enables re-upload only when that row has a uuid.
		historyTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				Point point = event.getPoint();
				int currentRow = historyTable.rowAtPoint(point);

				HistoryData hd = historyModel.getRow(currentRow);
				// StringUtils.isEmpty is true for null and for "", so both leave re-upload
				// disabled.
				boolean enabled = !StringUtils.isEmpty(hd.getUuid());

				reUploadButton.setEnabled(enabled);
				historyMenuItemReUpload.setEnabled(enabled);

				// The selection is made here because reUpload reads getSelectedRow, so a
				// right-click popup acts on the row under the mouse.
				historyTable.setRowSelectionInterval(currentRow, currentRow);
			}
		});

		
		setLocationRelativeTo(null);
		setTitle(Constants.APP_NAME);
		
		// pack() applies the preferred 1024 by 768 within these limits; the frame is centred again
		// afterwards because pack changes its size.
		setMinimumSize(new Dimension(640, 480));
		setMaximumSize(new Dimension(1280, 720));
		
		setPreferredSize(new Dimension(1024,768));
		pack();
		setLocationRelativeTo(null);
		
	}
	
	/**
	 * Runs a batch folder on a SwingWorker thread: each entry is prepared by makeBatchVideo and
	 * sent down the audio or the video path, while progress drives a non-modal dialog through the
	 * listener below.
	 */
	protected class BatchUploadRunner extends SwingWorker<Boolean, Long> {
		
		protected CommandBundle commandBundle;
		BatchUploadProgressDialog progressDialog=null;
		Frame parent;
		BatchVideoUploadListener batchVideoUploadListener;
		QueueTableModel libraryModel;
		int nVideos;
		
		/**
		 * Turns a percentage back into a video number: with 7 videos, 43 gives 43 * 0.01 * 7 =
		 * 3.01, which rounds to 3.
		 */
		public long makeVideoIndex(long lValue) {
			double dValue=lValue;
			double dNumber=this.nVideos;
			double dIndex=dValue * 0.01 * dNumber;
			long index=(long) (dIndex + 0.5);
			return index;
		}
	
		/**
		 * SwingWorker delivers property changes on the event thread, and it may merge quick
		 * progress updates, so some video numbers can be skipped in the dialog.
		 */
		public class BatchVideoUploadListener implements  PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("progress")) {
					progressDialog.setCurrentVideo(makeVideoIndex(getProgress()));
				}
			}
		}
		
		/**
		 * The listener is added here, before execute(), so no progress event is missed.
		 */
		BatchUploadRunner (Frame parent, QueueTableModel libraryModel, CommandBundle commandBundle) {
			this.progressDialog=null;
			this.parent=null;
			this.batchVideoUploadListener=new BatchVideoUploadListener();
			this.libraryModel=null;
			this.commandBundle=null;
			
			this.parent=parent;
			this.libraryModel=libraryModel;
			this.commandBundle=commandBundle;
			this.nVideos=0;
			
			this.addPropertyChangeListener(this.batchVideoUploadListener);
			
			this.progressDialog=new BatchUploadProgressDialog(parent, false);
			
		}
		
		@Override
		protected Boolean doInBackground() {
			Boolean fReturn= new Boolean(this.doBatchUpload(this.commandBundle));
			return fReturn;
		}
				
		/**
		 * Percentage of entries reached, rounded: index 3 of 7 gives 42.86, which becomes 43.
		 * Since index never passes n, the value stays within the 0 to 100 that setProgress allows.
		 */
		protected int makeProgressIncrement(int index, int n) {
			double dIndex=index;
			double dNumber=n;
			double dProgress=dIndex/dNumber * 100.0;
			int iProgress=(int) (dProgress + 0.5);
			return iProgress;
		}
		
		/**
		 * Lists the entries, then for each one sets progress, builds its settings and queues its
		 * work. It returns after the last entry has been queued, not when the conversions or
		 * uploads finish.
		 */
		protected boolean doBatchUpload(CommandBundle commandBundle) {
			
			this.progressDialog.setLocationRelativeTo(this.parent);
			this.progressDialog.setVisible(true);
			
			ArrayList<String> videos=null;
			BatchVideoAnswer batchVideoAnswer=null;
			UploadConfig uploadConversion=null;
			boolean fCopied=false;
			boolean fAudio=false;
					
			videos=commandBundle.listVideos();
			int nVideos=videos.size();
			// Stored on the runner so makeVideoIndex can scale progress back to a video number.
			this.nVideos=nVideos;
			
			logger.info("Batch Upload of Videos-- count=" + new Integer(nVideos));
			
			this.progressDialog.setProgressTitle(nVideos);
			this.progressDialog.setTotalVideos(nVideos);
			
			int iProgress=0;
			this.setProgress(iProgress);
			
			int index=0;
			
			for (int i=0; i < nVideos; i++) {
				index=i+1;
				// Progress is set before the entry is worked on, so the dialog shows the 1-based
				// number of the entry now being prepared.
				iProgress=this.makeProgressIncrement(index, nVideos);
				this.setProgress(iProgress);
				String video=videos.get(i);
				logger.info(video);
				
				// A null answer means no thumbnail or a failed probe; the entry is logged and
				// skipped.
				batchVideoAnswer=makeBatchVideo(commandBundle, video);
				if (batchVideoAnswer==null) {
					logger.info("ERROR-- Video not processable: " + video);
					continue;
				}
				uploadConversion=batchVideoAnswer.getUploadConfig();
				fCopied=batchVideoAnswer.isCopied();
				fAudio=batchVideoAnswer.isAudio();
				String sCopied=fCopied ? "media copied" : "media not copied" ;
				String sAudio=fAudio ? "media is audio" : "media is video" ;
				String sNotice= new StringBuilder().append("Batch video made ").append(video).append(" ").append(sCopied).append(" ").append(sAudio).toString();
				logger.info(sNotice);
			
				if (uploadConversion==null) {
						logger.info("ERROR-- Video not processable: " + video);
				}
				else {
					
					logger.info("Note-- Video processing: " + video);
					
					// A copy of its own, so the per-file settings changed below do not reach the
					// answer's object.
					UploadConfig convertionSettings=uploadConversion.copyInstance();
					convertionSettings.setSourceFile(convertionSettings.getMediaFile());
					// Conversion progress goes into the conversion state, while the aux provider
					// shows the upload state beside it.
					convertionSettings.setStateUpdater(convertionSettings::setConversionState);
			 		convertionSettings.setAuxStateProvider(convertionSettings::getUploadState);

			 		showWaitCursor();
			 		// This is the frame's snapshot flag, so a debug toggle made after startup does
			 		// not change this logging.
			 		if (fDebug)
			 			convertionSettings.showBasicAttributes();
			 		// A tracker of this file's own, not the frame's, which other uploads also set.
			 		UploadTracker uploadTracker=UploadTrackerFactory.createUploadTracker(convertionSettings);
			 		convertionSettings.setUploadTracker(uploadTracker);
			 		// Audio skips conversion, so the tracker is moved through its encoding steps
			 		// here.
			 		if (fAudio) {
			 			this.updateAudioTrackerSteps(uploadTracker, batchVideoAnswer);
			 		}
			 		showNormalCursor();
			 		
					// One queue per file: ConversionRunner fills it and HandoffRunner drains it.
					BlockingQueue<Optional<ClassifiedFile>> transcoded=new LinkedBlockingQueue<Optional<ClassifiedFile>>();
					UploadConfig uploadConfig = convertionSettings.clone();
					uploadConfig.setUploadTracker(uploadTracker);

					// Each upload state change is stored on the conversion settings, and the
					// file's library and recovery rows are refreshed.
					uploadConfig.setStateUpdater(s -> {
						convertionSettings.setUploadState(s);
						libraryModel.updateStatus(uploadConfig.getSourceFile());
						recoverModel.updateStatus(uploadConfig.getSourceFile());
					});
					
					uploadConfig.setAuxStateProvider(() -> null);
					libraryModel.setIndicate(true);
					libraryModel.addFile(convertionSettings, convertionSettings.getMediaFile(), 1, " Finalizing conversion..."); //$NON-NLS-1$
					// Paired with a Config.conversionDone call: at once in doAudioUpload, or from
					// ConversionRunner once encoding ends.
					Config.conversionAdded();
					
					if (convertionSettings.isAudio()) {
						doAudioUpload(convertionSettings, uploadConfig);
						}
					else {
						// The number of profiles is the number of upload pieces expected, and
						// HandoffRunner uses it as its total.
						List<ProfileData> profiles = props.getConversionConfig().getConversionProfiles(conf.getConversionProfileId());
						uploadConfig.setPendingUploads(profiles.size());
				 		handoff.execute(new HandoffRunner(convertionSettings, profiles, transcoded, libraryModel, uploadConfig));
						converter.execute(new ConversionRunner(convertionSettings, profiles, transcoded, libraryModel, uploadConfig));
					 	}
				}
			}
			// Closed as soon as every entry has been queued; conversions and uploads go on in the
			// background.
			this.progressDialog.dispose();
			return true;
					
		}
			
		/**
		 * Sends one batch audio file without conversion: it copies the source into the media
		 * folder under a generated name, points the upload at the media-folder copy, records the
		 * tracker fields and queues a single upload. It always returns true; failures are only
		 * logged and shown.
		 */
		private boolean doAudioUpload(UploadConfig convertionSettings,
				UploadConfig uploadConfig) {
			
			// Read live here, so the Ctrl+Alt toggles apply.
			boolean fDebug = Config.isDebug();
			boolean fTrace = Config.isTrace();
			boolean fTrack = Config.isTrack();
			
			if (fTrack) {
				logger.info("doAudioUploade(convertionSettings,uploadConfig)");
				convertionSettings.showBasicAttributes();
				uploadConfig.showBasicAttributes();
			}
			
			String note="";
			UploadTracker uploadTracker=uploadConfig.getUploadTracker();
			// Balances the conversionAdded made by the caller, since audio never reaches a
			// converter.
			Config.conversionDone();
			uploadConfig.setPendingUploads(1);
			String mediaFolder=Config.getMediaFolder();
			File sourceFile=convertionSettings.getSourceFile();
			String duration=convertionSettings.getDuration();
			
			if (fDebug)
				logger.info("method: update, information for audio file.");
			if (fDebug)
				logger.info("duration: " + duration);
			
			if (fDebug)
				logger.info("Basic Attributes for uploadConfig");
			if (fDebug)
				uploadConfig.showBasicAttributes();
			
			// The target name is built from the settings with an ".mp3" suffix and becomes the
			// tracker's video file.
			Optional<String> opfn=Optional.of(uploadConfig.getFileName(Optional.of(".mp3"), OptionalInt.empty()));
			Optional<String> opext=Optional.empty();
			String fn = UploadConfig.makeFileName(opfn, opext);
			ClassifiedFile dst=UploadConfig.createMediaFile(fn, "");
			// Class 1 is the class HandoffRunner uploads; the file is set to it here the same way.
			dst.setClassification(1);
			String targetMediaName=dst.getName();
			uploadTracker.setVideoFile(targetMediaName);
			// With reupload set, registerUpload uses the tracker's video file name rather than the
			// name the FTP worker reports.
			uploadTracker.setReupload(true);
			File targetAudioFile=null;
			
			try {
				uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
						
				
				MultiMediaCopy multiMediaCopy=new MultiMediaCopy(mediaFolder);
				// The copy runs on the calling thread; on failure the tracker stays at the
				// encoding step, and the upload below still goes ahead.
				boolean fCopied=multiMediaCopy.doInForeground(sourceFile,targetMediaName);
				
				if (!fCopied) {
					logger.error("MultiMediaCopy Failed.  source :"+ sourceFile.getAbsolutePath() + " target: "+ multiMediaCopy.getTargetFile().getAbsolutePath());
					}
				else {
									
					targetAudioFile=multiMediaCopy.getTargetFile();
					
					if (fDebug)
						logger.info("MultiMediaCopy Success.  source :"+ sourceFile.getAbsolutePath() + " target: "+ multiMediaCopy.getTargetFile().getAbsolutePath());
					
					uploadTracker.trackVideo(UploadTracker.STEP_ENCODED);
					
				}
				
				}
							
			catch (Exception ex) {
								note="Encountered expection before mp3 upload: " + ex.getMessage();
								if (fTrace)
									ex.printStackTrace();
								if (fDebug)
									logger.info(note);
								JOptionPane.showMessageDialog(this.parent, note, "UploaderUI(1450)", JOptionPane.ERROR_MESSAGE);
			}
			
		
		// The upload uses the path MultiMediaCopy gives for dst, not the source file.
		String mediaAudioPath=MultiMediaCopy.newMediaAudioPath(dst);
		ClassifiedFile mediaAudioFile=new ClassifiedFile(mediaAudioPath);
		mediaAudioFile.setClassification(1);
		uploadConfig.setMediaFile(mediaAudioFile);
	
		uploadTracker.setVideoFile(targetMediaName);
	    String targetThumbnail = MultiMediaCopy.newMusicThumbnailPath(mediaAudioFile);
		
		uploadTracker.setTargetThumbnail(new File(targetThumbnail).getName());
		uploadTracker.setDuration(duration);
		
		
		if (fDebug) {
			logger.info("Preparing to update audio...");
			logger.info("uploadConfig...");
			uploadConfig.showBasicAttributes();
			logger.info(uploadConfig.getUploadTracker().showAll());
			logger.info("uploadTracker...");
			logger.info(uploadTracker.showAll());
		}
		
		try {
			uploadTracker.setVideoFile(targetMediaName);
			// Any exception here is shown in a dialog owned by the batch's parent frame.
			uploadTracker.encodedVideo();
		}
				
		catch (Exception ex) {
			note="Encountered expection before mp3 upload: " + ex.getMessage();
					if (fTrace)
						ex.printStackTrace();
					if (fDebug)
						logger.info(note);
					JOptionPane.showMessageDialog(this.parent, note, "UploaderUI(1450)", JOptionPane.ERROR_MESSAGE);
		}
		
		// Uploaded as piece 1 of 1, so its queue row starts as "Connecting".
		upload(uploadConfig, uploadConfig.getMediaFile(), 1, 1);
		
	
		return true;
		}

		
	
		/**
		 * Builds settings for one batch entry from a clone of the login settings. A path ending in
		 * ".mp3" (case-sensitive) marks audio, which gets a default audio thumbnail and is copied
		 * into the media folder. Video gets its thumbnail from FFmpeg. Returns null when no
		 * thumbnail is made or making it or the properties fails.
		 */
		protected BatchVideoAnswer makeBatchVideo(CommandBundle commandBundle, String video) {
			
			boolean fDebug=Config.isDebug();
			
			
			// Without a login there are no master settings, and the whole app exits.
			if (uploadSettings==null){
					logger.error("makeBatchVideo: uploadSettings is NULL");
					System.exit(0);
				}
			UploadConfig uploadConversion=uploadSettings.clone();
			if (uploadConversion==null){
				logger.error("makeBatchVideo: uploadConversion is NULL");
				System.exit(0);
			}
						
			MultiMediaThumbnail thumbnail=null;
			MultiMediaCopy copy=null;
			String duration="";
			String properties="";
			String mediaFolder=Config.getMediaFolder();
			boolean fAudio=false;
			boolean fCopied=false;
			String mediaPath="";
	
			// The bundle maps the batch entry name to a full path.
			mediaPath=commandBundle.getMediaPath(video);
			if (fDebug)
				logger.info("found media path: " + mediaPath);
			fAudio=mediaPath.endsWith(".mp3");
			
			ClassifiedFile mediaFile=new ClassifiedFile(mediaPath);
					
			try {
					// The utility probes this file for thumbnail, duration and properties in both
					// cases; audio only takes its thumbnail from MultiMediaThumbnail.
					ff=new FFMpegUtility(mediaFile);
					if (fAudio) {
						thumbnail=new MultiMediaThumbnail(uploadConversion);
				 		imgFile=thumbnail.makeDefaultAudioThumbnail();
				 		
					}
					else {
			 			imgFile=ff.getThumbnail();
						   
						  }
					// No thumbnail means the entry is skipped.
					if (imgFile == null)
						return null;
					if (fDebug)
						logger.info("batch thumbnail generation: " + imgFile.getAbsolutePath());
					duration=ff.getDuration();
					properties=ff.getProperties();
					if (fDebug)
						logger.info("****properties from FrameGrabber: " + properties);
		            videoValidator=new VideoValidator(ff);

				}
					
				catch (NullPointerException fge) {
					logger.info("FrameGrabber exception caught!",fge);
					return null;
					}
				catch (IllegalArgumentException iae) {
					logger.info("Failure making img/props - " + iae.getMessage());
					return null;
				}
						
				String fileType = fAudio ? "audio" : "video";
		 		uploadConversion.setImageFile(imgFile);
				uploadConversion.setFileType(fileType);
				uploadConversion.setMediaFile(mediaFile);
				uploadConversion.setDuration(duration);
				uploadConversion.setProperties(properties);
			
				// The batch entry name becomes the title, and the media path becomes the
				// description.
				uploadConversion.setTitle(video);
				String description= new StringBuilder().append(properties).append(" ").append(commandBundle.getBatchPath()).toString();
				uploadConversion.setDescription(mediaPath);
			
				if (fDebug)
					uploadConversion.showBasicAttributes();
			
				fCopied=false;
				
				// Audio is copied into the media folder under its own file name; a failed copy is
				// only logged, and the answer then reports it as not copied.
				if (fAudio) {
					
					if (fDebug)
						logger.info("Preparing audio file...");
					File sourceMedia=new File(mediaPath);		 	
					if (fDebug)
						logger.info("source media: " + sourceMedia.getAbsolutePath());
					String targetName=sourceMedia.getName();
					if (fDebug)
						logger.info("target name: " + targetName);
					copy=new MultiMediaCopy(mediaFolder);
					fCopied=copy.doInForeground(sourceMedia, targetName);
					if (fCopied) {
						File targetFile=copy.getTargetFile();
						if (fDebug)
							logger.info("target file: " + targetFile.getAbsolutePath());
						mediaPath=targetFile.getAbsolutePath();
					 	if (fDebug)
					 		logger.info("new media path: " + mediaPath);
					 	}
					else {
						logger.info("Could not copy media - " +  mediaPath);
						}
					}
		
				BatchVideoAnswer batchVideoAnswer=new BatchVideoAnswer(fCopied,fAudio, uploadConversion);
				return batchVideoAnswer;
			}
	
	/**
	 * Moves a batch audio tracker to the encoding step, and to the encoded step too when the copy
	 * succeeded. It returns false on the first IOException; a null tracker exits the app.
	 */
	protected boolean updateAudioTrackerSteps(UploadTracker uploadTracker, BatchVideoAnswer batchVideoAnswer) {
		UploadConfig uploadConfig=null;
		boolean fCopied=false;
		boolean fAudio=false;
	
		uploadConfig=batchVideoAnswer.getUploadConfig();
		fCopied=batchVideoAnswer.isCopied();
		fAudio=batchVideoAnswer.isAudio();
				
		
		try {
			if (uploadTracker==null){
				logger.info("The audio upload tracker has not been constructed!");
				System.exit(0);
			}
			uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
		}
		catch (IOException ioex) {
			logger.error(ioex.getMessage());
			ioex.printStackTrace();
			return false;
		}
		if (fCopied) {
			try {
				uploadTracker.trackVideo(UploadTracker.STEP_ENCODED);
			}
			catch (IOException ioex) { 
				logger.error(ioex.getMessage());
				ioex.printStackTrace();
				return false;
			}
		}
		return true;
		}
	}
	
	/**
	 * Bitrate dialog is created, shown, then disposed once setVisible returns.
	 */
	private void bitOptsEvent(ActionEvent e) {
	final BitOptionsUI bitOptionsUI = new BitOptionsUI(getFrame(), true);
	bitOptionsUI.setVisible(true);
	bitOptionsUI.dispose();
	}
	
	/**
	 * Examples: "1.8.0_181-b13" gives prefix "1.8" and build 181, so it passes; "1.8.0_161-b12"
	 * fails on build 161; "1.7.0_80-b15" fails as 1.7; "11.0.2+9" gives 11.0, but it has no
	 * underscore and so fails; "10.0.1+10" passes on the "10." prefix.
	 */
	public static boolean meetsPrerequisites() {
		/*
		Checks the current Java runtime: 9.0 and 10 runtimes are accepted,
		otherwise 1.8 with build 172 or later is required.
		*/
		Properties sysProps = System.getProperties();
        String runtimeName = sysProps.getProperty("java.runtime.name");
        String runtimeVersion = sysProps.getProperty("java.runtime.version");
        // A version shorter than three characters has no prefix to test.
        if (runtimeVersion.length() < 3)
        	return false;
        String runtimeMsg=runtimeName + ": " + runtimeVersion;
        logger.info(runtimeMsg);
        // Only the first three characters are compared, so "10.0.2" and "10.0.1" are treated
        // alike.
        String versionNumber=runtimeVersion.substring(0, 3);
        // The first releases of 9 and 10 are "9+181" and "10+46".
        if (versionNumber.compareTo("10.")==0 || versionNumber.compareTo("10+")==0)
        	return true;  
        if (versionNumber.compareTo("9.0")==0 || versionNumber.startsWith("9+"))
        	return true;
        // Any other prefix that is no number, such as "11+" of "11+28", is not accepted.
        if (!versionNumber.matches("\\d+\\.\\d*"))
        	return false;
        // The prefix is known here to be digits, a dot and perhaps digits, so Double.valueOf can
        // parse it.
        double version=Double.valueOf(versionNumber);
        if (version < 1.8 ) {
        	logger.error("Java runtime environment 1.8 or greater is required.");
        	return false;
        }
        else {
        	int indexUnderscore=runtimeVersion.indexOf("_");
        	if (indexUnderscore < 0)
        		return false;
        	int indexHyphen=runtimeVersion.indexOf("-");
        	if (indexHyphen < 0) 
        		return false;
        	// The build is the text between the first underscore and the first hyphen:
        	// "1.8.0_172-b11" gives 172.
        	String sBuild=runtimeVersion.substring(indexUnderscore + 1, indexHyphen);
        	int build=Integer.valueOf(sBuild);
        	if (build < 172) {
        		logger.error("Java runtime environment 1.8.0_172-b11 is required.");
        		return false;
        	}
        }
       
        
        return true;
	}

	/**
	 * Shows the batch dialog, then stores its bundle globally.
	 */
	private void batchUpload(ActionEvent e) {
		boolean fDebug=Config.isDebug();
		BatchVideoJDialog batchDialog = new BatchVideoJDialog(this, true);
		batchDialog.setLocationRelativeTo(this);
		
		// Disabled before the dialog opens, so a second batch cannot be started from the button
		// while this one is set up.
		this.batchButton.setEnabled(false);
		
		// Everything below reads the dialog's bundle once setVisible returns.
		batchDialog.setVisible(true);
	
		CommandBundle commandBundle=batchDialog.getCommandBundle();
		if (fDebug)
				logger.info("Command Bundle Initialized--");
		if (fDebug)
				logger.info(commandBundle.toString());
		// Stored globally so the login listener can pick the same bundle up; it is then read back
		// from there.
		Uploader.setCommandBundle(commandBundle);
		commandBundle=Uploader.getCommandBundle();
		if (fDebug)
				logger.info("Command Bundle Created--");
		if (fDebug)
				logger.info(commandBundle.toString());
		
		boolean batchMode=commandBundle.isBatchMode();
		// Only a bundle in batch mode starts a runner; each start replaces batchUploadRunner.
		if (batchMode){
			batchUploadRunner=new BatchUploadRunner(parent, this.libraryModel, commandBundle);
			batchUploadRunner.execute();
		}
	}
	/**
	 * Re-uploads the selected history entry: it checks that the entry's media, its thumbnail and
	 * every piece sharing its uuid are still on disk, lets the user edit title, description and
	 * files, asks before overwriting a same-size remote file, sets up a tracker and queues every
	 * piece.
	 */
	private void reUpload(ActionEvent e) {
		boolean fDebug = Config.isDebug();
		// Row selected by the mouse listener on the history table, or by the user.
		int selected = historyTable.getSelectedRow();
		logger.debug("Re-upload: {}", selected); //$NON-NLS-1$
		HistoryData hd = historyModel.getRow(selected);
		if (hd == null) {
			JOptionPane.showMessageDialog(this, "Could not access history data.", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		String videoPath = hd.getFile();
		if (videoPath == null) {
			JOptionPane.showMessageDialog(this, "Could not find video.", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		String thumbnailPath=hd.getThumbnail();
		if (thumbnailPath==null){
			JOptionPane.showMessageDialog(this, "Could not find thumbnail.", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		String title=hd.getTitle();
		String description=hd.getDescription();
		
		String mediaFileName=hd.getFile();
		ClassifiedFile mediaFile=new ClassifiedFile(mediaFileName);
		
		String thumbnailFileName=hd.getThumbnail();
		File imgFile=new File(thumbnailFileName);
		
		if (fDebug) {
			logger.info("Checking prerequisite files for reupload-");
			logger.info("title: " + title);
			logger.info("description: " + description);
			logger.info("media file name: " + mediaFileName);
			logger.info("thumbnail file name: " + thumbnailFileName);
			logger.info("media File: " +mediaFile.getAbsolutePath());
			logger.info("img File: " + imgFile.getAbsolutePath());
		}
		
		
		// Each check shows its own dialog, so only the first missing file is reported.
		if (!checkLocalFile(hd.getFile()))
			return;
		if (!checkLocalFile(hd.getThumbnail()))
			return;
		
		// All history rows sharing this uuid are the pieces of one upload; anyMatch stops at the
		// first missing one.
		List<HistoryData> list = historyModel.getRows(hd.getUuid());
		if (list.stream().anyMatch(item -> !checkLocalFile(item.getFile()))) {
			return;
		}
		
		if (fDebug)
			logger.info("Creating upload configuration...");
		
		// A clone filled from the history row and given a new random uuid, so the re-upload is a
		// new entry, apart from the old one.
		UploadConfig uploadConfig=uploadSettings.clone();
		
		//Begin populating upload config with history data. 
		FileUploadUI.fill(hd,uploadConfig);  
		uploadConfig.setUuid(UUID.randomUUID().toString());
		
		if (fDebug)
			uploadConfig.showBasicAttributes();
		
		String plainDescription=ReUploadUI.plainTextFilter(description);
		// The dialog gets a separate clone of its own; only the four fields read back below reach
		// uploadConfig.
		ReUploadUI reuploadFileUI = new ReUploadUI(this, uploadSettings.clone(), Optional.empty(), false);
		
		reuploadFileUI.setTitle(title);
		reuploadFileUI.setDescription(plainDescription);
		reuploadFileUI.setMediaFile(mediaFile);
		reuploadFileUI.setImgFile(imgFile);	
		reuploadFileUI.load();
		reuploadFileUI.doModal();
		
		
		// If the dialog is not valid but not aborted either, the history values stay in place and
		// the re-upload continues.
		if (reuploadFileUI.isValid()) {
			uploadConfig.setSourceFile(reuploadFileUI.getMediaFile());
			uploadConfig.setImageFile(reuploadFileUI.getImgFile());
			uploadConfig.setTitle(reuploadFileUI.getTitle());
			uploadConfig.setDescription(reuploadFileUI.getDescription());
		}
		reuploadFileUI.dispose();
		if (reuploadFileUI.isAbort())
			return;
	
		final File file = new File(hd.getFile());
		
		// Made only to ask the server for the remote size; it is not executed.
		FtpWorker worker=conf.create(queueModel, completedModel, uploadConfig, file, null);
		worker.setParent(this);
		
		// A missing size becomes -1, which never equals a file length, so no prompt is shown then.
		long remoteSize=worker.getFileSize(uploadConfig.getMedia(), file.getName()).orElse(-1L);
		// The prompt shows only for an exact size match; No stops here, while Yes or closing the
		// prompt goes on.
		if ((remoteSize == file.length()) &&
			(JOptionPane.showConfirmDialog(null, "File " + file.getName() + " exists on the server. Overwrite?", "Remote file exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)) {
			return;
		}
		
		//NOTE: Upload configuration is now populated with corrected image file, title, and description
		int videoSequence=0;
		
		this.showWaitCursor();
		// Assigned to the frame field; queryVideo asks the server for a sequence number, and a
		// failure only leaves the sequence at 0.
		uploadTracker=UploadTrackerFactory.generateUploadTracker(uploadConfig);
		uploadTracker.setLocalThumbnail(uploadConfig.getImageFile().getName());
		uploadTracker.setTitle(uploadConfig.getTitle());
		uploadTracker.setDescription(uploadConfig.getDescription());
		uploadTracker.setSourceVideo(uploadConfig.getSourceFile().getName());
		
		try {
			uploadTracker.queryVideo();
			videoSequence=uploadTracker.getVideoSequence();
			}
		
		catch (Exception ex) {
						logger.info(ex.getMessage());
						if (conf.isTrace())
							ex.printStackTrace();
			}
		uploadConfig.setUploadTracker(uploadTracker);
		
		try {
			File tempMediaFile=new File(mediaFileName);
			uploadTracker.setVideoFile(tempMediaFile.getName());
			// A sequence below 1 means the server has no entry yet, so a fresh tracker is created
			// for this upload.
			if (videoSequence <1) {
				if (fDebug)
					logger.info("UploaderUI.reUpload: createUploadTracker...");
				this.showWaitCursor();
				uploadTracker=UploadTrackerFactory.createUploadTracker(uploadConfig);
				uploadConfig.setUploadTracker(uploadTracker);
				uploadTracker.setVideoFile(tempMediaFile.getName());
				this.showNormalCursor();
			}
			// Sets the encoding step, then resets to the encoded step, and queries again to
			// confirm a sequence; failures are logged and the upload still goes ahead.
			uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
			uploadTracker.resetVideo(UploadTracker.STEP_ENCODED);
			uploadTracker.queryVideo();
			videoSequence=uploadTracker.getVideoSequence();
			if (videoSequence < 1) {
				logger.info("Failure while preparing for reupload");
				
			}
		} 
		catch (Exception ex) {
			logger.info(ex.getMessage());
			if (conf.isTrace())
				ex.printStackTrace();
		}

		this.showNormalCursor();
		uploadTracker.setReupload(true);
		// The pending count is the number of pieces; each is queued with seq 1 to n against the
		// same settings, and the last is labelled "Connecting".
		uploadConfig.setPendingUploads(list.size());
	
		int seq = 1;
		for (HistoryData h : list) {
			upload(uploadConfig, new File(h.getFile()), seq++, list.size());
		}
	}

	/**
	 * True when the path exists, either as file or as folder; otherwise it shows a message centred
	 * on the screen and returns false.
	 */
	public boolean checkLocalFile(String fn) {
		if (!new File(fn).exists()) {
			JOptionPane.showMessageDialog(null, "File " + fn +" doesn't exists", "No local file", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}
	/**
	 * Called once the frame is built; showing the frame comes before the login dialog, which then
	 * opens at once through doClick.
	 */
	public void start() {
		setVisible(true);
		Config.updateMemoryLine();
		
		if (fEnough)
			loginButton.doClick();
		else
			JOptionPane.showMessageDialog(this, "Java runtime environment 1.8.0_172-b11 or greater is required.", "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Opens the archive dialog filled from Config, and on confirm saves the chosen type, path and
	 * time frames before starting the archive process on the history model.
	 */
	public class ArchiveListener implements ActionListener {

			JActiveFrame parent=null;
			HistoryTableModel historyModel=null;
		
			public ArchiveListener(JActiveFrame parent, HistoryTableModel historyModel) {
				this.parent=parent;
				this.historyModel=historyModel;
			}
		
			public void actionPerformed(ActionEvent actionEvent) {
					boolean fDebug=Config.isDebug();
					
					if (fDebug) 
						logger.info("Open Archive Dialog");		
					ArchiveVideoJDialog archiveDialog = new ArchiveVideoJDialog(parent, true);
					archiveDialog.setLocationRelativeTo(parent);
					archiveDialog.setArchiveType(Config.getArchiveType());
					archiveDialog.setArchivePath(Config.getArchivePath());
					if (fDebug)
						logger.info("Config archiveTimeframes " + new Integer(Config.getArchiveTimeframes()).toString());
					archiveDialog.setArchiveTimeframes(Config.getArchiveTimeframes());
					
					// Disabled before the dialog opens.
					archiveButton.setEnabled(false);
					archiveDialog.setVisible(true);
					
					String archiveType = archiveDialog.getArchiveType();
					String archivePath = archiveDialog.getArchivePath();
					int archiveTimeframes = archiveDialog.getArchiveTimeframes();
					boolean fDoArchive=archiveDialog.isDoArchive();
					
					// Only a confirmed dialog changes Config or starts archiving.
					if (!fDoArchive)
						return;
				
					Config.setArchiveType(archiveType);
					Config.setArchivePath(archivePath);
					Config.setArchiveTimeframes(archiveTimeframes);
					
					// Saved before archiving starts, so the next dialog opens with these values.
					conf.saveConf();
					
					if (fDebug)
						logger.info("Execute Archive Command");
					
					doArchiveCommand(this.parent, historyModel, archiveType, archivePath, archiveTimeframes);
			}
	}
	
	public void archiveVideoService() {
				
	}
	
	/**
	 * Builds an ArchiveVideoProcess and calls execute, then returns without waiting for it.
	 */
	public void doArchiveCommand(JActiveFrame parent, HistoryTableModel historyModel, String archiveType, String archivePath, int archiveTimeframes) {
		
		ArchiveVideoProcess videoArchiver=new ArchiveVideoProcess(parent, historyModel, archiveType, archivePath, archiveTimeframes);
		videoArchiver.execute();
		return;
	}
	
	
	/**
	 * SwingWorker behind the recovery button: it lists the account's tracked videos from the
	 * server, adds each one that can be recovered to the recovery table and queues it for upload,
	 * then shows a summary.
	 */
	protected class VideoRecoveryRunner extends SwingWorker<Boolean, Long> {
		RecoverTableModel recoverModel=null;
		JActiveFrame parent=null;
		VideoRecoveryProgressDialog progressDialog=null;
		int nVideos;
	

public class VideoRecoveryProgressListener implements  PropertyChangeListener {
public void propertyChange(PropertyChangeEvent evt) {
	if (evt.getPropertyName().equals("progress")) {
		progressDialog.setCurrentVideo(makeVideoIndex(getProgress())); 
		}
	}
}
		
		/**
		 * Same percentage-to-video number as in BatchUploadRunner: 50 percent of 6 videos gives 3.
		 */
		public long makeVideoIndex(long lValue) {
			double dValue=lValue;
			double dNumber=this.nVideos;
			double dIndex=dValue * 0.01 * dNumber;
			long index=(long) (dIndex + 0.5);
			return index;
		}
	
		public VideoRecoveryRunner(JActiveFrame parent, RecoverTableModel recoverModel) {
			this.recoverModel=recoverModel;
			this.parent=parent;
			this.nVideos=0;
		}
		
		/**
		 * Same rounding as the batch runner: 2 of 3 gives 66.67, which becomes 67.
		 */
		protected int makeProgressIncrement(int index, int n) {
			double dIndex=index;
			double dNumber=n;
			double dProgress=dIndex/dNumber * 100.0;
			int iProgress=(int) (dProgress + 0.5);
			return iProgress;
		}
		
		/**
		 * Lists the user's tracked videos from the server and re-queues the recoverable ones. A
		 * video is recoverable when it reached step 2 or beyond and both the video and its
		 * thumbnail are still on this machine. Both outcomes are counted for the closing summary.
		 * The tracker is built from the email and password in the upload settings, and the REST call
		 * sends a hash of the two.
		 */
		@Override
		protected Boolean doInBackground() {
			int nVideosProcessable=0;
			int nVideosNonprocessable=0;
			
			boolean fDebug = Config.isDebug();
			String note="";
			TvQueueInfo tvQueueInfo=null;
			TvVideoInfo tvVideoInfo=null;
			TvVideoLocalInfo tvVideoLocalInfo=null;
			
			
			 final String tvVideoUrl=CallAPIFactory.getListMediaUrl();
			
			try {
			// The progress dialog is made and shown from the worker thread.
			this.progressDialog = new VideoRecoveryProgressDialog(this.parent, false);
			this.progressDialog.setLocationRelativeTo(this.parent);
			progressDialog.setVisible(true);
			
			
					
			// Settings come only from a login, so recovery needs one first.
			if (uploadSettings == null) {
						note = "Missing upload settings - contact support";
						logger.info(note);
						progressDialog.dispose();
						Config.updateStatusLine(note);
						JOptionPane.showMessageDialog(this.parent, note, "Error", JOptionPane.ERROR_MESSAGE);
						return new Boolean(false);
			}
					
			final String user=uploadSettings.getEmail();
			final String pass=uploadSettings.getPassword();
					
			// A new tracker from the settings' email and password replaces the frame's
			// uploadTracker and, once the list arrives, the one on the master settings.
			uploadTracker = new UploadTracker(user,pass);
						
			if (uploadTracker==null) {
						note = "Missing upload tracker - contact support";
						logger.info(note);
						progressDialog.dispose();
						Config.updateStatusLine(note);
						JOptionPane.showMessageDialog(this.parent, note, "Error", JOptionPane.ERROR_MESSAGE);
						return new Boolean(false);
			}
						
			try {
				tvQueueInfo = uploadTracker.queryVideos();
			
			if (tvQueueInfo==null) {
						note = "Missing TV Queue Info - contact support";
						logger.info(note);
						progressDialog.dispose();
						Config.updateStatusLine(note);
						JOptionPane.showMessageDialog(this.parent, note, "Error", JOptionPane.ERROR_MESSAGE);
						return new Boolean(false);
			}
								
			// From here on the master settings carry this tracker, and doVideoRecovery reads it
			// from them.
			uploadSettings.setUploadTracker(uploadTracker);
			int nVideos=tvQueueInfo.size();
			// An empty list ends with a notice and counts as success.
			if (nVideos == 0) {
						progressDialog.dispose();
						JOptionPane.showMessageDialog(this.parent, "No recoverable videos", "Note", JOptionPane.WARNING_MESSAGE);
						return new Boolean(true);
		
			}
			this.nVideos=nVideos;
			
			String sCount=new Integer(nVideos).toString();
			String actionName = "Reviewing "  + sCount + " videos...";
			if (fDebug)
						logger.info(actionName); 
						
			
			int iVideo=0;
			
			this.progressDialog.setProgressTitle(nVideos);
			this.progressDialog.setTotalVideos(nVideos);
			this.progressDialog.setCurrentVideo(0);
			int iProgress=0;
			int index=0;
	
			for (iVideo=0; iVideo < nVideos; iVideo++) {
						index=iVideo+1;
						iProgress=this.makeProgressIncrement(index, nVideos);
						this.setProgress(iProgress);
						int videoSequence=tvQueueInfo.get(iVideo);
						logger.info("accessing video sequence: " + videoSequence);
						// The hash is rebuilt for each video from the same email and password, so
						// every call sends the same value.
						String hash = ConnectionDigest.makeHash(user, pass);
						tvVideoInfo=restClient.fetchTvVideoUrl(tvVideoUrl, user, hash, videoSequence);
						int currentStep=tvVideoInfo.getStep();
						if (fDebug)
							logger.info("TvVideoInfo:");
						if (fDebug)
							logger.info(tvVideoInfo.toString());
						tvVideoLocalInfo=new TvVideoLocalInfo(tvVideoInfo);
						
						if (fDebug)
									logger.info("TvVideoLocalInfo:");
						if (fDebug)
									logger.info(tvVideoLocalInfo.toString());
						
						String videoFilePath=tvVideoLocalInfo.getVideoFilePath();
						// The checks run in order, so each rejected video counts once, for the
						// first test it fails: not yet encoded, then video missing, then thumbnail
						// missing.
						if (currentStep < UploadTracker.STEP_ENCODED) {
									if (fDebug)
										logger.info("Video did not complete encoding: " + videoSequence + " " + videoFilePath);
									++nVideosNonprocessable;
						}
						else if (!tvVideoLocalInfo.doesVideoExist()){
									if (fDebug)
										logger.info("Video not on local PC: " + videoSequence + " " + videoFilePath);
									++nVideosNonprocessable;
						}
						else if (!tvVideoLocalInfo.doesThumbnailExist()){
									if (fDebug)
										logger.info("Local thumnail(jpg) does not exist: " + videoSequence + " " + videoFilePath);
										++nVideosNonprocessable;
						}
						else {
									++nVideosProcessable;
									File file = new File(videoFilePath);
									FFMpegUtility ff=new FFMpegUtility(file);
								    String ffProperties=ff.getProperties();
								    String ffDuration=ff.getDuration();
								    // Written into the master settings, so the clone made in
								    // doVideoRecovery carries this video's duration and
								    // properties; later clones of the master settings keep the
								    // last recovered video's values.
								    uploadSettings.setDuration(ffDuration);
								    uploadSettings.setProperties(ffProperties);
									// The server's step is copied to the shared tracker before
									// doVideoRecovery reads it from the settings.
									uploadTracker.setStep(tvVideoInfo.getStep());
									recoverModel.addFile(uploadSettings, tvVideoLocalInfo, file, "  Finished");
									doVideoRecovery(videoSequence, uploadSettings, tvVideoLocalInfo, file, "Connecting");
									}   				
						}	
					// The dialog closes once every video has been queued; the uploads go on in the
					// background.
					progressDialog.dispose();
					
					showNormalCursor(); 
					
	        		String sVideosProcessable=new Integer(nVideosProcessable).toString();
	        		String sVideosNonprocessable=new Integer(nVideosNonprocessable).toString();
	        		String sVideos=new Integer(nVideos).toString();
	        	
					String sVideoProcessingNote=sVideosProcessable + " file(s) processed and " + sVideosNonprocessable + " file(s) could not be recovered of " + sVideos + " media Files." +
					"\nMedia must not need to finish encoding and must be on local computer in order to be recoverable." + 
					"\nSee Video Uploader Status under Tools menu on your Video CMS for media file details." ;
			
					// The summary counts every listed video once, as processed or as not
					// recoverable.
					JOptionPane.showMessageDialog(this.parent, sVideoProcessingNote , "Recovery Results" , JOptionPane.INFORMATION_MESSAGE);
					return new Boolean(true);
				
			}
						
			catch (Exception ex) {
					showNormalCursor();
					logger.info(ex.getMessage());
									if (conf.isTrace())
										ex.printStackTrace();
					JOptionPane.showMessageDialog(this.parent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);			
			}
				
			}	
		
			catch (Exception ex) {
				showNormalCursor();
				logger.info(ex.getMessage());
				if (conf.isTrace())
					ex.printStackTrace();
				JOptionPane.showMessageDialog(this.parent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);		
			
			}

		// Reached only after an exception was caught, since the normal and early paths return
		// earlier.
		showNormalCursor(); 
		this.progressDialog.dispose();
	
		return new Boolean(true);
			
}
	
		/**
		 * Points the given settings at the local video, image and thumbnail, then clones them for
		 * a single upload with its own ts and uuid, and clears the title that RecoverData wrote
		 * into the settings so later clones get new ones too. The upload uses a fresh tracker
		 * preset with the server's sequence, title and description, and is always sent as piece 1
		 * of 1.
		 */
		public boolean doVideoRecovery(int videoSequence, UploadConfig uploadSettings, TvVideoLocalInfo tvVideoLocalInfo, File file, String postAction ) {
				
			TvVideoInfo tvVideoInfo=tvVideoLocalInfo.getTvVideoInfo();
			
			// The tracker the runner stored on the settings.
			UploadTracker uploadTracker=uploadSettings.getUploadTracker();
				
			uploadTracker.setMetadataExists(tvVideoInfo.doesMetadataExist());	
				
			String description=tvVideoInfo.getDescription();
			
			String mediaFileName=tvVideoLocalInfo.getVideoFilePath();
			ClassifiedFile mediaFile=new ClassifiedFile(mediaFileName);
			uploadSettings.setMediaFile(mediaFile);
			
			String localThumbnailPath=tvVideoLocalInfo.getLocalThumbnailPath();
			File imgFile=new File(localThumbnailPath);
			uploadSettings.setImageFile(imgFile);
			
			String thumbnailPath=tvVideoLocalInfo.getThumbnailFilePath();
			File thumbnailFile=new File(thumbnailPath);
			uploadSettings.setThumbnailFile(thumbnailFile);
					
			// The clone is taken after the three file paths are set, so the upload carries this
			// video's files.
			UploadConfig uploadConfig=uploadSettings.clone();
			uploadConfig.nextUniqueIds();
			uploadSettings.setTitle(null);
			uploadConfig.setUploadTracker(uploadTracker);
	
				
			description=ReUploadUI.plainTextFilter(description);
			tvVideoInfo.setDescription(description);
					
			showWaitCursor();
			// A new tracker is generated from the clone and preset with the server's sequence and
			// file names, so the upload goes on against the existing server entry.
			uploadTracker=UploadTrackerFactory.generateUploadTracker(uploadConfig);			
			uploadTracker.setVideoSequence(videoSequence);
			uploadTracker.setLocalThumbnail(tvVideoInfo.getLocalThumbnail());
			uploadTracker.setTitle(tvVideoInfo.getTitle());
			uploadTracker.setDescription(tvVideoInfo.getDescription());
			uploadTracker.setSourceVideo(tvVideoInfo.getVideoFile());
			uploadTracker.setVideoFile(tvVideoLocalInfo.getVideoFile());
			uploadTracker.setTargetThumbnail(tvVideoLocalInfo.getThumbnailFile());
			uploadTracker.setDuration(uploadConfig.getDuration());
			uploadTracker.setReupload(true);
			
			uploadConfig.determineFileType(tvVideoLocalInfo.getVideoFile());
			uploadConfig.setUploadTracker(uploadTracker);
			
			showNormalCursor();
			uploadTracker.setReupload(true);
			
			// Lets the tracker refresh the recovery table for this upload.
			uploadTracker.setRecoverTableModel(recoverModel);
			uploadConfig.setPendingUploads(1);
			int seq=1;
			// Each recovered video is one piece, 1 of 1, so its queue row starts as "Connecting".
			upload(uploadConfig, file, seq, 1);
			return true;
			}
	}
	
	/**
	 * Starts a new VideoRecoveryRunner on each press, since a SwingWorker runs only once.
	 */
	public class RecoverListener implements ActionListener {
	
			RecoverTableModel recoverModel=null;
			JActiveFrame parent=null;
			VideoRecoveryRunner videoRecoveryRunner=null;
			
		
			public RecoverListener(JActiveFrame parent, RecoverTableModel recoverModel) {
				this.recoverModel=recoverModel;
				this.parent=parent;
			}
		
			@Override
			public void actionPerformed(ActionEvent ae) {
				this.videoRecoveryRunner=new VideoRecoveryRunner(this.parent, this.recoverModel);
				videoRecoveryRunner.execute();
	}
	}
	
	
	/**
	 * Starts the work for one file from the upload button or a drop, and returns the settings it
	 * was given. Audio is copied into the media folder and uploaded at once; video is handed to
	 * the converter and handoff threads with one expected upload per conversion profile.
	 */
	private UploadConfig update(UploadConfig convertionSettings) {
		boolean fDebug = Config.isDebug();
		boolean fTrace = Config.isTrace();
		String note="";
		
	 	// The chosen media file becomes the source, and conversion outputs are tracked against it.
	 	convertionSettings.setSourceFile(convertionSettings.getMediaFile());
		convertionSettings.setStateUpdater(convertionSettings::setConversionState);
 		convertionSettings.setAuxStateProvider(convertionSettings::getUploadState);
 		this.showWaitCursor();
 		// The new tracker also replaces the frame-wide one.
 		uploadTracker=UploadTrackerFactory.createUploadTracker(convertionSettings);
 		convertionSettings.setUploadTracker(uploadTracker);
 		
 		this.showNormalCursor();
 		
		BlockingQueue<Optional<ClassifiedFile>> transcoded=new LinkedBlockingQueue<Optional<ClassifiedFile>>();
		// The clone used for uploading shares the tracker but keeps its own state updater.
		UploadConfig uploadConfig = convertionSettings.clone();
		uploadConfig.setUploadTracker(uploadTracker);

		// Each upload state change is written back to the conversion settings, and the source's
		// rows in the library and recovery tables are redrawn.
		uploadConfig.setStateUpdater(s -> {
			convertionSettings.setUploadState(s);
			libraryModel.updateStatus(uploadConfig.getSourceFile());
			recoverModel.updateStatus(uploadConfig.getSourceFile());
		});
		
		uploadConfig.setAuxStateProvider(() -> null);
		libraryModel.setIndicate(true);
		// The file shows in the library first as piece 1 with "Finalizing conversion...".
		libraryModel.addFile(convertionSettings, convertionSettings.getMediaFile(), 1, " Finalizing conversion..."); //$NON-NLS-1$
		Config.conversionAdded();
		
		// Audio needs no conversion, so the count added just above is taken back at once.
		if (convertionSettings.isAudio()) {
			Config.conversionDone();
			uploadConfig.setPendingUploads(1);
			String mediaPath=Config.getMediaFolder();
			File sourceFile=convertionSettings.getSourceFile();
			File thumbnailFile = convertionSettings.getThumbnailFile();
			String duration=convertionSettings.getDuration();
			String thumbnailFilename=thumbnailFile.getName();
			
			if (fDebug)
				logger.info("method: update, information for audio file.");
			if (fDebug)
				logger.info("thumbnailFile: " + thumbnailFile.getAbsolutePath());
			if (fDebug)
				logger.info("duration: " + duration);
			if (fDebug)
				logger.info("thumbnailFilename: " + thumbnailFilename);
			if (fDebug)
				logger.info("Basic Attributes for uploadConfig");
			if (fDebug)
				uploadConfig.showBasicAttributes();
			
			// Same naming as doAudioUpload: the settings give the file name with an ".mp3" suffix,
			// and class 1 marks it for upload.
			Optional<String> opfn=Optional.of(uploadConfig.getFileName(Optional.of(".mp3"), OptionalInt.empty()));
			Optional<String> opext=Optional.empty();
			String fn = UploadConfig.makeFileName(opfn, opext);
			ClassifiedFile dst=UploadConfig.createMediaFile(fn, "");
			dst.setClassification(1);
			String targetMediaName=dst.getName();
			// The reupload flag makes registerUpload use this name rather than the one the FTP
			// worker reports.
			this.uploadTracker.setVideoFile(targetMediaName);
			uploadTracker.setReupload(true);
			
			try {
					uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
			}
			catch (IOException ioex) {
			logger.error(ioex.getMessage());
			ioex.printStackTrace();
			}
			
			// The copy goes into the media folder under the generated name; a failed copy is only
			// logged, and the upload below still runs.
			MultiMediaCopy multiMediaCopy=new MultiMediaCopy(mediaPath);
			boolean fCopied=multiMediaCopy.doInForeground(sourceFile,targetMediaName);
			
			if (!fCopied) {
				logger.error("MultiMediaCopy Failed.  source :"+ sourceFile.getAbsolutePath() + " target: "+ multiMediaCopy.getTargetFile().getAbsolutePath());
			}
			else {
				
				try{
						
						uploadTracker.trackVideo(UploadTracker.STEP_ENCODED);
							
				 }
			
			
					catch (IOException ioex) { 
							logger.error(ioex.getMessage());
							ioex.printStackTrace();
										
					}
					logger.info("MultiMediaCopy Success.  source :"+ sourceFile.getAbsolutePath() + " target: "+ multiMediaCopy.getTargetFile().getAbsolutePath());
			}
			
			// The upload points at the path MultiMediaCopy gives for the target, not at the
			// source.
			String mediaAudioPath=MultiMediaCopy.newMediaAudioPath(dst);
			ClassifiedFile mediaAudioFile=new ClassifiedFile(mediaAudioPath);
			mediaAudioFile.setClassification(1);
			uploadConfig.setMediaFile(mediaAudioFile);
		
			uploadTracker.setVideoFile(targetMediaName);
		    String targetThumbnail = MultiMediaCopy.newMusicThumbnailPath(mediaAudioFile);
			
			uploadTracker.setTargetThumbnail(new File(targetThumbnail).getName());
			uploadTracker.setDuration(duration);
			uploadTracker.setLocalThumbnail(thumbnailFilename);
			
			if (fDebug) {
				logger.info("Preparing to update audio...");
				logger.info("uploadConfig...");
				uploadConfig.showBasicAttributes();
				logger.info(uploadConfig.getUploadTracker().showAll());
				logger.info("uploadTracker...");
				logger.info(uploadTracker.showAll());
			}
			
			try {
				// The encoding step is set again before encodedVideo, and failures here only show
				// a message.
				uploadTracker.trackVideo(UploadTracker.STEP_ENCODING);
				uploadTracker.setVideoFile(targetMediaName);
				uploadTracker.encodedVideo();
			}
					
				catch (Exception ex) {
					note="Encountered expection before mp3 upload: " + ex.getMessage();
					if (fTrace)
						ex.printStackTrace();
					if (fDebug)
						logger.info(note);
					JOptionPane.showMessageDialog(this, note, "UploaderUI(1450)", JOptionPane.ERROR_MESSAGE);
				}
			
			this.showNormalCursor();
			
			// Sent as piece 1 of 1.
			upload(uploadConfig, uploadConfig.getMediaFile(), 1, 1);
						
		return convertionSettings;
	 	} 
		
		
		// The active profile set decides how many outputs to expect, so pendingUploads and
		// HandoffRunner's total both use this count.
		List<ProfileData> profiles = props.getConversionConfig().getConversionProfiles(conf.getConversionProfileId());
		uploadConfig.setPendingUploads(profiles.size());
 		// Both runners share the queue; the converter thread produces and the handoff thread
 		// consumes.
 		handoff.execute(new HandoffRunner(convertionSettings, profiles, transcoded, libraryModel, uploadConfig));
		converter.execute(new ConversionRunner(convertionSettings, profiles, transcoded, libraryModel, uploadConfig));
		return convertionSettings;
	}

	/**
	 * Takes converted files from the shared queue and uploads those of class 1 that are not also
	 * class 0, numbering them 1 to profiles.size().
	 */
	public class HandoffRunner implements Runnable  {
		UploadConfig convertionSettings;
		List<ProfileData> profiles;
		BlockingQueue<Optional<ClassifiedFile>> transcoded;
		QueueTableModel libraryModel;
		UploadConfig uploadConfig;
		
		public HandoffRunner(UploadConfig convertionSettings,
				List<ProfileData> profiles,
				BlockingQueue<Optional<ClassifiedFile>> transcoded,
				QueueTableModel libraryModel,
				UploadConfig uploadConfig) {
			this.convertionSettings=convertionSettings;
			this.profiles=profiles;
			this.transcoded=transcoded;
			this.libraryModel=libraryModel;
			this.uploadConfig=uploadConfig;
		}

		public void run() {
			// Files are uploaded as they arrive, in a linear batch as in a parallel one.
			int seq = 1;
			// Stops once profiles.size() pieces have been submitted. With 3 profiles and a queue
			// of A(1), B(0), C(1), D(1), it uploads A as 1/3, C as 2/3 and D as 3/3, and B does
			// not use a number.
			while (seq < profiles.size() + 1) {
				Optional<ClassifiedFile> ocf;
				try {
					// take() blocks, so the producer must deliver profiles.size() uploadable files
					// or an empty Optional; otherwise this single handoff thread, and every
					// handoff after it, waits.
					ocf = transcoded.take();
				} catch (InterruptedException e) {
					logger.warn("Interrupted", e);
					// After an interrupt the loop simply waits again on the same queue.
					continue;
				}
				// An empty Optional marks the end, even if fewer files than profiles arrived.
				if (!ocf.isPresent()) {
					break;
				}
				ClassifiedFile cf=ocf.get();
				String sMsg=cf.toString() + " is " + cf.format();
				logger.debug(sMsg);
				boolean fClassifiedAsPivotal=cf.isClassifiedAs(0);
				boolean fClassifiedAsUploadable=cf.isClassifiedAs(1);
				if (fClassifiedAsPivotal || !fClassifiedAsUploadable) continue;
				upload(uploadConfig, cf, seq++, profiles.size());
			}
			
			logger.debug("All uploads submitted for {}", uploadConfig.getSourceFile().getAbsolutePath());
		}
	}
	
	/**
	 * Runs the encoder for one file and blocks the converter thread until it ends, so conversions
	 * never overlap. Both outcomes mark the conversion done and write a final status on the
	 * library row.
	 */
	public class ConversionRunner implements Runnable  {
		UploadConfig convertionSettings;
		List<ProfileData> profiles;
		BlockingQueue<Optional<ClassifiedFile>> transcoded;
		QueueTableModel libraryModel;
		UploadConfig uploadConfig;
		
		public ConversionRunner(UploadConfig convertionSettings,
				List<ProfileData> profiles,
				BlockingQueue<Optional<ClassifiedFile>> transcoded,
				QueueTableModel libraryModel,
				UploadConfig uploadConfig) {
			this.convertionSettings=convertionSettings;
			this.profiles=profiles;
			this.transcoded=transcoded;
			this.libraryModel=libraryModel;
			this.uploadConfig=uploadConfig;
		}

		public void run() {
			String finalMessage = ""; //$NON-NLS-1$
			// The worker gets the shared queue and puts its output files there for HandoffRunner.
			final EncodeWorker worker = new EncodeWorker(libraryModel, convertionSettings, props, profiles, transcoded);
			worker.execute();
			try {
				// get() waits for the encoder, and any failure inside it is rethrown here and
				// caught below.
				worker.get();
				Config.conversionDone();
				Config.updateMemoryLine();
				finalMessage = "Conversion complete."; //$NON-NLS-1$
			} catch (Exception e) {
				Config.updateStatusLine(e);
				logger.error(UploaderUI.UNEXPECTED_EXCEPTION_CAUGHT, e);
				Config.updateMemoryLine();
				// Done is counted on failure too, so the pending count checked on exit stays
				// balanced.
				Config.conversionDone();
				finalMessage = "Video error."; //$NON-NLS-1$
			}
			logger.info("Conversion finished for {}", uploadConfig.getMediaFile().getName());
			libraryModel.checkNormalCursor();
			// "Conversion complete." or "Video error." becomes the row's last status.
			libraryModel.finalStatus(uploadConfig.getMediaFile(), finalMessage);
			Config.updateMemoryLine();
		}
	}

	/**
	 * Counts the upload as pending, labels it "Upload seq/total", adds its queue row and queues an
	 * UploadRunner, whose worker calls registerUpload through the report callback.
	 */
	private void upload(final UploadConfig uploadSettings, final File file, int seqNo, int total) {
		logger.info("*** Upload {}: {}/{}", file.getName(), seqNo, total); //$NON-NLS-1$
		Config.uploadAdded();
		
		String op = String.format("Upload %s/%s", seqNo, total); //$NON-NLS-1$
		
		uploadSettings.setOp(seqNo, op);
		// Only the last piece starts as "Connecting": with total 3, pieces 1 and 2 get null and
		// piece 3 gets the label.
		queueModel.addFile(uploadSettings, file, seqNo, seqNo == total ? "Connecting" : null); //$NON-NLS-1$
		// Runs on the single uploader thread, after every upload queued before it.
		uploader.execute(new UploadRunner(uploadSettings, file, (String s, UploadConfig u) -> {
			registerUpload(s, u);
		}));
	}
	
	/**
	 * Runs one FtpWorker to the end on the uploader thread and reports a failure in a dialog; the
	 * uploadDone call runs on both paths.
	 */
	public class UploadRunner implements Runnable  {
		UploadConfig uploadSettings;
		File file;
		BiConsumer<String, UploadConfig> report;
		
		public UploadRunner(UploadConfig uploadSettings,
				File file,
				BiConsumer<String, UploadConfig> report
				) {
			this.uploadSettings=uploadSettings;
			this.file=file;
			this.report=report;
		}
		
		public void run() {
			// The report callback is given to the worker, which hands it the new file name for
			// registerUpload.
			final FtpWorker worker = conf.create(queueModel, completedModel, uploadSettings, file, report);
			worker.execute();
			try {
				worker.get();
				logger.info("Upload finished for {}", file.getName()); //$NON-NLS-1$
			} catch (Exception e) {
				// On failure the worker's report is cleared before the error is shown.
				worker.clearReport();
				Config.updateStatusLine(e);
				logger.error(UploaderUI.UNEXPECTED_EXCEPTION_CAUGHT, e);
				logger.info("Upload failure for {}", file.getName()); //$NON-NLS-1$
				JOptionPane.showMessageDialog(parent, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			}
			// Runs after success and failure alike, matching the uploadAdded call in upload().
			Config.uploadDone();
			Config.updateMemoryLine();

		}
	}
	/**
	 * Looks the path up through the thread's context class loader, so it is relative to the
	 * classpath root.
	 */
	public static Image getImage(final String pathAndFileName) {
		final URL url = Thread.currentThread().getContextClassLoader().getResource(pathAndFileName);
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public Frame getFrame() {
		return this;
	}
	
	/**
	 * Accepts drags onto the Media Library panel only when every item is a regular file with an
	 * extension in EXTS, and turns each dropped file into an upload through the upload dialog.
	 */
	private final class DTListener implements DropTargetListener {
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		public void dragOver(DropTargetDragEvent dtde) {
		}

		/**
		 * Leaving the panel clears the hint shown by dragEnter.
		 */
		public void dragExit(DropTargetEvent dte) {
			Config.updateStatusLine(""); //$NON-NLS-1$
		}

		public void drop(DropTargetDropEvent dtde) {
			/*
			 * Ok, get the dropped object and try to figure out what it is
			 */
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Config.updateStatusLine(""); //$NON-NLS-1$
			// The list is read without running the dragEnter checks again.
			Transferable t = dtde.getTransferable();
			try {
				@SuppressWarnings("unchecked")
				final List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (final File f : files) {
					// A duplicate still lets the loop go on; only an aborted dialog stops the
					// remaining files.
					if (!dropFile(f, files.size() > 1)) break;
				}
			} catch (Exception e) {
				Config.updateStatusLine(e);
				logger.error("Drop failed", e); //$NON-NLS-1$
			} finally {
				// Runs in the finally block, so the drop is reported complete even if reading the
				// list fails.
				dtde.dropComplete(true);
			}
		}

		/**
		 * Decides on entry: a file list is accepted only if every entry is a regular file whose
		 * lower-case extension is in EXTS; one bad item rejects the whole drag.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {

			/*
			 * Check to see if it's a file or collection of files. If it is,
			 * accept. Otherwise, reject it
			 */
			final Transferable t = dtde.getTransferable();
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				try {
					Object td = null;
					try {
						td = t.getTransferData(DataFlavor.javaFileListFlavor);
					} catch (IOException ignore) {
						Config.updateStatusLine(ignore);
						logger.warn(ignore.getMessage());
						dtde.rejectDrag();
					}

					// Null means reading the data failed above, and the drag was already rejected.
					if (td == null) return;

					if (td instanceof List<?>) {
						for (final Object value : (List<?>) td) {
							if (!(value instanceof File)) {
								Config.updateStatusLine("Unsupported object type"); //$NON-NLS-1$
								dtde.rejectDrag();
								return;
							} 
							final File file = (File) value;
							// Folders and other non-regular paths are refused, not searched.
							if (!file.isFile()) {
								Config.updateStatusLine("Folders drag and drop is not supported"); //$NON-NLS-1$
								dtde.rejectDrag();
								return;
							}
							final String name = file.getName().toLowerCase();
							final int dp = name.lastIndexOf('.');
							// The extension is the text after the last dot: "Clip.MOV" gives "mov"
							// and is accepted, while "notes" has no dot, gives "", and is
							// rejected.
							final String ext = (dp < 0) ? "" : name.substring(dp + 1).toLowerCase();
							if (!EXTS.contains(ext)) {
								Config.updateStatusLine("Unsupported file type : " + ext + " : " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								dtde.rejectDrag();
								return;
							}
						}
					} else {
						Config.updateStatusLine("Unsupported file type"); //$NON-NLS-1$
						dtde.rejectDrag();
						return;
					}
				} catch (UnsupportedFlavorException e1) {
					Config.updateStatusLine(e1);
					logger.error(UploaderUI.UNEXPECTED_EXCEPTION_CAUGHT, e1);
					dtde.rejectDrag();
					Config.updateStatusLine("Unsupported file type"); //$NON-NLS-1$
					dtde.rejectDrag();
					return;
				}

				Config.updateStatusLine("Ready to drop"); //$NON-NLS-1$
				// Only copy is offered, even though drop accepts copy or move.
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
				return;
			}
			Config.updateStatusLine("Unsupported file type"); //$NON-NLS-1$
			dtde.rejectDrag();
		}

		/**
		 * Opens the upload dialog for one dropped file and passes an accepted result to update().
		 * It returns false only when the user aborts, which stops the rest of the drop.
		 */
		private boolean dropFile(final File f, boolean multiple) {
			// A file already in the upload queue or the library is skipped with a warning, and
			// true lets the next file go on.
			if (queueModel.checkFileExistsQueue(f) || libraryModel.checkFileExistsQueue(f)) {
				 JOptionPane.showMessageDialog(parent, "File " + f.getName() +" already in list.", "Warning", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			
			// The multiple flag tells the dialog that more files follow in this drop.
			final FileUploadUI uploadFileUI = new FileUploadUI(UploaderUI.this, uploadSettings.clone(), Optional.of(f), multiple);
			if (uploadFileUI.isValid()) {
				update(uploadFileUI.getUploadSettings());
			}
			uploadFileUI.dispose();
			
			return !uploadFileUI.isAbort();
		}
	}
	/**
	 * Called back by the FTP worker with the uploaded file's new name; it finds the queue row
	 * through the tracker's video file and saves the metadata, as a REST post for files ending in
	 * ".mp3" or through the tracker otherwise, and writes "Working...", "Saved.", "Issue." or
	 * "Failed." into column 10 of that row.
	 */
	private void registerUpload(final String newFileName, final UploadConfig uploadSettings) {
		String note=null;
		boolean fDebug = Config.isDebug();
		
		UploadTracker uploadTracker=uploadSettings.getUploadTracker();
		String videoFile=uploadTracker.getVideoFile();
		String mediaFolder=Config.getMediaFolder();
		// The row is looked up by the media-folder path of the tracker's video file, so the path
		// must match the file given to upload().
		File videoFilePath=new File(mediaFolder + File.separator + videoFile);
		ClassifiedFile currentFile=uploadSettings.getMediaFile();
		File sourceFile=new File(mediaFolder + File.separator + uploadTracker.getSourceVideo());
		
		if (fDebug) {
			logger.info("registerUpload(" + newFileName + ",...)");
			logger.info("uploadTracker.videoFile: " + videoFile);
			logger.info("uploadTracker.sourceFile: " + sourceFile);
			logger.info("uploadSettings.mediaFile: " + currentFile.getAbsolutePath());
			logger.info("uploadSettings--");
			uploadSettings.showBasicAttributes();
			logger.info("uploadTracker--");
			logger.info(uploadTracker.showAll());
		}
		
		int row=queueModel.find(videoFilePath);
		int col=10;
		// Re-uploads, recoveries and audio keep the tracker's name: for a re-upload of "a.mp4"
		// that the worker names "b.mp4", "a.mp4" is registered.
		String registrationVideoFile=(uploadTracker.isReupload()==true) ? videoFile : newFileName;
			
		queueModel.setValueAt("Working...", row, col);
		if (fDebug)
			logger.info("---- Registration Media Name: " + registrationVideoFile + ", tracker video file name: " + videoFile + ", new media name: "+ newFileName);
		try {
			logger.info("---- Registration Media Name: " + registrationVideoFile);
			logger.info("**** Saving Media Metadata in Managed Channel Database"); //$NON-NLS-1$
			Config.updateStatusLine("Saving media metadata for " + videoFile);
		
		// Audio is chosen by the tracker file name's ".mp3" ending, which is case-sensitive.
		if (videoFile.endsWith(".mp3")){
		
			LoginController ftpApi=LoginController.getInstance();
			boolean fAudio=uploadSettings.isAudio();
			if (fDebug)
				logger.info("Processing audio rest client post file metadata...");
			if(fDebug)
						logger.info(uploadSettings.getUploadTracker().showAll());
			String api2url = ftpApi.getApi2(fAudio);
			if (fDebug)
						logger.info("api2url: " + api2url);
			String api2user = uploadSettings.getEmail();
			if (fDebug)
						logger.info("api2user: " + api2user);
			String api2pass = uploadSettings.getPassword();
			// the value is a credential and is not written to the log
			if (fDebug)
						logger.info("api2pass: ****");
			String api2title = uploadSettings.getTitle();
			if (fDebug)
						logger.info("api2title: " + api2title);
			String api2desc = uploadSettings.getDescription();
			if (fDebug)
						logger.info("api2desc: " + api2desc);
			String api2new = registrationVideoFile;
			if (fDebug)
						logger.info("api2newFile: " + api2new);
			String api2len = uploadSettings.getDuration();
			if (fDebug)
						logger.info("api2duration: " + api2len);
			// The tracker takes the new name before the post, while the post itself sends
			// registrationVideoFile.
			uploadSettings.getUploadTracker().setVideoFile(newFileName);
			restClient.postFileMetadata(api2url, uploadSettings.getEmail(), uploadSettings.getPassword(), uploadSettings.getTitle(),
			uploadSettings.getDescription(), registrationVideoFile, uploadSettings.getDuration());
			if (fDebug)
						logger.info("Processed audio rest client post file metadata without exception");
			Config.updateStatusLine("Saved audio metadata for " +registrationVideoFile);
			queueModel.setValueAt("Saved.", row, col);
			}
			else {
		
				// saveVideo runs on the uploader thread, and the wait cursor covers it.
				this.showWaitCursor();
				
				uploadTracker.setDuration(uploadSettings.getDuration());
				uploadTracker.setTargetThumbnail(uploadSettings.getUploadTracker().getTargetThumbnail());
				
				// A false result marks the row "Issue."; only an exception marks it "Failed." and
				// shows a dialog.
				boolean fSaved = uploadTracker.saveVideo();
				this.showNormalCursor();
				
				if (fSaved) {
					logger.info("**** Video Metadata Saved in Managed Channel Database");
					Config.updateStatusLine("Saved video metadata for" + videoFile);
					queueModel.setValueAt("Saved.", row, col);
				}
				else {
					 logger.info("**** Video Metadata Failed Processing, and Could NOT be Saved");
					 Config.updateStatusLine("Could not save video metadata for " + videoFile );
					 queueModel.setValueAt("Issue.", row, col);
				}		
			}
		}
		catch (Exception e) {
				queueModel.setValueAt("Failed.", row, col);
				
				note = "CMS API call failed: " + e.getMessage();
				Config.updateStatusLine(note);
				logger.error(note);
				JOptionPane.showMessageDialog(parent, note, "Error", JOptionPane.ERROR_MESSAGE);
			}
	
	// Also runs after an exception, so the wait cursor set for the video path is always cleared.
	this.showNormalCursor();
	}	
	
	/**
	 * Stores the flag on the frame; doIndicate returns it.
	 */
	@Override
	public void setIndicate(boolean fIndicate) {
		this.fIndicate=fIndicate;
		return;
	}
	
	@Override
	public boolean doIndicate() {
		return this.fIndicate;
	}

	@Override
	public void showWaitCursor() {
		 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * A null cursor makes the frame use its default cursor again.
	 */
	@Override
	public void showNormalCursor() {
		 setCursor(null);
	}
	
}
