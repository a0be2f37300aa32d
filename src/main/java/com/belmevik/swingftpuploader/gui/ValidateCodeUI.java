/*
 * Asks the user for the validation code sent by email and checks it against the expected code
 * given through setCode, then asks a REST service to confirm it. The dialog is modal, so a
 * caller's setVisible(true) blocks until the OK handler hides it. Afterwards the caller reads
 * getValidateCodeInfo and getPassword, where a null info means no successful reply. The handler
 * tests reachability with a plain HTTP request, then sends the username, the email and a hash
 * built from the email. A wrong code, a failure status or an HTTP client error keeps the dialog
 * open so the user can try again.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.Constants;
import com.belmevik.swingftpuploader.main.RestClient;
import com.belmevik.swingftpuploader.main.ValidateCodeInfo;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Dialog that verifies the validation code sent by email.
 */
public class ValidateCodeUI extends JDialog {

    private static final Logger logger =  LoggerFactory.getLogger(ValidateCodeUI.class);
    /**
     * Taken once per dialog from Config.instance(). Being transient, it and restClient are left
     * out when the dialog is serialized.
     */
    private final transient Config conf = Config.instance();
    private final transient RestClient restClient;
    private final JLabel labelMsg = new JLabel("Sent validation code via email.");
    private final JLabel labelCode = new JLabel("Enter validation code:  ");
    private final JTextField fieldCode = new JTextField(45);
    /**
     * Reset to null at the start of each OK press and on HTTP client errors. It holds the server's
     * reply only after a request has returned one.
     */
    protected ValidateCodeInfo validateCodeInfo;
    private String username;
    private String email;
    /**
     * The expected code, supplied by the caller through setCode. Nothing in this class fills it
     * in.
     */
    protected String code;
    /**
     * Starts as an empty string and takes the password of every server reply, including replies
     * whose status is failure.
     */
    protected String password;
    private final JButton buttonOkay = new JButton("OK");
    private final GridBagConstraints constraints = new GridBagConstraints();
    private final GridBagConstraints constraintsMsgLbl = new GridBagConstraints();
    private final GridBagConstraints constraintsCodeLbl = new GridBagConstraints();
    private final GridBagConstraints constraintsCodeFld = new GridBagConstraints();
    private final GridBagConstraints constraintsOkayBtn = new GridBagConstraints();

    public void setMessage(String message) {
        labelMsg.setText(message);
    }

    public String getPassword() {
        return password;
    }

    public void setCode(String code) {
        this.code = code;
    }
    public String getCode() {
        return code;
    }

    public ValidateCodeUI(Frame parent,
                          String username,
                          String email,
                          RestClient restClient) {
        // Modal, so showing this dialog blocks the caller until the dialog is hidden.
        super(parent, "Validation Code Verification", true);
        this.username = username;
        this.email = email;
        this.password = "";
        this.restClient = restClient;
        setLayout(new GridBagLayout());
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 5, 5, 5);
        buttonOkay.addActionListener((ActionEvent e) -> {
            buttonOkayActionPerformed();
        });
        constraintsMsgLbl.gridx = 1;
        constraintsMsgLbl.gridy = 2;
        add(labelMsg, constraintsMsgLbl);
        constraintsCodeLbl.gridx = 0;
        constraintsCodeLbl.gridy = 3;
        add(labelCode, constraintsCodeLbl);
        constraintsCodeFld.gridx = 1;
        constraintsCodeFld.gridy = 3;
        add(fieldCode, constraintsCodeFld);
        constraintsOkayBtn.gridx = 1;
        constraintsOkayBtn.gridy = 4;
        add(buttonOkay, constraintsOkayBtn);
        pack();
        setResizable(true);
        setLocationRelativeTo(null);
        setResizable(false);
        // The last placement wins: the dialog ends up centered over the parent, or on the screen
        // when the parent is null.
        setLocationRelativeTo(parent);
    }

    public void showWaitCursor() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void showNormalCursor() {
        this.setCursor(null);
    }

    private void buttonOkayActionPerformed() {
        boolean fDebug = Config.isDebug();
        String notice = "";
        this.validateCodeInfo = null;
        // An empty field is rejected before any other check, and the dialog stays open.
        if (fieldCode.getText().equals("")) {
            JOptionPane.showMessageDialog(null, "You must enter validation code", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        showWaitCursor();
        String userCode = fieldCode.getText();
        // The comparison is exact, including case and spaces. If setCode was never called, the
        // code is null and every entry is rejected.
        if (!userCode.equals(this.code)) {
            showNormalCursor();
            JOptionPane.showMessageDialog(null, "Code must match validation code in email", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        notice = "Connecting to Internet...";
        Config.updateStatusLine(notice);
        // The handler runs on the Swing event thread, so this reachability request blocks the UI
        // until it finishes.
        if (isInternetReachable()) {
            if (fDebug) logger.info(Constants.CONNECTING_TO_SERVER);
            try {

                notice = "Authenticating...";
                Config.updateStatusLine(notice);
                String apiKey = "API_KEY_PLACEHOLDER";
                String apiText = this.email + ":" + apiKey;
                // ConnectionDigest hashes the email together with the text email:apiKey. The hash
                // is sent with the username and email to the verify URL that CallAPIFactory
                // provides.
                String apiHash = ConnectionDigest.makeHash(this.email, apiText);
                String validateCodeUrl = CallAPIFactory.getCodeVerifyUrl();
                this.validateCodeInfo = restClient.fetchValidateCodeUrl(validateCodeUrl, this.username, this.email, apiHash);
                // A missing reply ends the whole process instead of returning to the dialog.
                if (this.validateCodeInfo == null) {
                    showNormalCursor();
                    logger.info("Code Validation Information not available.");
                    System.exit(0);
                }
                String status = this.validateCodeInfo.getStatus();
                String message = this.validateCodeInfo.getMessage();
                String password = this.validateCodeInfo.getPassword();
                // Stored before the status check, so a failure reply still replaces the password.
                this.password = password;
                // Only the exact status failure keeps the dialog open with the server's message.
                // Any other status is treated as success.
                if (status.equals("failure")) {
                    showNormalCursor();
                    logger.info(message);
                    JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                Config.updateStatusLine(message);
                logger.info(message);
                showNormalCursor();
            } catch (HttpClientErrorException httpClientErrorException) {
                showNormalCursor();
                this.validateCodeInfo = null;
                String msg = httpClientErrorException.getMessage();
                logger.info(msg);
                notice = "Authentication/Access Failure.  Check your input.   " + msg;
                Config.updateStatusLine(notice);
                // Only a message exactly equal to 401 Unauthorized gets the credentials hint.
                // Other client errors show the raw message.
                if (msg.equals("401 Unauthorized")) {
                    logger.info("Failed to login.  Check your credentials.");
                    JOptionPane.showMessageDialog(this, Constants.PROVIDE_CREDENTIALS, "Error", JOptionPane.ERROR_MESSAGE);
                    logger.error(Constants.LOGIN_REFUSED);
                } else {
                    logger.info("Failed to login.");
                    JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                    logger.error(Constants.LOGIN_REFUSED);
                }
                // Returning keeps the dialog visible with the entered code, so the user can press
                // OK again.
                return;

            }
            showNormalCursor();
                // Reached only after a reply that was not failure. Hiding the modal dialog
                // releases the caller's blocked setVisible call.
                setVisible(false);

        } else {
            showNormalCursor();
            notice = "Could not connect to Internet";
            Config.updateStatusLine(notice);
            logger.error(Constants.CHECK_CONNECTION);
            JOptionPane.showMessageDialog(this, Constants.CHECK_CONNECTION, "Error", JOptionPane.ERROR_MESSAGE);
            // Without Internet the dialog is hidden while validateCodeInfo is still null, so the
            // caller gets no result.
            setVisible(false);
        }
    }


    /**
     * getResponseMessage is the call that actually sends the request. Any response line counts as
     * reachable, whatever its status code. Only an IOException, such as a failed name lookup or
     * connection, gives false.
     */
    public static boolean isInternetReachable() {
        boolean fDebug = Config.isDebug();
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            if (fDebug) logger.info(Constants.CHECKING_CONNECTION);
            String response = urlConnect.getResponseMessage();
            if (fDebug) logger.info("Result : {} ", response);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getEmail() {
        return this.email;
    }

    public ValidateCodeInfo getValidateCodeInfo() {
        return this.validateCodeInfo;
    }
}
