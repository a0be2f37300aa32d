package com.belmevik.swingftpuploader.gui;

/**
 * The frame that table models report to, for tests outside this package.
 */
public class Frames {

    public static JActiveFrame frame() {
        return new JActiveFrame();
    }
}
