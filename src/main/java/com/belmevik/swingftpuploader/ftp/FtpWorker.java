/*
 * Runs one upload job off the Swing event thread: it sends the queued media file, then a matching
 * .bif from the media folder, then a thumbnail image, and finally moves the queue row into
 * history. The transfer itself comes from the abstract uploadFile and size methods. The shared
 * error flag gates each stage: once a stage sets it, the later stages are skipped and the row is
 * shown as failed. Progress set through setProgress reaches the queue table through the listener
 * added in the constructor, and each finished stage is recorded as a step on the job's
 * UploadTracker.
 */
package com.belmevik.swingftpuploader.ftp;

import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.gui.FailureUI;
import com.belmevik.swingftpuploader.gui.JActiveFrame;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueData;
import com.belmevik.swingftpuploader.model.QueueTableModel;
import com.belmevik.swingftpuploader.model.RecoverTableModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FtpWorker extends SwingWorker<UploadConfig, Void> {

	private static final Logger logger = LoggerFactory.getLogger(FtpWorker.class);

	/**
	 * Owner for the error dialogs shown below; it stays null until setParent is called, and
	 * JOptionPane then centres the dialog on the screen.
	 */
	JActiveFrame parent = null;

	protected final QueueTableModel queue;
	protected final HistoryTableModel uploaded;
	protected final UploadConfig uploadSettings;
	protected final Config conf;
	
	/**
	 * Called at most once, after the thumbnail upload succeeds, with the bare file name and the
	 * settings; clearReport sets it to null so that step is skipped.
	 */
	protected BiConsumer<String, UploadConfig> report;
	/**
	 * Written on the worker thread and read by the progress listener, which SwingWorker runs on
	 * the event thread, hence volatile.
	 */
	protected volatile boolean error = false;
	/**
	 * Only read in this class: upload and done(File) use it to choose the final progress value and
	 * the log message.
	 */
	protected volatile boolean completed = false;
	/**
	 * Key used to find this job's row in the queue, recover and history models.
	 */
	private final File currentFile;
	
	protected UploadTracker uploadTracker = null;
	protected RecoverTableModel recoverTableModel = null;
	
	protected static boolean fDebug = Config.isDebug();
	protected static boolean fTrack = Config.isTrack();

	/**
	 * Both are reset to zero by upload before each transfer; outside that reset, this class only
	 * touches them through the accessors.
	 */
	protected long currentFilePosition;
	protected long currentFileLength;
	
	public void setParent(JActiveFrame parent) {
		this.parent = parent;
	}
	
	
	public void setCurrentFileLength(long currentFileLength) {
		this.currentFileLength = currentFileLength;
	}
	
	public long getCurrentFileLength() {
		return currentFileLength;
	}

	public void setCurrentFilePosition(long currentFilePosition) {
		this.currentFilePosition = currentFilePosition;
	}
	
	public long getCurrentFilePosition() {
		return currentFilePosition;
	}
	
	public void clearReport() {
		report = null;
	}
	
		
	
	/**
	 * The settings must carry a non-null UploadTracker, because it is dereferenced here to fetch
	 * the recover table model.
	 */
	public FtpWorker(QueueTableModel queue, HistoryTableModel done, UploadConfig uploadSettings, File file, BiConsumer<String, UploadConfig> report) {
		
        conf = Config.instance();
        boolean fDebug = Config.isDebug();
        
		this.uploadSettings = uploadSettings;
		this.report = report;
        this.currentFile = file;
        this.queue = queue;
		this.uploaded = done;
      
        if (fDebug) {
        	logger.info("FtpWorker Constructor...");
        }
        uploadTracker = uploadSettings.getUploadTracker();
        recoverTableModel = uploadTracker.getRecoverTableModel();

		// SwingWorker delivers property changes on the event thread, so queue updates made by the
		// listener stay on that thread.
		addPropertyChangeListener(e -> {
			new ProgressManagerListener().propertyChange(e);
		});
	}
	
	protected abstract void uploadFile(EndPoint endpoint, File file, Optional<String> newFileName, boolean showProgress) throws Exception;
	
	protected abstract OptionalLong size(EndPoint endpoint, String name) throws Exception;
	
	/**
	 * Only the "progress" property is handled; state changes are ignored. The new value is cast to
	 * int, which matches what setProgress publishes.
	 */
	public class ProgressManagerListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("progress")) {
				queue.updateStatus(currentFile, (int)evt.getNewValue(), error, false);
			}
		}
	}
	
	/**
	 * Any failure from size is logged and turned into an empty result; it is only used for a debug
	 * log line, where it prints as -1.
	 */
	public OptionalLong getFileSize(EndPoint endpoint, String name) {

		try {
			return size(endpoint, name);

		} catch (Exception e) {
			logger.error("Cannot retrieve size for [" + name + "]", e);
			return OptionalLong.empty();
		}
		
	}

	
	@Override
	protected UploadConfig doInBackground()  {

		boolean fTrace = Config.isTrace();
		boolean fDebug = Config.isDebug();
		
		if (fDebug) logger.info("FtpWorker.doInBackground starting");
		
		String fn =  currentFile.getName();
		if (fDebug) logger.info("FTPWorker.doInBackground fn: " + fn);
		
		try {
			
			// A tracking failure is logged and ignored, so the upload goes ahead even if the step
			// is not recorded.
			uploadTracker.trackVideo(UploadTracker.STEP_UPLOADING_VIDEO);
		
		} catch (Exception e) {
			
			logger.info(e.getMessage());
			
			if(Config.isTrace()) {				
				e.printStackTrace();				
			}
		}
		
		// Decides naming below: a reupload reuses the names already stored in the tracker instead
		// of deriving new ones.
		boolean reupload = uploadTracker.isReupload();
		
		queue.checkNormalCursor();
		queue.updateStatus(currentFile, -1, false, false);
        
        if (fDebug) logger.info("Preparing to upload file " + currentFile.getName());
    	
    	String newFN = "";
    	try {
    		
    		// if this is reupload, we use already assigned video file name
    		// otherwise, we assign a new one if this is audio
    		// if this is video, the name stays unassigned here
    		
    		if (reupload) {
    			
    			newFN = uploadTracker.getVideoFile();
    			logger.info("Assigned video file name: " + newFN);
    			
    		} else {
    			
    			// For example, an audio job gets a name from getFileName with ".mp3", while a new
    			// video job gets null; Optional.ofNullable then gives empty, and upload falls back
    			// to the local file name.
    			newFN = uploadSettings.isAudio() ? uploadSettings.getFileName(Optional.of(".mp3") , OptionalInt.empty()) : null;
    			if (newFN == null) {
    				logger.info("New video file name will be assigned.");
    			} else {
        		    logger.info("doInBackground assigning new video file name: " + newFN);
    			}
    			
    		}
            
        	
        	
    		// The file type is set from the local extension; a name ending in neither .mp3 nor
    		// .mp4 leaves it as it was.
    		EndPoint mediaEndPoint = uploadSettings.getMedia();
    	    if (currentFile.getName().endsWith(".mp3")) {
    	        mediaEndPoint.setFileType("audio");
    	    }
    	    if (currentFile.getName().endsWith(".mp4")) {
    	        mediaEndPoint.setFileType(null);
    	    }
    	    
            // If upload returns early because the endpoint or file is null, no exception is raised
            // and error stays false, so the later stages still run.
            upload(uploadSettings.getMedia(), currentFile, Optional.ofNullable(newFN) , true, UploadTracker.STEP_UPLOADED_VIDEO);

        } catch (SocketTimeoutException stoe) {
        	// Every catch below marks the row at 100 with error and the final flag set, and shows
        	// the failure dialog. Only the general catch also updates the status line and logs the
        	// stack trace.
        	error = true;
        
        	FailureUI failureDialog = new FailureUI();
        	String errorMessage = failureDialog.getErrorMessage();
        	logger.error(stoe.getMessage());
        	logger.error(errorMessage);
      
        	queue.updateStatus(currentFile, 100, error, true);
        	failureDialog.display();

        } catch (FTPException ftpe) {
        	error = true;
        
        	FailureUI failureDialog = new FailureUI();
        	String errorMessage = failureDialog.getErrorMessage();
        	logger.error(ftpe.getMessage());
        	logger.error(errorMessage);
      
        	queue.updateStatus(currentFile, 100, error, true);
        	failureDialog.display();

         }catch (Exception e) {
           	
           	error = true;
           	
           	FailureUI failureDialog = new FailureUI();
           	String errorMessage = failureDialog.getErrorMessage();
        	logger.error(e.getMessage());
        	logger.error(errorMessage);
           	Config.updateStatusLine(errorMessage);
           	
           	logger.error(Constants.UPLOAD_ERROR + currentFile.getName(), e);
      
        	queue.updateStatus(currentFile, 100, error, true);
        	failureDialog.display();
           	
      }

      if (fDebug) logger.info("Media upload step terminated.");
              
      // Runs only when the media stage did not fail.
      if (!error) {
        
    	  // at this point, we process bif file
          
    	  String fileNameWithoutExt = FilenameUtils.getBaseName(currentFile.getName());
          String mediaFolder = Config.getMediaFolder();
          // For example, currentFile "talk.mp4" with media folder "/media" looks for
          // "/media/talk.bif". A missing .bif is only logged and does not set error.
          File bifFile = new File(mediaFolder + File.separator + fileNameWithoutExt + ".bif");
          if (bifFile.exists()) {
          
        	  logger.info("Uploading BIF File = " + bifFile.getName());
        	  try {
        		  // The .bif keeps its own name; newFN names the media file.
        		  upload(uploadSettings.getMedia(), bifFile, Optional.empty(), false, UploadTracker.STEP_UPLOADED_VIDEO);
        	  } catch (Exception e) {
        		  // Setting error here skips the thumbnail stage and makes the row end up marked
        		  // failed.
        		  error = true;
        		  logger.error(e.getMessage());
        	      logger.error("Failed uploading " + bifFile);
        	  }
          } else {
        	  logger.error("BIF File (" + bifFile.getAbsolutePath() + ") does not exist.");
          }
          
      }
      
      
      //---------------------------------
      // Thumb Nail uploading begins here
      //---------------------------------
      if (!error) {
    	  
    	  if (fDebug) logger.info("Media upload step terminated okay.");
          
    	  if (fDebug) logger.info("Preparing to upload thumbnail image...");
        
    	  try {
              
              // The row is marked finished before the thumbnail is sent; a later failure resets it
              // at the error block further down.
              queue.updateStatus(currentFile, 100, error, true);
              int iDone = uploadSettings.uploadDone();
              if (fDebug) logger.info("uploadSettings, uploadDone: " + new Integer(iDone).toString());
              // The thumbnail, report and audio steps run only when uploadDone returns 0; any
              // other value skips them with error still false.
              if (iDone == 0) {
 
            	  String imageName = "";
            	  
            	  if (reupload) {
            		  
            		  imageName = uploadTracker.getTargetThumbnail();
            		  logger.info("Reupload assigned image file name: " + imageName);
            			
            	  } else {
          			
          			// The new name is stored in the tracker, so a later reupload reads it back
          			// through getTargetThumbnail.
          			imageName = uploadSettings.getFileName(Optional.of("_640.jpg") , OptionalInt.empty());
        			uploadTracker.setTargetThumbnail(imageName);
        			logger.info("doInBackground assigning new image file name: " + imageName);
        			
            	  }
            	  
            	  if (fDebug) logger.info("Thumbnail upload preparing: " + imageName);
            	  if (fDebug) logger.info("Thumbnail file: " + uploadSettings.getImageFile().getAbsolutePath());
            	  if (fDebug) logger.info("Thumbnail image: " + uploadSettings.getImage());
            	  
            	  try {
            		  
            		  uploadTracker.trackVideo(UploadTracker.STEP_UPLOADING_JPG);
            	
            	  } catch (Exception e) {
            		  
            		  logger.info(e.getMessage());
            		  
            		  if(Config.isTrace()) {
            			e.printStackTrace();				
            		  }
            		  
            	  }
            	  
            	  EndPoint imageEndPoint = uploadSettings.getImage();
            	  File imageFile = uploadSettings.getImageFile();
            	  
            	  // Unlike the media endpoint, an .mp4 sets the image type to "video" rather than
            	  // null.
            	  if (currentFile.getAbsolutePath().endsWith(".mp3")) {
            		  imageEndPoint.setFileType("audio");
            	  }
            	  if (currentFile.getAbsolutePath().endsWith(".mp4")) {
            		  imageEndPoint.setFileType("video");
            	  }
            	  
            	  if (fDebug) logger.info("imageEndPoint-- " + imageEndPoint.toString());
            	  if (fDebug) logger.info("currentFile--   " + currentFile.getAbsolutePath());
            	  if (fDebug) logger.info("imageFile--     " + imageFile.getAbsolutePath());
            	  
            	  // showProgress is false, so the thumbnail transfer does not drive the progress
            	  // bar; its final tracker step is STEP_UPLOADED_JPG.
            	  upload(uploadSettings.getImage(), uploadSettings.getImageFile(), Optional.of(imageName), false, UploadTracker.STEP_UPLOADED_JPG);
        			
                  if (report != null) {
                	  
                	  uploadTracker.updateQueueState(queue,  "Saving..."); 
                	
                    // The name has no suffix and no index because both optionals are empty. If
                    // report throws, the outer catch sets error.
                    report.accept(uploadSettings.getFileName(Optional.empty(), OptionalInt.empty()), uploadSettings);
                    
                	uploadTracker.updateQueueState(queue,  "Saved."); 

                  }
                  
                  if (uploadSettings.isAudio()) {
            		
            		// A failure while closing the audio record only shows a message; it does not
            		// set error, so the job still counts as uploaded.
            		try {

            			if (fDebug) logger.info("Preparing to update audio tracker to CMS/UPDATED...");
            			if (fDebug) logger.info("uploadSettings...");
            			if (fDebug) uploadSettings.showBasicAttributes();
            			if (fDebug) logger.info(uploadSettings.getUploadTracker().showAll());
            			if (fDebug) logger.info("uploadTracker...");
            			if (fDebug) logger.info(uploadTracker.showAll());

            			uploadTracker.updateQueueState(queue,  "Saving..."); 
            			
            			uploadTracker.closeAudio();

            			uploadTracker.updateQueueState(queue,  "Saved."); 

                  } catch (Exception ex) {

                	  String noteEx = "Could not indicate Audio metadata completion";
                	  if (fDebug) logger.info(noteEx);
                	  Config.updateStatusLine(noteEx);

                	  if (fTrace) ex.printStackTrace();
                	  // The dialog is posted with invokeLater because this code runs on the worker
                	  // thread, not the event thread.
                	  SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, noteEx, "Error - UploaderUI(1354)", JOptionPane.ERROR_MESSAGE));

                  }

            	}
              }
             
          } catch (Exception e) {
        	  
            error = true;
            // The log names the image file, even when the exception came from the report or
            // tracker calls in this block.
            logger.error(Constants.UPLOAD_ERROR + uploadSettings.getImageFile().getName(), e);
            
          }
          
        }
    	  
      if (error) {
    	  
    	  if (fDebug) logger.info("Media upload step terminated with an error.");

    	  // Resets the row to 0 with the error flag, overriding any 100 set earlier.
    	  queue.updateStatus(currentFile, 0, error, false);
      
      }

      // Runs whatever the outcome. The row moves into the history model and the stored history
      // only if it was still queued; a null return skips both.
      QueueData data = queue.remove(currentFile);
      if (data != null) {
        HistoryData hd = data.toHistoryData();
        uploaded.append(hd);
        conf.appendToHistory(hd);
      }
        
      if (fDebug) {
              logger.info("FtpWorker.doInBackground complete");
      }

      if (fDebug) uploadSettings.showBasicAttributes();
      if (fDebug) logger.info(uploadTracker.toString());
      
      // Looked up again from the tracker into a local of the same name, so the entry is removed
      // from the model the tracker holds now.
      RecoverTableModel recoverTableModel = uploadTracker.getRecoverTableModel();
      if (recoverTableModel != null) {
    	  recoverTableModel.remove(currentFile);
      }
      
      
      
      // The settings are returned even after a failure, so callers must check the outcome some
      // other way than through get().
      return uploadSettings;
    
    }

    
    /**
     * A private overload taking a File, called from upload; it is not SwingWorker's done() hook.
     */
    private void done(File file) {
    	if (completed) {
    		logger.info("{}: {}", file.getName(), Constants.UPLOAD_SUCCESS);
    	} else {
    		logger.error("{}: {}", file.getName(), Constants.UPLOAD_ERROR);
    		
    	}
    }
    
     
    /**
     * Sends one file and records endStepNumber on the tracker. Null inputs and non-files return
     * without throwing, while transfer exceptions propagate to doInBackground.
     */
    private void upload(EndPoint endpoint, File file, Optional<String> newFileName, boolean showProgress, int endStepNumber) throws FTPException, Exception {
    	
    	boolean fDebug = Config.isDebug();
    	
    	String note = "";
    	// Progress is reset before the argument checks, so even a rejected call sets the bar to 0.
    	if (showProgress) setProgress(0);
    	// at this point, file could be either video or bif
    	
        if (endpoint == null){
        	// A missing endpoint produces a status line and a dialog, then returns without setting
        	// error.
        	note = "Upload attempted with missing endpoint";
        	logger.info(note);
        	Config.updateStatusLine(note);
			String message = note;
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE));
        	return;
        }
        if (file == null) {
        	note = "Upload attempted with missing file";
        	logger.info(note);
        	Config.updateStatusLine(note);
			String message = note;
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE));
            return;
        }
      	if (fDebug) logger.info(endpoint.toString());
         
        
        String host = endpoint.getHost();
    	String username = endpoint.getUsername();
    	String uploadPath = endpoint.getUploadPath();
    	String fileType = endpoint.getFileType();
        
    	if (fDebug) logger.info("host: " + host);
    	if (fDebug) logger.info("username: " + username);
    	if (fDebug) logger.info("uploadPath: " + uploadPath);
    	if (fDebug) logger.info("fileType: " + fileType);

    	if (file.isFile()) {
    		

    		// For example, an empty newFileName with local file "a.bif" sends it as "a.bif", while
    		// Optional.of("x_640.jpg") renames it on the server.
    		String fn = newFileName.isPresent() ? newFileName.get() : file.getName();
    		
    		// here we are either doing the video, or its bif
			if (fDebug) logger.info("Preparing to upload file " + fn);
    		
    	    // The remote size query runs only in debug mode and costs an extra server call.
    	    if (fDebug) logger.info("{}: size = {}", fn, getFileSize(endpoint, fn).orElse(-1));

    	    currentFilePosition = 0;
    	    currentFileLength = 0;

    	    note = "FtpWorker.uploadFile(file=" + file.getAbsolutePath() + ",newFileName=" + newFileName + "...)";
    	    if (fDebug) logger.info(note);
    		
    	    // If this throws, the step tracking and done(file) below are skipped.
    	    uploadFile(endpoint, file, newFileName, showProgress);

    		if (fDebug) logger.info("local file: " + file.getAbsolutePath());

    		// The bar ends at 100 only if completed is already true when the transfer returns;
    		// otherwise it drops back to 0.
    		if (showProgress) setProgress(completed ? 100 : 0);
    		
    		try {

				// A failure to record the step is reported to the user but leaves error unset.
				uploadTracker.trackVideo(endStepNumber);
				
			} catch (Exception e) {
				
				note = "Failed to track video step " + new Integer(endStepNumber).toString() + " Error: " + e.getMessage();
				logger.info(note);
				if (Config.isTrace()) e.printStackTrace();
				
				Config.updateStatusLine(note);
				String message = note;
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE));

			}
    		
    		done(file);

    	} else {
    		// A directory or missing path sets error without throwing, so the caller's catch
    		// blocks do not run and no tracker step is recorded.
    		error = true;
    		logger.error("{}: [{}] {}", Constants.UPLOAD_ERROR, currentFile.getName(), Constants.NOT_A_FILE);
    	}
    	
    }
     
     
}
