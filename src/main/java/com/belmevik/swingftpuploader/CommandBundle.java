package com.belmevik.swingftpuploader;

import java.io.File;
import java.util.ArrayList;

/**
 * Provides argument info for video encode/conversions.
 * 
 */
public class CommandBundle
{
   	protected static final String ARG_LINEAR = "-linear";
   	protected static final String ARG_PARALLEL = "-parallel";
   	protected static final String ARG_BATCH = "-batch";
   	protected static final String ARG_TYPE = "-type";
   	
   	protected String[] args = null;
   	
   	/** Conversion mode, linear or parallel */
   	public static final int THREADING_LINEAR = 0;
   	public static final int THREADING_PARALLEL = 1;
   	
    /** Threading mode */
   	protected int threading = THREADING_LINEAR;
    protected String batchPath;
    /** The type of input file */
    protected String fileType = "mp4";
    /** Whether batch mode is enabled, otherwise encode single video file */
    protected boolean batchMode;

    public CommandBundle()
	{
	    batchPath = ".";
        batchMode = false;
	}
    
    public void setBatchMode(boolean batchMode)
    {
    		this.batchMode = batchMode;
    }
    
    public boolean isBatchMode()
    {
    		return this.batchMode;
    }
    
    public String getFileType()
    {
    		return this.fileType;
    }
    
    public void setFileType(String fileType)
    {
    		this.fileType = fileType;
    }
    
    public int getThreading()
    {
    		return this.threading;
    }
    
    public void setThreading(int threading)
    {
    		this.threading = threading;
    }
    
    public String getBatchPath()
    {
    		return this.batchPath;
    }
    
    public void setBatchPath(String batchPath)
    {
    		this.batchPath = batchPath;
    }
    
    /**
	 * Makes path to a video file within the batch path for this session.
	 * @param name
	 * @return
	 */
	public String getMediaPath(String name)
	{
		String sep = "";
		if (!this.batchPath.endsWith(File.separator))
		{
			sep = File.separator;
		}
		// Example: batchPath "/videos" and name "a.mp4" give "/videos/a.mp4" where the separator
		// is "/".
		String mediaPath = this.batchPath + sep + name;
		return mediaPath;
	}

    /**
	 * Enumerates files of type fileType in the folder path.
	 * @return
	 */
	public ArrayList<String> listVideos()
	{
		// The filter lowercases the type, so listing ignores the case of file extensions.
		BatchFilenameFilter	batchFilenameFilter = new BatchFilenameFilter();
		batchFilenameFilter.setFileType(this.fileType);
		
		// Directory path here 
        File batchRoot = new File(this.batchPath); 
        
        // Entries are bare names, not full paths, in no guaranteed order. Pass them through
        // getMediaPath to locate them.
        String[] files = batchRoot.list(batchFilenameFilter);
        
        ArrayList<String> fileList = new ArrayList<String>();
        
        // Not a readable directory: nothing to list
        if (files == null)
        {
        	return fileList;
        }
        
        for (int i = 0, n = files.length; i<n; i++) 
        {
        	fileList.add(files[i]);
        }
        return fileList;
	}
    
	/**
	 * Parse the command line arguments into their "logical" areas.
	 * @param args the new args
	 */
	public void setArgs(String[] args) 
	{
		// The raw array is kept as given until makeArguments replaces it.
		this.args = args;
		int n = args.length;
		String arg = "";
		String value = "";
		// Later flags override earlier ones: "-linear -parallel" ends in parallel mode.
		for (int i = 0; i<=n-1; i++)
		{
		    arg = args[i];
			if (arg.equals(ARG_TYPE) && i < n - 1)
			{
				// "-type" and "-batch" consume the next argument. As the last argument, either is
				// printed as unknown.
				value = args[++i];
				this.fileType = value;
			}
			else if (arg.equals(ARG_LINEAR))
            {
                this.threading = CommandBundle.THREADING_LINEAR;
            }
			else if (arg.equals(ARG_PARALLEL))
            {
                this.threading = CommandBundle.THREADING_PARALLEL;
            }
			else if (arg.equals(ARG_BATCH) && i < n - 1)
			{
				value = args[++i];
				this.batchPath = value;
				// Giving a batch path is what turns batch mode on. No separate flag exists for it.
				this.batchMode = true;
			}
			else
			{
				// Unrecognised arguments are only printed, and parsing continues.
				System.out.println("Unknown command options: " + arg);
			}
		}
	}
	
	/**
	 * Rebuilds the argument array from the current settings.
	 */
	public void makeArguments()
	{
            String arg = "";
            
            // Non-batch settings produce an empty array, not null, so toString reports zero
            // arguments.
            if (!this.batchMode)
            {
                this.args = new String[0];
                return;
            }
            
            // The fixed layout is [mode, "-type", fileType, "-batch", batchPath], e.g.
            // {"-parallel","-type","mkv","-batch","/v"}. setArgs parses this back into the same
            // settings.
            this.args = new String[5];
            //threading
            if (this.threading == CommandBundle.THREADING_LINEAR)
            {
                arg = ARG_LINEAR;
            }
            else
            {
                arg = ARG_PARALLEL;
            }
            this.args[0] =  arg;
            //-type, fileType
            this.args[1] = ARG_TYPE;
            this.args[2] = this.fileType;
            //-batch, batchPath
            this.args[3] = ARG_BATCH;
            this.args[4] = this.batchPath;
	}

	/** 
	 * Display array of command arguments for developer logging/debugging.
	 */
	@Override
	public String toString()
    {
		String[] args = this.args;
					
		// args is null only until setArgs or makeArguments has run.
		if (args == null)
		{
			args = new String[1];
			args[0] = "No Args.";
		}
		
		StringBuffer buffer = new StringBuffer();
		String line;
		int nArgs = args.length;
		
		line = "number of arguments = " + nArgs;
		buffer.append(line);
		
		int i = 0;
		for (i = 0; i<nArgs; i++)
		{
		    line = "\nArgument["+i+"]: "+args[i];
			buffer.append(line);
		}
		
        String s = "false";
        if (batchMode)
        {
            s = "true";
        }
        line = "\nbatchMode: " + s;
        buffer.append(line);
        
        s = "linear";
        // As in makeArguments, any value other than THREADING_LINEAR is reported as parallel.
        if (this.threading != THREADING_LINEAR)
        {
            s = "parallel";
        }
        line = "\nthreading: " + s;
        buffer.append(line);
        
        line = "\nfileType: " + this.fileType;
        buffer.append(line);
        
        line = "\nbatchPath: " + this.batchPath;
        buffer.append(line);
        
		return buffer.toString();
	}
}
