/*
 * Holds the metadata and progress flags of one media item, with file paths kept as absolute
 * strings rather than File objects. The no-argument constructor fills every string with "" and
 * clears the flags. The UploadConfig constructor copies eight values from a config and rejects
 * nulls, and toConfig writes those same eight values back, turning the paths into File and
 * ClassifiedFile objects. The three flags record thumbnailing, conversion and upload; only the
 * config constructor sets one of them itself, and the others change through setters. info dumps
 * the state to the log, and MediaList looks entries up by ts.
 */
package com.belmevik.swingftpuploader.control;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.io.ClassifiedFile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaInfo {

  private static final Logger logger = LoggerFactory.getLogger(MediaInfo.class);
  
  /**
   * Set only through setError; neither constructor nor toConfig touches it, so it stays false
   * until a caller marks the item.
   */
  protected boolean fError = false;
  /**
   * Timestamp string that MediaList uses as its lookup key in find and getEntries, matched by
   * exact string equality.
   */
  protected String ts;
  protected String normalizedMediaFile;
  protected String fileFormat;
  /**
   * Only the setter changes it; neither constructor reads a length from the config, so it starts
   * at 0.
   */
  protected long length;
  protected String title;
  protected String state;
  protected String date;
  protected String uuid;
  protected String sourceMediaFile;
  protected String description;
  protected String thumbnailFile;
  protected String thumbnailName;
  /**
   * Separate from fileFormat: the config constructor puts the config's file type into fileFormat
   * and leaves this field null.
   */
  protected String fileType;
  protected String duration;
  protected String properties;
  protected boolean fThumbnailed;
  protected boolean fConverted;
  protected boolean fUploaded;
  
  /**
   * Names of all nineteen instance fields in declaration order. getAttributes hands out this
   * static array itself, so a change made through the returned array is seen by every caller.
   */
  protected static String[] attributes = new String[]{"fError", "ts", "normalizedMediaFile",
  	"fileFormat", "length", "title", "state", "date", "uuid", "sourceMediaFile",
  	"description", "thumbnailFile", "thumbnailName", "fileType", "duration", "properties",
  	"fThumbnailed", "fConverted", "fUploaded" };
  
  public static String[] getAttributes (){
  	return attributes;
  }
   
  /**
   * Uses empty strings rather than null, so getters and info give "" for unset values; fError and
   * the three flags stay false.
   */
  public MediaInfo() {
  	  ts = "";
  	  normalizedMediaFile = "";
  	  fileFormat = "";
  	  length = 0;
  	  title = "";
      state = "";
  	  date = "";
  	  uuid = "";
  	  sourceMediaFile = "";
  	  description = "";
  	  thumbnailFile = "";
  	  thumbnailName = "";
  	  fileType = "";
  	  duration = "";
  	  properties = "";
  	  fThumbnailed = false;
  	  fConverted = false;
  	  fUploaded = false;
  	  
  }

  /**
   * Copies the eight values the config supplies and throws on the first null one, naming it.
   * Fields this constructor does not read (state, date, fileType, duration, properties,
   * thumbnailName) stay null. fThumbnailed is set only after every check passes, so every instance
   * built here counts as thumbnailed.
   */
  public MediaInfo(UploadConfig conversionSettings) throws MediaControlException {
    	fThumbnailed = false;
    	fConverted = false;
    	fUploaded = false;
        if (conversionSettings == null)
        	throw new MediaControlException("Null UploadConfig parameter.");
        ts = conversionSettings.getTs();
        if (ts == null)
        	throw new MediaControlException("Null timestamp.");
        else
        	logger.info("ts: " + ts);
        uuid = conversionSettings.getUuid();
        if (uuid == null)
        	throw new MediaControlException("Null uuid.");
        else
        	logger.info("uuid: " + uuid);
        title = conversionSettings.getTitle();
        if (title == null)
        	throw new MediaControlException("Null title.");
        else
        	logger.info("title: " + title);
        description = conversionSettings.getDescription();
        if (description == null)
        	throw new MediaControlException("Null description.");
        else
        	logger.info("description: " + description);
        // The config's thumbnail File is stored as its absolute path, so a relative path is
        // resolved against the working directory at construction time; the media and source files
        // below are stored the same way.
        if (conversionSettings.getThumbnailFile() == null)
        	throw new MediaControlException("Null thumbnailFile.");
        else {
        	thumbnailFile = conversionSettings.getThumbnailFile().getAbsolutePath();
        	logger.info("thumbnailFile: " + thumbnailFile);
        }
        fileFormat = conversionSettings.getFileType();
        if (fileFormat == null)
        	throw new MediaControlException("Null fileFormat.");
        else
        	logger.info("fileFormat: " + fileFormat);
        if (conversionSettings.getMediaFile() == null)
        	throw new MediaControlException("Null normalizedMediaFile.");
        else {
        	normalizedMediaFile = conversionSettings.getMediaFile().getAbsolutePath();
        	logger.info("normalizedMedaiFile: " + normalizedMediaFile);
        }
        if (conversionSettings.getSourceFile() == null)
        	throw new MediaControlException("Null sourceMediaFile.");
        else {
        	 sourceMediaFile = conversionSettings.getSourceFile().getAbsolutePath();
              logger.info("sourceMedaiFile: " + sourceMediaFile);
        }
	   	fThumbnailed = true;
		logger.info("Media is thumbnailed.");
  }

  /**
   * Precondition: thumbnailFile and sourceMediaFile must be non-null, since new File of a null
   * string throws NullPointerException. Only the eight values the config constructor reads are
   * written back; the flags, fError, length and the other metadata stay behind. It either returns
   * true or throws.
   */
  public boolean toConfig (UploadConfig conversionSettings) throws MediaControlException{
        if (conversionSettings == null)
        	throw new MediaControlException("Null UploadConfig parameter.");
        conversionSettings.setTs(ts);
        conversionSettings.setUuid(uuid);
        conversionSettings.setTitle(title);
        conversionSettings.setDescription(description);
        conversionSettings.setThumbnailFile (new File(thumbnailFile));
        conversionSettings.setFileType(fileFormat);
        conversionSettings.setMediaFile(new ClassifiedFile(normalizedMediaFile));
        conversionSettings.setSourceFile (new File(sourceMediaFile));
        return true;
  }

  /**
   * Logs a separator, the caller's note, a flag summary such as "thumbnailed: true, converted:
   * false, uploaded: false", then the eight config-backed values one per line; state, date, length
   * and the other extra fields are left out.
   */
  public void info (String sNote){
    String sThumbnailed;
    String sUploaded;
    String sConverted;
    String sMsg;

	  logger.info("-----------------------------------------------------------");
	  logger.info(sNote);
  	sThumbnailed = "thumbnailed: " + (fThumbnailed ? "true" : "false"); 
	  sConverted = "converted: " + (fConverted ? "true" : "false");
	  sUploaded = "uploaded: " + (fUploaded ? "true" : "false");
	  sMsg = sThumbnailed + ", " + sConverted + ", " + sUploaded;
	  logger.info(sMsg);
	  logger.info("ts: " + ts);
	  logger.info("uuid: " + uuid);
	  logger.info("title: " + title);
	  logger.info("description: " + description);
	  logger.info("thumbnailFile: " + thumbnailFile);
	  logger.info("fileFormat: " + fileFormat);
	  logger.info("normalizedMedaiFile: " + normalizedMediaFile);
	  logger.info("sourceMedaiFile: " + sourceMediaFile);
  }
	
	public void setError (boolean fError){
		this.fError = fError;
	}

	public boolean isError()
	{
	    return fError;
	}

  public void setTs (String ts){
		this.ts = ts;
	}

	public String getTs()
	{
	    return ts;
	}

  public void setNormalizedMediaFile (String normalizedMediaFile){
    this.normalizedMediaFile = normalizedMediaFile;
  }
	
	public String getNormalizedMediaFile()
	{
	    return normalizedMediaFile;
	}
  
   public void setFileFormat (String fileFormat){
    this.fileFormat = fileFormat;
  }
	
	public String getFileFormat()
	{
	    return fileFormat;
	}
	
   public void setLength (long length){
  		this.length = length;
  }
	
	public long getLength()
	{
	    return length;
	}

   public void setTitle (String title){
  		this.title = title;
  }
	
	public String getTitle()
	{
	    return title;
	}
  
   public void setState (String state){
  		this.state = state;
  }
	
	public String getState()
	{
	    return state;
	}
	
  
   public void setDate (String date){
  		this.date = date;
  }
	
	public String getDate()
	{
	    return date;
	}

  public void setUuid (String uuid){
  	this.uuid = uuid;
  }
	
	public String getUuid()
	{
	    return uuid;
	}
   public void setSourceMediaFile (String sourceMediaFile){
  	this.sourceMediaFile = sourceMediaFile;
  }
	
	public String getSourceMediaFile()
	{
	    return sourceMediaFile;
	}
  
   public void setDescription (String description){
  	this.description = description;
  }
	
	public String getDescription()
	{
	    return description;
	}

   public void setThumbnailFile (String thumbnailFile){
  	this.thumbnailFile = thumbnailFile;
  }
	
	public String getThumbnailFile()
	{
	    return thumbnailFile;
	}
  
   public void setThumbnailName (String thumbnailName){
  	this.thumbnailName = thumbnailName;
  }
	
	public String getThumbnailName()
	{
	    return thumbnailName;
	}

   public void setFileType (String fileType){
  	this.fileType = fileType;
  }
	
	public String getFileType()
	{
	    return fileType;
	}
  
   public void setDuration (String duration){
  	this.duration = duration;
  }
	
	public String getDuration()
	{
	    return duration;
	}
  
   public void setProperties (String properties){
  	this.properties = properties;
  }
	
	public String getProperties()
	{
	    return properties;
	}
	
  /**
   * The flag setters are the only way converted and uploaded become true; nothing here orders
   * them, so any flag can be set regardless of the others.
   */
  public void setThumbnailed (boolean fThumbnailed){
    this.fThumbnailed = fThumbnailed;
  }
	
	public boolean isThumbnailed()
	{
	    return fThumbnailed;
	}
	
  public void setConverted (boolean fConverted){
    this.fConverted = fConverted;
  }
	
	public boolean isConverted()
	{
	    return fConverted;
	}
	
  public void setUploaded (boolean fUploaded){
    this.fUploaded = fUploaded;
  }
	
	public boolean isUploaded()
	{
	    return fUploaded;
	}
}
