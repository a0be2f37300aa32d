/*
 * Checked exception carrying the message of a failed video encode.
 */
package com.belmevik.swingftpuploader.encode;

public class SinglePassVideoEncoderException extends Exception {

	public SinglePassVideoEncoderException(String msg) {
		super(msg);
	}

}
