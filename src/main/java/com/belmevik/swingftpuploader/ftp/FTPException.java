/*
 * Checked exception that carries only a message, with no cause.
 */
package com.belmevik.swingftpuploader.ftp;

public class FTPException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public FTPException(final String message) {
        super(message);
    }
}
