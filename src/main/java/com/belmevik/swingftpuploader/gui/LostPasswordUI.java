/*
 * Modal dialog that collects an email address and, through the supplied RestClient, asks a
 * lost-password web service to confirm it for the given username. Pressing OK rejects an empty
 * field, probes Internet access, hashes the email together with a fixed API key, and sends the
 * hash with the username and email. On success the returned code is handed to the onLost callback
 * and the dialog hides. Service and HTTP errors show a message and keep the dialog open, while a
 * failed Internet probe hides it. Callers read the email, code and full reply through the getters.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.main.LostPasswordInfo;
import com.belmevik.swingftpuploader.main.RestClient;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Validates the user's identity by account email before a password reset.
 *
 */
public class LostPasswordUI extends javax.swing.JDialog {
	private static final Logger logger = LoggerFactory.getLogger(LostPasswordUI.class);
	private final transient Config conf = Config.instance();
	private final transient RestClient restClient;
	/**
	 * Called with the service's code only on a success reply, just before the dialog hides.
	 */
	private final transient Consumer<String> onLost;
	private final JLabel labelMsg = new JLabel("Enter your account email for validation");
	private final JLabel labelEmail = new JLabel("Email:  ");
	private final JTextField				fieldEmail = new JTextField(45);
	private String  						username;
	private String							email;
	/**
	 * lostPasswordInfo is reset to null at the start of each OK press and on HTTP client errors.
	 * code is set whenever a reply arrives, even one with status "failure", so it can keep an
	 * earlier value after a null reply or an error.
	 */
	protected String						code;
	protected LostPasswordInfo				lostPasswordInfo;
	private final JButton					buttonOkay = new JButton("OK");
	private final GridBagConstraints		constraints = new GridBagConstraints();
	private final GridBagConstraints		constraintsMsgLbl = new GridBagConstraints();
	private final GridBagConstraints		constraintsEmailLbl = new GridBagConstraints();
	private final GridBagConstraints		constraintsEmailFld = new GridBagConstraints();
	private final GridBagConstraints		constraintsOkayBtn = new GridBagConstraints();
	
	public String getEmail() {
    	return email;
    }
	
	public String getCode() {
		return code;
	}
    
	public LostPasswordUI(java.awt.Frame parent,String username, RestClient restClient, Consumer<String> onLost) {
		super(parent, "Lost Password", true);
		this.username = username;
		this.restClient = restClient;
		this.onLost = onLost;
		setLayout(new GridBagLayout());
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(5, 5, 5, 5);
		
		buttonOkay.addActionListener(e -> buttonOkayActionPerformed());
		
		constraintsMsgLbl.gridx = 1;
		constraintsMsgLbl.gridy = 2;
		add(labelMsg, constraintsMsgLbl);
		
		constraintsEmailLbl.gridx = 0;
		constraintsEmailLbl.gridy = 3;
		add(labelEmail, constraintsEmailLbl);
		
		constraintsEmailFld.gridx = 1;
		constraintsEmailFld.gridy = 3;
		add(fieldEmail, constraintsEmailFld);
	
		constraintsOkayBtn.gridx = 1;
		constraintsOkayBtn.gridy = 4;
		add(buttonOkay, constraintsOkayBtn);
		
		pack();
		setResizable(true);
		// The last call centers the dialog on its owner, or on the screen when parent is null.
		setLocationRelativeTo(null);
		setResizable(false);
		setLocationRelativeTo(parent);

	}
	
	 public void showWaitCursor() {
	        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    }

	    public void showNormalCursor() {
	        setCursor(null);
	    }
	

		  /**************************************************************************
	     * Sends the entered email to the lost password service and closes the
	     * dialog on success.
	     **************************************************************************/
	    private void buttonOkayActionPerformed() {
	        boolean         fDebug = Config.isDebug();
	        String notice="";
	        lostPasswordInfo = null;

	        // Only an exactly empty field is rejected; a field of spaces is sent as it is. The
	        // email is stored before any network call, so getEmail returns it even when the
	        // attempt fails.
	        if (fieldEmail.getText().equals("")) {
	            JOptionPane.showMessageDialog(null, "You must provide email address", "Error", JOptionPane.ERROR_MESSAGE);
	            return;
	        } else {
	        	showWaitCursor();
	        	email = fieldEmail.getText();
	        }
	    
	        notice = "Connecting to Internet...";
	        Config.updateStatusLine(notice);
	        boolean fConnect = isInternetReachable();
	        if (fConnect) {
	            // second verify the login info
	            if (fDebug) {
	            	logger.info(Constants.CONNECTING_TO_SERVER);
	            }
				try {
					notice = "Authenticating...";
					Config.updateStatusLine(notice);
					
					String apiKey = Constants.LPAPIKEY;
	                String apiText = email + ":" + apiKey;
	                String apiHash = ConnectionDigest.makeHash(email,apiText);

	                String lostPasswordUrl = CallAPIFactory.getLostPasswordUrl();
	                lostPasswordInfo = restClient.fetchLostPasswordUrl(lostPasswordUrl,username,email,apiHash);
	                
	                // A null reply fails this request only; the dialog stays open.
	                if (lostPasswordInfo == null) {
	                	showNormalCursor();
	                	logger.info("Lost Password Information not available.");
	                	return;
	                }else {
	                	String lostPwStatus = lostPasswordInfo.getStatus();
	                	String lostPwMessage = lostPasswordInfo.getMessage();
	                	String lostPwCode = lostPasswordInfo.getCode();
	                	code = lostPwCode;
	                	// Only the exact status "failure" counts as an error. Any other status
	                	// updates the status line with the service's message, passes the code to
	                	// onLost, and then falls through to the hide at the end.
	                	if(lostPwStatus.equals("failure")) {
	                		showNormalCursor();
	                		logger.info(lostPwMessage);
	                		JOptionPane.showMessageDialog(this, lostPwMessage, "Error",
		                            JOptionPane.ERROR_MESSAGE);
	                		return;
	                	}else {
	                		Config.updateStatusLine(lostPwMessage);
	                		showNormalCursor();
	                		onLost.accept(code);
	                		
	                	}
	                }
					
				} catch (HttpClientErrorException e) {
					showNormalCursor();
					lostPasswordInfo=null;
					String msg = e.getMessage();
					logger.info(msg);
					notice = "Authentication/Access Failure.  Check your credentials/profile.   " + msg;
		            Config.updateStatusLine(notice);
					
		            // The whole exception message is compared with "401 Unauthorized" to choose
		            // the credentials prompt; any other client error shows its raw message. Both
		            // paths return with the dialog still open.
		            if (msg.equals("401 Unauthorized")) {
	                    logger.info("Failed to login.  Check your credentials.");
	                    JOptionPane.showMessageDialog(this, Constants.PROVIDE_CREDENTIALS, "Error",
	                    		JOptionPane.ERROR_MESSAGE);
	                    logger.error(Constants.LOGIN_REFUSED);
	                } else {
	                    logger.info("Failed to login.");
	                    JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	                    logger.error(Constants.LOGIN_REFUSED);
	                }
	                return;
				}
	            
	        } else {
	        	showNormalCursor();
	            notice = "Could not connect to Internet";
	            Config.updateStatusLine(notice);
	            logger.error(Constants.CHECK_CONNECTION);
	            JOptionPane.showMessageDialog(this, Constants.CHECK_CONNECTION, "Error",
	                    JOptionPane.ERROR_MESSAGE);
	            // Unlike the service failures above, a failed Internet probe hides the dialog, and
	            // getLostPasswordInfo then returns null.
	            this.setVisible(false);
	            return;
	        }

	        // Reached only after a success reply, because every other path returns earlier;
	        // fConnect is always true here.
	        if (fConnect) {
	            // close the dialog
	        	showNormalCursor();
	            this.setVisible(false);
	            

	        }
	    }
	    
	    /**
	     ******************************************************************
	     ** Perform the check for the Internet connection
	     **
	     ** @return true if internet connection available, else false
	     ******************************************************************
	     */
	    public static boolean isInternetReachable() {
	        boolean fDebug = Config.isDebug();
	        try {
	            // make a URL to a known source
	            URL url = new URL("http://www.google.com");
	            // open a connection to that source
	            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
	            if (fDebug) {
	            	logger.info(Constants.CHECKING_CONNECTION);
	            }
	            // trying to retrieve data from the source.
	            // if there is no connection, this line will fail
	            String r = urlConnect.getResponseMessage();
	            if (fDebug) {
	            	logger.info("Result : {} ", r);
	            }
	            return true;
	        } catch (IOException e) {
	            return false;
	        }
	    }


		public LostPasswordInfo getLostPasswordInfo() {
			return lostPasswordInfo;
		}
}
