/*
 * Checked exception carrying just a text message, with no cause attached.
 */
package com.belmevik.swingftpuploader.ftp;

public class FTPInterruptedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public FTPInterruptedException(final String message) {
        super(message);
    }
}
