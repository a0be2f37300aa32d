/*
 * Checked exception that only carries a message, passed to Exception.
 */
package com.belmevik.swingftpuploader;

@SuppressWarnings("serial")
public class UploaderException extends Exception 
{

	public UploaderException(String msg)
	{
		super(msg);
	}
}
