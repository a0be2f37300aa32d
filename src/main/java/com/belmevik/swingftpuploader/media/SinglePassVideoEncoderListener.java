/*
 * Relays each progress value reported by a single-pass encode of one input file to the queue table
 * model, keyed by that file.
 */
package com.belmevik.swingftpuploader.media;

import com.belmevik.swingftpuploader.encode.SinglePassVideoEncoderProgressListener;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;

public class SinglePassVideoEncoderListener
	implements SinglePassVideoEncoderProgressListener {

    File inputFile;
    QueueTableModel library;

    public SinglePassVideoEncoderListener(File inputFile, QueueTableModel library) {
	this.inputFile = inputFile;
	this.library = library;
    }

    @Override
    public void updateProgress(int progress) {
	// Both boolean flags are always false from this listener.
	library.updateStatus(inputFile, progress, false, false);
    }

}
