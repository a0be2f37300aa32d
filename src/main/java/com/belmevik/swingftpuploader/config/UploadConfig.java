/*
 * Holds the settings and running state of one media upload: the FTP endpoints and login, the
 * media, image, thumbnail and icon files, title and other metadata, and conversion and upload
 * state. Static helpers build temporary, media-folder and plain file names, defaulting to an
 * "FTPUploader-" prefix plus a random UUID. getFileName joins login, title, the timestamp and an
 * extension into an upload name. clone and copyInstance give each copy its own op map and upload
 * tracker while sharing the other references. uploadDone counts down pendingUploads under a lock.
 */
package com.belmevik.swingftpuploader.config;

import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.io.ClassifiedFile;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.main.Config;

import java.io.File;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadConfig implements Cloneable {
    private static final String FTP_UPLOADER = "FTPUploader-";
    private static final Logger LOG = LoggerFactory.getLogger(UploadConfig.class);
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    private static final String MEDIA_DIR = System.getProperty("user.home")
            + System.getProperty("file.separator") + "tvstartupmedia"
            + System.getProperty("file.separator");
        
    public static final String _640_JPG = "_640.jpg";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    /**
     * Read once at class load, so a later change in Config does not reach these flags.
     */
    public static boolean fDebug = Config.isDebug();
    public static boolean fTrace = Config.isTrace();


    /**
     * ts and uuid are fixed at construction and replaced together by nextUniqueIds; ts becomes
     * part of every name from getFileName.
     */
    private String ts = String.valueOf(System.currentTimeMillis());
    private String uuid = UUID.randomUUID().toString();
    /**
     * Static, so each constructor call replaces the value getFtp returns for every instance.
     */
    private static ApiConfig api;
    private final EndPoint media;
    private final EndPoint image;
    private final String login;
    private final String pwd;

    private String fileType; // audio or video
    private ClassifiedFile mediaFile;
    private File sourceFile;
    private File imgFile;
    private File thumbnailFile;
    private File iconFile;
    private String title;
    private String description;
    private String properties;
    private String duration;
    /**
     * Volatile so reads outside uploadDone see the latest count; the decrement itself relies on
     * the method's lock.
     */
    private volatile int pendingUploads;
    private String conversionState = null;
    private String uploadState = null;
    /**
     * These defaults let callers invoke the updater and provider without null checks: one does
     * nothing, the other yields null.
     */
    private Consumer<String> stateUpdater = (v) -> {};
    private Supplier<String> auxStateProvider = () -> null;

    /**
     * Each copy gets a new empty map in clone and copyInstance, so ops set on a copy stay with
     * that copy.
     */
    private ConcurrentMap<Integer,String> op = new ConcurrentHashMap<>(); 
    protected UploadTracker uploadTracker;

    public void setUploadTracker(UploadTracker uploadTracker) {
        this.uploadTracker = uploadTracker;
    }

    public UploadTracker getUploadTracker() {
        return uploadTracker;
    }

    public String getTs() {
        return ts;
    }

    public void setTs( String ts) {this.ts = ts;}

    public void nextUniqueIds() {
        this.ts = String.valueOf(System.currentTimeMillis());
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Null files are skipped, but uploadTracker is logged directly, relying on the constructor
     * having set it.
     */
    public void showBasicAttributes () {
        LOG.info( "String fileType: " + fileType);
        if (mediaFile != null) LOG.info( "ClassifiedFile mediaFile: " + mediaFile.getAbsolutePath());
        if (sourceFile != null) LOG.info( "File sourceFile: " + sourceFile.getAbsolutePath());
        if (imgFile != null) LOG.info( "File imgFile: " + imgFile.getAbsolutePath());
        if (thumbnailFile != null) LOG.info( "File thumbnailFile: " + thumbnailFile.getAbsolutePath());
        if (iconFile != null) LOG.info( "File iconFile: " + iconFile.getAbsolutePath());
        LOG.info( "String title: " + title);
        LOG.info( "String description: " + description);
        LOG.info( "String properties: " + properties);
        LOG.info( "String duration: " + duration);
        LOG.info( uploadTracker.toString());
    }

    /**
     * With a null ftp both endpoints stay null.
     */
    public UploadConfig(ApiConfig api, FtpInfo ftp, String login, String pwd) {
        UploadConfig.api = api;
        if (ftp != null) {
            this.media = ftp.getData();
            this.image = ftp.getData().getImage();
        }
        else {
            this.media = null;
            this.image = null;
        }
        this.login = login;
        this.pwd = pwd;
        this.uploadTracker = new UploadTracker();
    }

    /**
     * Only the last extension counts, and a name ending in neither ".mp3" nor ".mp4" leaves the
     * type unchanged.
     */
    public void determineFileType(String videoFile) {

        if (videoFile.endsWith(".mp3")){
            setFileType("audio");
        }

        if (videoFile.endsWith(".mp4")){
            setFileType("video");
        }
    }

    /**
     * Shallow copy: files, endpoints and callbacks are shared with the original. While the title
     * is null the copy gets a fresh ts and uuid, so untitled copies get distinct names.
     */
    @Override
    public UploadConfig clone() {
        UploadConfig uc;
        try {
            uc = (UploadConfig) super.clone();
            uc.op = new ConcurrentHashMap<>();
            if(uc.title == null) {
                uc.nextUniqueIds();
            } // ts & uuid are kept once a title is set
            uc.uploadTracker = this.uploadTracker.copyInstance();
            return uc;
        } catch (CloneNotSupportedException e) {
            // does not happen
            LOG.error("Clone failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Like clone, but always keeps ts and uuid, so the copy's getFileName yields the same name as
     * the original's.
     */
    public UploadConfig copyInstance() {
        UploadConfig uc;
        try {
            uc = (UploadConfig) super.clone();
            uc.op = new ConcurrentHashMap<>();
            uc.uploadTracker = this.uploadTracker.copyInstance();
            return uc;
        } catch (CloneNotSupportedException e) {
            // does not happen
            LOG.error("Clone failed", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * The file sits directly in java.io.tmpdir and is marked for deletion when the JVM exits; an
     * absent extension adds nothing.
     */
    public static ClassifiedFile createTmpFile(Optional<String> name, Optional<String> ext){
        String fn = name.orElse(FTP_UPLOADER+ UUID.randomUUID()) + ext.orElse("");
        ClassifiedFile tmp = new ClassifiedFile(
                TEMP_DIR + File.separator + fn);
        tmp.deleteOnExit();
        
        return tmp;
    }

    public static String makeMediaFilePath(Optional<String> name, Optional<String> ext){
        String fn = name.orElse(FTP_UPLOADER+ UUID.randomUUID()) + ext.orElse("");

        return MEDIA_DIR + File.separator + fn;
    }

    public static String makeFileName(Optional<String> name, Optional<String> ext){
        String fn = name.orElse(FTP_UPLOADER + UUID.randomUUID()) + ext.orElse("");

        return fn;
    }


    public static String replaceQuotes(final String filePath) {
        return filePath.replaceAll("['\"]", "@");
    }

    // quotes/double quotes in the path are replaced with '@'
    public static ClassifiedFile createMediaFile(String name, String ext){
        String fn = name + ext;

        String mediaFolder = Config.getMediaFolder();
        return new ClassifiedFile(replaceQuotes(mediaFolder + File.separator + fn));
    }

    /**
     * The title is stripped of everything but letters, digits and spaces, and spaces become
     * hyphens. With login "user", seqNo 2, title "My Song!", ts "123" and no ext on an audio
     * config, the result is "user__2_My-Song_123.mp3"; without seqNo and with type video it is
     * "user_My-Song_123.mp4". Any type other than "video" falls back to ".mp3".
     */
    public String getFileName(Optional<String> ext, OptionalInt seqNo) {
        return getEmail() + "_" + (seqNo.isPresent()? "_" + seqNo.getAsInt() + "_" : "")
                + getTitle().replaceAll("[^A-Za-z0-9 ]", "").replace(" ", "-").trim()
                + "_" + ts
                + ext.orElse(VIDEO.equals(getFileType()) ? ".mp4" : ".mp3");
    }
    
    public EndPoint getMedia() {
        return media;
    }

    public EndPoint getImage() {
        return image;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean isAudio() {
        return AUDIO.equals(fileType);
    }

    /**
     * Takes the text after the last dot: "clip.mp4" gives "MP4 File"; a name with no dot yields
     * the whole name, e.g. "README File".
     */
    public static String getFileTypeName(File file) {
        final String fn = file.getName();
        final String ext = fn.substring(fn.lastIndexOf('.') + 1);

        return ext.toUpperCase() + " File";
    }
    public String getFileTypeDescr() {
        return getFileTypeName(getMediaFile());
    }


    /**
     * Also pushes the type to the image endpoint so both carry the same type.
     */
    public UploadConfig setFileType(String fileType) {
        this.fileType = fileType;
        this.image.setFileType(fileType);
        return this;
    }

    public ApiConfig getFtp() {
        return api;
    }

    public ClassifiedFile getMediaFile() {
        return mediaFile;
    }

    public UploadConfig setMediaFile(ClassifiedFile mediaFile) {
        this.mediaFile = mediaFile;
        return this;
    }

    public File getImageFile() {
        return imgFile;
    }

    public UploadConfig setImageFile(File imgFile) {
        this.imgFile = imgFile;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UploadConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public UploadConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public UploadConfig setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getEmail() {
        return login;
    }

    public String getPassword() {
        return pwd;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }

    public UploadConfig setThumbnailFile(File thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
        return this;
    }

    public UploadConfig getInstance() {

        return this;
    }

    public File getIconFile() {
        return iconFile;
    }

    public UploadConfig setIconFile(File iconFile) {
        this.iconFile = iconFile;
        return this;
    }

    public String getProperties() {
        return properties;
    }

    public UploadConfig setProperties(String properties) {
        this.properties = properties;
        return this;
    }

    public String getConversionState() {
        return conversionState;
    }

    public UploadConfig setConversionState(String conversionState) {
        this.conversionState = conversionState;
        return this;
    }

    public String getUploadState() {
        return uploadState;
    }

    public UploadConfig setUploadState(String uploadState) {
        this.uploadState = uploadState;
        return this;
    }

    public Consumer<String> getStateUpdater() {
        return stateUpdater;
    }

    public UploadConfig setStateUpdater(Consumer<String> stateUpdater) {
        this.stateUpdater = stateUpdater;
        return this;
    }

    public Supplier<String> getAuxStateProvider() {
        return auxStateProvider;
    }

    public UploadConfig setAuxStateProvider(Supplier<String> auxStateProvider) {
        this.auxStateProvider = auxStateProvider;
        return this;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public UploadConfig setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }

    /**
     * Must be set to the number of uploads before uploadDone counts them down.
     */
    public void setPendingUploads(int n){
        this.pendingUploads = n;
    }

    // this method causes side-effect - it decrements the pendingUploads
    public synchronized int uploadDone(){
        try {
            return --this.pendingUploads;
        } finally {
            if(UploadConfig.fDebug) LOG.info("Pending uploads for {}: {}", sourceFile.getName(), this.pendingUploads);
        }
    }

    public String getOp(int index) {
        return op.get(index);
    }

    /**
     * Backed by a ConcurrentHashMap, so a null op value throws NullPointerException.
     */
    public UploadConfig setOp(int index, String op) {
        this.op.put(index, op);
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public UploadConfig setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
