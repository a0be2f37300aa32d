/*
 * Shows a single progress bar for an archive run. The bar starts indeterminate until setTotalBytes
 * fixes the byte total and switches it to a 0–1000 scale. Each later setCurrentBytes call converts
 * a byte count into a point on that scale, so setTotalBytes must come first. setProgressTitle only
 * changes the window title.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the GUI Progress Bar when archiving media files
 */

public class ArchiveVideoProgressDialog extends JDialog {
	private static final Logger logger = LoggerFactory.getLogger(ArchiveVideoProgressDialog.class);

	JFrame frame;
	JProgressBar progressBar;
	DefaultBoundedRangeModel range;
	long totalBytes;
	long currentBytes;

	boolean fDebug;
	boolean fTrace;

	/**
	 * Create a new ArchiveVideoProgressDialog object, twice its preferred width, with flags from config
	 */
	public ArchiveVideoProgressDialog(java.awt.Frame parent, boolean modal) {

		super(parent, modal);
		initComponents();
		totalBytes = 0;
		currentBytes = 0;
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		Dimension dimension = getPreferredSize();
		int width = (int) dimension.getWidth();
		int height = (int) dimension.getHeight();
		// The preferred size here is the one computed by pack() in initComponents, so this
		// widening depends on initComponents running first.
		width *= 2;
		setPreferredSize(new Dimension(width, height));
		setMinimumSize(new Dimension(width, height));

		fDebug = Config.isDebug();
		fTrace = Config.isTrace();

		if (fDebug == true) {
			logger.info("Created ArchiveVideoProgressDialog");
		}
	}

	/**
	 * Set total file size in bytes in Jprogress bar
	 * 
	 * @param totalBytes
	 */
	public void setTotalBytes(long totalBytes) {
		progressBar.setIndeterminate(false);
		// With string painting on, a null string makes the bar paint its own percentage instead of
		// custom text.
		progressBar.setString(null);

		range.setMinimum(0);
		// A scale of 1000 steps gives a resolution of a tenth of a percent, independent of how
		// large the byte total is.
		range.setMaximum(1000);
		range.setValue(0);

		this.totalBytes = totalBytes;

		if (fDebug == true) {
			logger.info("setTotalBytes for ArchiveVideoProgressDialog: " + new Long(totalBytes).toString());
		}
	}

	/**
	 * Set current file size in bytes in Jprogress bar
	 * 
	 * @param currentBytes
	 */
	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
		double dCurrent, dTotal, dValue;
		dCurrent = currentBytes * 1000.0d;
		dTotal = totalBytes;
		// Adding 0.5 before the int cast rounds non-negative values to the nearest step; for
		// example, 1234 of 5000 bytes gives 1234000/5000 = 246.8, plus 0.5 is 247.3, which becomes
		// 247.
		dValue = dCurrent / dTotal + 0.5d;
		int value = (int) dValue;
		// Skipping an unchanged step avoids a model update and a debug log line for every small
		// byte increment.
		if (value == range.getValue()) {
			return;
		}
		range.setValue(value);
		if (fDebug == true) {
			logger.info("setCurrentBytes for ArchiveVideoProgressDialog: " + new Long(currentBytes).toString() +
				" value=" + new Integer(value).toString());
		}
	}

	/**
	 * Set the dialog title with the number of media files being archived
	 * 
	 * @param nArchives 
	 */
	public void setProgressTitle(int nArchives) {
		String sArchives = new Integer(nArchives).toString();
		String title = "Archive Videos Progress - " + sArchives + " media files";
		setTitle(title);
	}

	private void initComponents() {
		setTitle("Archive Videos Progress");
		
		range = new DefaultBoundedRangeModel();
		progressBar = new JProgressBar(range);
		progressBar.setStringPainted(true);
		// The bar stays indeterminate until setTotalBytes supplies a total.
		progressBar.setIndeterminate(true);

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		Container contentPane = getContentPane();

		BoxLayout parentLayout = new BoxLayout(contentPane, BoxLayout.Y_AXIS);
		contentPane.setLayout(parentLayout);

		contentPane.add(progressBar);

		pack();
	}
}
