/*
 * Shows a single progress bar while a batch of recovered media files is uploaded. The bar starts
 * indeterminate. setTotalVideos switches it to a 0 to 1000 scale and stores the total, and
 * setCurrentVideo then maps each file position onto that scale, so setTotalVideos must be called
 * first. setProgressTitle puts the file count into the title.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecoveryProgressDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(VideoRecoveryProgressDialog.class);

    JFrame frame;
    JProgressBar progressBar;
    DefaultBoundedRangeModel range;
    long totalVideos;
    long currentVideo;
    boolean fDebug;
    boolean fTrace;

    public VideoRecoveryProgressDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        this.totalVideos = 0;
        this.currentVideo = 0;
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Dimension dimension = this.getPreferredSize();
        int width = (int) dimension.getWidth();
        int height = (int) dimension.getHeight();
        // initComponents fixes the preferred size at 320 by 62. This doubles the width to 640 and
        // keeps the height at 62, for both the preferred and the minimum size.
        width *= 2;
        this.setPreferredSize(new Dimension(width, height));
        this.setMinimumSize(new Dimension(width, height));
        this.fDebug = Config.isDebug();
        this.fTrace = Config.isTrace();
        if (fDebug) logger.info("Created VideoRecoveryProgressDialog");
    }


    public void setTotalVideos(long totalVideos) {
        this.progressBar.setIndeterminate(false);
        // A null string makes the bar paint its own percentage text instead of a fixed label.
        this.progressBar.setString(null);
        this.range.setMinimum(0);
        // A scale of 1000 gives steps of a tenth of a percent, so even large batches move the bar
        // smoothly.
        this.range.setMaximum(1000);
        this.range.setValue(0);
        this.totalVideos = totalVideos;
        if (fDebug) logger.info("setTotalVideos for VideoRecoveryProgressDialog: " + (new Long(totalVideos)).toString());
    }

    public void setCurrentVideo(long  currentVideo) {
        this.currentVideo = currentVideo;
        // Rounds current*1000/total to the nearest step. With 3 files, file 1 gives 333.33 plus
        // 0.5, cast to 333, and file 2 gives 667. With a total of 0 the division yields infinity
        // or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        double dCurrent = currentVideo * 1000.0;
        double dTotal = this.totalVideos;
        double dValue = (dCurrent / dTotal);
        dValue += 0.5;
        int value = (int) dValue;
        // Skips the model update and the log line when the rounded step has not changed, which
        // happens for many files in a row once a batch exceeds 1000.
        if (value == this.range.getValue()) return;
        this.range.setValue(value);
        if (fDebug) logger.info("setCurrentVideo for VideoRecoveryProgressDialog: " + (new Long(currentVideo)).toString() + " value=" + (new Integer(value)).toString());
    }

    /**
     * Changes only the title and the mode; the scale is set by setTotalVideos alone.
     */
    public void setProgressTitle(int nVideos) {
        final String sVideos = (new Integer(nVideos)).toString();
        final String title = "Video Recovery Upload - " + sVideos + " media files";
        this.setTitle(title);
        this.progressBar.setIndeterminate(false);
    }

    private void initComponents() {
        //
        // Create progress bar components
        //
        this.setTitle("Video Recovery Upload");
        this.range = new DefaultBoundedRangeModel();
        this.progressBar = new JProgressBar(this.range);
        this.progressBar.setStringPainted(true);
        // Indeterminate because the number of files is not known yet; setTotalVideos or
        // setProgressTitle switches this off.
        this.progressBar.setIndeterminate(true);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container contentPane = this.getContentPane();
        BoxLayout parentLayout = new BoxLayout(contentPane, BoxLayout.Y_AXIS);
        contentPane.setLayout(parentLayout);
        contentPane.add(this.progressBar);

        this.setMinimumSize(new Dimension(320,62));
        this.setMaximumSize(new Dimension(320,62));
        this.setPreferredSize(new Dimension(320,62));

        this.pack();
        this.progressBar.setIndeterminate(true);
    }
}
