package com.belmevik.swingftpuploader;

import com.belmevik.swingftpuploader.config.Profile;
import com.belmevik.swingftpuploader.config.UploaderProperties;
import com.belmevik.swingftpuploader.gui.UploaderUI;

import java.awt.EventQueue;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * App class holds the root Spring context and dispatches operations
 * to it.
 * 
 */
@Configuration
@ComponentScan("com.belmevik") // scans for components in this package tree
@EnableAutoConfiguration
@SpringBootApplication
public class Uploader
{
    private static final Logger logger = LoggerFactory.getLogger(Uploader.class);

    /** UploaderRoot object reference. */
    private static UploaderRoot uploaderRoot = null;
    
	/** Shared conversion settings built from the command line. */
    protected static CommandBundle commandBundle = new CommandBundle(); 
    
    /**
     * Gets the shared CommandBundle.
     */
    public static CommandBundle getCommandBundle()
    {    
       return Uploader.commandBundle;
    }
    
    /**
     * Configures a CommandBundle for conversion settings. Should set 
     * for batchMode, threading, filetype, batchpath. Then call 
     * makeArguments to update Instances main arguments string array.
     * @param commandBundle
     */
    public static void setCommandBundle(CommandBundle commandBundle)
    {
        // Fields are copied into the shared instance rather than replacing it. References obtained
        // earlier from getCommandBundle() therefore see the new settings.
        Uploader.commandBundle.setBatchMode(commandBundle.isBatchMode());
        Uploader.commandBundle.setFileType(commandBundle.getFileType());
        Uploader.commandBundle.setThreading(commandBundle.getThreading());
        Uploader.commandBundle.setBatchPath(commandBundle.getBatchPath());
        
        // Must follow the copies, because the argument array is rebuilt from the fields just set.
        Uploader.commandBundle.makeArguments();
    }
    
    /**
     * Main entry point, do not remove.
     * @param args
     */
    public static void main(String[] args) 
    {
        //-- Initialize CommandBundle with all of the command line args.
        Uploader.commandBundle.setArgs(args);
        
        /**
         * Initialize the Swing Look and Feel.
         */
        try
        {
          // Set before any Swing component is created. If the look and feel cannot be applied, the
          // process exits with status 1.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            logger.error("Initialization failed", ex);
            System.exit(1);
        }
        
        // Test  cmd line arg: <from_file> <to_dir> <profile_id> <profile#>
        if (args.length > 0 && args[0].equals("-test"))
        {
        	// "-test" must be followed by exactly four values: from, to, profile id and profile
        	// index. setArgs has already printed each of these as an unknown option.
        	if (args.length != 5)
        	{
        		System.out.println("Usage: <uploader> -test <from> <to> <profile id> <profile #>)");
        		System.exit(1);
        	}
        	// Create a headless application with no web server
        	ConfigurableApplicationContext ctx = new SpringApplicationBuilder(Uploader.class)
        			.headless(true).web(false).run(args);
        	
        	// The profile id is the fourth argument, looked up in the bound conversion profiles.
        	UploaderProperties props = ctx.getBean(UploaderProperties.class);
        	Profile profile = props.getConversionConfig().getProfiles().get(args[3]);
        	if (profile == null)
        	{
        		System.out.printf("Unknown profile id: %s%n", args[3]);
        		System.exit(1);
        	}
        	
        	// A non-numeric index throws NumberFormatException here.
        	int profileNumber = Integer.parseInt(args[4]);
        	if (profileNumber < 0 || profileNumber >= profile.getList().size())
        	{
        		System.out.printf("Invalid profile #: %s%n", args[4]);
        		System.exit(1);
        	}
        	// Test mode always ends here, without starting the GUI.
        	System.exit(0);
        }
        
        // Create a GUI application 
        ConfigurableApplicationContext cctx = new SpringApplicationBuilder(Uploader.class, UploaderUI.class)
        		.headless(false).web(false).run(args);
        
        // The Spring context is fully started before the GUI runnable is queued.
        uploaderRoot = new UploaderRoot(cctx);

		// UploaderUI.start runs later on the Event Dispatch Thread, and main returns right away.
		EventQueue.invokeLater(uploaderRoot);
    }

    /**
     * Conversion service used by Spring when converting bound values.
     */
    @Bean
    public ConversionService conversionService()
    {
        return new DefaultConversionService();
    }
    
    @Bean
    public RestTemplateCustomizer customizer()
    {
    	// Every RestTemplate built through Spring Boot's RestTemplateBuilder uses the Apache
    	// HttpComponents client.
    	return restTemplate -> restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
    }
}
