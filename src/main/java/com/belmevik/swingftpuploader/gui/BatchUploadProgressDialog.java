/*
 * Shows one progress bar for a batch upload inside a dialog. The bar starts in indeterminate mode.
 * setTotalVideos resets its model to the range 0..1000 and stores the file count. setProgressTitle
 * puts the count in the title and switches the bar to determinate mode, and setCurrentVideo maps a
 * file number onto the 0..1000 range. setTotalVideos has to run before setCurrentVideo, because
 * the stored total is the divisor there.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchUploadProgressDialog extends JDialog {
  


  private static final Logger logger = LoggerFactory.getLogger(BatchUploadProgressDialog.class);
  
  // swing based UI
  JFrame frame;
 
  JProgressBar    progressBar;
  /**
   * Model shared with progressBar, so the setters change the bounds and value here and the bar
   * repaints from it.
   */
  DefaultBoundedRangeModel range;
  
  long            totalVideos;
  long            currentVideo;
  
  boolean fDebug;
  boolean fTrace;
  

    /**
     * Creates new form BatchUploadProgressDialog
     */
    public BatchUploadProgressDialog(java.awt.Frame parent, boolean modal) {
     
        super(parent, modal);
        
        initComponents();
       
        this.totalVideos = 0;
        this.currentVideo = 0;
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        // initComponents fixed the preferred size at 320x62, so this yields 640x62, which is set
        // as both the preferred and the minimum size.
        Dimension d = this.getPreferredSize();
        
        int x = (int)d.getWidth();
        int y = (int)d.getHeight();
        
        x= x*2;
        
        setPreferredSize(new Dimension(x, y));
        setMinimumSize(new Dimension(x, y));
 
        this.fDebug = Config.isDebug();
        this.fTrace = Config.isTrace();
        
        if( fDebug ) {
          logger.info("Created BatchUploadProgressDialog");
        }
        
    }
    
    
    
    public void setTotalVideos( long totalVideos  ) {
      
     // A null string makes the painted text fall back to the bar's own percentage.
     this.progressBar.setString(null);
     this.range.setMinimum(0);
     this.range.setMaximum(1000);
      
      this.range.setValue(0);
            
      this.totalVideos = totalVideos;
      
     if( fDebug  ) {
        logger.info("setTotalVideos for BatchUploadProgressDialog: "+new Long(totalVideos).toString());
      }
      
    } // setTotalVideos
    
    public void setCurrentVideo( long currentVideo ) {
      
      this.currentVideo = currentVideo;
      
      double dCurrent = currentVideo * 1000.0;
      double dTotal = this.totalVideos;
      // Adding 0.5 before the cast rounds to the nearest step: with 3 files, file 2 gives 666.67 +
      // 0.5, so 667. With a total of 0 the quotient is NaN, which casts to 0, or infinity, which
      // casts to Integer.MAX_VALUE and is clamped by the model to 1000.
      double dValue = dCurrent/dTotal + 0.5;
      
      int value = (int)dValue;
      
      // When the rounded value has not moved, the model is left alone and nothing is logged.
      if( value == this.range.getValue() ) {
        return;
      }
      
      this.range.setValue(value);
     
      if( fDebug ) {
        logger.info("setCurrentVideo for BatchUploadProgressDialog: "+new Long(currentVideo).toString()+" value="+new Integer(value).toString());
      }
      
    } // setCurrentVideo
    
    public void setProgressTitle(int nVideos) {
      String sVideos = new Integer(nVideos).toString();
      String title = "Batch Media Upload - "+sVideos + " media files";
      setTitle(title);
      
      progressBar.setIndeterminate(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setTitle("Batch Media Upload");
        
        range = new DefaultBoundedRangeModel();
       
        progressBar =  new javax.swing.JProgressBar(range); 
        progressBar.setStringPainted(true);

        // The bar stays animated until setProgressTitle turns indeterminate mode off.
        progressBar.setIndeterminate(true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        
        java.awt.Container contentPane = getContentPane();
        BoxLayout parentLayout = new BoxLayout(contentPane, BoxLayout.Y_AXIS);
        
        contentPane.setLayout(parentLayout);
        contentPane.add(progressBar);
        
        this.setMinimumSize(new Dimension(320, 62));
        this.setMaximumSize(new Dimension(320, 62));
        this.setPreferredSize(new Dimension(320, 62));
        this.pack();
        
          progressBar.setIndeterminate(true);
        
       
     } 
    
    
   
}
