/*
 * Shows an error dialog with a failure image, a message and two buttons: Retry only hides the
 * dialog, and Close ends the whole process with exit status 0. Each constructor lays out the
 * content pane and then calls addComponents, which packs the dialog and makes it visible. So the
 * dialog is already on screen when construction returns, and display and show only set
 * dispose-on-close and show it again. The image comes from the classpath through the current
 * thread's context class loader.
 */
package com.belmevik.swingftpuploader.gui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BelmeVik TimeoutUI
 */
public class TimeoutUI extends JDialog {
    private final JPanel contentPanel = new JPanel();
    private String errorMessage;
    /**
     * Loaded when the instance is built, before the constructor body runs, from a path relative to
     * the classpath root.
     */
    private final ImageIcon failureIcon = new ImageIcon(getImage("img/no.jpg"));

    private static final Logger logger = LoggerFactory.getLogger(TimeoutUI.class);



    /**
     * Create the dialog.
     */
    public TimeoutUI(String errorMessage) {
        // The message must be stored before addComponents runs, because the label created there
        // reads this field.
        this.errorMessage =  errorMessage;
        setTitle("BelmeVik MediaUploader Detected Internet Blockage");
        setBounds(100, 100, 720, 480);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.NORTH);
        BorderLayout theContentPanel = new BorderLayout();
        contentPanel.setLayout(theContentPanel);
        addComponents();
    }
    /**
     * Create the dialog.
     */
    public TimeoutUI() {
        // Same steps as the other constructor, with a fixed default message instead of one from
        // the caller.
        this.errorMessage =  "It appears the Internet connection failed.  Exiting TVUploader.  Please try again later.";
        setTitle("BelmeVik MediaUploader Detected Internet Blockage");
        setBounds(100, 100, 720, 480);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.NORTH);
        BorderLayout theContentPanel = new BorderLayout();
        contentPanel.setLayout(theContentPanel);
        addComponents();
    }


    private class RetryButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Only hides the dialog and does not dispose it, so display can make the same dialog
            // visible again.
            setVisible(false);
        }
    }

    private class CloseButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Ends the JVM with status 0, whatever else is running.
            System.exit(0);
        }
    }


    private void addComponents() {
        JDialog dialog = this;
        JLabel failureImage = new JLabel(failureIcon);
        JLabel failureMessage = new JLabel(errorMessage);
        JButton retryButton = new JButton("Retry");
        JButton closeButton = new JButton("Close");
        dialog.add(failureImage, BorderLayout.CENTER);
        dialog.add(failureMessage, BorderLayout.NORTH);
        dialog.add(retryButton, BorderLayout.EAST);
        dialog.add(closeButton, BorderLayout.WEST);


        closeButton.addActionListener(new CloseButtonHandler());


        retryButton.addActionListener(new RetryButtonHandler());

        dialog.pack();

        // The dialog becomes visible here, during construction. It is not modal, so this call does
        // not block.
        dialog.setVisible(true);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Because the dialog is not modal, this returns true at once rather than after the user acts.
     * It returns false only if an exception is thrown.
     */
    public boolean display() {
        try {
            TimeoutUI dialog = this;
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(e.getMessage());
            return false;
        }
    }
    /**
     * The constructor has already shown the new dialog. The result only reports whether an
     * exception was thrown, not which button was pressed.
     */
    public static boolean show(String errorMessage) {
        try {
            TimeoutUI dialog = new TimeoutUI(errorMessage);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Method getImage - Use the context classLoader to get an image as resource
     *
     * @param pathAndFileName String name of the image to load
     *                        pathAndFileName is relative to the classpath root
     * @return Image to use as an icon
     */
    public static Image getImage(String pathAndFileName) {
        URL url = Thread.currentThread()
                .getContextClassLoader()
                .getResource(pathAndFileName);
        return Toolkit.getDefaultToolkit().getImage(url);
    }
}
