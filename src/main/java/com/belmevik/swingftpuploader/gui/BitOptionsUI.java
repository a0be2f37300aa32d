/*
 * Lets the user pick the number of encoding passes and a run mode, preloaded from the Config
 * object and written back to it. The constructor builds two titled panels of radio buttons in a
 * grid-bag layout, selects the buttons matching conf's current bit pass and run mode, and wires OK
 * and Cancel. OK turns the selections back into text values, stores them on conf, calls saveConf
 * and hides the dialog; Cancel only hides it. Because both buttons hide instead of disposing,
 * showing the same dialog again keeps the last on-screen selection rather than rereading conf.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * BitOptionsUI.java
 * 
 *      Dialog Box for Advanced Video Encoding options
 */


public class BitOptionsUI extends javax.swing.JDialog {
    
    
    private static final long serialVersionUID = 1L;
    private javax.swing.JButton btApply;
    private javax.swing.JButton btCancel;
    /**
     * Two separate groups, so one pass button and one run-mode button can be selected at the same
     * time, with at most one selected within each group.
     */
    private javax.swing.ButtonGroup rbGroup;
    private javax.swing.ButtonGroup rbGroupRun;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel pMode;
    private javax.swing.JPanel rMode;
    private javax.swing.JRadioButton rbSingle;
    private javax.swing.JRadioButton rbTwo;
    private javax.swing.JRadioButton rbSafe;
    private javax.swing.JRadioButton rbNormal;
    private javax.swing.JRadioButton rbFast;
    private javax.swing.JRadioButton rbTurbo;
    /**
     * Fetched once at construction; the initial selection and the OK write-back both go through
     * this object. transient keeps it out of the dialog's serialized form.
     */
    private final transient Config conf = Config.instance();
    private GridBagConstraints gbc;


    public BitOptionsUI(Frame parent, boolean modal) {
        
        super(parent, modal);
        
        this.setResizable(false);
        
        rbGroup = new javax.swing.ButtonGroup();
        rbGroupRun = new javax.swing.ButtonGroup();
        pMode = new javax.swing.JPanel();
        rMode = new javax.swing.JPanel();
        rbSingle = new javax.swing.JRadioButton();
        rbTwo = new javax.swing.JRadioButton();
        rbSafe = new javax.swing.JRadioButton();
        rbNormal = new javax.swing.JRadioButton();
        rbFast = new javax.swing.JRadioButton();
        rbTurbo = new javax.swing.JRadioButton();
        jLabel1 = new javax.swing.JLabel();
        btCancel = new javax.swing.JButton();
        btApply = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        GridBagLayout gridBagLayout = new GridBagLayout ();
        // Outer grid: row 0 holds the passes panel, row 1 the run-mode panel and row 2 the
        // buttons. Row 1 is the only weighted row and column 0 the only weighted column, so they
        // take any extra height and width.
        gridBagLayout.rowWeights = new double[] {0, 1, 0};
        gridBagLayout.columnWeights = new double[] {1, 0, 0};
        gridBagLayout.columnWidths = new int[] {0, 5, 0};	
        gridBagLayout.rowHeights = new int[] {0, 5, 0};        
        getContentPane().setLayout(gridBagLayout);

        pMode.setBorder(javax.swing.BorderFactory.createTitledBorder("Encoding Passes:"));
        pMode.setLayout(new GridBagLayout());

        rbGroup.add(rbSingle);
        rbSingle.setText("Single");
        
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pMode.add(rbSingle, gridBagConstraints);

        rbGroup.add(rbTwo);
        rbTwo.setText("Two");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pMode.add(rbTwo, gridBagConstraints);
        // jLabel1 gets no text here; its weight lets column 1 take the spare width, so the pass
        // buttons stay at the left of the panel.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.2;
        pMode.add(jLabel1, gridBagConstraints);
        
        // gridwidth 3 spans all outer columns, so the panel runs across the dialog.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(pMode, gridBagConstraints);

        rMode = new javax.swing.JPanel();
        rMode.setBorder(javax.swing.BorderFactory.createTitledBorder("Run Mode:"));
        GridBagConstraints gbcrMode = new java.awt.GridBagConstraints();
        gbcrMode.gridwidth = 3;
        gbcrMode.insets = new java.awt.Insets(5, 5, 5, 5);
        gbcrMode.fill = java.awt.GridBagConstraints.BOTH;
        gbcrMode.gridx = 0;
        gbcrMode.gridy = 1;
        getContentPane().add(rMode, gbcrMode);

        GridBagLayout gblrMode = new GridBagLayout();
        // Column 0 is at least 201 pixels wide. The tiny weights on the empty column 1 and on row
        // 3 give those all the leftover space, so extra width lands right of the buttons and extra
        // height lands in the Turbo row.
        gblrMode.columnWidths = new int[] {201, 0};
        gblrMode.rowHeights = new int[] {0, 0, 0, 0};
        gblrMode.columnWeights = new double[]{0.0, Double.MIN_VALUE};
        gblrMode.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
        rMode.setLayout(gblrMode);
        rbSafe = new javax.swing.JRadioButton();
        rbGroupRun.add(rbSafe);
        rbSafe.setText("Safe Mode");
        GridBagConstraints gbcrb1 = new java.awt.GridBagConstraints();
        gbcrb1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcrb1.anchor = java.awt.GridBagConstraints.WEST;
        gbcrb1.insets = new java.awt.Insets(5, 5, 5, 0);
        gbcrb1.gridx = 0;
        gbcrb1.gridy = 0;
        rMode.add(rbSafe, gbcrb1);

        rbNormal = new javax.swing.JRadioButton();
        rbGroupRun.add(rbNormal);
        rbNormal.setText("Normal Mode");
        GridBagConstraints gbcrb2 = new java.awt.GridBagConstraints();
        gbcrb2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcrb2.anchor = java.awt.GridBagConstraints.WEST;
        gbcrb2.insets = new java.awt.Insets(5, 5, 5, 0);
        gbcrb2.gridx = 0;
        gbcrb2.gridy = 1;
        rMode.add(rbNormal, gbcrb2);

        rbFast = new javax.swing.JRadioButton();
        rbGroupRun.add(rbFast);
        rbFast.setText("Fast Mode");
        GridBagConstraints gbcrb3 = new java.awt.GridBagConstraints();
        gbcrb3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcrb3.anchor = java.awt.GridBagConstraints.WEST;
        gbcrb3.insets = new java.awt.Insets(5, 5, 5, 0);
        gbcrb3.gridx = 0;
        gbcrb3.gridy = 2;
        rMode.add(rbFast, gbcrb3);

        rbTurbo = new javax.swing.JRadioButton();
        rbGroupRun.add(rbTurbo);
        rbTurbo.setText("Turbo Mode");
        GridBagConstraints gbcrb4 = new java.awt.GridBagConstraints();
        gbcrb4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcrb4.anchor = java.awt.GridBagConstraints.WEST;
        gbcrb4.insets = new java.awt.Insets(5, 5, 5, 0);
        gbcrb4.gridx = 0;
        gbcrb4.gridy = 3;
        rMode.add(rbTurbo, gbcrb4);


        btCancel.setText("Cancel");
        gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.weightx = 0.1;
        gbc.insets = new java.awt.Insets(5, 5, 5, 5);
        // Cancel sits in column 1 and OK in column 0 of the bottom row, so OK appears on the left.
        getContentPane().add(btCancel, gbc);

        btApply.setText("OK");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(btApply, gridBagConstraints);

        btApply.addActionListener(e -> btApplyActionPerformed());
        btCancel.addActionListener(e -> btCancelActionPerformed());
                
        // Any bit pass other than exactly "single", null included, preselects Two, since equals is
        // called on the literal.
        if ("single".equals(conf.getBitPass()) ) {
            rbSingle.setSelected(true);
        } else {
            rbTwo.setSelected(true);
        }

        // SelectRunMode
        int runMode = conf.getRunMode();
        // A run mode matching none of the four constants leaves every run-mode button unselected;
        // pressing OK then saves Normal.
        switch( runMode ) 
        {                       
          case Config.RUNMODE_SAFE:
            rbSafe.setSelected(true);
            break;
          case Config.RUNMODE_NORMAL:
            rbNormal.setSelected(true);
            break;
          case Config.RUNMODE_FAST:
            rbFast.setSelected(true);
            break;
          case Config.RUNMODE_TURBO:
            rbTurbo.setSelected(true);
            break;
        } //case
        
        pack();
        this.setTitle("Bitrate Options");
        // Centering uses the packed size, because setSize to 240x340 only comes afterwards.
        this.setLocationRelativeTo(parent);
        setSize(new Dimension(240, 340));
        setPreferredSize(new Dimension(240, 340));
    }
    
    

   private void btApplyActionPerformed() {
           // The pass is saved as the literal "single" or "two"; "single" is the value the
           // constructor checks for.
           if ( rbSingle.isSelected()) {
             conf.setBitPass("single");
           }
           else {
             conf.setBitPass("two");
           }

            // select run mode
            String runModeText = "Normal";

            // runModeText starts as Normal and each check below can overwrite it. The button group
            // allows at most one selection, so at most one check matches, and with none selected
            // Normal is saved.
            if ( rbSafe.isSelected() ) {
               runModeText = "Safe";
            }

            if ( rbNormal.isSelected() ) {
              runModeText = "Normal";
            }

            if ( rbFast.isSelected() ) {
              runModeText = "Fast";
            }
            
            if ( rbTurbo.isSelected() ) {
              runModeText = "Turbo";
            }
            // Both values are set on conf before saveConf, so both are on conf when saveConf is
            // called.
            conf.setRunModeText(runModeText);
            conf.saveConf();
            this.setVisible(false);
        }

        private void btCancelActionPerformed() {            
            // Cancel writes nothing to conf, but changed radio buttons keep their state while the
            // dialog is hidden.
            this.setVisible(false);
        }
    }
