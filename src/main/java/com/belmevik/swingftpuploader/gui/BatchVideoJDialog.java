/*
 * Collects the settings for a batch folder upload in a dialog and hands them back in a
 * CommandBundle. The caller shows the dialog and reads getCommandBundle after the dialog is
 * hidden. OK writes the chosen extension, the directory path, batch mode true and parallel
 * threading into the bundle, while Cancel only clears batch mode. The directory comes solely from
 * the Browse button, which runs a directory chooser seeded with the previous choice and copies the
 * result into the read-only text field. A separate pair of methods starts a JavaFX panel in its
 * own frame and builds a stage on the JavaFX thread.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.CommandBundle;

import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchVideoJDialog extends javax.swing.JDialog {
  
    private static final Logger logger = LoggerFactory.getLogger(BatchVideoJDialog.class);

    /**
     * Created once per dialog and returned as the same object by getCommandBundle, so OK and
     * Cancel change what the caller already holds.
     */
    CommandBundle       commandBundle;
    /**
     * Last directory returned by the chooser; it is null until the first browse and is passed as
     * the starting point for the next one.
     */
    File                directory;  
    Window              ownerWindow;
    
    // javafx.
    JFrame frame;
    JFXPanel fxPanel;

    /**
     * Creates new form BatchVideoJDialog
     */
    public BatchVideoJDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
        this.commandBundle = new CommandBundle();
        this.directory = null;
        this.ownerWindow = null;  
        // Listeners are attached after initComponents because the buttons are created there.
        this.jButtonBrowse.addActionListener( this::actionBrowse );
        this.jButtonOkay.addActionListener( this::actionOkay);
        this.jButtonCancel.addActionListener( this::actionCancel );
          
        // block user from editing directory text box
        this.jTextFieldDirectory.setEditable(false);
        
    }
    
    
    public CommandBundle getCommandBundle() {
      return this.commandBundle;
    }
    
    // called on OK button - save commands and hide the dialog
    private void actionOkay(java.awt.event.ActionEvent evt) {
       
        // populate command bundle
        // One of the fixed extensions in the combo box, without a dot.
        String fileType = (String) this.jComboBoxType.getSelectedItem();
        // The field is empty until Browse has been used, so pressing OK before browsing stores an
        // empty path.
        String path = this.jTextFieldDirectory.getText();
        
          
        commandBundle.setFileType(fileType);
        commandBundle.setBatchMode(true);
        commandBundle.setBatchPath(path);
        // threading is always parallel, whatever the checkbox says
        commandBundle.setThreading(CommandBundle.THREADING_PARALLEL);
        
        // Hiding instead of disposing keeps the dialog and its bundle usable, and for a modal
        // dialog it lets setVisible(true) return to the caller.
        this.setVisible(false);
        
    } // actionOkay
    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setTitle("Batch Folder Upload Dialog");

        jLabelType = new javax.swing.JLabel();
        jComboBoxType = new javax.swing.JComboBox<>();
        jLabelDirectory = new javax.swing.JLabel();
        jTextFieldDirectory = new javax.swing.JTextField();
        jButtonBrowse = new javax.swing.JButton();
        jLabelProcessing = new javax.swing.JLabel();
        jCheckBoxThreading = new javax.swing.JCheckBox();
        jButtonOkay = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        // Closing through the title bar disposes the dialog without running actionOkay or
        // actionCancel, so the bundle is left as it was.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelType.setText("Extension:");

        // DefaultComboBoxModel selects the first entry, so mp4 is preselected.
        jComboBoxType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "mp4", "mov", "m4v", "wmv", "avi", "avchd", "3gp", "mp3" }));

        jLabelDirectory.setText("Directory:");

        jButtonBrowse.setText("Browse...");

        jLabelProcessing.setText("Processing:");

        jCheckBoxThreading.setText("Parallel");

        jCheckBoxThreading.setSelected(true);

        jButtonOkay.setText("OK");

        jButtonCancel.setText("Cancel");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, every row starts after a 23-pixel gap. The directory label and Browse
        // button share a group sized to the 346-pixel text field, so the flexible gap between them
        // pushes Browse to the field's right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(23, 23, 23)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOkay)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelProcessing)
                        .addGap(41, 41, 41)
                        .addComponent(jCheckBoxThreading))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelType)
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDirectory)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonBrowse))
                        .addComponent(jTextFieldDirectory, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 346, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(31, Short.MAX_VALUE))
        );
        // Vertically the rows run extension, then directory label and Browse, then the text field,
        // then processing, then OK and Cancel. The 59-pixel gap above the buttons is the only one
        // allowed to grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(33, 33, 33)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelType)
                    .addComponent(jComboBoxType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelDirectory)
                    .addComponent(jButtonBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextFieldDirectory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(24, 24, 24)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelProcessing)
                    .addComponent(jCheckBoxThreading))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 59, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOkay)
                    .addComponent(jButtonCancel))
                .addGap(46, 46, 46))
        );

        pack();
    }

     private void actionCancel(java.awt.event.ActionEvent evt) {
        // Only batch mode is reset; extension, path and threading keep whatever an earlier OK
        // stored, so callers should check batch mode first.
        this.commandBundle.setBatchMode(false);
        setVisible(false);
     }
     private void actionBrowse(java.awt.event.ActionEvent evt) {
        InvokeDirectoryChooser invokeDirectoryChooser = new InvokeDirectoryChooser();
        // The previous choice, null on the first click, is given both as the chooser's directory
        // and as run's argument.
        invokeDirectoryChooser.setDirectory(directory);
        invokeDirectoryChooser.run(this.directory);
     
        directory = invokeDirectoryChooser.getDirectory();
        logger.info("action browse returned: "+directory);
        // The field shows the absolute form of the chosen directory, and that text is what
        // actionOkay later stores as the batch path.
        this.jTextFieldDirectory.setText(directory.getAbsolutePath());
     }
     

    private void initAndShowGUI() {
        frame = new JFrame("FX");
        // Constructing a JFXPanel starts the JavaFX runtime, which has to be running before
        // Platform.runLater accepts work.
        fxPanel = new JFXPanel();
        frame.add(fxPanel);
        frame.setVisible(true);

        // initFX is queued onto the JavaFX application thread, where JavaFX scene objects must be
        // created; initAndShowGUI itself returns without waiting.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initFX(fxPanel);
            }
        });
    }

    private void initFX(JFXPanel fxPanel) {
        // This method is invoked on JavaFX thread
        HBox pane = new HBox(10.0d);
    
        
        Stage stage = new Stage();
        Scene scene = new Scene(pane, 1.0d, 1.0d);
        stage.setScene(scene);
        
        
        // ownerWindow receives the owner of this new stage; the stage is not shown and no owner is
        // set on it here.
        this.ownerWindow = stage.getOwner();
       
    }
     
    // Variables declaration
    protected javax.swing.JButton jButtonBrowse;
    protected javax.swing.JButton jButtonCancel;
    protected javax.swing.JButton jButtonOkay;
    protected javax.swing.JCheckBox jCheckBoxThreading;
    protected javax.swing.JComboBox<String> jComboBoxType;
    protected javax.swing.JLabel jLabelDirectory;
    protected javax.swing.JLabel jLabelProcessing;
    protected javax.swing.JLabel jLabelType;
    protected javax.swing.JTextField jTextFieldDirectory;
}
