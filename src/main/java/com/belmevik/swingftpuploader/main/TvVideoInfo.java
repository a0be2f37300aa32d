/*
 * Holds the JSON reply for one video's metadata, which RestClient.fetchTvVideoUrl binds through
 * Jackson using the snake_case names on each field and accessor. It carries the video and
 * thumbnail file names, existence flags and sizes, a metadata flag, a step number, a local
 * thumbnail path, title and description. toString renders most of these as a labelled multi-line
 * dump for logging.
 */
package com.belmevik.swingftpuploader.main;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TvVideoInfo {

    //
    //  This is POJO to store the response to the video metadata call.
    //

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("video_file")
    private String videoFile;

    /**
     * A key missing from the reply leaves the Java default, so an absent video_exists reads as
     * false, a missing number as 0 and a missing string as null.
     */
    @JsonProperty("video_exists")
    private boolean videoExists;

    /**
     * Declared long, so sizes past the int range bind without loss.
     */
    @JsonProperty("video_size")
    private long videoSize;

    @JsonProperty("thumbnail_file")
    private String thumbnailFile;

    @JsonProperty("thumbnail_exists")
    private boolean thumbnailExists;

    /**
     * Declared int, unlike videoSize, so a thumbnail_size beyond the int range makes Jackson fail
     * the whole reply rather than truncate it.
     */
    @JsonProperty("thumbnail_size")
    private int thumbnailSize;

    @JsonProperty("both_files_exists")
    private boolean bothFilesExists;

    @JsonProperty("local_thumbnail")
    private String localThumbnail;


    @JsonProperty("metadata_exists")
    private boolean metadataExists;

    @JsonProperty("step")
    private int step;

    // Typically the title, description of a video are known by the client,
    // but we store them here, just-in-case they might be useful.
    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;


    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("video_file")
    public String getVideoFile() {
        return videoFile;
    }

    @JsonProperty("video_file")
    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * The name has no get or is prefix, which Jackson would not pick up by itself. The annotation
     * is what ties this accessor to video_exists.
     */
    @JsonProperty("video_exists")
    public boolean doesVideoExist() {
        return videoExists;
    }

    @JsonProperty("video_exists")
    public void setVideoExists(boolean videoExists) {
        this.videoExists = videoExists;
    }

    @JsonProperty("video_size")
    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    @JsonProperty("video_size")
    public long getVideoSize() {
        return this.videoSize;
    }

    @JsonProperty("thumbnail_file")
    public String getThumbnailFile() {
        return this.thumbnailFile;
    }

    @JsonProperty("thumbnail_file")
    public void setThumbnailFile(String thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
    }

    /**
     * Like doesVideoExist, this is bound to its JSON key only through the annotation.
     */
    @JsonProperty("thumbnail_exists")
    public boolean doesThumbnailExist() {
        return thumbnailExists;
    }

    @JsonProperty("thumbnail_exists")
    public void setThumbnailExists(boolean thumbnailExists) {
        this.thumbnailExists = thumbnailExists;
    }

    @JsonProperty("thumbnail_size")
    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    @JsonProperty("thumbnail_size")
    public int getThumbnailSize() {
        return thumbnailSize;
    }

    @JsonProperty("both_files_exists")
    public boolean doBothFilesExist() {
        return bothFilesExists;
    }

    // The incoming value is ignored.
    @JsonProperty("both_files_exists")
    public void setBothFilesExist(boolean status) {
    }


    @JsonProperty("local_thumbnail")
    public void setLocalThumbnail(String localThumbnail) {
        this.localThumbnail = localThumbnail;
    }

    @JsonProperty("local_thumbnail")
    public String getLocalThumbnail() {
        return this.localThumbnail;
    }

    /**
     * Bound through its annotation, as the other does-style accessors are.
     */
    @JsonProperty("metadata_exists")
    public boolean doesMetadataExist() {
        return metadataExists;
    }

    @JsonProperty("metadata_exists")
    public void setMetadataExists(boolean metadataExists) {
        this.metadataExists = metadataExists;
    }

    @JsonProperty("step")
    public int getStep() {
        return this.step;
    }

    @JsonProperty("step")
    public void setStep(int step) {
        this.step = step;
    }


    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("title")
    public String getTitle() {
        return this.title;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    /**
     * toString leaves out step and both_files_exists. Null status, message, video_file and
     * thumbnail_file lines are omitted, while title, description and local_thumbnail always print,
     * showing "null" when unset.
     */
    @Override
    public String toString() {
        StringBuffer line = new StringBuffer();
        // Each entry ends with a newline and a space, so later lines sit one column in under the
        // opening parenthesis.
        line.append("TvVideoInfo\n(");
        if(status != null) {
            line.append("status:" + status + "\n ");
        }
        if(message != null) {
            line.append("message:" + message + "\n ");
        }

        line.append("title:" + title + "\n ");
        line.append("description:" + description + "\n ");

        if(videoFile != null) {
            line.append("video_file:" + videoFile + "\n ");
        }
        // Booleans print as words. For example, videoExists true and videoSize 2048 give
        // "video_exits:extant" followed by "video_size:2048".
        String sVideoExists = videoExists ? "extant" : "missing";
        line.append("video_exits:" + sVideoExists + "\n ");
        String sVideoSize = new Long(videoSize).toString();
        line.append("video_size:" + sVideoSize + "\n ");

        if(thumbnailFile != null) {
            line.append("thumbnail_file: " + thumbnailFile + "\n ");
        }
        String sThumbnailExists = thumbnailExists ? "extant" : "missing";
        line.append("thumbnail_exists:" + sThumbnailExists + "\n ");
        String sThumbnailSize = new Integer(thumbnailSize).toString();
        line.append("thumbnail_size:" + sThumbnailSize + "\n ");
        line.append("local_thumbnail:" + localThumbnail + "\n ");

        // Metadata uses present or none, unlike the extant or missing wording for the files.
        String sMetadataExists = metadataExists ? "present" : "none";
        line.append("metadata_exists:" + sMetadataExists);

        // The last entry has no trailing newline, so a false flag closes the dump as
        // "metadata_exists:none)".
        line.append(")");
        return line.toString();
    }


}
