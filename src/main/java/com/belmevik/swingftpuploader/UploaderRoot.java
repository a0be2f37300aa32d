package com.belmevik.swingftpuploader;

import com.belmevik.swingftpuploader.gui.UploaderUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runnable handed to the AWT Event Dispatch Thread (EDT) to start the desktop GUI
 * from the Spring context created by the Uploader class.
 */
public class UploaderRoot implements Runnable 
{
    private static final Logger logger = LoggerFactory.getLogger(UploaderRoot.class);

    protected ConfigurableApplicationContext ctx;

    /**
     * Leaves ctx null. run() then fails on getBean and exits with status 1.
     */
    public UploaderRoot() {}

    public UploaderRoot(ConfigurableApplicationContext ctx) {
        this.ctx = ctx;
	}

    /**
     * Executes this once from Swing EDT. This gets the UploaderUI bean
     * from the Spring context and starts it.
     */
    @Override
	public void run()
	{
        // Any Throwable, including Errors, raised while starting the UI is logged and ends the
        // process with status 1.
        try
        {
            //-- Get the bean and kick-start Swing
            ctx.getBean(UploaderUI.class).start();
        }
        catch (Throwable t)
        {
            logger.error("Initialization failed", t);
            System.exit(1);
        }
	}
}
