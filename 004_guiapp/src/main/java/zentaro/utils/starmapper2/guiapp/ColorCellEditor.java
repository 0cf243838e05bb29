package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for JColorChooser dialog. This is really a cell INEDITOR since it
 * doesn't deliver any component to display in the cell - there doesn't happen any
 * in-place editing.
 */
class ColorCellEditor extends AbstractCellEditor implements TableCellEditor
{
	/**
	 * The last color picked. It is null before the first pick and is kept when the chooser is
	 * cancelled.
	 */
	private Color color = null;

	/**
	 * If we need to pop up the color chooser dialog, we must know the event.
	 * By default we go in editing mode only if F2 is hit or the cell is
	 * double-clicked. We cannot tell here which row/column we're editing, but
	 * we can start editing only if a particular cell has been already selected.
	 * This way we're sure we have editing that one particular cell.
	 */
	public boolean isCellEditable(final EventObject event)
	{
		return	(event instanceof KeyEvent && ((KeyEvent)event).getKeyCode() == KeyEvent.VK_F2) ||
				(event instanceof MouseEvent && ((MouseEvent)event).getClickCount() >= 2);
	}

	/**
	 * But since we're not really editing, we are pretending nothing is happening
	 * here: we don't return any component but only set the new-chosen color in the
	 * model and return null.
	 */
	public Component getTableCellEditorComponent(final JTable table, final Object value,
		final boolean isSelected, final int row, final int column)
	{
		final Color newColor = JColorChooser.showDialog(table, "Choose player's color", (Color)value);
		// Null means the chooser was cancelled, and the cell keeps its value.
		if (newColor != null) {
			color = newColor;
			// Written straight to the table, since no editor component exists through which the
			// value could be committed later.
			table.setValueAt(color, row, column);
		}
		return null;
	}

	/**
	 * This is what a TableCellEditor is supposed to to: return a new value.
	 */
	public Object getCellEditorValue()
	{
		return color;
	}
}
