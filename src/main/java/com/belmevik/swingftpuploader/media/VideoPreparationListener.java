/*
 * Forwards each progress report for one input file to the queue table model, passing false for
 * both flags and not using the pass number.
 */
package com.belmevik.swingftpuploader.media;

import com.belmevik.swingftpuploader.encode.VideoPreparationProgressListener;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;

public class VideoPreparationListener implements VideoPreparationProgressListener {
	
	File inputFile;
	QueueTableModel library;
	
	public VideoPreparationListener( File inputFile, QueueTableModel library) {
		this.inputFile = inputFile;
		this.library = library;
	}

	@Override
	public void updateProgress(int pass, int progress) {
		library.updateStatus(inputFile, progress, false, false);
	}


}
