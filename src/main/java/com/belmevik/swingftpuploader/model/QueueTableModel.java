/*
 * Holds the upload queue as a Swing table model, keeping each added file's QueueData row both in
 * an ordered list and in a File-keyed map for direct lookup. Transfer code reports progress
 * through updateStatus, which scales a percentage to a fraction and picks a state message. It
 * routes these through setValueAt using codes 4 to 10, then fires cell events so the table
 * repaints. Busy indication and cursor changes are delegated to the JActiveFrame passed in.
 */
package com.belmevik.swingftpuploader.model;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.gui.JActiveFrame;
import com.belmevik.swingftpuploader.main.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueTableModel extends AbstractTableModel {
    private static final Logger logger = LoggerFactory.getLogger(QueueTableModel.class);

    private transient List<QueueData> rows = new ArrayList<QueueData>();
    /**
     * Kept in step with rows by addFile and remove; adding the same File twice leaves two rows but
     * only the later one in the map.
     */
    private transient Map<File, QueueData> mapLookup = new HashMap<File, QueueData>();
    protected JActiveFrame jActiveFrame;

    public QueueTableModel(JActiveFrame jActiveFrame) {
        this.jActiveFrame = jActiveFrame;
    }
    
    public void setIndicate(boolean fIndicate) {
        jActiveFrame.setIndicate(fIndicate);
    }

    public boolean doIndicate() { return jActiveFrame.doIndicate(); }
    
    

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return QueueData.numberOfFields();
    }

    public Boolean checkFileExistsQueue(File f) {
        return mapLookup.containsKey(f);
    }

    public String getColumnName(int column) {

        // Return appropriate column names.

        return QueueData.getColumnName(column);

    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // A negative column index asks for the tooltip of column (-1 - columnIndex)
        return columnIndex < 0 ? rows.get(rowIndex).tooltip(-1 - columnIndex) : rows.get(rowIndex).getValueAt(columnIndex);
    }

    /**
     * Only codes 4 and 10 store aValue; codes 6 to 9 rebuild the state text from the row's op name
     * or post action and ignore aValue.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        QueueData rowData = rows.get(rowIndex);
        switch (columnIndex) {
        case 4:
            if (aValue instanceof Float) {
                rowData.setStatus((Float) aValue);
            }
            break;
        case 5:
            // Only fractions strictly between 0 and 0.99 change the text, so 0.0 or 0.99 and above
            // keep the previous state.
            if (aValue instanceof Float && ((Float) aValue) > 0 && ((Float) aValue) < 0.99f) {
                rowData.setState("  " + rowData.getOp() + " in progress ...");
            }
            break;
        case 6:
            String s = rowData.getPostAction();
            if (s != null) {
                rowData.setState(s);
            }
            break;
        case 7:
            rowData.setState("  " + rowData.getOp() + " error");
            break;
        case 8:
            rowData.setState("  " + rowData.getOp() + " complete");
            break;
        case 9:
            rowData.setState("  Preparing for " + rowData.getOp().toLowerCase());
            setIndicate(true);
            jActiveFrame.checkWaitCursor();
            break;
        case 10:
            // A non-String value throws ClassCastException here.
            String newState = (String) aValue;
            rowData.setState(newState);
            break;
        }

    }

    /**
     * Returns the new row's index, which equals the list size before the add.
     */
    public int addFile(UploadConfig uploadSettings, File file, int seqNo, String postAction) {
        QueueData rowData = new QueueData(uploadSettings, file, seqNo, postAction);
        mapLookup.put(file, rowData);
        rows.add(rowData);
        int last = (rows.size() - 1);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        return last;
    }
    
    /**
     * Compares only the file name, not the path, so files with the same name in different
     * directories resolve to the first queued one; returns -1 when nothing matches.
     */
    public int find(File file) {
        String fileName = file.getName();
        boolean fDebug = Config.isDebug();
        int index = -1;
        int nr = 0;
        Iterator<QueueData> iter;
        if (fDebug)
            logger.info("Searching queue data for file: " + file.getAbsolutePath());
        iter = rows.iterator();
        while (iter.hasNext()) {
            QueueData row = iter.next();
            if (fDebug)
                logger.info("Comparing file entry: " + row.getFile().getAbsolutePath());
            if (row.getFile().getName().equals(fileName)) {
                index = nr;
                break;
            }
            nr++;
        }
        if (fDebug)
            logger.info("Returning index value: " + index);
        return index;
    }
    
    /**
     * Returns null if the file was not queued; nr tracks the position so the delete event names
     * the removed row.
     */
    public QueueData remove(File file) {
        QueueData rowData = mapLookup.remove(file);
        int nr = 0;
        Iterator<QueueData> iter = rows.iterator();
        while (iter.hasNext()) {
            QueueData row = iter.next();
            if (row.getFile().equals(file)) {
                iter.remove();
                fireTableRowsDeleted(nr, nr);
                break;
            }
            nr++;
        }
        return rowData;
    }

    public void updateStatus(File file) {
        QueueData rowData = mapLookup.get(file);
        if (rowData != null) {
            // The map and list share the same QueueData objects, so indexOf finds the row's
            // current position after earlier removals.
            int row = rows.indexOf(rowData);
            fireTableCellUpdated(row, 4);
            fireTableCellUpdated(row, 5);
        }
    }

    public void updateStatus(File file, int progress, boolean error, boolean alldone) {
        QueueData rowData = mapLookup.get(file);
        if (rowData != null) {
            int row = rows.indexOf(rowData);
            // Negative progress clamps to 0, so 45 gives 0.45 and -1 gives 0.0.
            Float p = new Float(Math.max(progress, 0) / 100.0f);
            setValueAt(p, row, 4);
            fireTableCellUpdated(row, 4);
            // Error is checked first, so it wins over any progress value; -1 then means preparing,
            // which turns on the busy indicator and clears done.
            if (error) {
                setValueAt(p, row, 7);
                fireTableCellUpdated(row, 5);
            } else if (progress == -1) {
                setValueAt(p, row, 9);
                fireTableCellUpdated(row, 5);
                rowData.setDone(false);
            } else if (progress < 100) {
                checkNormalCursor();
                setValueAt(p, row, 5);
                fireTableCellUpdated(row, 5);
            } else {
                // At 100 or more, alldone marks the row complete and done; otherwise the post
                // action text is shown, if any.
                if (alldone) {
                    setValueAt(p, row, 8);
                    fireTableCellUpdated(row, 5);
                    rowData.setDone(true);
                } else {
                    setValueAt(p, row, 6);
                    fireTableCellUpdated(row, 5);
                }
            }
        }
    }

    public void finalStatus(File file, String msg) {
        QueueData rowData = mapLookup.get(file);
        // The file must already be queued; an unknown file makes rowData null and this call
        // throws. No table event is fired here.
        rowData.setState(msg);
    }

    public void checkNormalCursor() {
        jActiveFrame.checkNormalCursor();
    }

}
