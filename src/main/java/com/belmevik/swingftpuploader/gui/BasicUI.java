/*
 * Holds one shared frame instance, and the static helpers switch its cursor between the wait
 * cursor and the default cursor.
 */
package com.belmevik.swingftpuploader.gui;

import java.awt.Cursor;

import javax.swing.JFrame;

public class BasicUI extends JFrame {
	protected static BasicUI basicUI = new BasicUI();

	public static BasicUI getInstance() {
		return basicUI;
	}

	public static void showWaitCursor() {
		basicUI = getInstance();
		basicUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void showNormalCursor() {
		basicUI = getInstance();
		// A null cursor makes the frame use its parent's cursor again, which undoes the wait
		// cursor.
		basicUI.setCursor(null);
	}
}
