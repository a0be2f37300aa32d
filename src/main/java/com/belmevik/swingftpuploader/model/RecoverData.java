/*
 * Holds one row of the recovery table for a partly uploaded video, joining a local file, its local
 * and remote video info, and the config's upload tracker. The constructor writes the remote title
 * and description into the shared UploadConfig. It then builds display text, HTML tooltips and an
 * icon label the way queue rows do. getValueAt shows the remote and local sizes side by side and
 * judges recoverability from the tracker's step. setState, tooltip and toHistoryData behave as
 * they do for queued files.
 */
package com.belmevik.swingftpuploader.model;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.main.TvVideoInfo;
import com.belmevik.swingftpuploader.main.TvVideoLocalInfo;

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

public class RecoverData {

    private static final Logger logger = LoggerFactory.getLogger(RecoverData.class);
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
    private final String postAction;
    private final int seqNo;
    private volatile boolean done = false;
    private TvVideoLocalInfo tvVideoLocalInfo = null;
    private TvVideoInfo tvVideoInfo = null;
    private UploadTracker uploadTracker = null;

    /**
     * constructor
     */
    public RecoverData(UploadConfig uploadConfig, TvVideoLocalInfo tvVideoLocalInfo, File file, String postAction) {
        this.uploadConfig = uploadConfig;
        this.tvVideoLocalInfo = tvVideoLocalInfo;
        // The remote info is taken from the local info, so tvVideoLocalInfo must not be null. Both
        // are read again on every size-column lookup.
        this.tvVideoInfo = tvVideoLocalInfo.getTvVideoInfo();
        // The tracker is fetched once here, and the Status column asks it for the current step
        // each time the cell is read.
        this.uploadTracker = uploadConfig.getUploadTracker();
        this.postAction = postAction;
        stateUpdater = uploadConfig.getStateUpdater();
        auxStateProvider = uploadConfig.getAuxStateProvider();
        this.file = file;
        type = UploadConfig.getFileTypeName(file);
        length = file.length();
        status = 0;
        
        // Writes the remote title and description into the shared UploadConfig before they are
        // read below, so description and the recovered upload's history entry use the remote
        // values. doVideoRecovery clears the title again once it has cloned the settings.
        uploadConfig.setTitle(tvVideoInfo.getTitle());
        uploadConfig.setDescription(tvVideoInfo.getDescription());
        
        // The title field keeps the remote title even after the config's title is cleared later.
        title = tvVideoInfo.getTitle();
        logger.info(" constructor, title " + title);
        description = HTML_START + uploadConfig.getDescription().replaceAll("\n", "<br>") + HTML_END;
        properties = HTML_START + uploadConfig.getProperties().replaceAll("\n", "<br>") + HTML_END;
        done = uploadConfig.isAudio();
        
        // Every recovered row starts as waiting, whatever the audio flag is, and its sequence
        // number is fixed at 0 for getOp.
        state = "  " + "waiting";
        seqNo = 0;
        URL url = null;
        // With no thumbnail, or a URL that fails to form, url stays null and the first-column
        // tooltip is null; the error is only logged.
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
        // The icon is added only when an icon file exists and its URL can be formed.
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
     * Column 2 shows progress as the remote size "of" the local size; sizes 1000 and 5000 give
     * "1000 of 5000". Column 4 gives Unrecoverable while the tracker's step is at or below
     * STEP_ENCODED, and Recoverable after that. Numbers outside 0 to 5 give null.
     */
    public Object getValueAt(int columnIndex) {
        int iStep = -1;
        long remoteVideoSize = 0L;
        long localVideoSize = 0L;
        
        Object value = null;
        switch (columnIndex) {
        case 0:
            value = fileDesc;
            break;
        case 1:
            value = getType();
            break;
        case 2:
            remoteVideoSize = tvVideoInfo.getVideoSize();
            localVideoSize = tvVideoLocalInfo.getVideoSize();
            
            String sRemoteVideoSize = new Long(remoteVideoSize).toString();
            String sLocalVideoSize = new Long(localVideoSize).toString();
            
            String sValue = sRemoteVideoSize + " of " + sLocalVideoSize;
            value = sValue;
             break;
        case 3:
            value = getTitle();
            break;
        case 4:  
            // The step is read fresh on each call, so the label follows the tracker as it
            // advances.
            iStep = uploadTracker.getStep();
            String recoverability = "Unrecoverable";
            if(iStep <= UploadTracker.STEP_ENCODED) {
                recoverability = "Unrecoverable";
            } else {
                recoverability = "Recoverable";
            }
            value = recoverability;
            break;
        case 5:
        	value = getState();
            break;
        }
        return value;
    }
    
    /**
     * Uses the remote title stored at construction and the current state without aux text, with
     * the time of this call as the date. Description stays HTML, while properties is read raw from
     * the config.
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
     * @return {@link RecoverData#file}
     */
    public File getFile() {
        return file;
    }

    /**
     * @return {@link RecoverData#length}
     */
    public long getLength() {
        return length;
    }

    /**
     * @return {@link RecoverData#status}
     */
    public float getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }


    /**
     * @param status {@link RecoverData#status}
     */
    public void setStatus(float status) {
        this.status = status; 
    }


    /**
     * seqNo is always 0 here, so every recovered row asks the config for the operation of sequence
     * number 0.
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
        return aux == null ? state : "<html>" + state + "<br>" + aux + "</html>";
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


}
