/*
 * Holds a batch-upload folder choice in static state that launch, start and chooseDirectoryCommand
 * share. launch stores the caller's InvokeDirectoryChooser, takes its current folder as the
 * starting point, and then builds and starts an instance on the JavaFX thread. start records the
 * stage, opens a DirectoryChooser at the remembered folder, and writes the result back to both the
 * static field and the caller. chooseDirectoryCommand reopens the dialog on that stored stage, so
 * launch must have run first.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.main.Config;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//  JavaFX application that shows a directory chooser so that the
//  folder for the batch upload can be selected.
public class EmbeddedApp extends Application {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedApp.class);
    /**
     * Remembered folder, used as the initial folder of the next dialog.
     */
    private static File directory = null;
    /**
     * Receives every selection; set only by launch.
     */
    private static InvokeDirectoryChooser invokeDirectoryChooser = null;
	/**
	 * Null until start runs; chooseDirectoryCommand reads it.
	 */
	private static Stage primaryStage = null;
	private static boolean shutdown = false;

	public static void launch(final InvokeDirectoryChooser invokeDirectoryChooser) {
		EmbeddedApp.invokeDirectoryChooser = invokeDirectoryChooser;
		directory = invokeDirectoryChooser.getDirectory();
		// Runs on the JavaFX runtime that the file choosers share and keep alive, so the chooser
		// opens every time; Application.launch works only once in a run.
		SynchronousJFXFileChooser.runAndWait(() -> {
			new EmbeddedApp().start(new Stage());
			return null;
		});
	}
	
	public static Stage getPrimaryStage() {
		return EmbeddedApp.primaryStage;
	}

	public File getDirectory() {
		return directory;
	}
	
    @Override
    public void start(final Stage primaryStage) {
        EmbeddedApp.primaryStage = primaryStage;
		primaryStage.setTitle("Select Video Folder");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File initialDirectory = directory;
        directoryChooser.setInitialDirectory(initialDirectory);
        directoryChooser.setTitle("Select directory for batch upload");
        // When started through launch the stage is new, so the owner is null and the dialog has no
        // owner window.
        Window ownerWindow = primaryStage.getOwner();
        // Blocks until the user closes the dialog and returns null on cancel.
        File selectedDirectory = directoryChooser.showDialog(ownerWindow);
        logger.info("selected directory: " + selectedDirectory);
        // A cancel here stores null, which clears the remembered folder and passes null to the
        // caller.
        directory = selectedDirectory;
        invokeDirectoryChooser.setDirectory(selectedDirectory);
    }
    

	/**
	 * Any exception from the sleep is swallowed, so the call may return early; it is logged only
	 * in debug mode and traced only in trace mode.
	 */
	public static void wait(final int milliseconds) {
		boolean fDebug = Config.isDebug();
		boolean fTrace = Config.isTrace();
		try {
			Thread.sleep(milliseconds);
		} catch (Exception ex) {
			if (fDebug) {
				logger.info("Exception: " + ex.getMessage());
			}
			if (fTrace) {
				ex.printStackTrace();
			}
		}
	}
	
   public static boolean chooseDirectoryClose() {
		return true;
   }

    public static boolean chooseDirectoryCommand() {
		final Stage primaryStage = EmbeddedApp.primaryStage;
		primaryStage.setTitle("Select Video Folder");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File initialDirectory = EmbeddedApp.directory;
        directoryChooser.setInitialDirectory(initialDirectory);
        directoryChooser.setTitle("Select directory for batch upload");
        Window ownerWindow = primaryStage.getOwner();
        File selectedDirectory = directoryChooser.showDialog(ownerWindow);
    	// On cancel, the previous folder is kept and the JavaFX platform is left running.
    	if (selectedDirectory == null) {
    		return false;
    	}
        logger.info("selected directory: " + selectedDirectory);
        EmbeddedApp.directory = selectedDirectory;
        invokeDirectoryChooser.setDirectory(selectedDirectory);
        // The JavaFX runtime is stopped only after a successful choice.
        Platform.exit();
        return true;
    }

}
