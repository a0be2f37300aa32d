package com.belmevik.swingftpuploader.bif;

/**
 * Raised when a BIF file cannot be made from a video.
 */
public class BifException extends Exception {

    private static final long serialVersionUID = 1L;

    public BifException(String message, Throwable cause) {
        super(message, cause);
    }
}
