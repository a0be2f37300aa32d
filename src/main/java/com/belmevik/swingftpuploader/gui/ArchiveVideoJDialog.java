package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Creates the GUI for the Archive Video dialog
*/
public class ArchiveVideoJDialog extends javax.swing.JDialog {
	
	private static final Logger logger = LoggerFactory.getLogger(ArchiveVideoJDialog.class);
	private static Config config = Config.getInstance();
	protected javax.swing.JButton jButtonBrowse;     // Select directory for archive video dialog
	protected javax.swing.JButton jButtonCancel;     // Close the dialog without archiving
	protected javax.swing.JButton jButtonOkay; 		 // Accept the archive settings
	protected javax.swing.JComboBox<String> jComboBoxType; 		 // The timeframe unit
	protected javax.swing.JLabel jLabelDirectory;    // The archive directory to write to
	protected javax.swing.JLabel jLabelType;         // Label at left of the timeframe selection
	protected javax.swing.JTextField jTextFieldDirectory;   // The archive directory path string
	protected javax.swing.JTextField jTextFieldTimeframes;   // The timeframe argument
	/**
	 * These hold the settings last set by a setter or confirmed with OK; the text fields may
	 * differ until OK is pressed.
	 */
	String archiveType;
	String archivePath;
	int archiveTimeframes;
	boolean fDoArchive;
	
	protected File directory; // The directory for the dialog
	Window ownerWindow; // Owner of the FX stage, null when it has none
	JFrame frame;
	JFXPanel fxPanel;

	/**
	 * Set media file timeframes
	 * 
	 * @param archiveTimeframes The new media file timeframes count, like 1, 7, 30, etc, for days/months/years.
	 */
	public void setArchiveTimeframes(int archiveTimeframes) {
		this.archiveTimeframes = archiveTimeframes;
		// Keeps the field and the text box in step, since OK reads the text box back.
		jTextFieldTimeframes.setText(new Integer(archiveTimeframes).toString());
		return;
	}
	/**
	 * Get media file timeframes
	 * 
	 * @return The currently chosen media file timeframes count in days/months/years.
	 */
	public int getArchiveTimeframes() {
		return archiveTimeframes;
	}

	/**
	 * Set archive date type
	 * 
	 * @param archiveType new date type="year(s)/month(s)/day(s)".
	 */
	public void setArchiveType(String archiveType) {
		this.archiveType = archiveType;
		// A value not among the three list entries leaves the non-editable combo selection
		// unchanged, while the field still keeps it.
		jComboBoxType.setSelectedItem(archiveType);
		return;
	}
	/**
	 * Get the currently chosen archive date type.
	 * 
	 * @return The currently chosen archive date type="year(s)/month(s)/day(s)".
	 */
	public String getArchiveType() {
		return archiveType;
	}
/**
 * Set the pathname to the archive directory and update text field, falling back to the user home when it does not exist
 * 
 * @param archivePath The newly chosen pathname to the archive directory.
 */
	public void setArchivePath(String archivePath) {
		this.archivePath = archivePath;
		// An empty or missing path fails exists() and falls back to the user home.
		File file = new File(archivePath);
		boolean fPresent = file.exists();
		if (fPresent != true) {
			this.archivePath = Config.getUserHome();		
		}
		jTextFieldDirectory.setText(this.archivePath);
		return;
	}
	/**
	 * Get the currently chosen pathname to the archive directory.
	 * 
	 * @return The currently chosen pathname to the archive directory.
	 */
	public String getArchivePath() {
		return archivePath;
	}
	/**
	 * Get the archiving procedure is allowed or not.
	 * 
	 * @return The currently archiving procedure is allowed or not.
	 */
	public boolean isDoArchive() {
		return fDoArchive;
	}

	/**
	 * Take action when Okay button presses. Read the fields and set archive parameters.
	 */
	private void actionOkay(ActionEvent e) {
		
		boolean fDebug = Config.isDebug();
		
		// OK always overwrites all three settings from the controls, discarding values from the
		// setters.
		archiveType = (String) jComboBoxType.getSelectedItem();
		
		archivePath = jTextFieldDirectory.getText();
		
		String tfStr = jTextFieldTimeframes.getText();
		if (fDebug == true) {
			logger.info("OK: time frames (str) : " + tfStr);
		}	
		// Empty or non-numeric text, such as "7 days", throws NumberFormatException here. The
		// dialog then stays open and fDoArchive is unchanged.
		Integer timeframes = new Integer(tfStr);
		if (fDebug == true) {
			logger.info("OK: time frames (Integer) : " + timeframes.toString());
		}	
		archiveTimeframes = timeframes.intValue();
		if (fDebug == true) {
			logger.info("OK: time frames (int) " + archiveTimeframes);
		}	
		
		// This is the only place the flag becomes true; callers check isDoArchive once the modal
		// dialog returns.
		fDoArchive = true;
		
		this.setVisible(false);
	}

	/**
	 * Take action when Cancel button presses. Hide the dialog without archiving.
	 */
	private void actionCancel(ActionEvent e) {
		// Clears the flag so an OK from an earlier showing does not carry over.
		fDoArchive = false;
		this.setVisible(false);
	}
	
	/**
	 * Initialize the archive video dialog, Add action handlers to the three selection buttons
	 */
	public ArchiveVideoJDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// Must run before the listeners below, because the buttons are created there.
		initComponents();
		directory = null;
		ownerWindow = null;
		jButtonBrowse.addActionListener(this::actionBrowse);
		jButtonOkay.addActionListener(this::actionOkay);
		jButtonCancel.addActionListener(this::actionCancel);
		// Read-only, so the path can only come from Browse or setArchivePath.
		jTextFieldDirectory.setEditable(false);
	}

	/**
	 * Initialize this class object name, selection declarations, text field, combo field
	 * Will set up the dialog object instance for later display
	 */
	private void initComponents() {
		boolean fDebug = Config.isDebug();
		
		archiveType = "";
		archivePath = "";
		// Defaults: one timeframe, empty path, no archiving.
		archiveTimeframes = 1;		
		fDoArchive = false;
		
		setTitle("Archive Videos to Folder Dialog");

        jLabelType = new javax.swing.JLabel();
        jComboBoxType = new javax.swing.JComboBox<>();
        jLabelDirectory = new javax.swing.JLabel();
        jTextFieldDirectory = new javax.swing.JTextField();
        jTextFieldDirectory.setColumns(20);
        jTextFieldTimeframes = new javax.swing.JTextField();
        jTextFieldTimeframes.setColumns(6);
        jButtonBrowse = new javax.swing.JButton();
        jButtonOkay = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        // Closing from the title bar archives nothing, like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                fDoArchive = false;
            }
        });

        jLabelType.setText("Archive media older than ");

        jComboBoxType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "year(s)", "month(s)", "day(s)" }));

        jLabelDirectory.setText("Directory:");

        jButtonBrowse.setText("Browse...");
                
        jButtonOkay.setText("OK");
      
        jButtonCancel.setText("Cancel");
        
		if (fDebug == true) {
			logger.info("set text field archiveTimeframes: " + new Integer(archiveTimeframes).toString());
		}	
        
		Container contentPane = getContentPane();
		BoxLayout parentLayout = new BoxLayout(contentPane, BoxLayout.Y_AXIS);
		contentPane.setLayout(parentLayout);
        
		BorderLayout topGroup = new BorderLayout();
		JPanel topPane = new JPanel();
		topPane.setLayout(topGroup);
		topPane.add(jLabelType, BorderLayout.WEST);
		topPane.add(jTextFieldTimeframes, BorderLayout.CENTER);
		topPane.add(jComboBoxType, BorderLayout.EAST);

		BorderLayout middleGroup = new BorderLayout();
		JPanel middlePane = new JPanel();
		middlePane.setLayout(middleGroup);
		middlePane.add(jLabelDirectory, BorderLayout.WEST);
		middlePane.add(jButtonBrowse, BorderLayout.EAST);
		middlePane.add(jTextFieldDirectory, BorderLayout.SOUTH);

		BorderLayout bottomGroup = new BorderLayout();
		JPanel bottomPane = new JPanel();
		bottomPane.setLayout(bottomGroup);

		BorderLayout commandGroup = new BorderLayout();
		JPanel commandPane = new JPanel();
		commandPane.setLayout(commandGroup);
		commandPane.add(jButtonOkay, BorderLayout.WEST);
		commandPane.add(jButtonCancel, BorderLayout.EAST);
		
		bottomPane.add(commandPane, BorderLayout.CENTER);

		contentPane.add(topPane);
		contentPane.add(middlePane);
		contentPane.add(bottomPane);

		pack();
	}


	/**
	 * Let the user choose the archive directory and show the chosen path in the text field
	 */
	private void actionBrowse(ActionEvent e) {
		boolean fDebug = Config.isDebug();
		
		// Starts from the confirmed path, not from a folder picked by an earlier Browse but not
		// yet confirmed with OK.
		directory = new File(archivePath);

		// Disabled while the chooser runs, so a second click cannot open another chooser.
		jButtonBrowse.setEnabled(false);
	
		InvokeDirectoryChooser invokeDirectoryChooser = new InvokeDirectoryChooser();
		invokeDirectoryChooser.setDirectory(directory);
		invokeDirectoryChooser.run(directory);
		directory = invokeDirectoryChooser.getDirectory();
	
		jButtonBrowse.setEnabled(true);

		if (fDebug == true) {
			logger.info("action browse returned: " + directory);
		}		
		// A null result leaves the text field showing the previous path.
		if (directory == null) {
			return;
		}
		// Only the text field changes; archivePath takes the new value when OK is pressed.
		jTextFieldDirectory.setText(directory.getAbsolutePath());
	}

		/**
		 * Initialize a frame holding a JFX panel and set up the FX part on the FX thread
		 */
		private void initAndShowGUI() {
			frame = new JFrame("FX");
			// Creating the JFXPanel starts the JavaFX runtime, so it must come before
			// Platform.runLater.
			fxPanel = new JFXPanel();
			frame.add(fxPanel);
			frame.setVisible(true);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					initFX(fxPanel);
				}
			});
		}

		/**
		 * Create an FX stage and remember its owner window
		 */
		private void initFX(JFXPanel fxPanel) {
			HBox pane = new HBox(10);
			Stage primaryStage = new Stage();

			Scene scene = new Scene(pane, 1d, 1d);
			primaryStage.setScene(scene);

			// The stage never gets an owner, so this stores null.
			ownerWindow = primaryStage.getOwner();
		}

} // End of class ArchiveVideoJDialog
