/*
 * Copies single media files into an archive directory and records each source whose copy checks
 * out, so that all sources can be deleted later in one batch. doInForeground builds the target
 * from the archive directory plus the source's file name, copies the file with its attributes, and
 * then calls verifyCopy. verifyCopy compares existence and byte length, and adds the source and
 * its size to the removal list that the instance shares across a run. removeVerifiedFiles is meant
 * to run after all copies are done; it deletes each listed source and counts the progress dialog's
 * byte total down.
 */
package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.gui.ArchiveVideoProgressDialog;
import com.belmevik.swingftpuploader.main.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy files specified by a file archive list to an archive directory.
 */
public class ArchiveVideoCopyMedia {
  private static final Logger logger = LoggerFactory.getLogger(ArchiveVideoCopyMedia.class);

  JFrame parent;
  
  boolean fDebug;
  boolean fTrace;
  
  // source video file 
  String sourceFile;
  
  File sourcePath;
  
  // target archive 
  String targetDirectory;
  
  String targetPath;
  
  File targetFile;
  
  /**
   * Sources whose copies passed verifyCopy, each absolute path at most once; removeVerifiedFiles
   * deletes them.
   */
  ArrayList<File> removalList;
  
  /**
   * Sum of the lengths recorded for removalList entries, used as the starting total when deleting.
   */
  long removalBytes;
  
  ArchiveVideoProgressDialog progressDialog;

  /**
   *
   * @param parent
   * @param progressDialog
   * @param targetDirectory
   */
  public ArchiveVideoCopyMedia(JFrame parent,
                        ArchiveVideoProgressDialog progressDialog,
                        String targetDirectory) {
    this.parent = parent;
    this.progressDialog = progressDialog;
    this.targetDirectory = targetDirectory;
    
    fDebug = Config.isDebug();
    fTrace = Config.isTrace();

    removalList = new ArrayList<>();
    removalBytes = 0l;
    
    if( fDebug ) {
      logger.info("Created ArchiveVideoCopyMedia");
    }
  }
   
  public boolean removeVerifiedFiles() {
    boolean fDidAll = true;
    int n = removalList.size();
    long currentBytes = removalBytes;
    progressDialog.setTotalBytes(currentBytes);
    progressDialog.setCurrentBytes(currentBytes);
    
    // Deletes from the last entry to the first. The length is read before delete, because a
    // deleted file reports length 0. Example: entries of 300 and 200 bytes start the count at 500,
    // then show 300, then 0. A failed delete still lowers the count but makes the result false.
    for( int i = n - 1; i >= 0; --i ) {
      File toBeRemoved = removalList.get(i);
      long fileLength = toBeRemoved.length();
      boolean fDeleted = toBeRemoved.delete();
      if( ! fDeleted ) {
        fDidAll = false;
      }
      currentBytes -= fileLength;
      progressDialog.setCurrentBytes(currentBytes);
      if( fDebug ) {
        ArchiveVideoProcess.wait(100);
      }
    }
    
    return fDidAll;
  }
  
  public boolean verifyCopy(File sourcePath, File targetPath, long targetLength) {
    if( !targetPath.exists() ) {
      return false;
    }
    // Only existence and equal byte length are checked, not content.
    if( targetPath.length() != targetLength ) {
      return false;
    }
    // everything is good, put the file on the remove list
    
    // but first make sure we don't put the same file in twice.
    int n = removalList.size();
    // A source already on the list returns true without being added again, so its bytes are not
    // counted twice in removalBytes.
    for( int i = 0; i < n; ++i ) {
      File toBeRemoved = removalList.get(i);
      String name = toBeRemoved.getAbsolutePath();
      if( name.equals(sourcePath.getAbsolutePath()) ) {
        return true;
      }
    }
    
    // not yet on the remove list
    removalList.add(sourcePath);
    removalBytes += targetLength;
    
    if( fDebug ) {
      logger.info("Added to remove list: source=" + sourcePath.getAbsolutePath()
      + ", target=" + targetPath.getAbsolutePath());
    }
            
    return true;
  }

  public boolean doInForeground(File sourceFilePath) {

    boolean fDebug = Config.isDebug();
    boolean fTrace = Config.isTrace();

    sourcePath = sourceFilePath;
    sourceFile = sourceFilePath.getName();

    targetPath = targetDirectory 
    + File.separator 
    + sourceFile;
    
    targetFile = new File(targetPath);
    
    long fileLength = sourcePath.length();
    
    // A target that already exists with the source's length counts as copied, and the source still
    // goes on the removal list.
    if( verifyCopy(sourcePath, targetFile, fileLength) ) {
      // already copied
      return true;
    }

    try {

      StandardCopyOption copyOption = StandardCopyOption.COPY_ATTRIBUTES;

      // These local Paths shadow the File and String fields of the same names, which is why the
      // field is reached through this.sourcePath here and below.
      Path sourcePath = Paths.get(this.sourcePath.getAbsolutePath());
      if (fDebug) {
        logger.info("source path: " + sourcePath.toString());
      }

      Path targetPath = Paths.get(targetFile.getAbsolutePath());
      if (fDebug) {
        logger.info("target path: " + targetPath.toString());
      }

      // Without REPLACE_EXISTING, a target that exists with a different length makes Files.copy
      // throw FileAlreadyExistsException, which is an IOException and ends as a false result
      // below.
      Path resultPath = Files.copy(sourcePath, targetPath, copyOption);
      if (fDebug) {
        logger.info("resultPath: " + resultPath.toString());
      }
      
      if( ! verifyCopy(this.sourcePath, targetFile, fileLength) ) {
        return false;
      }
      return true;
      
    } catch (IOException ioex) {

      if (fDebug) {
        logger.info("IOException: " + ioex.getMessage());
      }

      if (fTrace) {
        ioex.printStackTrace();
      }

      return false;

    } catch (Exception ex) {

      if (fDebug) {
        logger.info("Exception: " + ex.getMessage());
      }

      if (fTrace) {
        ex.printStackTrace();
      }

      return false;
    }

  }


}
