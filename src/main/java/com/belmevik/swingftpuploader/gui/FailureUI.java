/*
 * Shows an error dialog with an icon, a message and a Close button, where Close ends the whole
 * program. Both constructors set the title, bounds and layout and then call addComponents, which
 * packs the dialog and makes it visible, so building an instance already shows it. display and
 * show then set dispose-on-close and show the dialog again. The no-argument constructor uses a
 * fixed connection-failure message. Each instance loads its icon through getImage.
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

public class FailureUI extends JDialog 
{
	private final JPanel contentPanel = new JPanel();
	private String errorMessage;
	/**
	 * Field initializers run before the constructor body, so the icon exists before addComponents
	 * uses it.
	 */
	private final ImageIcon failureIcon = new ImageIcon(getImage("img/no.jpg"));
	private static final Logger logger = LoggerFactory.getLogger(FailureUI.class);

	public FailureUI(final String errorMessage)
	{
		super();
		this.errorMessage = errorMessage;
		setTitle("External Failure Terminating BelmeVik MediaUploader");
		// The later pack in addComponents resizes the dialog to its preferred size, so the 100,100
		// position is what remains of these bounds.
		setBounds(100, 100, 720, 480);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		BorderLayout theContentPanel = new BorderLayout();
		contentPanel.setLayout(theContentPanel);
		
		addComponents();
	}

	public FailureUI()
	{
		super();
		errorMessage = "It appears the Internet connection failed.  Exiting TVUploader.  Please try again later.";
		setTitle("External Failure Terminating BelmeVik MediaUploader");
		setBounds(100, 100, 720, 480);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		BorderLayout theContentPanel = new BorderLayout();
		contentPanel.setLayout(theContentPanel);
		
		addComponents();
	}

	private class CloseButtonHandler implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Status 0 ends the whole JVM, not just this dialog.
			System.exit(0);
		}
	}

	private void addComponents()
	{
		JDialog dialog = this;
		
		JLabel failureImage = new JLabel(failureIcon);
		JLabel failureMessage = new JLabel(errorMessage);
		JButton closeButton = new JButton("Close");
		dialog.add(failureImage, BorderLayout.CENTER);
		dialog.add(failureMessage, BorderLayout.NORTH);
		dialog.add(closeButton, BorderLayout.SOUTH);
		closeButton.addActionListener(new CloseButtonHandler());
		dialog.pack();
		dialog.setVisible(true);
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public boolean display()
	{
		try {
			FailureUI dialog = this;
			// The window's own close control then only disposes the dialog, unlike the Close
			// button, which exits.
			dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.info(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Builds a new dialog for the message and returns true once it is shown, or false if building
	 * or showing it threw.
	 */
	public static boolean show(final String errorMessage)
	{
		try {
			FailureUI dialog = new FailureUI(errorMessage);
			dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
    public static Image getImage(final String pathAndFileName)
 {
        // The path is resolved against the classpath root through the current thread's context
        // class loader.
        URL url = Thread.currentThread().getContextClassLoader().getResource(pathAndFileName);
        return Toolkit.getDefaultToolkit().getImage(url);
    }

}
