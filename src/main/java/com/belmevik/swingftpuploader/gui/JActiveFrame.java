/*
 * Base frame that decides at close time whether the application may exit, and asks the user first
 * when Config reports pending conversions or uploads. It also offers a wait cursor guarded by a
 * flag. The window listener registered in the constructor sets the default close operation inside
 * windowClosing. JFrame applies that operation after its listeners have run, so the choice made
 * there governs the close in progress.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.Constants;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JActiveFrame extends javax.swing.JFrame {
	protected static final Logger logger = LoggerFactory.getLogger(JActiveFrame.class);

	protected boolean fIndicate = false;
	protected boolean fNormalShutdown = false;

	class LocalListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent windowEvent) {
			// Choosing OK ends the process at once through System.exit.
			int result = JOptionPane.OK_OPTION;
			boolean fBusy = false;
			setNormalShutdown(true);
			// With pending work, OK exits the JVM at once with status 0 after logging. Cancel
			// clears the normal-shutdown flag so that this close is ignored.
			if ((Config.conversionsPending() > 0 || Config.uploadsPending() > 0)) {
				fBusy = true;
				logger.info("Detected pending conversions/uploads.");

				result = JOptionPane.showConfirmDialog(null, "There are pending conversions/uploads. Are you sure", "Exit",
						JOptionPane.OK_CANCEL_OPTION);
				if (result == JOptionPane.OK_OPTION) {
					logger.info("Terminated by user.");
					logger.info(Constants.DISCONNECTED);
					logger.info(Constants.HORIZONTAL_RULE);
					flushMediaControl();
					System.exit(0);
				}
				setNormalShutdown(false);
			}
			logger.info("Processing WindowEvent WINDOW_CLOSING");

			if (isNormalShutdown()) {
				logger.info("Accepted the WindowEvent WINDOW_CLOSING");

				// With no pending work the flag set above stays true and the frame exits the
				// application.
				setDefaultCloseOperation(EXIT_ON_CLOSE);
			} else {

				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				logger.info("Consumed the WindowEvent WINDOW_CLOSING");
			}
		}
	}

	JActiveFrame() {
		addWindowListener(new LocalListener());
	}

	public static void flushMediaControl() {
	}

	/*******************************************************
	 ** Wait and Normal Cursor methods
	 *******************************************************/
	public Frame getFrame() {
		return this;
	}

	public void setIndicate(boolean f) {
		fIndicate = f;
	}

	public boolean doIndicate() {
		return fIndicate;
	}

	public void showWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void showNormalCursor() {
		setCursor(null);
	}

	/**
	 * The wait cursor appears only if setIndicate(true) was called first. checkNormalCursor
	 * restores the default cursor and clears the flag, so a later checkWaitCursor does nothing
	 * until the flag is set again.
	 */
	public void checkWaitCursor() {
		if (doIndicate()) {
			showWaitCursor();
		}
	}

	public void checkNormalCursor() {
		if (doIndicate()) {
			showNormalCursor();
			setIndicate(false);
		}
	}

	public void setNormalShutdown(boolean f) {
		fNormalShutdown = f;
	}

	public boolean isNormalShutdown() {
		return fNormalShutdown;
	}

	/*****************************************************
	 ** end of Wait and Normal Cursor methods
	 *******************************************************/
}
