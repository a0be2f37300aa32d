package com.belmevik.swingftpuploader.encode;

import org.bytedeco.javacv.FFmpegFrameFilter;

/**
 * A video-only FFmpeg filter graph for frames of a fixed source size, e.g. "scale=1280:720".
 */
public class FixedFilter extends FFmpegFrameFilter {

    public FixedFilter(String filters, int imageWidth, int imageHeight) {
        super(filters, imageWidth, imageHeight);
    }
}
