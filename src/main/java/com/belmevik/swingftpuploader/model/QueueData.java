/*
 * Holds one queued file's row for the upload queue table. The constructor copies the file's size
 * and type, plus the title, description, properties, thumbnail and icon from an UploadConfig, and
 * turns the text fields into HTML for display. getValueAt and tooltip map column numbers to cell
 * values and tooltip HTML. setState, setStatus and setDone change the row as work proceeds, and
 * toHistoryData turns the row into a history record.
 */
package com.belmevik.swingftpuploader.model;

import com.belmevik.swingftpuploader.config.UploadConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueData {

    private static final Logger logger = LoggerFactory.getLogger(QueueData.class);
    private static final String HTML_END = "</html>"; //$NON-NLS-1$
    private static final String HTML_START = "<html>"; //$NON-NLS-1$
    private final File file;
    private String type;
    private final long length;
    private float status;

    private final String title;
    private String state;

    private final String tooltip;
    private final String description;
    private final String properties;
    private final JLabel fileDesc;
    private final Consumer<String> stateUpdater;
    private final Supplier<String> auxStateProvider;
    private final UploadConfig uploadConfig;
    private String postAction;
    private final int seqNo;
    private volatile boolean done = false;
    
    /**
     * constructor
     */
    public QueueData(UploadConfig uploadConfig, File file, int seqNo, String postAction) {
        this.uploadConfig = uploadConfig;
        this.postAction = postAction;
        stateUpdater = uploadConfig.getStateUpdater();
        auxStateProvider = uploadConfig.getAuxStateProvider();
        this.file = file;
        type = UploadConfig.getFileTypeName(file);
        length = file.length();
        status = 0;
        title = uploadConfig.getTitle();
        // Newlines become <br> inside an <html> wrapper so Swing shows the text on several lines;
        // for example "a\nb" becomes "<html>a<br>b</html>".
        description = HTML_START + uploadConfig.getDescription().replaceAll("\n", "<br>") + HTML_END;
        properties = HTML_START + uploadConfig.getProperties().replaceAll("\n", "<br>") + HTML_END;
        // Audio rows start as done, so their Status column shows Done and their state says no
        // conversion is needed instead of In queue.
        done = uploadConfig.isAudio();
        state = uploadConfig.isAudio() ? 
                "  No conversion required" :
                "  In queue";
        this.seqNo = seqNo;
        URL url = null;
        // If there is no thumbnail, or its URL cannot be formed, url stays null and the
        // first-column tooltip is null; the exception is only logged.
        try {
            url = uploadConfig.getThumbnailFile() == null ? null
                : uploadConfig.getThumbnailFile().toURI().toURL();
        } catch (MalformedURLException e) {
            logger.info(e.getMessage());
        }
        tooltip = url == null ? null
                : HTML_START
                        + "<img src=\""
                        + url + "\">";
        fileDesc = new JLabel(file.getName());
        // The icon is optional: with no icon file, or a URL that fails to form, the label shows
        // only the file name.
        try {
            url = uploadConfig.getIconFile() == null ? null
                : uploadConfig.getIconFile().toURI().toURL();
            if(url!=null)
              fileDesc.setIcon(new ImageIcon(url));
        } catch (MalformedURLException e) {
            logger.info(e.getMessage());
        }
    }

    private static final String[] fnames = new String[] { "File",   "File Type", "Size", "Title", "Status", "State" };
    /**
     * @return the number of columns
     */
    public static int numberOfFields() {
        return fnames.length;
    }
    /**
     * @param column
     * @return name of column.
     */
    public  static String getColumnName(int column) {
        return fnames[column];
    }

    /**
     * Column numbers match fnames. Status shows Done once done is set and the raw status float
     * before that; any number outside 0 to 5 gives null.
     */
    public Object getValueAt(int columnIndex) {
        Object value = null;
        switch (columnIndex) {
        case 0:
            value = fileDesc;
            break;
        case 1:
            value = getType();
            break;
        case 2:
            value = getLength();
            break;
        case 3:
            value = getTitle();
            break;
        case 4:
            value = done ? "Done" : getStatus();
            break;
        case 5:
            value = getState();
            break;
        }
        return value;
    }
    
    /**
     * The record takes the current state without aux text and uses the time of this call as its
     * date. Description keeps its HTML form, while properties is read raw from the config.
     */
    public HistoryData toHistoryData() { 
        HistoryData hd = new HistoryData(file.getAbsolutePath(), 
            type,
            length,
            title,
            state,
            new Date().toString()
        );
        hd.setDescription(description);
        hd.setUuid(uploadConfig.getUuid());
        hd.setSource(uploadConfig.getMediaFile().getAbsolutePath());
        hd.setThumbnail(uploadConfig.getImageFile().getAbsolutePath());
        hd.setThumbnailName(uploadConfig.getFileName(Optional.of("_640.jpg"), OptionalInt.empty()));
        hd.setFileType(uploadConfig.getFileType());
        hd.setProperties(uploadConfig.getProperties());
        hd.setDuration(uploadConfig.getDuration());
        return hd;
    }

    /**
     * @return {@link QueueData#file}
     */
    public File getFile() {
        return file;
    }

    /**
     * @return {@link QueueData#length}
     */
    public long getLength() {
        return length;
    }

    /**
     * @return {@link QueueData#status}
     */
    public float getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }


    /**
     * @param status {@link QueueData#status}
     */
    public void setStatus(float status) {
        this.status = status; 
    }


    /**
     * The operation name comes from the config, looked up by this row's sequence number.
     */
    public String getOp() {
        return uploadConfig.getOp(seqNo);
    }


    /**
     * @param nc 
     * @return tooltip html for column
     */
    public String tooltip(int nc) {
        String value = null;
        switch (nc) {
        case 0:
            value = tooltip;
            break;
        case 1:
            value = properties;
            break;
        case 3:
            value = description;
            break;
        }
        return value;
    }


    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }


    /**
     * @return the state
     */
    public  String getState() {
        String aux = auxStateProvider.get();
        return   aux == null ? state : "<html>" + state + "<br>" + aux + "</html>"; 
    }

    /**
     * @param state the state to set
     */
    public void setState(String state) {
        stateUpdater.accept(state);
        this.state = state;
    }

    /**
     * @param value
     */
    public void setDone(boolean value) {
        this.done = value;
    }

    /**
     * @return {@link #postAction}
     */
    public String getPostAction() {
        return postAction;
    }

    /**
     * @param postAction {@link #postAction}
     */
    public void setPostAction(String postAction) {
        this.postAction = postAction;
    }
}
