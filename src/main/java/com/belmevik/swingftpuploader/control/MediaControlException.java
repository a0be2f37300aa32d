package com.belmevik.swingftpuploader.control;

/**
 * Checked exception for media control data; the no-argument form uses the fixed message "General
 * Error".
 */
public class MediaControlException extends Exception {

  public MediaControlException(String errorMessage) {
     // Call constructor of parent Exception
     super(errorMessage);
  }

  public MediaControlException( ) {
     // Call constructor of parent Exception
     super("General Error");
  }

}
