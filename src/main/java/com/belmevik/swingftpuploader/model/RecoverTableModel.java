/*
 * Adapts a list of RecoverData rows to a Swing table and turns progress reports from the recovery
 * work into row states and table events. Rows are kept in a list for ordering and in a map keyed
 * by File for lookup; addFile and remove update both. updateStatus turns a progress number and
 * flags into pseudo-column writes through setValueAt, which change the row's state. It then fires
 * cell updates so the view repaints, and the frame supplies the busy indicator and cursor.
 */
package com.belmevik.swingftpuploader.model;

import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.gui.JActiveFrame;
import com.belmevik.swingftpuploader.main.TvVideoLocalInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class RecoverTableModel extends AbstractTableModel {
    
    private transient List<RecoverData> rows = new ArrayList<>();
    private transient Map<File, RecoverData> mapLookup = new HashMap<>();
    protected JActiveFrame jActiveFrame;
    
    /**
     * constructor.
     * @param jActiveFrame 
     */
    public RecoverTableModel(JActiveFrame jActiveFrame) {
        this.jActiveFrame = jActiveFrame;
    }
    
    /**
     * @param fIndicate indicator flag passed to the frame
     */
    public void setIndicate(boolean fIndicate) {
        jActiveFrame.setIndicate(fIndicate);
    }
    
    /**
     * @return indicator flag of the frame
     */
    public boolean doIndicate() {
        return jActiveFrame.doIndicate();
    }
    
    
    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return RecoverData.numberOfFields();
    }
    
    @Override
    public String getColumnName(int column) {
        return RecoverData.getColumnName(column);
    }
  
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Negative columns ask for tooltips through -1 - columnIndex: -1 gives tooltip(0), -2
        // gives tooltip(1) and -4 gives tooltip(3).
        return columnIndex < 0 ? rows.get(rowIndex).tooltip(-1 - columnIndex)
                : rows.get(rowIndex).getValueAt(columnIndex);
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        RecoverData rowData = rows.get(rowIndex);
        // Only 4 and 5 are real columns; 6 to 9 are command codes that set the post-action, error,
        // complete or preparing state. Column 4 ignores any value that is not a Float.
        switch (columnIndex) {
        case 4:
            if (aValue instanceof Float)
                rowData.setStatus((Float) aValue);
            break;
        case 5:
            // The in-progress text is set only for fractions strictly between 0 and 0.99, so 0, or
            // 0.99 and above, leave the state as it was.
            if (aValue instanceof Float && (Float) aValue > 0
                    && (Float) aValue < .99f) {
                rowData.setState("  " + rowData.getOp() + " in progress ..."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            break;
        case 6:
            String s = rowData.getPostAction();
            if(s != null) {
                rowData.setState(s);
            }
            break;
        case 7:
            rowData.setState("  " + rowData.getOp() + " error"); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        case 8:
            rowData.setState("  " + rowData.getOp() + " complete");//$NON-NLS-1$//$NON-NLS-2$
            break;
        case 9:
            rowData.setState("  Preparing for "+ rowData.getOp().toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            setIndicate(true);
            jActiveFrame.checkWaitCursor();
            break;
        }
    }

    /**
     * Adds file to the recovery list.
     * @param uploadSettings
     * @param tvVideoLocalInfo
     * @param file
     * @param postAction 
     */
    public void  addFile(UploadConfig uploadSettings, TvVideoLocalInfo tvVideoLocalInfo, File file, String postAction) {
        // A second row for the same file replaces the map entry, so status updates go to the
        // newest row while the older one stays in the list.
        RecoverData rowData = new RecoverData(uploadSettings, tvVideoLocalInfo, file, postAction);
        mapLookup.put(file, rowData);
        rows.add(rowData);
        fireTableRowsInserted(rows.size()-1, rows.size()-1);
    }
    
    
    /**
     * Removes the row of the file.
     * @param file
     * @return removed row data, or null
     */
    public RecoverData remove(File file) { 
        // Removes and returns the first row whose File equals the argument. The map drops the
        // file only when it held that row, so a newer row of the same file stays reachable.
        RecoverData rowData = null;
        int nr = 0 ;
        for (Iterator<RecoverData> iter = rows.iterator(); iter.hasNext(); nr++) {
            RecoverData row = iter.next();
            if (row.getFile().equals(file)) {
                rowData = row;
                iter.remove();
                fireTableRowsDeleted(nr, nr);
                break;
            }
        }
        mapLookup.remove(file, rowData);
        return rowData;
    }
    
    /**
     * @param file
     */
    public void updateStatus(File file) {
         RecoverData rowData = mapLookup.get(file);
        if(rowData != null) {
            // The position is searched for in the list, because the map holds only the row and not
            // its index.
            int row = rows.indexOf(rowData);
            fireTableCellUpdated(row, 4);
            fireTableCellUpdated(row, 5);
            //otherwise nothing to do!
        }
    }

    public void updateStatus(File file, int progress, boolean error, boolean alldone) {
        RecoverData rowData = mapLookup.get(file);
       if(rowData != null) {
           int row = rows.indexOf(rowData);
            // Progress is a percentage and negatives clamp to 0; for example 50 gives 0.5 and -1
            // gives 0.
            float p = Math.max(progress, 0) / 100f;
            setValueAt(p, row, 4);
            fireTableCellUpdated(row, 4);
            // An error overrides every other case. Otherwise -1 means preparing and under 100
            // means in progress; 100 or more means complete when alldone is set, and the row's
            // post action when it is not.
            if (error) {
                   setValueAt(p, row, 7);
                   fireTableCellUpdated(row, 5);
            } else if (progress == -1) {
                setValueAt(p, row, 9);
                fireTableCellUpdated(row, 5);
                // Preparing clears done; the preparing command has already turned on the indicator
                // and the wait cursor.
                rowData.setDone(false);
            } else if (progress < 100) {
                checkNormalCursor();
                setValueAt(p, row, 5);
                fireTableCellUpdated(row, 5);
            } else {
                if(alldone) {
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
    
    /**
     * The file must have a row in the map, since the looked-up row is used without a null check.
     * No table event is fired for the new state.
     */
    public void finalStatus(File file, String msg) {
        RecoverData rowData = mapLookup.get(file);
        rowData.setState(msg);
    }

    public void checkNormalCursor() {
        jActiveFrame.checkNormalCursor();
    }
}
