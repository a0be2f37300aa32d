/*
 * Callback that receives encoding progress as a percentage from 0 to 100.
 */
package com.belmevik.swingftpuploader.encode;

public interface SinglePassVideoEncoderProgressListener {

	void updateProgress(int percent);

}
