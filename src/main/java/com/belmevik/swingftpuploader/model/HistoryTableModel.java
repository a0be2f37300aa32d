/*
 * Adapts a list of HistoryData rows to a Swing table. Row count and cells come from the list,
 * while column count and names come from static HistoryData methods. New rows are added through
 * append, which tells listeners about the new last row.
 */
package com.belmevik.swingftpuploader.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

/**
 * A simple wrapper class for history rows.
 */
public class HistoryTableModel extends AbstractTableModel {
    private final List<HistoryData> data;

    public HistoryTableModel() {
        this(new ArrayList<>());
    }
    
    /**
     * The given list itself is kept, not copied, so the caller and the table share it.
     */
    public HistoryTableModel(List<HistoryData> data) {
        this.data = data;
    }
    
    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return HistoryData.numberOfFields();
    }
    @Override
    public String getColumnName(int column) {
        return HistoryData.name(column);
    }
  
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return data.get(rowIndex).field(columnIndex);
    }

    public HistoryData getRow(int row) {
        return data.get(row);
    }
    
    /**
     * uuid must not be null, since equals is called on it; rows with a null uuid never match.
     */
    public List<HistoryData> getRows(String uuid) {
        return data.stream()
                .filter(hd -> uuid.equals(hd.getUuid()))
                .collect(Collectors.toList());
    }
    
    public void append(HistoryData row) {
        data.add(row);
        fireTableRowsInserted(data.size()-1, data.size()-1);
    }

}
