package com.belmevik.swingftpuploader.gui;

import java.awt.GraphicsDevice;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Runs a task on the JavaFX thread while blocking the calling Swing code with an invisible
 * modal dialog, so the caller gets the task's result synchronously.
 * There are some inherent limitations, for example you can't drag the dialog or resize it until
 * the task is complete.
 *
 */
public class SynchronousJFXCaller<T> {

    private final Callable<T> callable;

    /**
     * Construct the caller
     * @param callable the task to run on the JavaFX thread
     */
    public SynchronousJFXCaller(Callable<T> callable) {
        this.callable = callable;
    }

    /**
     * Run the callable on the JavaFX thread, blocking until it returns.  If the task has not
     * started within the start timeout it is cancelled and null is returned.
     * @param startTimeout  longest time to wait for start
     * @param startTimeoutUnit the unit of measurement for the start timeout
     * @return the value returned by the callable ( possibly null )
     * @throws Exception any exception thrown by the callable
     */
    public T call(long startTimeout, TimeUnit startTimeoutUnit) throws Exception {

        // we use a countdown latch to signal when the task has started
        CountDownLatch taskStarted = new CountDownLatch(1);
        AtomicBoolean taskCancelled = new AtomicBoolean(false);


        // we create a swing modal dialog - this is the magic that allows us to block the
        // setup steps in the UI thread whilst allowing the task steps to run on the javafx
        // thread.  The task hides the dialog when it completes
        JDialog modalBlocker = new JDialog();
        // setOpacity only works on an undecorated window, so undecorating must come first; the
        // zero opacity keeps the blocker dialog from being seen. Without a compositing window
        // manager there is no opacity, and the blocker stays an empty undecorated window of no size.
        modalBlocker.setModal(true);
        modalBlocker.setUndecorated(true);
        if (modalBlocker.getGraphicsConfiguration().getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            modalBlocker.setOpacity(0.0f);
        }
        // The user cannot close the blocker and so cannot release the caller before the task has
        // hidden it.
        modalBlocker.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        CountDownLatch modalityLatch  = new CountDownLatch(1);


        // create a callable that wraps our callable
        FutureTask<T> task = new FutureTask<>(() -> {
            // The cancel check and the countdown happen in one step here: either the callable
            // never runs, or the caller's wait on taskStarted ends.
            synchronized (taskStarted) {
                if (taskCancelled.get()) {
                    return null;
                }
                taskStarted.countDown();
            }
            try {
                return callable.call();
            } finally {
                // wait until the modal dialog is being shown, then hide it on the Swing thread
                modalityLatch.await();
                SwingUtilities.invokeLater( () -> modalBlocker.setVisible(false) );
            }
        });

        // kickoff the background task
        Platform.runLater(task);

        // wait for the task to start; if it has not started by then, cancel it
        boolean result = taskStarted.await(startTimeout, startTimeoutUnit);
        if (!result) {
            // A zero wait checks again for a start that happened just as the timed wait ran out,
            // before marking the task cancelled. A cancelled task never hides the blocker, so it
            // is not shown.
            synchronized (taskStarted) {
                result = taskStarted.await(0, TimeUnit.MILLISECONDS);
                if (!result) {
                    taskCancelled.set(true);
                    modalBlocker.dispose();
                    return null;
                }
            }
        }

        // show the modal dialog to block the setup steps until the task is done
        SwingUtilities.invokeLater( modalityLatch::countDown );
        // setVisible on a modal dialog blocks here until the task hides it.
        modalBlocker.setVisible(true);
        modalBlocker.dispose();


        // return the outcome
        try {
            // The task has finished once the dialog is hidden, so this get does not wait on the
            // task.
            return task.get();
        } catch (ExecutionException ex) {
            // Unwraps the failure so the caller sees the callable's own exception or Error; any
            // other Throwable is wrapped in an AssertionError.
            Throwable ec = ex.getCause();
            if (ec instanceof Exception) {
                throw (Exception) ec;
            } else if (ec instanceof Error) {
                throw (Error) ec;
            } else {
                throw new AssertionError("Unexpected exception type", ec);
            }
        }
    }

}
