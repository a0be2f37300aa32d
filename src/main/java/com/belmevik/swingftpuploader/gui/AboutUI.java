/*
 * Builds a fixed-size About dialog listing the application version, the user's home folder, the
 * Java runtime name and version, the operating system name and version, and the conversion profile
 * id held in the shared Config. The constructor gathers these values from the JVM system
 * properties, the LoginController singleton and Config. It lays each value out as a label in a
 * GridBagLayout panel and writes the same text to the log as it goes. basicPropInfo logs four
 * class-path related properties when debug mode is on, and propInfo logs every system property,
 * listing path-like values one entry per line.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.io.LoginController;
import com.belmevik.swingftpuploader.main.Config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutUI extends JDialog {

	/**
	 * Shared configuration singleton; the constructor reads the conversion profile id from it.
	 */
	private final transient Config conf = Config.instance();
	
	private final JPanel contentPanel = new JPanel();
	
	private static final Logger logger = LoggerFactory.getLogger(AboutUI.class);
	/**
	 * The constructor overwrites this default with Config's conversion profile id before the
	 * Profile label is created, so the default text is never what the dialog shows.
	 */
	String profileName = "t.b.a.";
	
	/**
	 * Only changes the field: the Profile label takes its text once, in the constructor, so
	 * calling this after construction leaves the displayed profile unchanged.
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Create the dialog.
	 */
	public AboutUI() {
		
		// Get configuration information
		this.profileName = conf.getConversionProfileId();
		

		
	     // Runtime and OS details come straight from the JVM system properties; each one becomes
	     // its own label below and is also logged.
	     Properties sysProps = System.getProperties();
	     // get VM name
	     String runtimeName = sysProps.getProperty("java.runtime.name");
	     // get VM Version
	     String runtimeVersion = sysProps.getProperty("java.runtime.version");
	     // get os name
	     String osName = sysProps.getProperty("os.name");
	     // get os version
	     String osVersion = sysProps.getProperty("os.version");
	     // get user folder
	     String userFolder = sysProps.getProperty("user.home");
	     
	     // The app domain is whatever the LoginController singleton holds when the dialog is
	     // built, so the title reflects the login most recently installed there.
	     LoginController loginController = LoginController.getInstance();
	     String appDomain = loginController.getAppDomain(); 

		
		setTitle("About Uploader - "+appDomain);
		// Fixed position and pixel size; the dialog is not packed, so the grid below has to fit
		// inside this 248 by 220 box.
		setBounds(100, 100, 248, 220);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Placed in NORTH so the panel keeps its preferred height at the top instead of stretching
		// over the whole dialog.
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Four real columns with minimum widths 72, 19, 49 and 56 pixels; the trailing 0 width and
		// the Double.MIN_VALUE weight form the extra cell that soaks up leftover space. Rows 0 to
		// 7 are the ones used by the labels below.
		gbl_contentPanel.columnWidths = new int[]{72, 19, 49, 56, 0};
		gbl_contentPanel.rowHeights = new int[]{14, 14, 14, 14, 14, 14, 0, 0, 0, 0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		String appLabel = "ExampleMedia Uploader Version 1.02.004";
		JLabel lblBelmevikUploaderVersion = new JLabel(appLabel);
		lblBelmevikUploaderVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblBelmevikUploaderVersion.setVerticalAlignment(SwingConstants.TOP);
		GridBagConstraints gbc_lblBelmevikUploaderVersion = new GridBagConstraints();
		gbc_lblBelmevikUploaderVersion.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblBelmevikUploaderVersion.insets = new Insets(0, 0, 5, 0);
		// Spans all four columns; the labelled rows below use columns 0 and 1 for the caption and
		// columns 2 and 3 for the value.
		gbc_lblBelmevikUploaderVersion.gridwidth = 4;
		gbc_lblBelmevikUploaderVersion.gridx = 0;
		gbc_lblBelmevikUploaderVersion.gridy = 0;
		contentPanel.add(lblBelmevikUploaderVersion, gbc_lblBelmevikUploaderVersion);
		// Each row's text is also written to the log, so the same details land in the log every
		// time this dialog is constructed.
		logger.info(appLabel);

		JLabel lblCopyrightc = new JLabel("Copyright (C) 2021 ExampleMedia, Inc.");
		lblCopyrightc.setVerticalAlignment(SwingConstants.TOP);
		lblCopyrightc.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblCopyrightc = new GridBagConstraints();
		gbc_lblCopyrightc.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblCopyrightc.insets = new Insets(0, 0, 5, 0);
		gbc_lblCopyrightc.gridwidth = 4;
		gbc_lblCopyrightc.gridx = 0;
		gbc_lblCopyrightc.gridy = 1;
		contentPanel.add(lblCopyrightc, gbc_lblCopyrightc);
		logger.info(lblCopyrightc.getText());

		JLabel lblUserFolder = new JLabel("User Folder:");
		lblUserFolder.setVerticalAlignment(SwingConstants.TOP);
		lblUserFolder.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblUserFolder = new GridBagConstraints();
		gbc_lblUserFolder.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblUserFolder.insets = new Insets(0, 0, 5, 5);
		gbc_lblUserFolder.gridwidth = 2;
		gbc_lblUserFolder.gridx = 0;
		gbc_lblUserFolder.gridy = 2;
		contentPanel.add(lblUserFolder, gbc_lblUserFolder);

		JLabel lblUserfolderlocation = new JLabel(userFolder);
		GridBagConstraints gbc_lblUserfolderlocation = new GridBagConstraints();
		gbc_lblUserfolderlocation.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblUserfolderlocation.insets = new Insets(0, 0, 5, 0);
		gbc_lblUserfolderlocation.gridwidth = 2;
		gbc_lblUserfolderlocation.gridx = 2;
		gbc_lblUserfolderlocation.gridy = 2;
		contentPanel.add(lblUserfolderlocation, gbc_lblUserfolderlocation);
		logger.info(lblUserFolder.getText() + " "+ lblUserfolderlocation.getText());

				// The runtime name takes a full-width row with a colon appended, and its version
				// sits alone in column 0 of the next row rather than beside it.
				String runtimeLabel = runtimeName+":";
				JLabel lblVmname = new JLabel(runtimeLabel);
				lblVmname.setHorizontalAlignment(SwingConstants.LEFT);
				GridBagConstraints gbc_lblVmname = new GridBagConstraints();
				gbc_lblVmname.anchor = GridBagConstraints.NORTHWEST;
				gbc_lblVmname.insets = new Insets(0, 0, 5, 0);
				gbc_lblVmname.gridwidth = 4;
				gbc_lblVmname.gridx = 0;
				gbc_lblVmname.gridy = 3;
				contentPanel.add(lblVmname, gbc_lblVmname);

				JLabel lblVmver = new JLabel(runtimeVersion);
				GridBagConstraints gbc_lblVmver = new GridBagConstraints();
				gbc_lblVmver.anchor = GridBagConstraints.NORTHWEST;
				gbc_lblVmver.insets = new Insets(0, 0, 5, 5);
				gbc_lblVmver.gridx = 0;
				gbc_lblVmver.gridy = 4;
				contentPanel.add(lblVmver, gbc_lblVmver);
				logger.info(lblVmname.getText() + " "+ lblVmver.getText());

		JLabel lblCurrentOperationSystem = new JLabel("Operating System:");
		GridBagConstraints gbc_lblCurrentOperationSystem = new GridBagConstraints();
		gbc_lblCurrentOperationSystem.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblCurrentOperationSystem.insets = new Insets(0, 0, 5, 5);
		gbc_lblCurrentOperationSystem.gridwidth = 2;
		gbc_lblCurrentOperationSystem.gridx = 0;
		gbc_lblCurrentOperationSystem.gridy = 5;
		contentPanel.add(lblCurrentOperationSystem, gbc_lblCurrentOperationSystem);

		JLabel lblOssysname = new JLabel(osName);
		lblOssysname.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblOssysname = new GridBagConstraints();
		gbc_lblOssysname.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblOssysname.insets = new Insets(0, 0, 5, 0);
		gbc_lblOssysname.gridwidth = 2;
		gbc_lblOssysname.gridx = 2;
		gbc_lblOssysname.gridy = 5;
		contentPanel.add(lblOssysname, gbc_lblOssysname);
		logger.info(lblCurrentOperationSystem.getText() + " "+ lblOssysname.getText());

		JLabel lblVersion = new JLabel("Version: ");
		GridBagConstraints gbc_lblVersion = new GridBagConstraints();
		gbc_lblVersion.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblVersion.gridx = 0;
		gbc_lblVersion.gridy = 6;
		contentPanel.add(lblVersion, gbc_lblVersion);

		JLabel lblOsver = new JLabel(osVersion);
		GridBagConstraints gbc_lblOsver = new GridBagConstraints();
		gbc_lblOsver.insets = new Insets(0, 0, 5, 5);
		gbc_lblOsver.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblOsver.gridx = 2;
		gbc_lblOsver.gridy = 6;
		contentPanel.add(lblOsver, gbc_lblOsver);
		logger.info(lblVersion.getText() + " "+ lblOsver.getText());

		JLabel lblProfile = new JLabel("Profile: ");
		GridBagConstraints gbc_lblProfile = new GridBagConstraints();
		gbc_lblProfile.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblProfile.insets = new Insets(0, 0, 5, 5);
		gbc_lblProfile.gridx = 0;
		gbc_lblProfile.gridy = 7;
		contentPanel.add(lblProfile, gbc_lblProfile);
		
		// Shows the value profileName holds at this point, which is the id read from Config at the
		// start of the constructor.
		JLabel lblTvpro = new JLabel(profileName);
		GridBagConstraints gbc_lblTvpro = new GridBagConstraints();
		gbc_lblTvpro.insets = new Insets(0, 0, 5, 5);
		gbc_lblTvpro.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblTvpro.gridx = 2;
		gbc_lblTvpro.gridy = 7;
		contentPanel.add(lblTvpro, gbc_lblTvpro);
		logger.info(lblProfile.getText() + " "+ lblTvpro.getText());

		// Logs the extra class-path properties, but only when Config reports debug mode.
		basicPropInfo();
	}

	
	/**
	 * No UI, for now.
	 */
	public static void basicPropInfo()
	{
		// The four values are looked up on every call but logged only when the debug flag is set.
		boolean fDebug=Config.isDebug();
	     Properties sysProps = System.getProperties();
	     String javaCommand = sysProps.getProperty("sun.java.command");
		  String classPath = sysProps.getProperty("java.class.path");
		  String bootClassPath = sysProps.getProperty("sun.boot.class.path");
		  String bootLibraryPath = sysProps.getProperty("sun.boot.library.path");
		  if(fDebug) {
			  logger.info("sun.java.command: {}",javaCommand);
			  logger.info("java.class.path: {}",classPath);
			  logger.info("sun.boot.class.path: {}",bootClassPath);
			  logger.info("sun.boot.library.path: {}",bootLibraryPath);
		  }
	}
	
	/**
	 * Logs all system properties, splitting path values into their parts.
	 */
	public void propInfo() {
		logger.info("======================================================================");
		logger.info("System Properties");
		Properties sysProps = System.getProperties();
		// Working strings reused across the loop; strValuePart holds the part of a path value that
		// has not been logged yet.
		String strKey = "";
		String strValue = "";
		String strValuePart = "";
		String strPathSep = sysProps.getProperty("path.separator");

		for (Enumeration<?> e = sysProps.propertyNames(); e.hasMoreElements();) {

			strKey = (String) e.nextElement();
			strValue = sysProps.getProperty(strKey);
			logger.info("-------------------------------------------------");
			logger.info("Property Name: {}", strKey);
			// Some properties are path values intended to associate with the path.separator info value.
			// So this display will list the parts individually so that they are easier to read.
			if (strKey.indexOf(".path") < 0) {
				// Keys without .path are logged whole; keys containing .path anywhere, such as
				// java.class.path or java.library.path, take the else branch and are split on the
				// platform path separator.
				logger.info("Property Value: {}", strValue);
			} else {
				logger.info("Property Value: ");
				strValuePart = strValue;

				// Each pass logs the text before the next separator and keeps the rest, stepping
				// over exactly one character, which matches a single-character separator. With
				// separator ':' and value 'a.jar:b.jar:c' it logs 'a.jar', then 'b.jar', and
				// leaves 'c' for the final log line.
				int iSep = strValuePart.indexOf(strPathSep);
				while (iSep >= 0) {
					logger.info(strValuePart.substring(0, iSep));
					strValuePart = strValuePart.substring(iSep + 1);
					iSep = strValuePart.indexOf(strPathSep);
				}
				// Logs the last segment, or the whole value when it contains no separator at all.
				logger.info(strValuePart);
			}
		}

		logger.info(
				"======================================================================");

	}// end propInfo

} // end AboutUI() class
