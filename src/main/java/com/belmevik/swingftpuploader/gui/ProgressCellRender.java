package com.belmevik.swingftpuploader.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for rendering progress bar
 *
 */
public class ProgressCellRender extends JProgressBar implements TableCellRenderer {
    /**
     * One instance draws every cell in the column. Each call therefore sets the bar's value again,
     * so one row's progress never shows in another.
     */
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(ProgressCellRender.class);

    public ProgressCellRender() {
        super();
    }

    /**
     * This method is called each time a cell in a column using this renderer
     * needs to be rendered.
     *
     * @param table the <code>JTable</code>
     * @param value the value to of the cell to be rendered.
     *        <ul>
     *          <li>if value is null, 0 is used for the value of the progress bar
     *          <li>Float value is considered as a fraction and scaled to a percentage
     *          <li>Integer value is considered as a percentage
     *          <li>String value is considered as an informational message
     *          <li>other types are shown as 0
     *        </ul>
     * @param isSelected true if the cell is to be rendered with the selection highlighted;
     *        otherwise false
     * @param hasFocus if true, render cell appropriately. For example, put a special
     *        border on the cell, if the cell can be edited, render in the color used to
     *        indicate editing
     * @param row the row index of the cell being drawn.  When drawing the header,
     *        the value of row is -1
     * @param column the column index of the cell being drawn
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {

        // Green, with the percentage text painted on the bar.
        setStringPainted(true);
        setForeground(new Color(3, 184, 94));

        int progress = 0;
        // String cells get a fresh gray label instead of the bar. The shared bar is left untouched
        // for this call.
        if (value instanceof String) {
            JLabel label = new JLabel((String) value);
            label.setOpaque(true);
            label.setBackground(Color.LIGHT_GRAY);
            return label;
        }

        if (value instanceof Float) {
            // A fraction is scaled and rounded, for example 0.456f gives 46. Values outside 0 to
            // 100 are clamped by the bar's default 0 to 100 range.
            progress = Math.round(((Float) value) * 100f);
        } else if (value instanceof Integer) {
            progress = ((Integer) value).intValue();
        }
        // Column 0 of the model is read only to name the row in the trace log.
        String fname = table.getModel().getValueAt(row, 0).toString();
        logger.trace("{} -> {}%", fname, progress);
        setValue(progress);

        return this;
    }
}
