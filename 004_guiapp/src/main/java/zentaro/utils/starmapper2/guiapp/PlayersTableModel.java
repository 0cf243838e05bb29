/*
 * Swing table model with one row per player slot (DataModel.NUMBER_OF_PLAYERS rows) and five
 * columns: number, name, color, draw flag and AR flag. Name, color and AR are read from and
 * written to the current DataModel. The draw flag is kept only here, in toDraw, and setModel
 * clears it whenever a new DataModel is plugged in. Each edit through setValueAt fires a
 * cell-update event so attached tables repaint.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

import zentaro.utils.starmapper2.Starmapper;

class PlayersTableModel extends AbstractTableModel {

    static final int NUM_COLUMN = 0;
    static final int NAME_COLUMN = 1;
    static final int COLOR_COLUMN = 2;
    static final int DRAW_COLUMN = 3;
    static final int AR_COLUMN = 4;

    private static final String[] COLUMN_NAMES = new String[] {
        "Num",
        "Player name",
        "Color",
        "Draw?",
        "AR?",
    };
    /**
     * Draw? and AR? are both Boolean.
     */
    private static final Class[] COLUMN_CLASSES = new Class[] {
        Integer.class,
        String.class,
        Color.class,
        Boolean.class,
        Boolean.class,
    };
    private static final Color[] DEFAULT_COLORS = Starmapper.getDefaultColors();

    private DataModel model;
    /**
     * Per-row draw selections, sized to the row count; not stored in the DataModel, so they are
     * lost on setModel.
     */
    private final boolean[] toDraw = new boolean[DataModel.NUMBER_OF_PLAYERS];

    PlayersTableModel(DataModel model) {
        super();
        setModel(model);
    }

    /**
     * Resets every draw flag to false before firing a full data-changed event, so views reload all
     * rows from the new model.
     */
    void setModel(DataModel model) {
        this.model = model;
        for (int i = 0; i < toDraw.length; i++) {
            toDraw[i] = false;
        }
        fireTableDataChanged();
    }

    boolean isToDraw(int rowIndex) {
        return toDraw[rowIndex];
    }

    /**
     * Changes the flag directly and fires no table event, unlike setValueAt.
     */
    void setToDraw(int rowIndex, boolean toDraw) {
        this.toDraw[rowIndex] = toDraw;
    }

    public int getRowCount() {
        return DataModel.NUMBER_OF_PLAYERS;
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public String getColumnName(int columnIndex) {
        return COLUMN_NAMES[columnIndex];
    }

    public Class getColumnClass(int columnIndex) {
        return COLUMN_CLASSES[columnIndex];
    }

    /**
     * && binds before ||, so the name is always editable, while color, draw and AR are editable
     * only once the row has a non-null name; Num is never editable, since 0 > NUM_COLUMN is false.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == NAME_COLUMN
                || model.getPlayerName(rowIndex) != null && columnIndex > NUM_COLUMN;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            // Shown numbers are one-based, so row 0 shows 1, matching the player number i + 1 that
            // Worker uses.
            case NUM_COLUMN: return new Integer(rowIndex + 1);
            case NAME_COLUMN: return GUIApp.isNull(model.getPlayerName(rowIndex), "");
            case COLOR_COLUMN: return GUIApp.isNull(model.getPlayerColor(rowIndex), DEFAULT_COLORS[rowIndex]);
            case DRAW_COLUMN: return toDraw[rowIndex] ? Boolean.TRUE : Boolean.FALSE;
            case AR_COLUMN: return model.isPlayerAR(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
            default: return null; // shouldn't happen though
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            // Num has no case, so an edit to it changes nothing but still fires the update below.
            case NAME_COLUMN: model.setPlayerName(rowIndex, (String) GUIApp.toNull(aValue, "")); break;
            case COLOR_COLUMN: model.setPlayerColor(rowIndex, (Color) aValue); break;
            case DRAW_COLUMN: toDraw[rowIndex] = ((Boolean) aValue).booleanValue(); break;
            case AR_COLUMN: model.setPlayerAR(rowIndex, ((Boolean) aValue).booleanValue()); break;
        }
        fireTableCellUpdated(rowIndex, columnIndex);
    }

}
