package zentaro.utils.starmapper2.guiapp;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Dialog for editing a player's starbase mappings.
 */
class ARDialog extends JDialog
{
	/**
	 * Set only by OK, so the caller can tell a saved dialog from a cancelled one. It stays true
	 * even when saving changed nothing.
	 */
	private boolean changed = false;
	private final MainFrame parent;
	private final StarbaseTableModel tmodel;

	ARDialog(final MainFrame parent, final DataModel model, final int playerNum)
	{
		super(parent, "Starbase Mappings", true);
		this.parent = parent;

		tmodel = new StarbaseTableModel(model, playerNum, this);
		final JTable table = new JTable(tmodel);
		// Column 1 is edited through a combo that offers only targets that keep this row's
		// starbase out of a cycle.
		table.getColumnModel().getColumn(1).setCellEditor(new MappingCellEditor(tmodel, playerNum));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(new JScrollPane(table));

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		Action action = new AbstractAction("Delete") {
			public void actionPerformed(final ActionEvent evt) {
				// getSelectedRow gives -1 when nothing is selected. removeMapping ignores that,
				// and any row past the last mapping, so Delete on the "(new)" or filler rows does
				// nothing.
				tmodel.removeMapping(table.getSelectedRow());
			}
		};
		JButton button = new JButton(action);
		buttonPanel.add(button);

		action = new AbstractAction("OK") {
			public void actionPerformed(final ActionEvent evt) {
				// The data model is written only here. Until then edits live in tmodel's list, so
				// Cancel discards them.
				saveMappings(model, playerNum);
				ARDialog.this.setChanged(true);
				dispose();
			}
		};
		button = new JButton(action);
		buttonPanel.add(button);

		action = new AbstractAction("Cancel") {
			public void actionPerformed(final ActionEvent evt) {
				dispose();
			}
		};
		button = new JButton(action);
		buttonPanel.add(button);

		contentPane.add(buttonPanel);

		pack();
		setResizable(false);
		GUIApp.centerOnParent(this, parent);
		// The window's close button does nothing; only OK or Cancel dismiss the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	}

	void setChanged(final boolean in)
	{
		changed = in;
	}

	boolean isChanged()
	{
		return changed;
	}

	void alert(String message)
	{
		parent.showError(null, message, this);
	}

	/**
	 * Writes only the differences: new or changed mappings are set, and model mappings whose name
	 * is gone from the table are removed. Example: model {A->pop(5), B->A}, table {A->pop(5),
	 * C->A}: A is left alone, C is set and B is removed. removeThis is a copy, so trimming it
	 * never touches the model's own map.
	 */
	void saveMappings(final DataModel model, final int playerNum)
	{
		final List mappings = tmodel.getMappings();

		// While there are user mappings, remove them - the rest is to be removed.
		final Map removeThis = new HashMap(model.getStarbaseMappings(playerNum));
		for (int i=0; i<mappings.size(); i++) {
			final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) mappings.get(i);
			// equals ignores names, so the lookup by name picks the counterpart. A null result (a
			// new name) never matches, and the mapping gets set.
			if (!mapping.equals(removeThis.get(mapping.getName()))) {
				// Either we have a change, or we have a new mapping
				model.setStarbaseMapping(playerNum, mapping);
			}
			removeThis.remove(mapping.getName());
		}

		// Now let's get rid of the mappings that are to be deleted.
		final Iterator remover = removeThis.values().iterator();
		while (remover.hasNext()) {
			final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) remover.next();
			model.removeStarbaseMapping(playerNum, mapping);
		}
	}

	// ----------------------------------------------------------- TABLE MODEL

	/**
	 * Table model for starbase mappings
	 */
	static class StarbaseTableModel extends AbstractTableModel
	{
		private static final String NEW_STRING = "(new)";
		private static final String POP_STRING = "(population)";
		private static final String[] COL_NAMES = new String[] {"Starbase", "Mapped to", "Population"};

		private final List mappings;
		private final ARDialog dialog;

		/**
		 * The table works on a copy of the user mappings only. Defaults go into allMaps,
		 * overridden by user entries of the same name, so the sorter sees the whole set. A sorter
		 * error is reported, but the dialog still opens.
		 */
		private StarbaseTableModel(final DataModel model, final int playerNum, final ARDialog dialog)
		{
			this.dialog = dialog;

			final Map userMaps = model.getStarbaseMappings(playerNum);
			final Map allMaps = new HashMap();
			allMaps.putAll(DataModel.INITIAL_MAPPINGS);
			allMaps.putAll(userMaps);

			mappings = new ArrayList(userMaps.values());
			final String err = StarbaseMappingSorter.sort(allMaps, mappings);
			if (err != null) {
				dialog.alert("Error detected: " + err);
			}
		}

		public int getRowCount()
		{
			// One extra row for "(new)" and at least 10 rows in all: 3 mappings give 10 rows, 12
			// give 13.
			return Math.max(mappings.size() + 1, 10);
		}

		public int getColumnCount()
		{
			return COL_NAMES.length;
		}

		public String getColumnName(final int columnIndex)
		{
			return COL_NAMES[columnIndex];
		}

		public Class getColumnClass(final int columnIndex)
		{
			// Integer for column 2 makes JTable hand setValueAt an Integer.
			if (columnIndex == 2) {
				return Integer.class;
			} else {
				return String.class;
			}
		}

		/**
		 * Past the mappings, only the "(new)" row's name is editable. Population is editable only
		 * on population mappings.
		 */
		public boolean isCellEditable(final int rowIndex, final int columnIndex)
		{
			if (rowIndex == mappings.size() && columnIndex == 0) return true;
			if (rowIndex >= mappings.size()) return false;
			if (columnIndex == 0 || columnIndex == 1) return true;

			final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) mappings.get(rowIndex);
			return columnIndex == 2 && mapping.isMappedToPop();
		}

		public Object getValueAt(final int rowIndex, final int columnIndex)
		{
			if (rowIndex == mappings.size() && columnIndex == 0) return NEW_STRING;
			if (rowIndex >= mappings.size()) return null;

			final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) mappings.get(rowIndex);
			switch (columnIndex) {
				case 0: return mapping.getName();
				case 1: return mapping.isMappedToPop() ? POP_STRING : mapping.getMappedName();
				case 2: return mapping.isMappedToPop() ? new Integer(mapping.getPop()) : null;
				default: return null;
			}
		}

		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
		{
			DataModel.StarbaseMapping mapping;

			switch (columnIndex) {
				case 0:
					// Clearing a name deletes the row and reroutes mappings that pointed at it. On
					// the "(new)" row this is out of range and does nothing.
					if (aValue == null || aValue.equals("")) {
						removeMapping(rowIndex);
					} else {
						// check if we don't have such already
						for (int i=0; i<mappings.size(); i++) {
							if (i == rowIndex) {
								continue;
							}
							mapping = (DataModel.StarbaseMapping) mappings.get(i);
							if (mapping.getName().equals(aValue)) {
								dialog.alert("Starbase " + aValue + " already exists");
								return; //leave it!
							}
						}

						// if we have a new row, we need to create it
						if (rowIndex == mappings.size()) {
							// A new starbase starts as a population mapping of 0.
							mappings.add(new DataModel.StarbaseMapping((String)aValue, 0));
							if (rowIndex == mappings.size() + 1) {
								fireTableRowsInserted(rowIndex+1, rowIndex+1);
							}
						} else {
							// edit!

							// get old mapping
							mapping = (DataModel.StarbaseMapping) mappings.get(rowIndex);
							final String oldName = mapping.getName();
							DataModel.StarbaseMapping mapping2;

							// replace with the edited one
							mapping2 = mapping.isMappedToPop() ?
								new DataModel.StarbaseMapping((String)aValue, mapping.getPop()) :
								new DataModel.StarbaseMapping((String)aValue, mapping.getMappedName());
							mappings.set(rowIndex, mapping2);

							//now change all mappings that used to map to the old name
							for (int i=0; i<mappings.size(); i++) {
								mapping = (DataModel.StarbaseMapping) mappings.get(i);
								if ( !mapping.isMappedToPop() && oldName.equals(mapping.getMappedName()) ) {
									mapping2 = new DataModel.StarbaseMapping(mapping.getName(), (String)aValue);
									mappings.set(i, mapping2);
								}
							}
						}
						fireTableDataChanged();
					}
					break;

				case 1:
					mapping = (DataModel.StarbaseMapping) mappings.get(rowIndex);
					DataModel.StarbaseMapping mapping2;
					// there is only special case for null mapping
					mapping2 = aValue == null ?
						new DataModel.StarbaseMapping(mapping.getName(), 0) :
						new DataModel.StarbaseMapping(mapping.getName(), (String)aValue);
					mappings.set(rowIndex, mapping2);
					fireTableRowsUpdated(rowIndex, rowIndex);
					break;

				case 2:
					mapping = (DataModel.StarbaseMapping) mappings.get(rowIndex);
					// The cast holds because getColumnClass reports Integer for column 2. A cleared
					// cell comes as null and counts as 0.
					mapping2 = new DataModel.StarbaseMapping(mapping.getName(), aValue == null ? 0 : ((Integer)aValue).intValue());
					mappings.set(rowIndex, mapping2);
					fireTableCellUpdated(rowIndex, columnIndex);
					break;

				default:
					//do nothing
			}
		}

		/**
		 * This is the live list, not a copy; saveMappings and ComboModel read it directly.
		 */
		List getMappings()
		{
			return mappings;
		}

		/**
		 * Mappings that pointed at the deleted starbase take over its target, so chains stay
		 * connected. Example: with A->pop(100) and B->A, deleting A leaves B->pop(100).
		 */
		void removeMapping(final int rowIndex)
		{
			if (rowIndex < 0 || rowIndex >= mappings.size()) return;

			final DataModel.StarbaseMapping deleted = (DataModel.StarbaseMapping) mappings.get(rowIndex);
			DataModel.StarbaseMapping mapping;
			// take the mapping that is to be deleted and for all names mapping to it
			for (int i=0; i<mappings.size(); i++) {
				mapping = (DataModel.StarbaseMapping) mappings.get(i);
				if ( !mapping.isMappedToPop() && mapping.getMappedName().equals(deleted.getName())) {
					DataModel.StarbaseMapping mapping2 = deleted.isMappedToPop() ?
						new DataModel.StarbaseMapping(mapping.getName(), deleted.getPop()) :
						new DataModel.StarbaseMapping(mapping.getName(), deleted.getMappedName());
					mappings.set(i, mapping2);
				}
			}
			mappings.remove(rowIndex);
			fireTableDataChanged();
		}
	}

	// ----------------------------------------------------------- COMBO MODEL

	private static class ComboModel extends AbstractListModel implements ComboBoxModel
	{
		/**
		 * Nulls sort first, so "(population)" heads the list.
		 */
		private final static Comparator COMPARATOR = new Comparator() {
			public int compare(final Object o1, final Object o2)
			{
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null && o2 != null) {
					return -1;
				} else if (o1 != null && o2 == null) {
					return 1;
				} else {
					return ((Comparable)o1).compareTo(o2);
				}
			}
		};

		private final List list;

		private Object item;

		/**
		 * Choices for starbase name: null for population, plus every other starbase whose chain
		 * ends in a population mapping without passing through name. User mappings override
		 * defaults of the same name. The selection starts at name's own target, or null for
		 * population.
		 */
		private ComboModel(final StarbaseTableModel model, final int playerNum, final String name)
		{
			final Map allMappings = new HashMap(32);
			allMappings.putAll(DataModel.INITIAL_MAPPINGS);

			List userMappings = model.getMappings();
			for (int i=0; i<userMappings.size(); i++) {
				final DataModel.StarbaseMapping userMapping =
						(DataModel.StarbaseMapping) userMappings.get(i);
				allMappings.put(userMapping.getName(), userMapping);
			}

			list = new ArrayList(allMappings.size()+1);
			list.add(null);

			Iterator i = allMappings.values().iterator();
			while (i.hasNext()) {
				final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) i.next();
				final String mappingName = mapping.getName();
				//starbase that is to be changed
				if (mappingName.equals(name)) {
					item = mapping.isMappedToPop() ? null : mapping.getMappedName();
					continue;
				}

				//starbases that are already used - show only 1
				if (!list.contains(mappingName)) {
					checkMapping(list, name, mappingName, 0, mapping, allMappings);
				}
			}

			Collections.sort(list, COMPARATOR);
		}

		/**
		 * Follows the chain from key and adds key only if the chain ends in a population mapping.
		 * It adds nothing if the chain reaches name (choosing key would then form a cycle), an
		 * unknown target (get returns null), or key again, or runs longer than there are mappings
		 * (a loop elsewhere). Example with name X: Y->X is left out, while Z->W->pop(9) adds Z.
		 */
		private void checkMapping(final List list, final String name, final String key,
				final int linksFollowed, final DataModel.StarbaseMapping mapping, final Map allMappings)
		{
			//end of chain
			if (mapping == null) return;
			final String mappingName = mapping.getName();
			//cyclic mapping detected
			if (mappingName.equals(name)) return;

			if (mapping.isMappedToPop()) {
				//end of chain
				list.add(key);
			} else {
				//skip the first in chain
				if (linksFollowed > 0 && mappingName.equals(key) || linksFollowed > allMappings.size()) return;

				//not end of chain
				// map the next mapping - that is, recursive call!
				checkMapping(list, name, key, linksFollowed + 1, ((DataModel.StarbaseMapping)allMappings.get(mapping.getMappedName())), allMappings);
			}
		}

		public void setSelectedItem(Object anItem)
		{
			// This is an identity check: the combo hands back the same POP_STRING that
			// getElementAt returned, and it is stored as null. Items not in the list are ignored.
			if (anItem == StarbaseTableModel.POP_STRING) anItem = null;
			if (!list.contains(anItem)) return;
			this.item = anItem;
		}

		public Object getSelectedItem()
		{
			return item == null ? StarbaseTableModel.POP_STRING : item;
		}

		public int getSize()
		{
			return list.size();
		}

		public Object getElementAt(final int index)
		{
			final Object value = list.get(index);
			return value == null ? StarbaseTableModel.POP_STRING : value;
		}

		String getRealValue()
		{
			return (String)item;
		}
	}

	// --------------------------------------------------------- CELL EDITOR

	private static class MappingCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private final StarbaseTableModel model;
		private final int playerNum;
		private final JComboBox combo;

		private MappingCellEditor(final StarbaseTableModel model, final int playerNum)
		{
			this.model = model;
			this.playerNum = playerNum;
			combo = new JComboBox();
		}

		/**
		 * Null means population, which setValueAt turns into a population mapping.
		 */
		public Object getCellEditorValue()
		{
			return ((ComboModel)combo.getModel()).getRealValue();
		}

		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
		{
			// A fresh model per edit, so the choices reflect the table's current mappings.
			// The starbase name is model column 0, wherever the user dragged it.
			combo.setModel(new ComboModel(model, playerNum,
				(String)table.getModel().getValueAt(row, 0)));
			return combo;
		}
	}
}
