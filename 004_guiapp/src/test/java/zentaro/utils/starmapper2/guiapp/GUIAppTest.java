/*
 * Runs the real program on a display through GUIApp's start method. It drives the frame with menu
 * clicks and Swing calls, then checks widgets, the title, saved files and drawn images. writeGame
 * builds a small game in a temporary folder (a map, two years of player files and an INI settings
 * file pointing at them), and most tests start from it. Modal dialogs are handled by posting the
 * click with invokeLater, polling for the dialog by title, and pressing its buttons on the event
 * thread. An onEdt call with an empty Runnable then waits for the queued follow-up events to
 * finish.
 */
package zentaro.utils.starmapper2.guiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the Swing program as GUIApp starts it. Needs a display (xvfb-run). The main frame is
 * never disposed: its listener exits the JVM.
 */
public class GUIAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start. out is set by writeGame and is the folder that drawn lists.
     */
    private GUIApp app;
    private MainFrame frame;
    private File out;

    private String writeGame() throws IOException {
        // The INI points at absolute paths inside the temporary folder, so loading works from any
        // working directory. It also sets outsize 400 300 and names=true, which
        // startsWithSettingsFile reads back through the form. The starbases.Blue section is the
        // only starbase data; the tests expect Blue, in slot 1, to be AR and to be the only entry
        // in the AR menu.
        File dir = tmp.getRoot();
        out = tmp.newFolder("out");
        write("game.MAP", "#\tX\tY\tName\n1\t0\t0\tNW\n2\t1000\t800\tSE\n3\t300\t400\tAlpha\n4\t700\t400\tBeta\n");
        write("game 2400.p1", "h\nAlpha\tRed\t\t0\t500000\t\n");
        write("game 2400.p2", "h\nBeta\tBlue\tCustom\t0\t0\t\n");
        write("game 2401.p1", "h\nAlpha\tRed\t\t0\t600000\t\n");
        write("game 2401.p2", "h\nBeta\tBlue\tCustom\t0\t0\t\n");
        write("game.ini", "[players]\nplayer1=Red\nplayer2=Blue\n\n[colors]\nplayer1=255 0 0\nplayer2=0 0 255\n\n"
            + "[game]\nmap=" + new File(dir, "game.MAP") + "\npladir=" + dir + "\noutdir=" + out + "\n\n"
            + "[settings]\noutsize=400 300\nnames=true\n\n[starbases.Blue]\nCustom=Space Station\n");
        return new File(dir, "game.ini").getPath();
    }

    private void write(String name, String text) throws IOException {
        // Files are written as UTF-8 bytes so the content does not depend on the platform's
        // default charset.
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    /** Starts the program the way GUIApp.main does. */
    private void start(String[] args) throws Exception {
        // start and the mainFrame field are reached by reflection, since the test cannot call or
        // read them directly. This runs the same startup as main, with the given arguments.
        app = new GUIApp();
        Method start = GUIApp.class.getDeclaredMethod("start", new Class[] {String[].class});
        start.setAccessible(true);
        start.invoke(app, new Object[] {args});
        Field f = GUIApp.class.getDeclaredField("mainFrame");
        f.setAccessible(true);
        frame = (MainFrame) f.get(app);
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until the Runnable has run on the event thread. It is unusable for
        // clicks that open a modal dialog, since it would wait for the dialog to close.
        SwingUtilities.invokeAndWait(r);
    }

    private JMenuItem item(String text) {
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                if (item != null && text.equals(item.getText()))
                    return item;
            }
        throw new AssertionError("no menu item " + text);
    }

    private void click(final String text) throws Exception {
        // Only used for actions that open no modal dialog; the others are posted with invokeLater.
        onEdt(() -> item(text).doClick());
    }

    private static Dialog waitForDialog(String title) throws Exception {
        // 600 tries at 50 ms each give up after about 30 seconds, the same as most test timeouts.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                    return (Dialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static Component find(Container c, Class type, String text) {
        for (Component child : c.getComponents()) {
            // Depth-first search that returns the first match. The cast means a non-null text must
            // only be passed together with JButton.class.
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void closeDialogs() throws Exception {
        onEdt(() -> {
            // Disposes every JDialog, such as the "Done!" box, but never the JFrame main window,
            // whose closing would exit the JVM.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog)
                    w.dispose();
        });
    }

    private String[] drawn() {
        String[] names = out.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        return names;
    }

    @Test(timeout = 30000)
    public void startsWithSettingsFile() throws Exception {
        String ini = writeGame();
        start(new String[] {ini});

        assertTrue(frame.isShowing());
        assertEquals("Red", frame.playersTableModel.getValueAt(0, PlayersTableModel.NAME_COLUMN));
        assertEquals(new Color(0, 0, 255), frame.playersTableModel.getValueAt(1, PlayersTableModel.COLOR_COLUMN));
        assertEquals(Boolean.TRUE, frame.playersTableModel.getValueAt(1, PlayersTableModel.AR_COLUMN));
        assertEquals(new File(tmp.getRoot(), "game.MAP").getPath(), frame.mapFile.getText());
        assertEquals(out.getPath(), frame.outputDir.getText());
        assertEquals("400", frame.imageWidth.getText());
        // The INI has no clip key, so the clip fields stay empty. A title without " *" shows that
        // loading did not mark the settings modified.
        assertEquals("", frame.clipWest.getText());
        assertTrue(frame.drawNames.isSelected());
        assertFalse(frame.preserve.isSelected());
        assertEquals("StarmapperGUIApp - " + ini, frame.getTitle());
    }

    @Test(timeout = 30000)
    public void opensXmlSettings() throws Exception {
        start(new String[0]);
        assertEquals("StarmapperGUIApp - (not saved)", frame.getTitle());
        write("game.xml", "<starmapper-init><players><player number=\"3\"><name>Green</name></player></players>"
            + "<game><map-file>g.MAP</map-file></game><settings><image-size><image-width>900</image-width>"
            + "<image-height>700</image-height></image-size><preserve>true</preserve></settings></starmapper-init>");

        onEdt(() -> app.loadSettings(new File(tmp.getRoot(), "game.xml").getPath()));

        assertEquals("xml", app.getModel().getType());
        assertEquals("g.MAP", frame.mapFile.getText());
        assertEquals("700", frame.imageHeight.getText());
        assertTrue(frame.preserve.isSelected());
        // The XML player number 3 lands in table row 2. Players that are absent show an empty
        // name, not null.
        assertEquals("Green", frame.playersTableModel.getValueAt(2, PlayersTableModel.NAME_COLUMN));
        assertEquals("", frame.playersTableModel.getValueAt(0, PlayersTableModel.NAME_COLUMN));
        assertFalse(app.getModelModified());
    }

    @Test(timeout = 30000)
    public void editsReachTheModelAndMarkTheTitle() throws Exception {
        start(new String[] {writeGame()});
        final DataModel model = app.getModel();

        // Ticking Draw changes the table only, so the settings stay unmodified.
        onEdt(() -> frame.playersTableModel.setValueAt(Boolean.TRUE, 0, PlayersTableModel.DRAW_COLUMN));
        assertFalse(app.getModelModified());

        // In one batch: a width, a negative clip, an emptied PLA folder and a check box. Each edit
        // goes through its Binding into the model.
        onEdt(() -> {
            frame.imageWidth.setText("800");
            frame.clipWest.setText("-1");
            frame.plaDirectory.setText("");
            frame.drawUninhabited.setSelected(true);
        });
        assertEquals(Integer.valueOf(800), model.getImageWidth());
        // Height was not edited and keeps the INI's 300.
        assertEquals(Integer.valueOf(300), model.getImageHeight());
        assertEquals(Integer.valueOf(-1), model.getClipWest());
        assertNull(model.getPlaDirectory());
        assertEquals(Boolean.TRUE, model.isDrawUninhabited());
        assertTrue(app.getModelModified());
        assertTrue(frame.getTitle().endsWith(" *"));

        // The flag is reset first, so this assertion proves the name edit alone, via tableChanged,
        // marked the model.
        app.setModelModified(false);
        onEdt(() -> frame.playersTableModel.setValueAt("Green", 2, PlayersTableModel.NAME_COLUMN));
        assertEquals("Green", model.getPlayerName(2));
        assertTrue(app.getModelModified());
    }

    @Test(timeout = 30000)
    public void saveAsAnotherTypeConverts() throws Exception {
        start(new String[] {writeGame()});
        onEdt(() -> frame.imageWidth.setText("500"));
        final String xml = new File(tmp.getRoot(), "saved.xml").getPath();

        // Saving an INI-based model under a .xml name switches the current model to XML. The
        // source becomes the new path and the modified flag is cleared. Players, colours, the edit
        // and the starbase mapping all survive.
        onEdt(() -> app.saveSettingsAs(xml));

        assertEquals("xml", app.getModel().getType());
        assertEquals(xml, app.getModel().getSource());
        assertFalse(app.getModelModified());
        XmlDataModel back = new XmlDataModel(xml);
        assertEquals("Blue", back.getPlayerName(1));
        assertEquals(new Color(255, 0, 0), back.getPlayerColor(0));
        assertEquals(Integer.valueOf(500), back.getImageWidth());
        assertEquals("Space Station", back.getStarbaseMapping(1, "Custom").getMappedName());

        onEdt(() -> {
            frame.imageHeight.setText("250");
            // Save now writes to the XML file that became the source.
            app.saveSettings();
        });
        assertEquals(Integer.valueOf(250), new XmlDataModel(xml).getImageHeight());
        assertFalse(app.getModelModified());

        // Close offers to save a change; No drops the settings
        onEdt(() -> frame.imageHeight.setText("260"));
        // Posted with invokeLater because Close opens a modal confirmation. Answering No discards
        // the 260, so the file still holds 250 and the form shows a fresh, unsaved model.
        SwingUtilities.invokeLater(() -> item("Close").doClick());
        final Dialog ask = waitForDialog("Select an Option");
        onEdt(() -> ((JButton) find(ask, JButton.class, "No")).doClick());
        // Waits until the events queued by the Close action have run before asserting.
        onEdt(() -> { });
        assertEquals("StarmapperGUIApp - (not saved)", frame.getTitle());
        assertEquals("", frame.imageHeight.getText());
        assertEquals(Integer.valueOf(250), new XmlDataModel(xml).getImageHeight());
    }

    @Test(timeout = 60000)
    public void drawsAllYearsOfTheTickedPlayers() throws Exception {
        start(new String[] {writeGame()});
        // Ticks Red and Blue. The draw then writes one file per year in the output folder and
        // reports with a "Done!" dialog.
        click("Select all");
        SwingUtilities.invokeLater(() -> item("Draw all years").doClick());

        waitForDialog("Done!");
        closeDialogs();

        assertEquals(Arrays.asList("game 2400.pcx", "game 2401.pcx"), Arrays.asList(drawn()));
    }

    @Test(timeout = 60000)
    public void drawsTheChosenYear() throws Exception {
        start(new String[] {writeGame()});
        click("Select all");
        SwingUtilities.invokeLater(() -> item("Draw year...").doClick());

        final Dialog ask = waitForDialog("Draw year");
        onEdt(() -> {
            ((JComboBox) find(ask, JComboBox.class, null)).setSelectedItem(Integer.valueOf(2400));
            ((JButton) find(ask, JButton.class, "OK")).doClick();
        });
        waitForDialog("Done!");
        closeDialogs();

        assertEquals(Arrays.asList("game 2400.pcx"), Arrays.asList(drawn()));
        byte[] pcx = Files.readAllBytes(new File(out, "game 2400.pcx").toPath());
        // The PCX header stores the image's last x coordinate, little-endian, at bytes 8 and 9.
        // 399 therefore confirms the 400-pixel width from outsize.
        assertEquals(400 - 1, (pcx[8] & 0xFF) | (pcx[9] & 0xFF) << 8);
    }

    @Test(timeout = 30000)
    public void selectsAllAndNoPlayers() throws Exception {
        start(new String[] {writeGame()});

        click("Select all");
        // Slots 0 and 1 have names and are ticked; slot 2 has none and stays clear. Neither action
        // touches the settings, so they stay unmodified.
        assertTrue(frame.playersTableModel.isToDraw(0));
        assertTrue(frame.playersTableModel.isToDraw(1));
        assertFalse(frame.playersTableModel.isToDraw(2));

        click("Select none");
        assertFalse(frame.playersTableModel.isToDraw(0));
        assertFalse(frame.playersTableModel.isToDraw(1));
        assertFalse(app.getModelModified());
    }

    @Test(timeout = 30000)
    public void keepsChangesWhenClosingIsCancelled() throws Exception {
        // No arguments give an empty, unsaved model, so any edit makes closing ask about saving.
        start(new String[0]);
        final DataModel model = app.getModel();
        onEdt(() -> frame.imageWidth.setText("800"));

        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        final Dialog ask = waitForDialog("Select an Option");
        // Cancel in the close prompt must leave the frame showing.
        onEdt(() -> ((JButton) find(ask, JButton.class, "Cancel")).doClick());
        onEdt(() -> { });
        assertTrue(frame.isShowing());

        // Yes, then cancelling the file chooser, keeps the changes too
        SwingUtilities.invokeLater(() -> item("Close").doClick());
        final Dialog again = waitForDialog("Select an Option");
        onEdt(() -> ((JButton) find(again, JButton.class, "Yes")).doClick());
        final Dialog save = waitForDialog("Save");
        onEdt(() -> ((JFileChooser) find(save, JFileChooser.class, null)).cancelSelection());
        onEdt(() -> { });
        // Answering Yes and then cancelling the file chooser aborts the close. The same model
        // object stays current, still modified, with the edit in the form.
        assertTrue(app.getModel() == model);
        assertTrue(app.getModelModified());
        assertEquals("800", frame.imageWidth.getText());
    }

    @Test(timeout = 30000)
    public void aboutBoxShowsTheVersions() throws Exception {
        start(new String[0]);
        SwingUtilities.invokeLater(() -> item("About...").doClick());
        // Only checks that the box opens with an OK button; the version lines are null unless the
        // program runs from packaged jars.
        Dialog about = waitForDialog("About...");
        assertTrue(find(about, JButton.class, "OK") != null);
        closeDialogs();
    }

    @Test(timeout = 30000)
    public void arDialogWritesMappings() throws Exception {
        start(new String[] {writeGame()});
        final JMenu arMenu = frame.getJMenuBar().getMenu(3);
        // Selecting the menu fires menuSelected, which rebuilds the entries from the model.
        // Deselecting afterwards leaves the menu closed for later steps.
        onEdt(() -> arMenu.setSelected(true));
        assertEquals(1, arMenu.getItemCount());
        assertEquals("Blue", arMenu.getItem(0).getText());
        onEdt(() -> arMenu.setSelected(false));

        final DataModel model = app.getModel();
        onEdt(() -> {
            ARDialog dialog = new ARDialog(frame, model, 1);
            ARDialog.StarbaseTableModel table =
                (ARDialog.StarbaseTableModel) ((JTable) find(dialog.getContentPane(), JTable.class, null)).getModel();
            // Row 1 is named Extra and gets population 5000 in column 2, after being set to null
            // first. Row 0, the INI's Custom mapping, is then removed, so saveMappings leaves only
            // Extra.
            table.setValueAt("Extra", 1, 0);
            table.setValueAt(null, 1, 2);
            table.setValueAt(Integer.valueOf(5000), 1, 2);
            table.removeMapping(0);
            dialog.saveMappings(model, 1);
            dialog.dispose();
        });
        onEdt(() -> {
            // Custom and Space Station map to each other; W leads into that loop
            ARDialog dialog = new ARDialog(frame, model, 1);
            JTable jtable = (JTable) find(dialog.getContentPane(), JTable.class, null);
            ARDialog.StarbaseTableModel table = (ARDialog.StarbaseTableModel) jtable.getModel();
            table.setValueAt("Custom", 1, 0);
            table.setValueAt("Space Station", 1, 1);
            table.setValueAt("Space Station", 2, 0);
            table.setValueAt("Custom", 2, 1);
            table.setValueAt("W", 3, 0);
            table.setValueAt("Custom", 3, 1);
            table.setValueAt("V", 4, 0);
            // The columns are moved so the editor has to be found through
            // convertColumnIndexToView. The choices for V's target are "(population)" plus sorted
            // names, leaving out V itself and the three names in or leading into the loop.
            jtable.moveColumn(0, 2);
            jtable.editCellAt(4, jtable.convertColumnIndexToView(1));
            JComboBox combo = (JComboBox) jtable.getEditorComponent();
            StringBuffer choices = new StringBuffer();
            for (int i = 0; i < combo.getItemCount(); i++)
                choices.append(combo.getItemAt(i)).append(';');
            assertEquals("(population);Death Star;Extra;Orbital Fort;Space Dock;Ultra Station;", choices.toString());
            dialog.dispose();
        });

        // The second dialog was never saved, so the model still holds only the Extra mapping from
        // the first one.
        Map mappings = model.getStarbaseMappings(1);
        assertEquals(1, mappings.size());
        assertEquals(5000, ((DataModel.StarbaseMapping) mappings.get("Extra")).getPop());
    }
}
