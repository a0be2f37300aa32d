/*
 * Holds a directory for the embedded chooser. run stores the starting directory before passing
 * this object to EmbeddedApp.launch, which can use setDirectory and getDirectory on the same
 * object.
 */
package com.belmevik.swingftpuploader.gui;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the embedded directory chooser and holds the chosen directory.
 */
public class InvokeDirectoryChooser {
	private static final Logger logger = LoggerFactory.getLogger(InvokeDirectoryChooser.class);

	protected File			directory = null;
	
	public void setDirectory(File directory) {
		this.directory = directory;
	}
	
	public File getDirectory() {
		return directory;
	}
	
	public InvokeDirectoryChooser() {
	}
	
	public void run(File directory) {
		this.directory = directory;
		EmbeddedApp.launch(this);
	}

}
