/*
 * Uploads a local file over FTP through FTPUtility and Commons Net, resuming from the byte count
 * already on the server and retrying until the copy finishes. size opens a short session only to
 * read the remote size. uploadFile loops: each pass connects, reads the server size into the
 * shared current file position, opens the remote stream at that offset, and copies the file while
 * a listener keeps the position and progress up to date. When the copy fails, or an I/O error
 * occurs while the network is down, autoResume closes the old session if it still answers, blocks
 * until the network returns, and the loop starts a new pass.
 */
package com.belmevik.swingftpuploader.ftp;

import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.io.UtilEx;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiConsumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheWorker extends FtpWorker {

    protected static final Logger LOG = LoggerFactory.getLogger(ApacheWorker.class);
    
    private transient final Config config = Config.instance();
    protected int totalBytesTransferred;

    
    public ApacheWorker(QueueTableModel queue, 
    					HistoryTableModel done, 
    					UploadConfig uploadSettings,
    					File file, 
    					BiConsumer<String, UploadConfig> report) {
        super(queue, done, uploadSettings, file, report);
    }

    @Override
    protected OptionalLong size(EndPoint endpoint, String fileName) throws FTPException, Exception {
        FTPUtility util = new FTPUtility(endpoint.getHost(), 
        								 uploadSettings.getFtp().getPort(), 
        								 endpoint.getUsername(), 
        								 endpoint.getPassword(), 
        								 uploadSettings.getEmail(), 
        								 Optional.empty());
        
        util.connect();
        try {
            return util.size(endpoint.getUploadPath(), fileName);
        } finally {
            util.disconnect();
        }           
    }
    
	@Override
	protected void uploadFile(EndPoint endpoint, File file, Optional<String> newFileName, boolean showProgress) 
						  throws Exception {

		boolean fDebug = Config.isDebug();
        boolean fOnline = false;
        long fileLength = 0;
		long serverFileSize = 0;
    
        if (fDebug) {
        	LOG.info(endpoint.toString());
		}
        
		if (fDebug) {
			LOG.info(endpoint.toString());
        }

        // Each pass builds a fresh FTPUtility and client, because after a drop the previous
        // session cannot be reused.
        while (true) {
            FTPUtility util = new FTPUtility(endpoint.getHost(), 
            								 uploadSettings.getFtp().getPort(), 
            								 endpoint.getUsername(), 
            								 endpoint.getPassword(), 
            								 uploadSettings.getEmail(), 
            								 newFileName);
            
            FTPClient ftpClient = util.getFtpClient();
            InputStream reader = null;
            try {
                util.connect();
                Config.updateStatusLine("connected to FTP server");                

                if (fDebug) {
                	LOG.info(endpoint.toString());
                }

                if (fDebug) {
                	LOG.info("Using FTPUtility to list file size in directory " + 
                					endpoint.getUploadPath() + " for file " + file.getAbsolutePath());
                }
                
                serverFileSize = util.listFileSize(endpoint.getUploadPath(), file);
                
                if (fDebug) {
					LOG.info("File size on server for " + file.getPath() + " is " + 
							 new Long(serverFileSize).toString()+ " bytes");
                }
                
                // The server's size becomes the resume point, so a retry picks up from whatever
                // the server stored and not from the last local progress value.
                setCurrentFilePosition(serverFileSize);
                
                final long resumeAt = getCurrentFilePosition();
                fOnline = true;

                if (fDebug) {
                	LOG.info(endpoint.toString());
                }
                
                if (fDebug) {
                	LOG.info(" host target folder: " + endpoint.getUploadPath());
                }
                
                // Opens the remote stream; a positive offset appends to the existing file.
                util.uploadFile(file, endpoint.getUploadPath(), resumeAt);

                fileLength = file.length();
                long currentFileLength = getCurrentFileLength();
                // The file length is stored only while it is still zero, so a value set on an
                // earlier pass is kept.
                if (currentFileLength == 0) {
                	setCurrentFileLength(fileLength);
                }
                long currentFilePosition = getCurrentFilePosition();
                final long restartFilePosition = currentFilePosition;

				if (fDebug) {
					LOG.info("determing length of file...");
                }
				
				if (fDebug) {
					LOG.info(new Long(fileLength).toString());
                }
						
                // Opened from the start of the file on every pass and closed in finally on every
                // pass, whether the copy succeeds or fails.
                reader = new FileInputStream(file);
				
				// Set up the FTP output stream for writing.
				if (fDebug) {
					LOG.info("Accessing the FTP outputstream...");
                }
				OutputStream outputStream = util.outputStream();
				if (fDebug) {
					LOG.info(outputStream.toString());
                }
				
				// Resume at the current file position, which was
				// set above from the file size on the server.
				if (currentFilePosition > 0) {
					LOG.info("Processing resume of upload...");
					util.skipBytes(currentFilePosition);
					LOG.info("Restarting file at offset " + 
										new Long(currentFilePosition).toString());
				}
				
				// Copies in 64 KiB chunks, given the full file length and the starting offset.
				UtilEx.copyStreamEx(reader,  
								    outputStream, 
								    65536, 
								    fileLength, 
								    currentFilePosition,
								    new CopyStreamListener() {
				                
					@Override
					public void bytesTransferred(
							CopyStreamEvent event) {
						// Adds the resume offset so totals count from the start of the file:
						// resumed at 400 bytes with 100 new bytes copied, the listener receives
						// 500.
						bytesTransferred(event.getTotalBytesTransferred() +
										 restartFilePosition, 
										 event.getBytesTransferred(), 
										 event.getStreamSize());
					}
					
					@Override
					public void bytesTransferred(
							long totalBytesTransferred,
							int bytesTransferred, 
							long streamSize) {
						
						setCurrentFilePosition(totalBytesTransferred);

						if (showProgress) {
							// With that 500-byte total and a stream size of 1,000, progress is
							// round(0.5 × 100) = 50.
							setProgress(
							(int) Math.round(
								((double) totalBytesTransferred/(double) streamSize)*100));
						}
					}
				});
            } catch (CopyStreamException copyException) {
				String copyMsg = copyException.getMessage();
				IOException ioException = copyException.getIOException();
				String ioMsg = ioException.getMessage();
				String msg = copyMsg + " caused by: " + ioMsg;
				LOG.info(msg);
				String notice = "The Internet disconnected during upload of a media file.";
				LOG.info(notice);
				Config.updateStatusLine(notice);
				if (Config.isTrace()) { copyException.printStackTrace(); }
				autoResume(util, ftpClient);
				LOG.info("Internet connection restored, attempting reupload...");
				// Skips finish and break so the next pass reconnects and reads the server size
				// again.
				continue;
	        } catch (IOException ex) {
            	Config.updateStatusLine("Error: " + ex.getMessage());
                if (config.isTrace()) { ex.printStackTrace(); }
                // An error while the Internet is reachable, such as a missing local file, does not
                // pass by waiting, so the upload fails.
                if (isInternetReachable()) {
                	throw ex;
                }
                //Try the auto resume functionality here
				autoResume(util, ftpClient);
				LOG.info("Internet connection restored, attempting reupload...");
				continue;
            } finally {
            	IOUtils.closeQuietly(reader);
            }
            
            if (fOnline) {
	            // Reached only when the try block ran without an exception; completed takes the
	            // result of finish before the session is closed and the loop exits.
	            completed = util.finish();
				util.disconnect();
                break;

            }

            if (!fOnline) {
            	autoResume(util, ftpClient);
				LOG.info("Internet connection restored, attempting reupload...");
	        }
        }
	}  // end uploadFile()
	 
	/**
	 * Probes the old session with NOOP and logs out and disconnects only if it answers; any
	 * failure is just logged. It then blocks until the network is back and probes once more, so a
	 * session that revived is also closed.
	 */
	public static void autoResume(FTPUtility util, FTPClient ftpClient) {
		try {
			// Send the No Op command to the server for a response.
        	boolean probed = ftpClient.sendNoOp();
        	// Once the command gets through, then issue the
        	// FTP logout and safe disconnect request.
        	if (probed) {
        		LOG.info("Successfully probed FTP session.");
       			util.finish();
      			util.disconnect();
			} else {
				LOG.info("Failed to probe FTP session.");
			}
        } catch (Exception exception) {
			LOG.info("Could not clear FTP session.");
		}
        
		// Check for access to the Internet.
		waitForInternet(); 
		
		try {
			boolean probed = ftpClient.sendNoOp();
			if (probed) {
				LOG.info("Successfully probed FTP session.");
				util.finish();
				util.disconnect();
			} else {
				LOG.info("Failed to probe FTP session.");
			}
		} catch (Exception exception) {
			LOG.info("Could not clear FTP session.");
		}
	}
	
	/**
	 * Sleeps at least once before the first check, 3 seconds per round; an interrupted sleep adds
	 * nothing to the logged downtime and the loop goes on.
	 */
	public static void waitForInternet() {
		int totalWait = 0;
		String notice = "Attempting to reconnect to Internet...";
		Config.updateStatusLine(notice);
		LOG.info("Waiting to see if Internet becomes available again.");
		do {
		  try {
			 
			  Thread.sleep(3 * 1000);
			  totalWait = totalWait + 3;
		  }
		  catch (InterruptedException ie) {
			  Config.updateStatusLine(ie.getMessage());
		  }
		} while (!isInternetReachable());
		LOG.info("The Internet is available now.  Downtime was about " +
		          new Integer(totalWait).toString() + " seconds");
	}
	
	/**
	 * Any HTTP response from a fixed public web address counts as reachable; only an IOException
	 * while opening or reading the response means unreachable.
	 */
	public static boolean isInternetReachable() {
	   try {
		  //check if google.com is reachable
		  URL url = new URL("http://www.google.com");
		  HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
		  urlConnect.getResponseMessage();
		  return true;
		
	   } catch (IOException e) {
		  return false;
	   }
	}
}
