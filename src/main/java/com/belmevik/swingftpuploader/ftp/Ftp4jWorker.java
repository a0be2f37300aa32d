/*
 * Runs FTP work for the uploader through the ftp4j client. The size and uploadFile hooks each open
 * their own session on the one shared FTPClient: connect to the endpoint host on the configured
 * port, log in, set binary type, set the keep-alive NOOP interval and passive or active mode, and
 * enter the endpoint's upload path. size then asks the server for a remote file's size. uploadFile
 * uploads the local file, may rename it, and then disconnects. Transfer progress and outcome flow
 * back to the superclass through the inner listener's setProgress, completed and error.
 */
package com.belmevik.swingftpuploader.ftp;

import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ftp4jWorker extends FtpWorker {
	
	private static final Logger LOG = LoggerFactory.getLogger(Ftp4jWorker.class);
	
	/**
	 * One client serves both hooks, so a session is opened and closed within each call and calls
	 * must not overlap.
	 */
	private FTPClient ftpClient = new FTPClient();

	public Ftp4jWorker(QueueTableModel queue, HistoryTableModel done, UploadConfig uploadSettings, File file, BiConsumer<String, UploadConfig> report) {
		super(queue, done, uploadSettings, file, report);
	}

	@Override
	protected OptionalLong size(EndPoint endpoint, String fileName) throws Exception {
		LOG.debug("Start FTP session using ftp4j");
		
		LOG.debug("> FTP connect...");
		ftpClient.connect(endpoint.getHost(), uploadSettings.getFtp().getPort());
		LOG.debug("> FTP login...");
		ftpClient.login(endpoint.getUsername(), endpoint.getPassword());
		LOG.debug("> FTP set BINARY mode...");
		ftpClient.setType(FTPClient.TYPE_BINARY);
		LOG.debug("> FTP send NOOP every 30 sec...");
		// The configured value is multiplied by 1000 in long arithmetic to give milliseconds, so
		// 30 becomes 30000.
		ftpClient.setAutoNoopTimeout(conf.ftpKA() * 1000L);
		LOG.debug("> FTP set PASSIVE mode...");
		// Only the exact, case-sensitive string "passive" selects passive mode. Any other value,
		// null included, selects active mode.
		ftpClient.setPassive("passive".equals(conf.ftpMode()) ? true : false);
		
		LOG.debug("> FTP changedir to " + endpoint.getUploadPath());
		ftpClient.changeDirectory(endpoint.getUploadPath());

		// disconnect(true) sends QUIT before closing, and the finally runs it even when fileSize
		// throws.
		try {
			return OptionalLong.of(ftpClient.fileSize(fileName));
		}
		finally {
			LOG.debug("> FTP disconnect...");
			ftpClient.disconnect(true);
		}
	}

	
	@Override
	protected void uploadFile(EndPoint endpoint, File file, Optional<String> newFileName, boolean showProgress) throws Exception {
		LOG.debug("Start FTP session using ftp4j");
		
		LOG.debug("> FTP connect...");
		ftpClient.connect(endpoint.getHost(), uploadSettings.getFtp().getPort());
		LOG.debug("> FTP login...");
		ftpClient.login(endpoint.getUsername(), endpoint.getPassword());
		LOG.debug("> FTP changedir to " + endpoint.getUploadPath());
		ftpClient.changeDirectory(endpoint.getUploadPath());
		LOG.debug("> FTP set BINARY mode...");
		ftpClient.setType(FTPClient.TYPE_BINARY);
		LOG.debug("> FTP send NOOP every 30 sec...");
		ftpClient.setAutoNoopTimeout(conf.ftpKA() * 1000L);
		LOG.debug("> FTP set PASSIVE mode...");
		ftpClient.setPassive("passive".equals(conf.ftpMode()) ? true : false );

		
		// The file keeps its local name on the server. A null listener means no progress callbacks
		// and no completed or error flags from this upload.
		ftpClient.upload(file, showProgress ? new MyTransferListener(file) : null);
		
		if (newFileName.isPresent()) {
			LOG.debug("> FTP rename..." + file.getName() + " --> " + newFileName.get());
			// A failed rename is only logged, so the upload still stands and the disconnect below
			// still runs.
			try {
				ftpClient.rename(file.getName(), newFileName.get());
			}
			catch (Exception e) {
				LOG.error("Failed to rename file " + file.getName(), e);
			}
		}
		
		LOG.debug("> FTP disconnect...");
		ftpClient.disconnect(true);
	}

	public class MyTransferListener implements FTPDataTransferListener {

		private final long fileLength;
		private final File file;
		/**
		 * This running byte count is reset in started and grows in transferred.
		 */
		long totalBytesTransferred;

		public MyTransferListener(File file) {
			fileLength = file.length();
			this.file = file;
		}

		public void started() {
			setProgress(0);
			totalBytesTransferred = 0L;
			LOG.debug("> FTP transfer started: " + file.getName());
		}

		public void transferred(int length) {
			totalBytesTransferred+=length;
			// The percentage is the share of the file length sent so far, so 512 of 2048 bytes
			// gives 25.
			int percent = (int) Math.round((double)totalBytesTransferred/fileLength*100d);
			setProgress(percent);
		}

		public void completed() {
			setProgress(100);
			Ftp4jWorker.this.completed = true;
			LOG.debug("> FTP transfer complete: " + file.getName());
		}

		public void aborted() {
			Ftp4jWorker.this.completed = false;
			LOG.debug("> FTP transfer aborted: " + file.getName());
		}

		public void failed() {
			Ftp4jWorker.this.completed = false;
			// Unlike aborted, a failure also sets the superclass's error flag.
			Ftp4jWorker.this.error = true;
			LOG.debug("> FTP transfer failed: " + file.getName());
		}

	};
	
}
