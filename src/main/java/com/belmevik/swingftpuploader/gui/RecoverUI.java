/*
 * A small dialog that shows an "Action:" caption and the current action name side by side in one
 * row of a grid. setActionName changes the shown name and logs it, and getActionName returns the
 * last value set.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverUI extends JDialog {

	private final transient Config conf = Config.instance();
	private final JPanel contentPanel = new JPanel();
	private static final Logger logger = LoggerFactory.getLogger(RecoverUI.class);

	/**
	 * Kept alongside the label so getActionName can return the last value set.
	 */
	protected String actionName = "";
	JLabel lblActionName = null;

	/**
	 * lblActionName is created in the constructor, so this works on any constructed instance; each
	 * call logs the name at info level.
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
		lblActionName.setText(actionName); 
		logger.info("Action: " + actionName);
	}

	public String getActionName() {
		return actionName;
	}

	/**
	 * Create the dialog.
	 */
	public RecoverUI() {
		setTitle("BelmeVik Uploader Recover");
		// The window has a fixed size of 248x199 at screen position 100,100.
		setBounds(100, 100, 248, 199);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Four sized columns and six 14-pixel rows, each array ending in a zero entry whose
		// Double.MIN_VALUE weight takes any leftover space.
		gbl_contentPanel.columnWidths = new int[]{72, 19, 49, 56, 0};
		gbl_contentPanel.rowHeights = new int[]{14, 14, 14, 14, 14, 14, 0, 0, 0, 0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);

		JLabel lblAction = new JLabel("Action:");
		lblAction.setVerticalAlignment(SwingConstants.TOP);
		lblAction.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblAction = new GridBagConstraints();
		gbc_lblAction.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblAction.insets = new Insets(0, 0, 5, 5);
		// Both labels sit in grid row 2 and span two columns: the caption in columns 0 and 1, the
		// name in columns 2 and 3.
		gbc_lblAction.gridwidth = 2;
		gbc_lblAction.gridx = 0;
		gbc_lblAction.gridy = 2;
		contentPanel.add(lblAction, gbc_lblAction);

		// Built from actionName's initial value; setActionName updates the text later.
		lblActionName = new JLabel(actionName);
		GridBagConstraints gbc_lblActionName = new GridBagConstraints();
		gbc_lblActionName.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblActionName.insets = new Insets(0, 0, 5, 0);
		gbc_lblActionName.gridwidth = 2;
		gbc_lblActionName.gridx = 2;
		gbc_lblActionName.gridy = 2;
		contentPanel.add(lblActionName, gbc_lblActionName);
	}
}
