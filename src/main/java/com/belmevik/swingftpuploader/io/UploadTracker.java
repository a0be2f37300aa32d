/*
 * Tracks one video upload, with its credentials, file names and a numbered step that runs from
 * queued to CMS update, and exchanges that state with the site through CallAPI. Most call methods
 * first set step or check videoSequence, then pass the whole tracker to CallAPI and treat a null
 * answer as failure. They pull single values from the JSON-style answer with the static read
 * methods, each of which finds a quoted key and takes the next token. queueVideo supplies the
 * videoSequence that trackVideo and encodedVideo() need. inquireVideo loads the lastVideoSequence
 * that the thumbnail names are built from.
 */
package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.TvQueueInfo;
import com.belmevik.swingftpuploader.model.QueueTableModel;
import com.belmevik.swingftpuploader.model.RecoverTableModel;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**************************************************************************************/
// UploadTracker 
//
// Each instance of this class represents a rest transaction with the web site
// where the step variable identifies this instance's status.
/**************************************************************************************/

public class UploadTracker
{

    // slf4j logger
	private static final Logger logger = LoggerFactory.getLogger(UploadTracker.class);
    private final transient Config config = Config.instance();

    /**
     * Step codes run in workflow order from 0 to 9 and also serve as indexes into stepNames, so a
     * new step needs a constant, a name at the same index and a raised MAX_STEP.
     */
    public final static int STEP_CREATE = 0;
    public final static int STEP_ENCODING = 1;
    public final static int STEP_ENCODED = 2;
    public final static int STEP_UPLOADING_VIDEO = 3;
    public final static int STEP_UPLOADED_VIDEO = 4;
    public final static int STEP_UPLOADING_JPG = 5;
    public final static int STEP_UPLOADED_JPG = 6;
    public final static int STEP_UPDATING_CMS = 7;
    public final static int STEP_UPDATED_CMS = 8;
    public final static int STEP_DISCARDED = 9;
    
    public final static String[] stepNames = {
        "Queued", "Encoding", "Encoded", "Uploading Video", "Uploaded Video",
        "Uploading JPG", "Uploaded JPG", "Updating CMS", "Updated CMS", "Discarded"
    };
    /**
     * Highest valid step and last index of stepNames; getStepName rejects anything above it.
     */
    public final static int MAX_STEP = 9;
    

    /**
     * Sequence the site gives this upload; it is 0 until queueVideo or queryVideo sets it, and
     * trackVideo and encodedVideo() refuse any value below 1.
     */
    int videoSequence;
    String user;
    String pass;
    /**
     * Digest of user and pass made by ConnectionDigest.makeHash in the credential constructors and
     * in generateNewThumbnailName(UploadConfig).
     */
    String hash;
    int userId;
    String localThumbnail;
    String videoFile;
    String targetThumbnail;
    String sourceVideo;
    String title;
    String description;
    int status;
    /**
     * Current workflow step, one of the STEP_ constants; the call methods set it before handing
     * the tracker to CallAPI.
     */
    int step;
    String duration;
    /**
     * Last sequence the site reported through inquireVideo; it is -1 after a failed
     * loadLastVideoSequence or when the answer has no last_sequence key.
     */
    int lastVideoSequence;
    boolean reupload;
    boolean metadataExists;
    /**
     * Only setRecoverTableModel assigns this; no constructor and not copyInstance set it, so it
     * starts null.
     */
    RecoverTableModel recoverTableModel;
    
    /**
     * Starts with empty strings rather than nulls, so toString, showAll and the thumbnail check in
     * queueVideo see blank values; hash stays empty because there are no credentials to digest.
     */
    public UploadTracker()
    {
        videoSequence = 0;
        user = "";
        pass = "";
        hash = "";
        userId = 0;
        localThumbnail = "";
        videoFile = "";
        targetThumbnail = "";
        sourceVideo = "";
        title = "";
        description = "";
        status = 0;
        step = 0;
        duration = "";
        lastVideoSequence = 0;
        reupload = false;
        metadataExists = false;
    }
    
    /**
     * Copies each value field into a fresh instance; the strings are shared, which is harmless
     * since they are immutable, and recoverTableModel stays null on the copy.
     */
    public UploadTracker copyInstance()
    {
        UploadTracker uploadTracker = new UploadTracker();

        uploadTracker.videoSequence = this.videoSequence;
        uploadTracker.user = this.user;
        uploadTracker.pass = this.pass;
        uploadTracker.hash = this.hash;
        uploadTracker.userId = this.userId;
        uploadTracker.localThumbnail = this.localThumbnail;
        uploadTracker.videoFile = this.videoFile;
        uploadTracker.targetThumbnail = this.targetThumbnail;
        uploadTracker.sourceVideo = this.sourceVideo;
        uploadTracker.title = this.title;
        uploadTracker.description = this.description;
        uploadTracker.status = this.status;
        uploadTracker.step = this.step;
        uploadTracker.duration = this.duration;
        uploadTracker.lastVideoSequence = this.lastVideoSequence;
        uploadTracker.reupload = this.reupload;
        uploadTracker.metadataExists = this.metadataExists;
        
        return uploadTracker;
    }
    
	/**
	 * Credentials-only tracker; the hash is made from the same user and pass, and every other
	 * field starts empty or zero.
	 */
	public UploadTracker(String user, String pass)
	{
        videoSequence = 0;
        this.user = user;
        this.pass = pass;
        userId = 0;
        localThumbnail = "";
        videoFile = "";
        targetThumbnail = "";
        sourceVideo = "";
        title = "";
        description = "";
        status = 0;
        step = 0;
        duration = "";
        lastVideoSequence = 0;
        reupload = false;
        metadataExists = false;
        hash = ConnectionDigest.makeHash(user, pass);
	}

    /**
     * Full tracker for a new upload; step and videoSequence stay 0 until queueVideo gets a
     * sequence from the site.
     */
    public UploadTracker(String user, String pass, String localThumbnail, String videoFile, String targetThumbnail,
    		String sourceVideo, String title, String description)
    {
        videoSequence = 0;
        this.user = user;
        this.pass = pass;
        this.hash = ConnectionDigest.makeHash(user, pass);
        this.localThumbnail = localThumbnail;
        this.videoFile = videoFile;
        this.targetThumbnail = targetThumbnail;
        this.sourceVideo = sourceVideo;
        this.title = title;
        this.description = description;
        status = 0;
        step = 0;
        this.duration = "";
        lastVideoSequence = 0;
        reupload = false;
        metadataExists = false;
    }
    
    public void setRecoverTableModel(RecoverTableModel recoverTableModel)
    {
        this.recoverTableModel = recoverTableModel;
    }
    public RecoverTableModel getRecoverTableModel()
    {
        return recoverTableModel;
    }
    
    /**
     * Maps a step code to its display name, e.g. 3 gives "Uploading Video"; -1 or 10 throw
     * UploadTrackerException instead of an array index error.
     */
    public static String getStepName(int step) throws UploadTrackerException
    {
        if (step < 0)
        {
            throw new UploadTrackerException( "Negative step number not allowed - " + new Integer(step).toString() );
        }
        if (step > MAX_STEP)
        {
            throw new UploadTrackerException( "Step number out of range - " + new Integer(step).toString() );
        }
        String stepName = stepNames[step];
        return stepName;
    }
    
    public void setMetadataExists(boolean metadataExists)
    {
        this.metadataExists = metadataExists;
    }
    
    public boolean doesMetadataExist()
    {
        return metadataExists;
    }
    
	/**
	 * Multi-line dump for debug logs; the password is always printed as asterisks, while the hash
	 * is shown as it is.
	 */
	public String showAll()
	{
		String sVideoSequence = new Integer(videoSequence).toString();
		String sUserId = new Integer(userId).toString();
		String sStatus = new Integer(status).toString();
		String sStep = new Integer(step).toString();
		String sReupload = reupload ? "true" : "false";
		
	    StringBuffer line = new StringBuffer();
	    line.append("UploadTracker:\n");
	    line.append("*  video sequence=" + sVideoSequence + "\n");
	    line.append("*  user=" + user + "\n");
	    line.append("*  pass=********\n");
	    line.append("*  hash=" + hash + "\n");
	    line.append("*  userId=" + sUserId + "\n");
	    line.append("*  localThumbnail=" + localThumbnail + "\n");
	    line.append("*  videoFile:" + videoFile + "\n");
	    line.append("*  targetThumbnail" + targetThumbnail + "\n");
	    line.append("*  sourceVideo:" + sourceVideo + "\n");
	    line.append("*  title=" + title + "\n");
	    line.append("*  description=" + description + "\n");
	    line.append("*  status=" + sStatus + "\n");
	    line.append("*  step=" + sStep + "\n");
	    line.append("*  duration=" + duration + "\n");
	    line.append("*  reupload=" + sReupload + "\n");
	    
	    return line.toString();		
	}
	
	/**
	 * One-line summary that skips a zero sequence, a zero step and null or empty file names, e.g.
	 * a fresh credentials tracker prints only the label and user.
	 */
	@Override
	public String toString()
	{
		String sStep = new Integer(step).toString();
		String sVideoSequence = new Integer(videoSequence).toString();
		
	    StringBuffer line = new StringBuffer();
	    line.append("UploadTracker:");
	    if (videoSequence > 0)
	    	line.append(" video sequence=" + sVideoSequence);
	    if (step > 0)
	    	line.append(" step=" + sStep);
	    if ((videoFile != null) && (videoFile.length() > 0))
	    	line.append(" videoFile=" + videoFile + " ");
	    if ((targetThumbnail != null) && (targetThumbnail.length() > 0))
	    	line.append(" targetThumbnail=" + targetThumbnail + " ");
	    line.append(" user=" + user);
	    
	    return line.toString();		
	}
	
	public void setReupload(boolean reupload)
	{
		this.reupload = reupload;
	}
	public boolean isReupload()
	{
		return reupload;
	}

	public void setDuration(String duration)
	{
		this.duration = duration;
	}
	public String getDuration()
	{
		return duration;
	}
	
	/**
	 * Asks the site to queue this upload and stores the sequence it returns; it returns false when
	 * the answer is null or holds no sequence of 1 or more, and videoSequence then keeps its old
	 * value.
	 */
	public boolean queueVideo() throws IOException
	{
		// A null or blank local thumbnail is an error rather than a false result, so callers see
		// it as an IOException.
		if (localThumbnail == null) throw new IOException("queueVideo requires local thumbnail");
		if (localThumbnail.length() < 1) throw new IOException("queueVideo requires local thumbnail");
		
		String answer = CallAPI.queueVideo(this);
		if (answer == null) return false;
		// The local variable shadows the field, so a bad result of -1 or 0 never overwrites the
		// stored sequence.
		int videoSequence = readVideoSequence(answer);
		if (videoSequence < 1) return false;
		this.videoSequence = videoSequence;
		return true;
	}
	
	// Reads the value following "video_sequence": in the JSON answer.
	public static int readVideoSequence(String answer)
	{
		// Splits the text after the first match of the key on braces, commas and quotes, then
		// decodes the first token; for {"video_sequence":42,"step":1} the rest is 42,"step":1} and
		// the result is 42. A quoted "42" works too. A missing key gives -1, nothing after it
		// gives 0, and a non-integer token, such as one with a space, makes Integer.decode throw
		// NumberFormatException.
		String key = "\"video_sequence\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( -1 );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String sValue = tokens.nextToken();
        	int videoSequence = Integer.decode(sValue);		// video_sequence
        	return videoSequence;
        }	
        return( 0 );
	}

	/**
	 * Same scan as readVideoSequence but for last_sequence: -1 if the key is absent, 0 if nothing
	 * follows, and NumberFormatException on a non-integer token.
	 */
	public static int readLastVideoSequence(String answer)
	{
		String key = "\"last_sequence\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( -1 );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String sValue = tokens.nextToken();
        	int lastVideoSequence = Integer.decode(sValue);		// last_sequence
        	return lastVideoSequence;
        }	
        return( 0 );
	}

	/**
	 * Same scan for step; the key carries its quotes and colon, so it does not match inside a
	 * longer key such as "last_step".
	 */
	public static int readStep(String answer)
	{
		String key = "\"step\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( -1 );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String sValue = tokens.nextToken();
        	int step = Integer.decode(sValue);		// step
        	return step;
        }	
        return( 0 );
	}

	/**
	 * Returns the first token after video_file, or empty when the key is absent; quotes are
	 * delimiters, so "clip,1.mp4" comes back as clip and a JSON null comes back as the text null.
	 */
	public static String readVideoFile(String answer)
	{
		String key = "\"video_file\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( "" );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String videoFile = tokens.nextToken();		// video_file
        	return videoFile;
        }	
        return( "" );
	}

	public static String readTargetThumbnail(String answer)
	{
		String key = "\"target_thumbnail\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( "" );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String targetThumbnail = tokens.nextToken();		// target_thumbnail
        	return targetThumbnail;
        }	
        return( "" );
	}
	
	/**
	 * Returns an empty string, never null, when the key is missing, so callers can call equals on
	 * the result directly.
	 */
	public static String readAPIStatus(String answer)
	{
		String key = "\"status\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( "" );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String status = tokens.nextToken();		// status
        	return status;
        }	
        return( "" );
	}

	/**
	 * Only the first token is kept, so a message with a comma is cut there, e.g. "Bad title, try
	 * again" gives Bad title.
	 */
	public static String readAPIMessage(String answer)
	{
		String key = "\"message\":";
		int nc = key.length();
        int index = answer.indexOf(key);
        if (index < 0) return( "" );
        index += nc;
        String remaining = answer.substring(index);
        StringTokenizer tokens = new StringTokenizer(remaining, "{},\"");
        if (tokens.hasMoreTokens())
        {
        	String message = tokens.nextToken();		// message
        	return message;
        }	
        return( "" );
	}
	
	/**
	 * A null answer returns false and leaves lastVideoSequence as it was.
	 */
	public boolean inquireVideo() throws IOException
	{
		String answer = CallAPI.inquireVideo(this);
		if (answer == null) return false;
		lastVideoSequence = readLastVideoSequence(answer);
		return true;
	}

	/**
	 * Passes the raw answer, null included, straight to TvQueueInfo.
	 */
	public TvQueueInfo queryVideos() throws IOException
	{
		String answer = CallAPI.queryVideos(this);
		TvQueueInfo tvQueueInfo = new TvQueueInfo(answer);
		return tvQueueInfo;
	}
	
	/**
	 * Overwrites videoSequence, videoFile and targetThumbnail from the answer; a missing key sets
	 * -1 or an empty string rather than keeping the old value.
	 */
	public boolean queryVideo() throws IOException
	{
		String answer = CallAPI.queryVideo(this);
		if (answer == null) return false;
		videoSequence = readVideoSequence(answer);
		videoFile = readVideoFile(answer);
		targetThumbnail = readTargetThumbnail(answer);
		return true;
	}
	
	/**
	 * The requested step is stored before the call and stays even when the answer is null.
	 */
	public boolean resetVideo(int step) throws IOException
	{
		this.step = step;
		
		String answer = CallAPI.resetVideo(this);
		if (answer == null) return false;
		return true;
	}
	
	/**
	 * Marks the tracker discarded before the call, and it stays so even when the call fails.
	 */
	public boolean dequeueVideo() throws IOException
	{
		this.step = STEP_DISCARDED;
		String answer = CallAPI.dequeueVideo(this);
		if (answer == null) return false;
		return true;
	}
	
	/**
	 * A null answer returns false, but step already holds the new value.
	 */
	public boolean trackVideo(int step) throws IOException
	{
		if (videoSequence < 1) throw new IOException("trackVideo requires video sequence");
		
		this.step = step;
		
		String answer = CallAPI.trackVideo(this);
		if (answer == null) return false;
		return true;
	}
	
	/**
	 * Reports STEP_ENCODED through its own endpoint, and like trackVideo it refuses a tracker
	 * without a sequence.
	 */
	public boolean encodedVideo() throws IOException
	{
		if (videoSequence < 1) throw new IOException("encodedVideo requires video sequence");
		step = STEP_ENCODED;
		String answer = CallAPI.encodedVideo(this);
		if (answer == null) return false;
		return true;
	}
	
	/**
	 * Records the encoded file name and sends it through CallAPI.trackVideo; unlike the
	 * no-argument form, it makes no sequence check here.
	 */
	public boolean encodedVideo(String videoFile) throws IOException
	{
		step = STEP_ENCODED;
		this.videoFile = videoFile;
		String answer = CallAPI.trackVideo(this);
		if (answer == null) return false;
		return true;
	}
	
	/**
	 * Step is STEP_UPDATING_CMS while the call runs and stays there on a null answer. Any answer
	 * moves it to STEP_UPDATED_CMS. A status of failure then puts the message in the status line
	 * and returns false.
	 */
	public boolean saveVideo() throws IOException
	{
		step = STEP_UPDATING_CMS;
		String answer = CallAPI.saveVideo(this);
		
		if (answer == null) return false;
		
		step = STEP_UPDATED_CMS;
		String apiStatus = readAPIStatus(answer);
		String apiMessage = readAPIMessage(answer);
		// Only the exact text failure counts as an error; a missing status reads as empty and
		// counts as success.
		if (apiStatus.equals("failure"))
		{
			logger.info( apiStatus );				
			logger.info( apiMessage );				
			Config.updateStatusLine(apiMessage);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false only when inquireVideo throws, in which case lastVideoSequence becomes -1; a
	 * null answer still returns true and keeps the old value.
	 */
	public boolean loadLastVideoSequence()
	{
        int lastSeq = 0;
        try
        {
        	inquireVideo();
        }
        catch (Exception e)
        {
        	lastVideoSequence = -1;
        	logger.info( e.getMessage());
        	if (Config.isTrace()) e.printStackTrace();
        	return false;
        }
        return true;
	}
	
	/**
	 * Builds a name from the next sequence without calling the site, e.g. lastVideoSequence 41
	 * gives FTPUploader-<random UUID>-42.jpg; after a failed load (-1) the suffix is -0.
	 */
	public String makeNewThumbnailName()
	{
        int nextSeq = lastVideoSequence + 1;
        String sNextSeq = new Integer(nextSeq).toString();
        String suffix = '-' + sNextSeq;
        String fn = "FTPUploader-" + UUID.randomUUID() + suffix + ".jpg";
        return fn;
	}

	/**
	 * Refreshes the last sequence from the site and stores the new name as localThumbnail, which
	 * queueVideo requires; an exception returns false and leaves localThumbnail unchanged.
	 */
	public boolean generateNewThumbnailName()
	{
        int lastSeq = 0;
        try
        {
        	inquireVideo();
        	lastSeq = getLastVideoSequence();
        }
        catch (Exception e)
        {
        	lastSeq = -1;
        	logger.info( e.getMessage());
        	if (Config.isTrace()) e.printStackTrace();
        	return false;
        }
        int nextSeq = lastSeq + 1;
        String sNextSeq = new Integer(nextSeq).toString();
        String suffix = '-' + sNextSeq;
        String fn = "FTPUploader-" + UUID.randomUUID() + suffix + ".jpg";
        setLocalThumbnail(fn);
        return true;
	}
	
	/**
	 * Replaces user and pass with the config's email and password before asking the site for the last
	 * sequence. On an exception it returns false without setting a name.
	 */
	public boolean generateNewThumbnailName(UploadConfig uploadConfig)
	{
	    // Credentials and hash are replaced before the call and stay replaced even when it fails.
	    user = uploadConfig.getEmail();
	    pass = uploadConfig.getPassword();
	    hash = ConnectionDigest.makeHash(user, pass);

        int lastSeq = 0;
        try
        {
        	inquireVideo();
        	lastSeq = getLastVideoSequence();
        }
        catch (Exception e)
        {
        	lastSeq = -1;
        	logger.info( e.getMessage());
        	if (Config.isTrace()) e.printStackTrace();
        	return false;
        }
        int nextSeq = lastSeq + 1;
        String sNextSeq = new Integer(nextSeq).toString();
        String suffix = '-' + sNextSeq;
        String fn = "FTPUploader-" + UUID.randomUUID() + suffix + ".jpg";
        setLocalThumbnail(fn);
        return true;
	}
	
	public int getLastVideoSequence()
	{
		return lastVideoSequence;
	}
	
	public void setVideoSequence(int videoSequence)
	{
		this.videoSequence = videoSequence;
	}
	public int getVideoSequence()
	{
		return videoSequence;
	}

    /**
     * Neither setUser nor setPass recomputes hash.
     */
    public void setUser(String user)
    {
        this.user = user;
    }
    public String getUser()
    {
        return user;
    }

    public void setPass(String pass)
    {
        this.pass = pass;
    }
    public String getPass()
    {
        return pass;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }
    public String getHash()
    {
        return hash;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }
    public int getUserId()
    {
        return userId;
    }

    public void setLocalThumbnail(String localThumbnail)
    {
        this.localThumbnail = localThumbnail;
    }
    public String getLocalThumbnail()
    {
        return localThumbnail;
    }

    public void setVideoFile(String videoFile)
    {
        this.videoFile = videoFile;
    }
    public String getVideoFile()
    {
        return videoFile;
    }

    public void setTargetThumbnail(String targetThumbnail)
    {
        this.targetThumbnail = targetThumbnail;
    }
    public String getTargetThumbnail()
    {
        return targetThumbnail;
    }

    public void setSourceVideo(String sourceVideo)
    {
        this.sourceVideo = sourceVideo;
    }
    public String getSourceVideo()
    {
        return sourceVideo;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
    public String getTitle()
    {
        return title;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getDescription()
    {
        return description;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
    public int getStatus()
    {
        return status;
    }

    /**
     * Accepts any int without a range check; getStepName is where out-of-range steps are rejected.
     */
    public void setStep(int step)
    {
        this.step = step;
    }
    public int getStep()
    {
        return step;
    }

	/**
	 * Same step and failure handling as saveVideo, with CallAPI.closeAudio as the call.
	 */
	public boolean closeAudio() throws IOException
	{
		step = STEP_UPDATING_CMS;
		String answer = CallAPI.closeAudio(this);
		if (answer == null) return false;

		step = STEP_UPDATED_CMS;
		String apiStatus = readAPIStatus(answer);
		String apiMessage = readAPIMessage(answer);
		if (apiStatus.equals("failure"))
		{
			logger.info( apiStatus );				
			logger.info( apiMessage );				
			Config.updateStatusLine(apiMessage);
			return false;
		}
		
		return true;
	}

    /**************************************************************************************/
    // updateQueueState
    //
    // Set the state column of this video file's row in the queue table.
    /**************************************************************************************/
	public boolean updateQueueState( QueueTableModel queue, String newState )
	{
	    boolean fDebug = Config.isDebug();
		String mediaFolder = Config.getMediaFolder();
		// The row key is the full path under the media folder, e.g. folder /media and videoFile
		// clip.mp4 give /media/clip.mp4.
		File videoFilePath = new File(mediaFolder + File.separator + videoFile);
	    if (fDebug)
        {
        	logger.info("uploadTracker.videoFile: " + videoFile);
        	logger.info("uploadTracker--");
            logger.info( showAll() );
        }

	    // A negative row from find means no match, and nothing is written.
	    int row = queue.find( videoFilePath );
	    if (row < 0) return false;
		
		// Column index 10 is fixed here, so a change to the table's column order must change this
		// index too.
		int col = 10;
		queue.setValueAt(newState, row, col);
		
		return true;
	}
}
