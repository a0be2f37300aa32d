package com.belmevik.swingftpuploader.gui;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows JavaFX choosers from Swing code and waits for the answer. The JavaFX runtime is started
 * on first use and kept alive for the rest of the run, so a chooser can be opened any number of
 * times.
 */
public class SynchronousJFXFileChooser {

    private static final Logger logger = LoggerFactory.getLogger(SynchronousJFXFileChooser.class);
    private static boolean started = false;

    /**
     * Runs the task on the JavaFX thread and returns its result; null when it fails.
     */
    public static synchronized <T> T runAndWait(Callable<T> task) {
        if (!started) {
            // Creating a JFXPanel starts the JavaFX runtime.
            new JFXPanel();
            Platform.setImplicitExit(false);
            started = true;
        }
        try {
            return new SynchronousJFXCaller<>(task).call(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("JavaFX chooser failed", e);
            return null;
        }
    }

    /**
     * @return the chosen file, or null when the user cancels
     */
    public static File openFile(String title, Optional<File> initialFolder, List<ExtensionFilter> filters) {
        return runAndWait(() -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(title);
            initialFolder.ifPresent(chooser::setInitialDirectory);
            chooser.getExtensionFilters().addAll(filters);
            return chooser.showOpenDialog(null);
        });
    }
}
