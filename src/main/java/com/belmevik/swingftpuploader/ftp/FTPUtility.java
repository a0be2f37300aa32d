package com.belmevik.swingftpuploader.ftp;

import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPUtility {


  private static final Logger LOG = LoggerFactory.getLogger(FTPUtility.class);

  private final String host;
  private final int port;
  private final String username;
  private final String password;

  private File uploadFile;

  private final String email;
  private final String newFileName;

  private final FTPClient ftpClient = new FTPClient(); 

  private int retries = 1;

  private OutputStream outputStream;

  private Config conf = Config.instance(); 

  private static org.slf4j.Logger logger = LoggerFactory.getLogger(FTPUtility.class);

  protected String message = "";

  public FTPClient getFtpClient() {
    return ftpClient;
  }

  public String getMessage() {
    return message;
  }

  public FTPUtility(String host,
      int port,
      String user,
      String pass,
      String email,      
      Optional<String> newFileName) {

    boolean fDebug = Config.isDebug();
    boolean fTrack = Config.isTrack();

    this.host = host;
    this.port = port;
    this.username = user;
    this.password = pass;

    this.email =  email;
    // An empty Optional becomes null, and finish() skips the rename in that case.
    this.newFileName =  newFileName.orElse(null);

    if (fDebug) {
      logger.info("Creating FTPUtility instance for host " + host + 
          " using user "+ username);
    }

    ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {

      public void protocolCommandSent(ProtocolCommandEvent event) {
        // The fTrack flag is read once at construction, so later changes to tracking do not affect
        // this listener.
        if (fTrack) logger.debug("> " + event.getMessage().trim());
      }

      public void protocolReplyReceived(ProtocolCommandEvent event) {
        if (fTrack) logger.debug("< " + event.getMessage().trim());
      }

    });

    ftpClient.setControlKeepAliveTimeout(conf.ftpKA()); 
    ftpClient.setControlKeepAliveReplyTimeout(30000); 

  }

  /**
   * Establishes a connection to the FTP server based on parameters
   * provided when class was instantiated.
   * 
   * @throws FTPException if there was an error connecting to the FTP server or an IOException was thrown.
   */
  public void connect() throws FTPException, InterruptedException {

    boolean fDebug = Config.isDebug();
    boolean fTrack = Config.isTrack();

    int replyCode = 0;
    this.message = "";

    try {

      if (fDebug) logger.debug("Start FTP session using Apache Commons");

      if (fDebug) logger.debug("connect to host " + host + " on port " + new Integer(port).toString());
      
      // The UNIX listing parser decides how listFiles in listFileSize and size reads entries and
      // sizes.
      FTPClientConfig ftpClientconfig = new FTPClientConfig("UNIX"); 
      ftpClient.configure(ftpClientconfig);

      if (fTrack) logger.debug("try to connect to host " + host);

      // The connect timeout is 30 seconds per attempt, including each retry.
      ftpClient.setConnectTimeout(30000);
      ftpClient.connect(this.host, this.port);
      replyCode = ftpClient.getReplyCode();

      // retry, if not reached
      while (!FTPReply.isPositiveCompletion(replyCode) && this.retries != 3) {
        Thread.sleep(1000);
        ftpClient.disconnect();
        ftpClient.connect(this.host, this.port);
        replyCode = ftpClient.getReplyCode();
        this.retries++;
        if (fTrack) logger.debug("Did retry to connection to host " + host);
      }

      if (fDebug) logger.debug("connect: reply code = " + new Integer(replyCode).toString());

      if (!FTPReply.isPositiveCompletion(replyCode)) {
        if (fTrack) logger.debug("Host refused to accept connection");
        throw new FTPException(Constants.FTP_CONNECTION_REFUSED);
      }

      if (fTrack) logger.debug("Try to login to host " + host + " as user " + this.username);

      boolean logged = ftpClient.login(this.username, this.password);

      if (!logged) {
        // The socket is closed before throwing so a failed login leaves no open connection.
        ftpClient.disconnect();
        throw new FTPException(Constants.LOGIN_REFUSED);
      }

      if (fDebug) logger.info("Login done for user " + this.username);

      // enter local active or passive mode
      if ("passive".equals(conf.ftpMode())) { 
        if (fDebug) logger.info("Enter local passive mode");
        ftpClient.enterLocalPassiveMode();
      } else {
        if (fDebug) logger.info("Enter local active mode");
        ftpClient.enterLocalActiveMode();
      }

      // The read timeout is set after connect because it applies to the open control socket. 30000
      // ms is 30 seconds.
      ftpClient.setSoTimeout(30000);
      // The keep-alive timeout is in seconds. The reply timeout below is in milliseconds.
      ftpClient.setControlKeepAliveTimeout(conf.ftpKA()); // configurable keep alive
      ftpClient.setControlKeepAliveReplyTimeout(30000); // 30 seconds keep alive reply timeout

      if (fDebug) logger.info("Logged into FTP Server with keep alive timeout of " + new Integer(conf.ftpKA()).toString() + " seconds.");
      if (fDebug) logger.info("Set FTP Keep alive reply timeout to 5 seconds."); 

    } 

    catch (IOException ex) {
      logger.debug("Encountered exception." );
      logger.debug("Message: " + ex.getMessage());
      if (Config.isTrace()) ex.printStackTrace(); 
      // This is the last reply the server sent before the I/O error, or 0 if none arrived.
      replyCode = ftpClient.getReplyCode();
      logger.debug("Server reply code:" + new Integer(replyCode).toString());
      message = "Server reply code:" + new Integer(replyCode).toString();        
      throw new FTPException("I/O error: " + ex.getMessage());
    }

  }

  public void skipBytes(long bytes) {

    boolean fDebug = Config.isDebug();

    if (fDebug) logger.info("Restarting upload with remote file offset of " + 
        new Long(bytes).toString() + " bytes"); 
    // The offset is sent as REST before the next transfer command and applies only to that
    // transfer.
    ftpClient.setRestartOffset(bytes);
  }

  // Returns the size of the remote file, 0 if it is absent, -1 on an I/O error.
  @SuppressWarnings("null")
  public long listFileSize(String destDir, File file) throws IOException {

    boolean fDebug = Config.isDebug();

    message = "";

    try {

      if (fDebug) logger.info("CWD " + destDir);

      boolean success = ftpClient.changeWorkingDirectory(destDir);

      // This exception is caught below, so a missing directory returns -1 and sets message, unlike
      // size(), which throws.
      if (!success) {
        throw new IOException(Constants.CANNOT_CHANGE_DIR + destDir + 
          Constants.DIR_NOT_EXIST);
      }

      String filePath = file.getName();

      FTPFile[] files = ftpClient.listFiles(filePath);
      int nFiles = files.length;
      if (nFiles < 1) {
        return 0;
      }
      // Only the first listing entry is used. A null entry counts as absent and returns 0.
      FTPFile ftpFile = files[0];
      if (ftpFile == null) {
        logger.error("listFile returned null");
        return 0;
      } else {
        long fileSize = ftpFile.getSize();
        return fileSize;
      }
    } catch (IOException ioe) {
      logger.error("IOException: " + ioe.getMessage());  
      if (Config.isTrace()) ioe.printStackTrace();
      message = ioe.getMessage();    
      return -1;
    }
  }

  /**
   * Uploads a specified local file to the remote FTP server. The file
   * will have the same name as the local file name.
   * 
   * @param uploadFile Absolute path to local FTP file.
   * @throws <code>FTPException</code> if there was an error uploading the file to the FTP server or an IOException was thrown.
   */
  public void uploadFile(File uploadFile, String destDir,
      long resumeAt) throws FTPException {

    boolean fDebug = Config.isDebug();

    // The file is kept so finish() can rename the remote file by the same name.
    this.uploadFile = uploadFile;

    if (fDebug) logger.info(" target directory: " + destDir);

    try {

      if (fDebug) logger.info("CWD " + destDir);

      boolean success = ftpClient.changeWorkingDirectory(destDir);

      if (!success) {
        throw new FTPException(Constants.CANNOT_CHANGE_DIR + destDir + 
          Constants.DIR_NOT_EXIST);
      }

      // Binary mode keeps the bytes unchanged. ASCII mode could rewrite line endings and break
      // offsets used for resuming.
      success = ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

      if (!success) {
        throw new FTPException(Constants.CANNOT_SET_BINARY_FILE_TYPE);
      }     

      if (fDebug) logger.info("Preparing remote output stream for file " + uploadFile.getName()); 

      /*
       * Opens a remote output stream for the file. The caller writes the data
       * through writeFileBytes and must call finish() or imgFinish() before
       * issuing any other FTPClient command.
       */

      try {
        if (resumeAt > 0) { // restart file transfer
          if (fDebug) logger.info("RESTarting upload at offset " + new Long(resumeAt).toString() + " for file " + 
              uploadFile.getName());
          // On resume the remote file is appended to rather than replaced, so the caller writes
          // only the bytes after resumeAt.
          outputStream  = ftpClient.appendFileStream(uploadFile.getName());
        } else { // start new file transfer
          if (fDebug) logger.info("Starting upload of file " + uploadFile.getName()); 
          outputStream = ftpClient.storeFileStream(uploadFile.getName());
        }
      } catch (org.apache.commons.net.ftp.FTPConnectionClosedException fcce) {

        logger.info("Processing connection closed exception.");

        int replyCode = ftpClient.getReplyCode();
        String closedMessage = fcce.getMessage();
        String notice = "The FTP connection closed with reply code " + new Integer(replyCode).toString() + 
          ":  " + closedMessage;
        logger.info(notice);
        Config.updateStatusLine(notice);

        logger.info("Throw new FTP Exception.");
        throw new FTPException(notice);

      }

      // A null stream means the server refused the command; its reply is thrown.
      if ( outputStream == null ) {
        logger.info("Remote directory: " + destDir);
        logger.info("ftpClient.storeFileStream returned null, name=" + 
          uploadFile.getName()); 
        throw new FTPException("Server refused upload of " + uploadFile.getName() + ": " + ftpClient.getReplyString());

      } else {
        if (fDebug) logger.info("Remote output stream ready for file " + uploadFile.getName());
      }


    } catch (IOException ex) {
      logger.info("FTPUtility.uploadFile IOException: " + ex.getMessage());
      Config.updateStatusLine("FTPUtility.uploadFile IOException: " + ex.getMessage());
      throw new FTPException(Constants.UPLOAD_ERROR + ex.getMessage());
    }
  }



  // write bytes into the File ftp stream
  public void writeFileBytes(byte[] bytes, int offset, int length)
      throws IOException {

    outputStream.write(bytes, offset, length);

  }

  // end the transfer
  public boolean finish() throws IOException {

    boolean fDebug = Config.isDebug();

    // The data stream must be closed before completePendingCommand reads the transfer's final
    // reply. Any other command sent first would read that reply out of order.
    outputStream.close();

    boolean completed = ftpClient.completePendingCommand();

    if (newFileName != null) {
      if (fDebug) logger.info("Renaming " + uploadFile.getName() + 
        " to " + newFileName);   
      // The rename result is ignored, so the return value reflects only the transfer. Both names
      // refer to the working directory set by uploadFile.
      ftpClient.rename(uploadFile.getName(), newFileName);
    }

    return completed; 

  }

  // Finishes the transfer without renaming the file.
  public boolean imgFinish() throws IOException {

    // The same close-then-complete order as finish() applies here, without the rename.
    outputStream.close();

    boolean completed = ftpClient.completePendingCommand();

    return completed; 

  }

  /**
   * Closes the connection to the FTP server.
   * 
   * @throws <code>FTPException</code> if there was an error closing the connection to the server.
   */
  public void disconnect() throws FTPException {
    if (ftpClient.isConnected()) {
      try {
        if (!ftpClient.logout()) {
          ftpClient.disconnect();
          throw new FTPException(Constants.CANNOT_LOGOUT);
        }
        ftpClient.disconnect();
      } catch (IOException ex) {
        throw new FTPException(Constants.ERROR_DISCONNECT + ex.getMessage());
      }
    }
  }

  public String getEmail() {
    return email;
  }

  public String getNewFileName() {
    return newFileName;
  }

  public OutputStream outputStream() {
    return outputStream;
  }

  /**
   * Determines existence of the file on remote.
   * @param uploadPath remote directory
   * @param fileName remote filename
   * @return <code>Optional</code> file size,  if filename exists in remote directory
   * @throws Exception if issue occurs with client
   */
  public OptionalLong size(String uploadPath, String fileName) throws Exception {

    boolean success = ftpClient.changeWorkingDirectory(uploadPath);

    if (!success) {
      throw new FTPException(Constants.CANNOT_CHANGE_DIR + uploadPath + 
        Constants.DIR_NOT_EXIST);
    }
    FTPFile[] files = ftpClient.listFiles(fileName);
    if (files == null || files.length == 0) {
      return OptionalLong.empty();
    }
    // multiple files should never occur
    if (files.length > 1) {
      LOG.warn("Multiple files with name {} found", fileName);
      return OptionalLong.empty();
    }
    return OptionalLong.of(files[0].getSize());

  }
  
  
}
