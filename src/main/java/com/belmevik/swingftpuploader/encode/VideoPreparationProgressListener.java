package com.belmevik.swingftpuploader.encode;

/**
 * A listener for getting notified about a video conversion progress.
 */
public interface VideoPreparationProgressListener {

    /**
     * Progress callback with the progress information
     *
     * @param pass 1 or 2
     * @param percentDone go from 0 ...100
     */
    public void updateProgress(int pass, int percentDone);
}
