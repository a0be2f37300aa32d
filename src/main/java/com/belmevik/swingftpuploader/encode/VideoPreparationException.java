/*
 * Checked exception that carries only a message; prepareVideo rethrows FFmpeg filter, grabber and
 * recorder failures as this type.
 */
package com.belmevik.swingftpuploader.encode;

public class VideoPreparationException extends Exception {

    public VideoPreparationException(String msg) {
        super(msg);
    }
}
