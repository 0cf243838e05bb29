/*
 * Builds the main window and keeps its settings form and players table in step with whatever
 * DataModel GUIApp currently holds. The constructor lays out the form, attaches one Binding per
 * field, and registers with GUIApp as a ModelListener; until then the table shows an empty
 * NullSourceDataModel. When GUIApp swaps models, modelReplaced copies every value into the widgets
 * while the model is disabled. After that, each user edit flows through Binding.store or
 * tableChanged into the model and flags it modified. Menu actions hand work back to GUIApp:
 * settings file commands, drawing with a per-player mask read from the table's Draw column, and
 * starbase mappings for AR players.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import zentaro.utils.starmapper2.Starmapper;

/**
 * The main window: menus, the settings form and the players table, all bound
 * to the current DataModel of the application.
 */
class MainFrame extends JFrame implements ModelListener, TableModelListener {

    // fields of the settings form, as handled by Binding
    private static final int MAP_FILE = 0;
    /**
     * Each id selects one case in Binding.store. The ids are compared nowhere else, so they only
     * need to be distinct.
     */
    private static final int PLA_DIR = 1;
    private static final int OUT_DIR = 2;
    private static final int IMAGE_WIDTH = 3;
    private static final int IMAGE_HEIGHT = 4;
    private static final int CLIP_WEST = 5;
    private static final int CLIP_SOUTH = 6;
    private static final int CLIP_EAST = 7;
    private static final int CLIP_NORTH = 8;
    private static final int PRESERVE = 9;
    private static final int DRAW_NAMES = 10;
    private static final int DRAW_UNINHABITED = 11;
    private static final int DRAW_NAMES_UNINHABITED = 12;

    /**
     * The form keeps no DataModel of its own. Binding, tableChanged and the menu actions look up
     * the current model through app on every event, so they follow a model swap without being
     * rebuilt.
     */
    private final GUIApp app;
    /**
     * This is the single table model shared by the JTable, the Select and Draw actions and the
     * tests. Its Draw column is the per-player mask that the draw actions read.
     */
    final PlayersTableModel playersTableModel;

    /**
     * These widgets are package-visible so GUIAppTest can read and set them. The 30 and 5 are
     * column counts for the preferred size only, not limits on text length.
     */
    final JTextField mapFile = new JTextField(30);
    final JTextField plaDirectory = new JTextField(30);
    final JTextField outputDir = new JTextField(30);
    final NumericJTextField imageWidth = new NumericJTextField(5);
    final NumericJTextField imageHeight = new NumericJTextField(5);
    /**
     * The clip fields pass true, the flag that DataModelTest shows admitting a leading minus, so a
     * clip of -1 can be typed. Width and height reject a minus sign.
     */
    final NumericJTextField clipWest = new NumericJTextField(5, true);
    final NumericJTextField clipSouth = new NumericJTextField(5, true);
    final NumericJTextField clipEast = new NumericJTextField(5, true);
    final NumericJTextField clipNorth = new NumericJTextField(5, true);
    final JCheckBox preserve = new JCheckBox("Preserve planets between years");
    final JCheckBox drawNames = new JCheckBox("Draw planet names");
    final JCheckBox drawUninhabited = new JCheckBox("Draw uninhabited planets");
    final JCheckBox drawNamesUninhabited = new JCheckBox("Draw names of uninhabited planets");

    MainFrame(GUIApp app) {
        super("StarmapperGUIApp");
        this.app = app;
        // The model is not there yet; the table shows an empty one until modelReplaced.
        playersTableModel = new PlayersTableModel(new NullSourceDataModel());
        // The frame never hides itself on a close request. The request only produces a
        // WINDOW_CLOSING event, and GUIApp's listener decides; GUIAppTest shows that Cancel in its
        // prompt leaves the frame showing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        setJMenuBar(createMenuBar());

        JPanel form = new JPanel(new GridBagLayout());
        // Rows 0 to 5 become gridy values, and each row is a label, a field and an optional browse
        // button. Only the three path rows get a button.
        addRow(form, 0, "Map file:", mapFile, new JButton(new BrowseAction(mapFile)));
        addRow(form, 1, "PLA folder:", plaDirectory, new JButton(new BrowseAction(plaDirectory, true)));
        addRow(form, 2, "Output folder:", outputDir, new JButton(new BrowseAction(outputDir, true)));
        addRow(form, 3, "Image size (width, height):", panel(new JComponent[] {imageWidth, imageHeight}), null);
        addRow(form, 4, "Clip (west, south, east, north):",
            panel(new JComponent[] {clipWest, clipSouth, clipEast, clipNorth}), null);
        // Two rows of two, filled in add order: preserve and names on top, the uninhabited options
        // below.
        JPanel flags = new JPanel(new GridLayout(2, 2));
        flags.add(preserve);
        flags.add(drawNames);
        flags.add(drawUninhabited);
        flags.add(drawNamesUninhabited);
        addRow(form, 5, "", flags, null);

        // Document listeners fire on every insert and remove, so each keystroke reaches the model,
        // not just a focus change.
        bind(mapFile, MAP_FILE);
        bind(plaDirectory, PLA_DIR);
        bind(outputDir, OUT_DIR);
        bind(imageWidth, IMAGE_WIDTH);
        bind(imageHeight, IMAGE_HEIGHT);
        bind(clipWest, CLIP_WEST);
        bind(clipSouth, CLIP_SOUTH);
        bind(clipEast, CLIP_EAST);
        bind(clipNorth, CLIP_NORTH);
        // ItemListener also fires on programmatic setSelected. This is one reason modelReplaced
        // disables the model while it fills the boxes.
        preserve.addItemListener(new Binding(PRESERVE));
        drawNames.addItemListener(new Binding(DRAW_NAMES));
        drawUninhabited.addItemListener(new Binding(DRAW_UNINHABITED));
        drawNamesUninhabited.addItemListener(new Binding(DRAW_NAMES_UNINHABITED));

        JTable table = new JTable(playersTableModel);
        // JTable picks these by column class, so they apply to whichever columns PlayersTableModel
        // reports as Color.
        table.setDefaultEditor(Color.class, new ColorCellEditor());
        table.setDefaultRenderer(Color.class, new ColorRenderer());
        // The frame listens to its own table model so tableChanged can tell setting edits (name,
        // colour, AR) apart from Draw ticks.
        playersTableModel.addTableModelListener(this);

        getContentPane().add(form, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

        // Registration comes last, after every widget and listener exists, so a modelReplaced call
        // never meets a half-built form.
        app.addModelListener(this);

        pack();
        GUIApp.centerOnParent(this, null);
    }

    private JMenuBar createMenuBar() {
        // The menu order File, Players, Draw, AR starbases, Help fixes the menu indexes;
        // GUIAppTest reaches the AR menu as index 3. Item texts come from the action names, which
        // the tests use to find the items.
        JMenuBar bar = new JMenuBar();

        JMenu menu = new JMenu("File");
        menu.add(new AbstractAction("Open...") {
            public void actionPerformed(ActionEvent event) {
                app.loadSettings();
            }
        });
        menu.add(new AbstractAction("Save") {
            public void actionPerformed(ActionEvent event) {
                app.saveSettings();
            }
        });
        menu.add(new AbstractAction("Save As...") {
            public void actionPerformed(ActionEvent event) {
                app.saveSettingsAs();
            }
        });
        menu.add(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent event) {
                app.closeSettings();
            }
        });
        menu.addSeparator();
        // GUIApp's windowClosing listener closes the settings and exits.
        menu.add(new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent event) {
                // Exit and the window's close button therefore take the same path, including any
                // prompt about unsaved changes.
                dispatchEvent(new WindowEvent(MainFrame.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        bar.add(menu);

        menu = new JMenu("Players");
        // Select all needs app because it reads player names from the current model; Select none
        // only clears ticks and needs just the table.
        menu.add(new SelectAllAction(this, "Select all", app, playersTableModel));
        menu.add(new SelectNoneAction(this, "Select none", playersTableModel));
        bar.add(menu);

        menu = new JMenu("Draw");
        menu.add(new DrawAllYearsAction(this, "Draw all years", playersTableModel, app));
        menu.add(new DrawYearAction(this, "Draw year...", playersTableModel, app));
        bar.add(menu);

        menu = new JMenu("AR starbases");
        // This menu has no fixed items. Its listener refills it from the model each time the menu
        // opens.
        menu.addMenuListener(new StarbasesMenuListener(this, menu, app));
        bar.add(menu);

        menu = new JMenu("Help");
        menu.add(new AboutAction(this, "About..."));
        bar.add(menu);

        return bar;
    }

    private static JPanel panel(JComponent[] components) {
        // Lays components left to right with a 5-pixel horizontal gap and no vertical gap, so the
        // numeric fields sit side by side in one form cell.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        for (int i = 0; i < components.length; i++) {
            panel.add(components[i]);
        }
        return panel;
    }

    private static void addRow(JPanel form, int row, String label, JComponent field, JComponent button) {
        // One constraints object is reused for the row. gridx stays RELATIVE, so each add lands in
        // the next column of the same gridy.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 5, 2, 5);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        // Only the field gets weightx 1, so all extra width goes to it. The button resets fill and
        // weight so it keeps its natural size.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
        if (button != null) {
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(button, c);
        }
    }

    private void bind(JTextField field, int id) {
        field.getDocument().addDocumentListener(new Binding(id));
    }

    /**
     * Shows the settings file in the title, with a mark while it is modified.
     */
    void updateTitle() {
        // Example: a model with source null that has been edited gives "StarmapperGUIApp - (not
        // saved) *". A loaded, unedited file gives "StarmapperGUIApp - " followed by its path.
        DataModel model = app.getModel();
        String source = model == null ? null : model.getSource();
        setTitle("StarmapperGUIApp - " + (source == null ? "(not saved)" : source)
            + (app.getModelModified() ? " *" : ""));
    }

    void showError(Throwable t, String message) {
        showError(t, message, this);
    }

    void showError(Throwable t, String message, Window owner) {
        // JOptionPane shows each array element on its own line. With t null only the message
        // appears; otherwise t.toString() follows on a second line.
        JOptionPane.showMessageDialog(owner,
            t == null ? new String[] {message} : new String[] {message, t.toString()},
            "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Fills the form and the table from the new model; the model is disabled
     * meanwhile, so nothing is written back or marked modified.
     */
    public void modelReplaced(DataModel model) {
        // Every setText and setSelected below fires Binding.store, and store returns at once while
        // the model is disabled. Without this, loading would mark the model modified and write
        // converted values back. The finally block re-enables the model even if a getter throws.
        model.setDisabled(true);
        try {
            // A null setting shows as an empty field. Binding.text turns empty text back into
            // null, so an unset value stays unset after editing round trips; GUIAppTest sees an
            // emptied PLA folder stored as null.
            mapFile.setText((String) GUIApp.isNull(model.getMapFile(), ""));
            plaDirectory.setText((String) GUIApp.isNull(model.getPlaDirectory(), ""));
            outputDir.setText((String) GUIApp.isNull(model.getOutputDir(), ""));
            imageWidth.setText(toText(model.getImageWidth()));
            imageHeight.setText(toText(model.getImageHeight()));
            clipWest.setText(toText(model.getClipWest()));
            clipSouth.setText(toText(model.getClipSouth()));
            clipEast.setText(toText(model.getClipEast()));
            clipNorth.setText(toText(model.getClipNorth()));
            // Comparing against Boolean.TRUE leaves the box cleared both for FALSE and for an
            // unset (null) flag.
            preserve.setSelected(model.isPreserve() == Boolean.TRUE);
            drawNames.setSelected(model.isDrawNames() == Boolean.TRUE);
            drawUninhabited.setSelected(model.isDrawUninhabited() == Boolean.TRUE);
            drawNamesUninhabited.setSelected(model.isDrawNamesUninhabited() == Boolean.TRUE);
            // This runs inside the disabled block, so any table events fired by the swap reach
            // tableChanged while the model is disabled and are ignored.
            playersTableModel.setModel(model);
        } finally {
            model.setDisabled(false);
        }
    }

    private static String toText(Integer value) {
        // Example: an unset clip gives "", which is what GUIAppTest expects for clipWest after
        // loading an INI with no clip key.
        return value == null ? "" : value.toString();
    }

    /**
     * Name, colour and AR edits are settings; the Draw? column is not.
     */
    public void tableChanged(TableModelEvent e) {
        DataModel model = app.getModel();
        // fireTableDataChanged reports column ALL_COLUMNS, which matches none of the three columns
        // below. Select all, Select none and Draw ticks therefore leave the modified flag alone,
        // as GUIAppTest checks.
        int column = e.getColumn();
        if (model != null && !model.isDisabled() && (column == PlayersTableModel.NAME_COLUMN
                || column == PlayersTableModel.COLOR_COLUMN || column == PlayersTableModel.AR_COLUMN)) {
            app.setModelModified(true);
        }
    }

    /**
     * Writes one field of the form to the model when the user changes it.
     */
    private final class Binding implements DocumentListener, ItemListener {

        /**
         * One of the form-field constants above; it decides which widget store reads and which
         * model setter it calls.
         */
        private final int id;

        Binding(int id) {
            this.id = id;
        }

        /**
         * All four callbacks funnel into store, which rereads the whole widget value. The event
         * details are not needed.
         */
        public void insertUpdate(DocumentEvent e) {
            store();
        }

        public void removeUpdate(DocumentEvent e) {
            store();
        }

        public void changedUpdate(DocumentEvent e) {
            store();
        }

        public void itemStateChanged(ItemEvent e) {
            store();
        }

        private void store() {
            DataModel model = app.getModel();
            // Nothing to write before a model exists, or while modelReplaced is filling the form.
            if (model == null || model.isDisabled()) {
                return;
            }
            try {
                switch (id) {
                    case MAP_FILE: model.setMapFile(text(mapFile)); break;
                    case PLA_DIR: model.setPlaDirectory(text(plaDirectory)); break;
                    case OUT_DIR: model.setOutputDir(text(outputDir)); break;
                    case IMAGE_WIDTH: model.setImageWidth(number(imageWidth)); break;
                    case IMAGE_HEIGHT: model.setImageHeight(number(imageHeight)); break;
                    case CLIP_WEST: model.setClipWest(number(clipWest)); break;
                    case CLIP_SOUTH: model.setClipSouth(number(clipSouth)); break;
                    case CLIP_EAST: model.setClipEast(number(clipEast)); break;
                    case CLIP_NORTH: model.setClipNorth(number(clipNorth)); break;
                    case PRESERVE: model.setPreserve(Boolean.valueOf(preserve.isSelected())); break;
                    case DRAW_NAMES: model.setDrawNames(Boolean.valueOf(drawNames.isSelected())); break;
                    case DRAW_UNINHABITED: model.setDrawUninhabited(Boolean.valueOf(drawUninhabited.isSelected())); break;
                    case DRAW_NAMES_UNINHABITED: model.setDrawNamesUninhabited(Boolean.valueOf(drawNamesUninhabited.isSelected())); break;
                }
            } catch (NumberFormatException e) {
                // a lone "-" is not a number yet
                return;
            }
            // This line is reached only after a write succeeded, so the title mark follows real
            // changes.
            app.setModelModified(true);
        }

        private String text(JTextField field) {
            // Empty text becomes null, so clearing a field unsets the setting rather than storing
            // "".
            return (String) GUIApp.toNull(field.getText(), "");
        }

        private Integer number(JTextField field) {
            String text = text(field);
            // Examples: "800" gives 800, "-1" gives -1, an empty field gives null. A lone "-"
            // throws here and is caught in store.
            return text == null ? null : Integer.valueOf(text);
        }
    }

    /**
     * Shows the player's colour itself instead of its text.
     */
    private static final class ColorRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call still applies the selection colours and focus border. Passing ""
            // blanks the label text, and the background below then carries the colour.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            setBackground((Color) value);
            return this;
        }
    }

    private static final class SelectAllAction extends AbstractAction {

        private final GUIApp app;
        private final PlayersTableModel playersTableModel;

        SelectAllAction(MainFrame parent, String name, GUIApp app, PlayersTableModel model) {
            super(name);
            this.app = app;
            this.playersTableModel = model;
        }

        public void actionPerformed(ActionEvent event) {
            // The ticks come from names stored in the model, not from what the table shows.
            DataModel dm = app.getModel();
            // Ticks exactly the slots whose player has a name; unnamed slots are cleared, not left
            // as they were.
            for (int i = 0; i < DataModel.NUMBER_OF_PLAYERS; i++)
                playersTableModel.setToDraw(i, dm.getPlayerName(i) != null);
            // Without this the table keeps showing the old checkbox states.
            playersTableModel.fireTableDataChanged();
        }
    }

    private static final class SelectNoneAction extends AbstractAction {

        /**
         * Holds only the table model; nothing here touches the DataModel, so settings stay
         * unmodified.
         */
        private final PlayersTableModel playersTableModel;

        SelectNoneAction(MainFrame parent, String name, PlayersTableModel model) {
            super(name);
            this.playersTableModel = model;
        }

        public void actionPerformed(ActionEvent event) {
            // Clears all 16 slots; the event below makes the table repaint them.
            for (int i = 0; i < DataModel.NUMBER_OF_PLAYERS; i++)
                playersTableModel.setToDraw(i, false);
            playersTableModel.fireTableDataChanged();
        }
    }

    /**
     * Hands the mask to GUIApp.drawAllYears. In GUIAppTest this produces one image per year found,
     * such as "game 2400.pcx" and "game 2401.pcx".
     */
    private static final class DrawAllYearsAction extends AbstractAction {

        private final PlayersTableModel playersTableModel;
        private final GUIApp app;

        DrawAllYearsAction(MainFrame parent, String name, PlayersTableModel model, GUIApp app) {
            super(name);
            this.playersTableModel = model;
            this.app = app;
        }

        public void actionPerformed(ActionEvent event) {
            // Snapshots the 16 player-slot checkboxes; index i of the mask stands for player slot
            // i.
            boolean[] list = new boolean[DataModel.NUMBER_OF_PLAYERS];
            for (int i = 0; i < list.length; i++)
                list[i] = playersTableModel.isToDraw(i);
            // Draws every year, limited to the players ticked in the mask.
            app.drawAllYears(list);
        }
    }

    /**
     * Hands the mask to GUIApp.drawYear. In GUIAppTest that opens a "Draw year" dialog to pick one
     * year before drawing.
     */
    private static final class DrawYearAction extends AbstractAction {

        private final PlayersTableModel playersTableModel;
        private final GUIApp app;

        DrawYearAction(MainFrame parent, String name, PlayersTableModel model, GUIApp app) {
            super(name);
            this.playersTableModel = model;
            this.app = app;
        }

        public void actionPerformed(ActionEvent event) {
            // Same 16-slot mask as the draw-all action, read fresh on each click.
            boolean[] list = new boolean[DataModel.NUMBER_OF_PLAYERS];
            for (int i = 0; i < list.length; i++)
                list[i] = playersTableModel.isToDraw(i);
            // Draws only one year, not every year.
            app.drawYear(list);
        }
    }

    private static final class StarbasesMenuListener implements MenuListener {

        /**
         * The menu this listener empties and refills; it is the same JMenu the listener was added
         * to.
         */
        private final JMenu arMenu;
        /**
         * Not private because each StarbasesPlayerAction entry reaches the app through this
         * listener.
         */
        final GUIApp app;

        StarbasesMenuListener(MainFrame parent, JMenu arMenu, GUIApp app) {
            this.arMenu = arMenu;
            this.app = app;
        }

        // Rebuilds the menu from the current AR players each time it opens
        public void menuSelected(MenuEvent event) {
            // Clearing first stops entries from piling up across openings; if no player is AR, the
            // menu stays empty.
            arMenu.removeAll();
            DataModel dm = app.getModel();
            for (int i = 0; i < DataModel.NUMBER_OF_PLAYERS; i++)
                if (dm.isPlayerAR(i))
                    arMenu.add(new StarbasesPlayerAction(this, dm.getPlayerName(i), i));
        }

        /**
         * The entries stay in place after the menu closes until the next opening rebuilds them.
         */
        public void menuDeselected(MenuEvent event) { }

        public void menuCanceled(MenuEvent event) { }
    }

    private static final class StarbasesPlayerAction extends AbstractAction {
        /**
         * Player slot captured when the menu was built; it is not rechecked against the model when
         * chosen.
         */
        private final int index;
        private final StarbasesMenuListener listener;

        StarbasesPlayerAction(StarbasesMenuListener listener, String name, int index) {
            super(name);
            this.listener = listener;
            this.index = index;
        }

        public void actionPerformed(ActionEvent event) {
            // Opens the starbase mappings for the slot this entry was built with.
            listener.app.manageStarbaseMappings(index);
        }
    }

    private static final class AboutAction extends AbstractAction {

        /**
         * Used as the owner of the message dialog so it centres on the main window.
         */
        private final MainFrame mainFrame;

        AboutAction(MainFrame parent, String name) {
            super(name);
            this.mainFrame = parent;
        }

        public void actionPerformed(ActionEvent event) {
            // Each array element is shown as its own line; versions come from jar manifests and
            // show as null when not packaged.
            JOptionPane.showMessageDialog(mainFrame, new String[] {
                "StarmapperGUIApp",
                "\u00a9 2002-2003 by John Doe <jdoe@mail.example>",
                "http://project-home.example",
                " ",
                "StarmapperGUIApp version: " + GUIApp.class.getPackage().getImplementationVersion(),
                "StarmapperLib version: " + Starmapper.class.getPackage().getImplementationVersion()
            }, "About...", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
