/*
 * Runs an archive job on a SwingWorker thread. It computes a cutoff moment from the archive type
 * and count, scans every history row for a thumbnail and a video last modified before that cutoff,
 * and copies each chosen file into the archive path through one ArchiveVideoCopyMedia. The
 * verified sources are deleted only after every copy succeeds, so a failed copy leaves all sources
 * in place. A non-modal progress dialog gets the total byte count from the scan, counts up while
 * copying and counts down while deleting. The result is the number of files chosen, -1 when a
 * history row or its video path is missing, or null when a copy fails.
 */
package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.gui.ArchiveVideoProgressDialog;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive local media based on data in a HistoryTableModel.
 */
public class ArchiveVideoProcess extends SwingWorker<Integer, Object> {
  private static final Logger logger = LoggerFactory.getLogger(ArchiveVideoProcess.class);

  JFrame parent;
  JProgressBar progressBar;
  DefaultBoundedRangeModel range;
  long totalBytes;
  long currentBytes;
  HistoryTableModel historyModel;
  String archiveType;
  String archivePath;
  int archiveTimeframes;
  boolean fDebug;
  boolean fTrace;
  
  /**
   *
   * @param parent
   * @param historyModel
   * @param archiveType
   * @param archivePath
   * @param archiveTimeframes
   */
  public ArchiveVideoProcess(JFrame parent,
                        HistoryTableModel historyModel, 
                        String archiveType,
                        String archivePath,
                        int archiveTimeframes) {
    this.parent = parent;
    this.historyModel = historyModel;
    this.archiveType = archiveType;
    this.archivePath = archivePath;
    this.archiveTimeframes = archiveTimeframes;
    
    fDebug = Config.isDebug();
    fTrace = Config.isTrace();
    
    if( fDebug ) {
      logger.info("Created ArchiveVideoProcess");
    }
  }

  @Override
  protected Integer doInBackground() {

    boolean fDebug = Config.isDebug();
    boolean fTrace = Config.isTrace();
    
    HistoryData hd = null;
    String videoPath = null;
    String thumbnailPath = null;
    String thumbnailName = null;
    
    // Computed once, so every file in the run is judged against the same instant.
    Date archiveMoment = determineArchiveMoment(archiveType, archiveTimeframes);
    if( fDebug ){
      logger.info("Archive Moment: " + archiveMoment.toString());
    }
    
    logger.info("Archiving media before " + archiveMoment.toString());
    
    if( fDebug ) {
      logger.info("archive type is " + archiveType);
      logger.info("archive timeframes is " + archiveTimeframes);
      logger.info("archive path is " + archivePath);
    }
    
    // use a simple progress dialog
    ArchiveVideoProgressDialog progressDialog = new ArchiveVideoProgressDialog(parent,false);
    progressDialog.setLocationRelativeTo(parent);
    // Non-modal, so this worker keeps running while the dialog is showing.
    progressDialog.setVisible(true);

    long modification = 0l;
    Date mediaTime = null;
    String mediaDateTime = "";
    long mediaLength = 0;
    boolean archivable = false;
    
    int iFile = 0;
    int nFiles = historyModel.getRowCount();
    ArrayList<File> archiveList = new ArrayList<>();
    long totalBytes = 0l;
    long totalFiles = 0l;
    
    // prescan the history list
    // get a list of files to archive and a total size
    // of media to archive
    for( iFile = 0; iFile < nFiles; ++iFile ) {
      hd = historyModel.getRow(iFile);
      // A missing row or video path ends the whole run before anything is copied, with the result
      // -1.
      if( hd == null ) {
        JOptionPane.showMessageDialog(parent, "Could not access history data.", "Error", JOptionPane.ERROR_MESSAGE);
        progressDialog.setVisible(false);
        return new Integer(-1);
      }
      videoPath = hd.getFile();
      if( videoPath == null ) {
        JOptionPane.showMessageDialog(parent, "Could not find video.", "Error", JOptionPane.ERROR_MESSAGE);
        progressDialog.setVisible(false);
        return new Integer(-1);
      }
      
      thumbnailPath = hd.getThumbnail();
      thumbnailName = hd.getThumbnailName();
      if( fDebug ) {
        logger.info("thumbnailPath " + thumbnailPath + ", thumbnailName " + thumbnailName);
      }
      // A thumbnail is judged on its own modification time, apart from its video; a thumbnail file
      // that does not exist is skipped without notice.
      if( thumbnailPath != null ) {
        File thumbnailFile = new File(thumbnailPath);
        boolean fThumbnailPresent = thumbnailFile.exists();
        if( fThumbnailPresent ) {
          modification = thumbnailFile.lastModified();
          mediaTime = new Date(modification);
          mediaDateTime = mediaTime.toString();
          mediaLength = thumbnailFile.length();
          // before is strict, so a file modified exactly at the cutoff is not archived.
          archivable = mediaTime.before(archiveMoment);
          if( archivable ) {
            String msg = new Long(mediaLength).toString() + " " + mediaDateTime + " archiveable: " + thumbnailPath;
            if( fDebug ){
              logger.info(msg);
            }
            archiveList.add(thumbnailFile);
            ++totalFiles;
            totalBytes += mediaLength;
          }
        }
      }
      
      try {
        File mediaFile = new File(videoPath);
        boolean fMediaPresent = mediaFile.exists();
        // A missing video is only logged, not treated as an error, so rows whose videos are
        // already gone are passed over.
        if( !fMediaPresent ) {
          if( fDebug ) {
            logger.info("File not found - " + videoPath);
          }
        }
        else {
          modification = mediaFile.lastModified();
          mediaTime = new Date(modification);
          mediaDateTime = mediaTime.toString();
          mediaLength = mediaFile.length();
          archivable = mediaTime.before(archiveMoment);
          String sArchivable = archivable ? "yes" : "no";
          String note = new Long(mediaLength).toString() + " bytes, "
                 + " " + mediaDateTime + " archive=" + sArchivable + " " + videoPath;
          if( fDebug ){
            logger.info(note);
          }
          if( archivable ) {
            archiveList.add(mediaFile);
            ++totalFiles;
            totalBytes += mediaLength;
          }
        }
      }
      catch( Exception ex ) {
        if( fDebug ) {
          logger.info("File " + videoPath + " Exception: " + ex.getMessage());
        }
        if( fTrace ) {
          ex.printStackTrace();
        }
      }
    }
    
    // set the total bytes in the progress dialog
    progressDialog.setTotalBytes(totalBytes);
    
    // show the number of media to process in the progress dialog
    int nArchives = archiveList.size();
    progressDialog.setProgressTitle(nArchives);
    
    if( fDebug ) {
      logger.info("Number of media files to archive: " + new Integer(nArchives).toString());
    }
    
    int iArchive = 0; // files to archive
    String errMsg = "";
    long currentBytes = 0l;
    
    // One copier serves the whole run, so its removal list collects every verified source for the
    // single delete pass after the loop.
    ArchiveVideoCopyMedia copyMedia = new ArchiveVideoCopyMedia(parent,progressDialog,archivePath);
    
    // archive the media files
    for( iArchive = 0; iArchive < nArchives; ++iArchive ) {
      File mediaFile = archiveList.get(iArchive); 
      if( fDebug ) {
        logger.info("Processing Media no. " + new Integer(iArchive).toString() +
                ": " + mediaFile.getAbsolutePath()
        );
      }
      // The length is read before copying, so the count grows by the amount the prescan added for
      // this file unless the file changed in between.
      long mediaBytes = mediaFile.length();
      boolean fDone = copyMedia.doInForeground(mediaFile);
      if( fDone ) {
        currentBytes += mediaBytes;
        progressDialog.setCurrentBytes(currentBytes);
      }
      else {
        // One failed copy ends the run with null. removeVerifiedFiles is never reached, so no
        // source is deleted, while files copied so far stay in the archive.
        errMsg = "Could not copy media - " + mediaFile.getName();
        logger.info(errMsg);
        JOptionPane.showMessageDialog(parent, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
        progressDialog.setVisible(false);
        return null;
      }
    } // for each iArchive
    // With no files selected, an error is shown and the run still falls through to report a count
    // of 0.
    if( nArchives < 1 ) {
       progressDialog.setVisible(false);
       errMsg = "No media files exist in that date range.";
       logger.info(errMsg);
       JOptionPane.showMessageDialog(parent, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
    }
    else {
      // The pauses happen only in debug mode, so the full bar can be seen before deletion starts.
      if( fDebug ) {
        // show progress bar briefly before removing files
        wait(500);
      }
      
      // remove the moved media files
      boolean fAllRemoved = copyMedia.removeVerifiedFiles();
      
      if( fDebug ){
        // glimpse the complete progress bar before removing it.
        wait(500);
      }
      
      progressDialog.setVisible(false);
      
      // false means at least one verified source could not be deleted, even though every copy had
      // succeeded.
      if( fAllRemoved ){
        errMsg = "Moved media files";
        logger.info(errMsg);
        JOptionPane.showMessageDialog(parent, errMsg, 
           "Notice", JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        errMsg = "Could not move all media";
        logger.info(errMsg);
        JOptionPane.showMessageDialog(parent, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
      }
      
      errMsg = new Integer(nArchives).toString() + " media files processed in the date range.";
      logger.info(errMsg);
      
      JOptionPane.showMessageDialog(parent, errMsg, 
              "Notice", JOptionPane.INFORMATION_MESSAGE);
    }
    
    Integer iArchives = new Integer(nArchives);
    
    errMsg = "Number of archived media files: " + iArchives.toString();
    // Reached in both the zero case and the normal case, so the status line always shows the
    // count.
    Config.updateStatusLine(errMsg);

    return iArchives;
  }
  
  /**
   * Wait for milliseconds. (Used in debug mode.)
   * @param ms 
   */
  public static void wait(int ms) {
    // An interruption or any other exception is ignored, so the pause may end early.
    try {
      Thread.sleep(ms);
    }
    catch(Exception e) {}
  }
  
  /**
   * Converts the calendar into the Date that doInBackground compares modification times against,
   * and logs both in debug mode.
   */
  public static Date makeArchiveDate(GregorianCalendar moment) {
    boolean fDebug = Config.isDebug();
    if( fDebug ) {
      logger.info("makeArchiveDate: archiveTime " + moment.toString());
    }
    Date archiveDate = moment.getTime();
    if( fDebug ) {
      logger.info("makeArchiveDate: archiveDate " + archiveDate.toString());
    }
    return archiveDate;
  }

  public static Date determineArchiveMoment( String archiveType, int archiveTimeframes ) {
    
    boolean fDebug = Config.isDebug();
    
    // Only today's year, month and day are kept; the calendar below is built at midnight, which
    // drops the time of day.
    Calendar now = Calendar.getInstance();
    int iYear = now.get(Calendar.YEAR);
    int iMonth = now.get(Calendar.MONTH);
    int iDay = now.get(Calendar.DAY_OF_MONTH);
    
    // The first character of archiveType chooses the unit. 'd', 'm' and 'y' are handled; any other
    // character gives midnight today, and an empty string gives null.
    if( archiveType.length() < 1 ) {
      return null;
    }
    char chType = archiveType.charAt(0);
    
    // start archiving at midnight
    GregorianCalendar moment = new GregorianCalendar(iYear,iMonth,iDay,0,0);
    
    // also note Calendar Months are 0-11!
    
    int back = -1 * archiveTimeframes;
    
    if( fDebug ) {
      logger.info("determineArchiveMoment for " + archiveType + " using date " + moment.toString());
    }
    
    // Days: go back archiveTimeframes days and use the last second of that day. Example: on day 10
    // with 3, the cutoff is day 7 at 23:59:59, so files from day 7 and earlier qualify.
    if( chType == 'd' ) {
      // days ago
      moment.add(Calendar.DATE, back);
      moment.set(Calendar.HOUR, 23);
      moment.set(Calendar.MINUTE, 59);
      moment.set(Calendar.SECOND, 59);
      return makeArchiveDate(moment);
    }

    // Months: go back archiveTimeframes months and move to midnight on the 1st. Example: in the
    // fifth month with 2, the cutoff is the start of the third month, so only files from earlier
    // months qualify.
    if( chType == 'm' ) {
      // months ago
      moment.add(Calendar.MONTH, back);
      moment.set(Calendar.DAY_OF_MONTH,1);
      moment.set(Calendar.HOUR, 0);
      moment.set(Calendar.MINUTE, 0);
      moment.set(Calendar.SECOND, 0);
    return makeArchiveDate(moment);
    }
    
    // Years: go back archiveTimeframes years and move to midnight on the first day of January.
    // Example: with 1, only files from before the start of last year qualify.
    if( chType == 'y' ) {
      // years ago
      moment.add(Calendar.YEAR, back);
      moment.set(Calendar.MONTH,Calendar.JANUARY);
      moment.set(Calendar.DAY_OF_MONTH,1);
      moment.set(Calendar.HOUR, 0);
      moment.set(Calendar.MINUTE, 0);
      moment.set(Calendar.SECOND, 0);
      return makeArchiveDate(moment);
    }
    
    return makeArchiveDate(moment);
  
  }

}
