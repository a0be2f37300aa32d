/*
 * Dialog that lets the user choose the FTP transfer mode and shows a single library choice. It
 * reads the current mode from the shared Config when it is built and writes it back when OK is
 * pressed. The constructor lays out a mode panel, a library panel and a button row on a three-row
 * GridBagLayout, then selects the radio button that matches the stored mode and wires OK and
 * Cancel to private handlers. OK stores the mode and a fixed library value, saves, and hides the
 * dialog; Cancel only hides it.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FtpOptionsUI extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;
	private JButton btApply;
	private JButton btCancel;
	private ButtonGroup rbGroup;
	private ButtonGroup rbGroupLib;
	private JLabel jLabel1;
	private JPanel pMode;
	private JRadioButton rbActive;
	private JRadioButton rbPassive;
	/**
	 * Read once in the constructor to preselect a mode and written only by the OK handler;
	 * transient keeps it out of the dialog's serialized form.
	 */
	private final transient Config conf = Config.instance();
	private JPanel pLib;
	private JRadioButton rb1;
	private JRadioButton rb2;
	private JRadioButton rb3;
	private GridBagConstraints gbc;

	/**
	 * Creates the FTP options dialog.
	 * 
	 * @param parent the owner frame
	 * @param modal whether the dialog is modal
	 * @wbp.parser.constructor
	 */
	public FtpOptionsUI(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		this.setResizable(false);

		rbGroup = new ButtonGroup();
		rbGroupLib = new ButtonGroup();
		pMode = new javax.swing.JPanel();
		rbActive = new javax.swing.JRadioButton();
		rbPassive = new javax.swing.JRadioButton();
		jLabel1 = new javax.swing.JLabel();
		btCancel = new javax.swing.JButton();
		btApply = new javax.swing.JButton();

		// The window's close button disposes the dialog, while OK and Cancel only hide it, so
		// after those two the same instance can be shown again.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		GridBagLayout layout = new GridBagLayout();
		// Extra vertical space goes to row 1, which holds the library panel, and extra width goes
		// to column 0, where OK sits; rowHeights and columnWidths give row 1 and column 1 a
		// minimum of 5 pixels.
		layout.rowWeights = new double[]{0.0, 1.0, 0.0};
		layout.columnWeights = new double[]{1.0, 0.0, 0.0};
		layout.columnWidths = new int[] {0,5,0};
		layout.rowHeights = new int[] {0, 5, 0};
		getContentPane().setLayout(layout);

		pMode.setBorder(BorderFactory.createTitledBorder("Transfer Mode"));
		pMode.setLayout(new GridBagLayout());

		rbGroup.add(rbActive);
		rbActive.setText("Active");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		pMode.add(rbActive, gridBagConstraints);

		rbGroup.add(rbPassive);
		rbPassive.setText("Passive");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		pMode.add(rbPassive, gridBagConstraints);

		// jLabel1 has no text; with weightx 0.2 in column 1 it takes the spare width of the mode
		// panel, which keeps the radio buttons at the left.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0.2;
		pMode.add(jLabel1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(pMode, gridBagConstraints);

		pLib = new JPanel();
		pLib.setBorder(BorderFactory.createTitledBorder("Transfer Mode"));
		GridBagConstraints gbcpLib = new GridBagConstraints();
		gbcpLib.gridwidth = 3;
		gbcpLib.insets = new Insets(5, 5, 5, 5);
		gbcpLib.fill = GridBagConstraints.BOTH;
		gbcpLib.gridx = 0;
		gbcpLib.gridy = 1;
		getContentPane().add(pLib, gbcpLib);
		GridBagLayout gblpLib = new GridBagLayout();
		// One column at least 201 pixels wide; the trailing entries weighted Double.MIN_VALUE hand
		// any extra space to an empty last column and row, so rb1 stays at the top left.
		gblpLib.columnWidths = new int[]{201, 0};
		gblpLib.rowHeights = new int[]{0, 0, 0, 0};
		gblpLib.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gblpLib.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pLib.setLayout(gblpLib);

		rb1 = new JRadioButton();
		rb1.setSelected(true);
		rbGroupLib.add(rb1);
		rb1.setText("Apache Commons");
		GridBagConstraints gbcrb1 = new GridBagConstraints();
		gbcrb1.fill = GridBagConstraints.HORIZONTAL;
		gbcrb1.anchor = GridBagConstraints.WEST;
		gbcrb1.insets = new java.awt.Insets(5, 5, 5, 0);
		gbcrb1.gridx = 0;
		gbcrb1.gridy = 0;
		pLib.add(rb1, gbcrb1);

		btCancel.setText("Cancel");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 0.1;
		gbc.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(btCancel, gbc);

		btApply.setText("OK");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(btApply, gridBagConstraints);

		btApply.addActionListener(e -> btApplyActionPerformed());

		btCancel.addActionListener(e -> btCancelActionPerformed());

		// Any stored mode other than exactly "passive", null included, preselects Active. This
		// matches the OK handler, which writes "active" whenever Passive is not selected.
		if ("passive".equals(conf.ftpMode()))
			rbPassive.setSelected(true);
		else
			rbActive.setSelected(true);

		// The library button is selected regardless of Config, since rb1 is the only library
		// button added to the panel.
		rb1.setSelected(true);

		// The dialog is centered using the packed size and is then fixed at 240 by 300 pixels.
		this.pack();
		this.setTitle("FTP Options");
		this.setLocationRelativeTo(parent);
		this.setSize(new Dimension(240, 300));
		this.setPreferredSize(new Dimension(240, 300));
	}

	private void btApplyActionPerformed() {
		// The mode comes from the radio state, the library is always stored as "1", and saveConf
		// is called after both setters.
		if (rbPassive.isSelected())
			conf.setFtpMode("passive");
		else
			conf.setFtpMode("active");
		conf.setFtpLib("1");
		conf.saveConf();
		setVisible(false);

	}

	/**
	 * Config is left untouched, but the radio buttons keep whatever the user clicked, because the
	 * constructor sets their selection only once; a reopened dialog shows that state.
	 */
	private void btCancelActionPerformed() {
		setVisible(false);
	}
}
