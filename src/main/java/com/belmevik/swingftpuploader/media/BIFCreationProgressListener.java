/*
 * Callback receiving integer progress reports, passed to BIF creation by EncodeWorker.
 */
package com.belmevik.swingftpuploader.media;

public interface BIFCreationProgressListener {

    void updateProgress(int progress);
}
