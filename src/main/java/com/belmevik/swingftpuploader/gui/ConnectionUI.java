/*
 * Runs a modal login dialog that signs the user in through RestClient. Connect checks network
 * reach, hashes the password with the login, fetches a LoginController and installs it in the
 * shared singleton. It then uses that controller's endpoints to fetch FTP details and the
 * conversion profile, saving results and login choices in the shared Config. When usable FTP
 * details arrive it passes the login to onConnect and hides itself, and the caller then reads the
 * getters. Lost Password chains LostPasswordUI and ValidateCodeUI and fills the password field
 * with the recovered password.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.config.ApiConfig;
import com.belmevik.swingftpuploader.config.EndPoint;
import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.io.LoginController;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.main.LostPasswordInfo;
import com.belmevik.swingftpuploader.main.RestClient;
import com.belmevik.swingftpuploader.main.TvProfileInfo;
import com.belmevik.swingftpuploader.main.ValidateCodeInfo;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

public class ConnectionUI extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionUI.class);
    private transient final Config conf = Config.instance();
    
    /**
     * Read once when the class loads; the handlers read Config.isDebug again into a local variable
     * instead.
     */
    protected static boolean fDebug=Config.isDebug();
    protected static boolean fTrace=Config.isTrace();
    /**
     * Both fields start as the singleton; after a successful login loginController and api both
     * point at the singleton holding the new server endpoints.
     */
    protected LoginController loginController = LoginController.getInstance();
    protected ApiConfig apiConfig;

    protected LoginController api = LoginController.getInstance();
    private final transient RestClient restClient;
    private final transient Consumer<String> onConnect;

    private final JLabel labelUsername = new JLabel(Constants.USER);
    private final JLabel labelPassword = new JLabel(Constants.PASSWORD);

    private final JTextField fieldUsername = new JTextField(30);
    private final JPasswordField fieldPassword = new JPasswordField(30);
    
    private final JCheckBox savePassword = new JCheckBox("Save Login");

    /**
     * Counts logins that came back with a failure status; the Connect handler ends the program
     * once this passes 10.
     */
    protected int loginRetryCount;
    
    /**
     * Results of the last Connect attempt, reset to null at its start and read through the getters
     * after the dialog is hidden.
     */
    private transient FtpInfo ftpInfo;
    private String login;
    private String pwd;
    private transient TvProfileInfo tvProfileInfo;

    private final JButton buttonConnect = new JButton(Constants.CONNECT_BUTTON);
    private final JButton buttonLost = new JButton("Lost Password");

    private final GridBagConstraints constraints = new GridBagConstraints();
    private final GridBagConstraints constraintsUserLbl = new GridBagConstraints();
    private final GridBagConstraints constraintsUserFld = new GridBagConstraints();
    private final GridBagConstraints constraintsPassLbl = new GridBagConstraints();
    private final GridBagConstraints constraintsPassFld = new GridBagConstraints();
    private final GridBagConstraints constraintsPassSel = new GridBagConstraints();
    private final GridBagConstraints constraintsConnBtn = new GridBagConstraints();
    private final GridBagConstraints constraintsLostBtn = new GridBagConstraints();
    
    /**
     * Code and message from the most recent Lost Password request, handed on to ValidateCodeUI.
     */
    protected String code;
    protected String message;
	protected Frame parentFrame;

    /**
     * Creates the login dialog.
     *
     * @param parent     your parent frame
     * @param ftp        the API configuration
     * @param restClient the client used for the server calls
     * @param onConnect  called with the login once connected
     */
    public ConnectionUI(final Frame parent, final ApiConfig ftp, final RestClient restClient, final Consumer<String> onConnect) {
        // Modal, so setVisible(true) on this dialog blocks the caller until the dialog is hidden,
        // which is when the getters hold the outcome.
        super(parent, "Connection", true);
        parentFrame=parent;
        this.restClient = restClient;
        this.onConnect = onConnect;

        loginRetryCount=0;
        boolean fSavePassword = conf.isSavePassword();
        savePassword.setSelected(fSavePassword);
        
        // Check if preferences already has a saved username and password
        if(fSavePassword) {
	        fieldUsername.setText(conf.getDefaultLogin());
	        fieldPassword.setText(conf.getPassword());
        }
        
        this.setLayout(new GridBagLayout());
        
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 5, 5, 5);
        
        // Both handlers run on the Swing event thread, so the network calls made by Connect run on
        // that thread too.
        buttonConnect.addActionListener((e)->this.buttonConnectActionPerformed());
        buttonLost.addActionListener((e)->this.buttonLostActionPerformed());
        
        // Rows start at 2 and each component gets its own constraints object with default insets;
        // captions go in column 0 and inputs in column 1.
        constraintsUserLbl.gridx = 0;
        constraintsUserLbl.gridy = 2;
        this.add(labelUsername, constraintsUserLbl);

        constraintsUserFld.gridx = 1;
        constraintsUserFld.gridy = 2;
        this.add(fieldUsername, constraintsUserFld);

        constraintsPassLbl.gridx = 0;
        constraintsPassLbl.gridy = 3;
        this.add(labelPassword, constraintsPassLbl);
        
        constraintsPassFld.gridx = 1;
        constraintsPassFld.gridy = 3;
        this.add(fieldPassword, constraintsPassFld);

        constraintsPassSel.gridx = 1;
        constraintsPassSel.gridy = 4;
        this.add(savePassword, constraintsPassSel);

        constraintsConnBtn.gridx = 1;
        constraintsConnBtn.gridy = 5;
        this.add(buttonConnect, constraintsConnBtn);
        
        constraintsLostBtn.gridx = 0;
        constraintsLostBtn.gridy = 5;
        this.add(buttonLost, constraintsLostBtn);

        // Sizes the dialog to the components' preferred sizes before it is positioned.
        this.pack();

        // Support resizing the UI
        this.setResizable(true);
        
        // The net effect of these four calls is a fixed-size dialog centred over parent.
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
    } // end public ConnectionUI()
    
    public void showWaitCursor() {
        //Create a hourglass/clock cursor
        Cursor hourglassCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);    	
    }
    
    /**
     * A null cursor makes the dialog use its parent's cursor again.
     */
    public void showNormalCursor() {
    	this.setCursor(null);
    }
    
    
    /**
     * Consumer handed to LostPasswordUI; it keeps the last value it receives as a String, and a
     * value that is not a String fails the cast.
     */
    public class LostPassword implements Consumer {
        String code;

		@Override
		public void accept(Object code) {
			this.code=(String)code;
			return;
		}
		
		public String getCode() { return code; }
    }

    /**
     * Requests a validation code by email and lets the user validate it to get the password.
     */
    private void buttonLostActionPerformed() {
        // An empty username stops the flow before any dialog opens.
        if(fieldUsername.getText().equals(""))  {
            JOptionPane.showMessageDialog(null, Constants.PROVIDE_USERNAME,"Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String username=fieldUsername.getText();
        LostPassword onLost = new LostPassword();
        
        // Raise the UI to access your password
        boolean fDebug=Config.isDebug();
        if(fDebug) logger.info("Lost Password UI, username: " +username);
        // The email and LostPasswordInfo are read as soon as setVisible returns, and only then is
        // the dialog disposed.
        LostPasswordUI lostPasswordUI = new LostPasswordUI(parentFrame, username, restClient, onLost);
        
        lostPasswordUI.setVisible(true);
        // Get email for verification code
        String email = lostPasswordUI.getEmail();
        LostPasswordInfo lostPasswordInfo = lostPasswordUI.getLostPasswordInfo();
        // Extract code, if returned
        code=lostPasswordInfo.getCode();
        // Logs only whether a code arrived, never its value.
        if(fDebug) logger.info("code by information: "+(code != null ? "received" : "none"));
        message=lostPasswordInfo.getMessage();
        logger.info(message);
        lostPasswordUI.dispose();
        
        // Validate the code entered from email and get back the password
        // Raise the UI to validate user
        ValidateCodeUI validateCodeUI = new ValidateCodeUI(parentFrame, username, email, restClient);
        // The code and message from the first step seed the validation dialog; whatever password
        // it returns replaces both pwd and the text in the password field.
        validateCodeUI.setCode(code);
        validateCodeUI.setMessage(message);
        validateCodeUI.setVisible(true);
        // Now we get the password
        String password = validateCodeUI.getPassword();
        ValidateCodeInfo validateCodeInfo = validateCodeUI.getValidateCodeInfo();
        String theMessage = validateCodeInfo.getMessage();
        this.pwd=password;
        this.fieldPassword.setText(password);
        validateCodeUI.dispose();
        // The validation step's message is shown to the user whatever the outcome was.
        JOptionPane.showMessageDialog(null, theMessage, "About Password",JOptionPane.INFORMATION_MESSAGE);
        return;
    }// end buttonLostActionPerformed()

    public LoginController getLoginController() {
    		return loginController;
    }
    
    /**
     * Do the connection
     */
    private void buttonConnectActionPerformed() {
    	boolean fDebug=Config.isDebug();

    	String notice="";	
        // Clearing the results first keeps values from an earlier attempt from surviving a failed
        // one.
        ftpInfo = null;
        tvProfileInfo = null;

        if(fieldUsername.getText().equals(""))  {
            JOptionPane.showMessageDialog(null, Constants.PROVIDE_USERNAME,"Error", JOptionPane.ERROR_MESSAGE);
        } else {
        	showWaitCursor();
	        login = fieldUsername.getText();
	        // getPassword returns a char array; it is turned into a String for hashing and for
	        // possible saving.
	        pwd = new String(fieldPassword.getPassword());

	        notice="Connecting to Internet...";
	        Config.updateStatusLine(notice);
	        if(isInternetReachable()) {
	            if(fDebug) logger.info(Constants.CONNECTING_TO_SERVER);
	            try {
                    notice="Authenticating...";
                    Config.updateStatusLine(notice);

	            	// Only the hash of login and password goes to the server and into the
	            	// LoginController; the typed password stays in pwd.
	            	String passwordHash = ConnectionDigest.makeHash(login, pwd);
	            	LoginController lc=restClient.fetchLoginControllerUrl(this.login, passwordHash);
	            	lc.setUser(login);
	            	lc.setPass(passwordHash);
	            	loginController = LoginController.getInstance();
	            	// The fetched controller is handed to the singleton's setInstance and this
	            	// dialog then keeps the singleton reference, so the FTP and profile calls
	            	// below use the endpoints from this login.
	            	loginController.setInstance(lc);
	            	this.loginController=loginController;
	            	
	            	String lcStatus = LoginController.getInstance().getStatus();
	            	logger.info("Login Status: "+ lcStatus);
	            	// A failure status keeps the dialog open with the typed values; with the
	            	// counter starting at 0, the eleventh such failure ends the program.
	            	if(lcStatus.equals("failure")) {
	            		this.setCursor(null);
	            		loginRetryCount++;
                        if(loginRetryCount>10) System.exit(0);
	            		JOptionPane.showMessageDialog(this, "Invalid Username or Password.", "UploaderUI(401)", JOptionPane.ERROR_MESSAGE);
	            		// Preserve your input as candidate values, just in case what we need is just a typo.
	            		return;
	            	}
	            	logger.info("Account on "+ loginController.getAppDomain() );
	                api = this.loginController;
		            // FTP details come from the endpoint getApi1 returns. No answer ends the
		            // program, and a refused status sets ftpInfo to null so the result check
		            // further down reports a credential failure.
		            ftpInfo = restClient.fetchFtpUrl(this.api.getApi1(), this.login, passwordHash);
                    
		    		if(ftpInfo==null) {
		    			showNormalCursor();
		    			logger.info("FTP Information not available.");
		    			System.exit(0);
		    		} 
		    		else {
		    			if(ftpInfo.isStatus()) {
		    				if(fDebug) logger.info("FTP Information returned." );
		    				FtpInfo.EndPoints endPoints = ftpInfo.getData();
		    				EndPoint imageEndPoint = endPoints.getImage();
		    				String imageHost = imageEndPoint.getHost();
		    				if(fDebug) logger.info("FTP Image Server: "+imageHost);
		    			} else {
		    				// Refused FTP information fails the login below.
		    				ftpInfo = null;
		    			}
		    		}
		    		notice="Accessing your profile...";
		    		Config.updateStatusLine(notice);
		    		// The profile fetch still runs when FTP was refused, so the profile id is
		    		// saved to Config on that path too.
		    		tvProfileInfo = restClient.fetchTvProfileUrl(this.api.getApi3(), this.login, passwordHash);
		    		if(tvProfileInfo==null) {
		    			showNormalCursor();
		    			logger.info("Profile API call failure.");
		    			System.exit(0);
		    		}
		    		// A missing profile answer or a null conversion id ends the program; only the
		    		// null id case tells the user first.
		    		String conversionProfileId = tvProfileInfo.getConversionId();
		    		if(conversionProfileId == null) {	// There was no response 
		    			showNormalCursor();
		    			logger.info("You need a profile.  Could not access profile via API.");
		    			JOptionPane.showMessageDialog(this, "You need a profile", "Error",JOptionPane.ERROR_MESSAGE);
		    			System.exit(0);
		    		}
		    		
		    		logger.info("Profile: " + conversionProfileId);
		    		notice="Found your profile:  "+ conversionProfileId ;
		    		Config.updateStatusLine(notice);
		    		
	    	        // The profile id is stored and the configuration saved before the FTP result
	    	        // is checked.
	    	        conf.setConversionProfileId(conversionProfileId);

		    		// Commit these changes to configuration
	    	    	conf.saveConf();
	    	    	if(fDebug) logger.info("Saved configuration.");
		    		
		    		String memoryStatistics = Config.getMemoryStatistics();
		    		logger.info(memoryStatistics);
		    		showNormalCursor();

	            } 
	            catch (HttpClientErrorException httpClientErrorException)
	            {
	            	// Client errors from any of the three server calls land here; the method
	            	// returns with the dialog still open, so the user can try again.
	            	showNormalCursor();
	                ftpInfo = null;
	        		String msg=httpClientErrorException.getMessage();
	        		logger.info(msg);

	        		notice = "Authentication/Access Failure.  Check your credentials/profile.   "+msg;
	        		Config.updateStatusLine(notice);
	                // The exact message text 401 Unauthorized selects the credentials prompt; any
	                // other client error shows its own message.
	                if(msg.equals("401 Unauthorized")) {
	            		logger.info("Failed to login.  Check your credentials.");
	                    JOptionPane.showMessageDialog(this, Constants.PROVIDE_CREDENTIALS,"Error", JOptionPane.ERROR_MESSAGE);
	                    logger.error(Constants.LOGIN_REFUSED);
                    } else {
                        logger.info("Failed to login.");
                        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                        logger.error(Constants.LOGIN_REFUSED);
                    }
	                return;
	            }

                // ftpInfo is null here only when the server refused FTP details; every other
                // failure has already returned or exited.
                if (ftpInfo != null) {

                    boolean fStatus = ftpInfo.isStatus();
                    String sStatus=fStatus?"true":"false";
		    		logger.info("FTP Information Status: " + sStatus);

                    // The callback runs before the login settings are saved.
                    onConnect.accept(login); //Consumer<String>

                    // Store login, and the password only when "Save Login" is selected, in the configuration.
                    this.conf.setDefaultLogin(this.login);
                    // Saves the typed password, not the hash, and only when the box is ticked;
                    // otherwise an empty string overwrites any saved password.
                    if (this.savePassword.isSelected()) {
                        this.conf.setPassword(this.pwd);
                    } else {
                        this.conf.setPassword("");
                    }
                    this.conf.setSavePassword(this.savePassword.isSelected());
                    this.conf.saveConf();		// Perform the save
                    logger.info(Constants.CONNECTED_TO_SERVER);
                    
            		Config.updateStatusLine(Constants.CONNECTED_TO_SERVER);
            		this.showNormalCursor();
                } else {
            		this.showNormalCursor();
            		logger.info("Failed to login.  Check your credentials.");
            		Config.updateStatusLine("Check your credentials.");
	        		JOptionPane.showMessageDialog(this, Constants.PROVIDE_CREDENTIALS,"Error", JOptionPane.ERROR_MESSAGE);
	        		logger.error(Constants.LOGIN_REFUSED);
	            }
	            this.showNormalCursor();
                // The dialog hides after success and after a refused-FTP failure alike, so callers
                // must check getFtpInfo for null.
                this.setVisible(false);
            } else {
            	this.showNormalCursor();
        		notice = "Could not connect to Internet";
        		Config.updateStatusLine(notice);
                logger.error(Constants.CHECK_CONNECTION);
                JOptionPane.showMessageDialog(this, Constants.CHECK_CONNECTION,"Error", JOptionPane.ERROR_MESSAGE);
                // An unreachable network also hides the dialog, leaving every result null.
                this.setVisible(false);
            }
        }
    }// end buttonConnectActionPerformed()

    /**
     * isInternetReachable
     *
     * @return boolean  true=ready to use
     */
    public static boolean isInternetReachable() {

    	boolean fDebug=Config.isDebug();
        // Reads the response message of a fixed external web address, which makes the request. Any
        // HTTP response, even an error status, counts as reachable; only an IOException, such as a
        // failed lookup or connect, gives false. No timeout is set on the connection.
        try {
              //make a URL to a known source
              URL url = new URL("http://www.google.com");


              //open a connection to that source
              HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();

              if(fDebug) logger.info(Constants.CHECKING_CONNECTION);
              //trying to retrieve data from the source. If there
              //is no connection, this line will fail
              String r = urlConnect.getResponseMessage();
              if(fDebug) logger.info("Result : {} ", r);

              return true;
          } catch (IOException ioException) {
              return false;
          }
     }// end isInternetReachable()

    /**
     * Null unless the last Connect attempt received usable FTP details.
     */
    public FtpInfo getFtpInfo() {
        return ftpInfo;
    }

    public String getLogin() {
        return login;
    }

    public String getPwd() {
        return pwd;
    }

	public TvProfileInfo getTvProfileInfo() {
		return tvProfileInfo;
	}
}// end class ConnectionUI extends JDialog {
