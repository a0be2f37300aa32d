/*
 * Uploads a file through the EnterpriseDT FileTransferClient in a single attempt, with no resume
 * or retry. size connects, picks passive or active mode, changes to the upload folder and returns
 * the remote size, or empty when the file is absent. uploadFile attaches a listener that turns
 * byte counts into progress, uploads under the new name or the local name, and sets completed. Any
 * exception propagates, so a failed upload leaves completed unchanged and skips the disconnect.
 * The connect mode is passive only when the configured mode equals exactly "passive"; any other
 * value, including null, gives active.
 */
package com.belmevik.swingftpuploader.ftp;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edt FTPj client
 */
public class EdtFTPjWorker extends FtpWorker {

	private static final Logger LOG = LoggerFactory.getLogger(EdtFTPjWorker.class);
	
	public EdtFTPjWorker(QueueTableModel queue, 
						 HistoryTableModel done, 
						 UploadConfig uploadSettings,
						 File file, 
						 BiConsumer<String, UploadConfig> report) {
		super(queue, done, uploadSettings, file, report);
	}


	@Override
	protected OptionalLong size(EndPoint endpoint, String fileName) throws Exception {
		LOG.debug("Start FTP session using EnterpriseDT FTPj");
		
		LOG.debug("> FTP connect...");
		FileTransferClient ftpClient = new FileTransferClient();  
		ftpClient.setRemoteHost(endpoint.getHost());
		ftpClient.setRemotePort(uploadSettings.getFtp().getPort());
		LOG.debug("> FTP login...");
		ftpClient.setUserName(endpoint.getUsername());  
		ftpClient.setPassword(endpoint.getPassword());

		// Connects to remote server.
		ftpClient.connect();
		if( "passive".equals(conf.ftpMode()) ) {
			ftpClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
		} else {
			ftpClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.ACTIVE);
		}
		ftpClient.changeDirectory(endpoint.getUploadPath());
		
		try {
			// The size is read only after exists confirms the file; disconnect runs in finally
			// either way.
			return ftpClient.exists(fileName) ? OptionalLong.of(ftpClient.getSize(fileName)) : OptionalLong.empty();
		} finally {
			LOG.debug("> FTP disconnect...");
			ftpClient.disconnect();
		}
	}

	@Override
	protected void uploadFile(EndPoint endpoint, File file,
							  Optional<String> newFileName, boolean showProgress) throws Exception {
		LOG.debug("Start FTP session using EnterpriseDT FTPj");
		
		LOG.debug("> FTP connect...");
		FileTransferClient ftpClient = new FileTransferClient();  
		ftpClient.setRemoteHost(endpoint.getHost());
		ftpClient.setRemotePort(uploadSettings.getFtp().getPort());
		LOG.debug("> FTP login...");
		ftpClient.setUserName(endpoint.getUsername());  
		ftpClient.setPassword(endpoint.getPassword());
		
		// The local length is captured once, before connecting, and used as the denominator for
		// every progress update.
		ftpClient.setEventListener(new EventListenerImpl(file.length(), showProgress));

		// Connects to remote server.
		ftpClient.connect();
		ftpClient.changeDirectory(endpoint.getUploadPath());
		ftpClient.setContentType(FTPTransferType.BINARY);
		if( "passive".equals(conf.ftpMode()) ) {
			ftpClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
		} else {
			ftpClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.ACTIVE);
		}
		
		LOG.debug("> FTP upload with rename...");
		// Without a new name, the remote file takes the last path element of the local file, so
		// the local folder structure is never recreated.
		ftpClient.uploadFile(file.getAbsolutePath(), newFileName.orElse(file.toPath().getFileName().toString()));
		// Set here as well as in uploadCompleted, so completion is recorded once uploadFile
		// returns even if that event never arrives.
		completed = true;
		LOG.debug("> FTP disconnect...");
		ftpClient.disconnect();
	}
	
	/**
	 * File transfer event listener 
	 */
	private class EventListenerImpl implements EventListener {
		private final long fileLength;
		private final boolean showProgress;
		
		public EventListenerImpl(long fileLength, boolean showProgress) {
			this.fileLength = fileLength;
			this.showProgress = showProgress;
		}

		/**
		 * bytes is the running total, so 250 of a 1,000-byte file gives round(0.25 × 100) = 25.
		 */
		public void bytesTransferred(String connId, String remoteFilename, long bytes) {
			if (showProgress) {
				int percent = (int) Math.round(((double) bytes / fileLength) * 100);
				setProgress(percent);	
			}		
		}
		
		public void commandSent(String connId, String cmd) {
			LOG.debug(" > {}", cmd);
		}
		
		public void replyReceived(String connId, String reply) {
			LOG.debug(" < {}", reply);
		}

		public void downloadStarted(String connId, String remoteFilename) {
			LOG.debug("Started download: {} ", remoteFilename);
		}

		public void downloadCompleted(String connId, String remoteFilename) {
			LOG.debug("Completed download: {}", remoteFilename);
		}

		public void uploadStarted(String connId, String remoteFilename) {
			if (showProgress) {
				setProgress(0);
			}
			LOG.debug("Started upload: {}", remoteFilename);
		}

		/**
		 * Sets completed on the outer worker, then forces progress to 100 even if the last byte
		 * count rounded lower.
		 */
		public void uploadCompleted(String connId, String remoteFilename) {
			completed = true;
			if (showProgress) {
				setProgress(100);
			}
			LOG.debug("Completed upload: {}", remoteFilename);
		}
	}
}
