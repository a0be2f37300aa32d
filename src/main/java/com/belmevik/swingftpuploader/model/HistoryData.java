/*
 * A plain bean of fourteen fields: attrs() gives their property names in CSV column order, while
 * fnames and field(int) describe only the first six as table columns. The six-argument constructor
 * fills exactly those table fields; the other eight start null until their setters run.
 */
package com.belmevik.swingftpuploader.model;

/**
 * One row of history.csv and of the history table. Columns of the file are mapped by position
 * in attrs(); the table shows the first numberOfFields() of them.
 */
public class HistoryData {

    /**
     * Column order of history.csv. New columns go at the end, so older files still read.
     */
    private static final String[] attrs = new String[] { "file", "type", "length", "title", "state", "date",
            "description", "uuid", "source", "thumbnail", "thumbnailName", "fileType", "properties", "duration" };
    /**
     * Header labels by table column: label i names the value field(i) returns, so "Size" heads
     * length; the two must change together.
     */
    private static final String[] fnames = new String[] { "File", "File Type", "Size", "Title", "State", "Date" };

    private String file;
    private String type;
    private long length;
    private String title;
    private String state;
    private String date;
    private String description;
    private String uuid;
    private String source;
    private String thumbnail;
    private String thumbnailName;
    private String fileType;
    private String properties;
    private String duration;

    /**
     * Used by the CSV reader.
     */
    public HistoryData() {
    }

    public HistoryData(String file, String type, long length, String title, String state, String date) {
        this.file = file;
        this.type = type;
        this.length = length;
        this.title = title;
        this.state = state;
        this.date = date;
    }

    /**
     * Returns a copy, so a caller changing its array cannot reorder the shared column mapping.
     */
    public static String[] attrs() {
        return attrs.clone();
    }

    /**
     * @return the number of table columns
     */
    public static int numberOfFields() {
        // Six, against fourteen in attrs(): columns 6 to 13 exist only in the CSV file.
        return fnames.length;
    }

    public static String name(int column) {
        // No range check: name(6) throws ArrayIndexOutOfBoundsException, whereas field(6) returns
        // null.
        return fnames[column];
    }

    /**
     * Value of a table column; indices outside the table return null.
     */
    public Object field(int column) {
        // Case numbers follow fnames order, so column 3 is the title.
        switch (column) {
        case 0:
            return file;
        case 1:
            return type;
        case 2:
            // The long is boxed, so a table sees a Long rather than text.
            return length;
        case 3:
            return title;
        case 4:
            return state;
        case 5:
            return date;
        default:
            // Covers negative indices and any index from 6 up.
            return null;
        }
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
