package com.belmevik.swingftpuploader.encode;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Recorder for one pass of a two-pass encoding. Pass 1 only gathers the video statistics, so it
 * has no audio stream and skips audio frames; pass 2 records everything.
 */
public class TwoPassAwareRecorder extends FFmpegFrameRecorder {

    private final int pass;

    public TwoPassAwareRecorder(String filename, int imageWidth, int imageHeight, int audioChannels, int pass) {
        super(filename, imageWidth, imageHeight, pass == 1 ? 0 : audioChannels);
        this.pass = pass;
    }

    @Override
    public void record(Frame frame) throws Exception {
        if (pass == 1 && frame.image == null) {
            return;
        }
        super.record(frame);
    }
}
