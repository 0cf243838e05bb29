/*
 * Tests the settings models and their helpers without a display. INI and XML models must write a
 * file and read the same values back, and DataModel.convert must carry every setting between model
 * types. StarbaseMappingSorter must order mappings by chain and report loops or dangling targets,
 * and NumericJTextField's document must refuse non-numeric edits. fill and check share one fixed
 * set of values, so each round trip is fill, save or convert, load, check.
 */
package zentaro.utils.starmapper2.guiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zentaro.utils.starmapper2.guiapp.DataModel.StarbaseMapping;

public class DataModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Player 4 gets one mapping by population and one pointing at another name. Player 1 stays
     * unnamed and drawUninhabited stays unset, so check can see that nulls come back as null.
     */
    private static void fill(DataModel m) {
        m.setMapFile("maps/game.MAP");
        m.setPlaDirectory("pla");
        m.setPlayerName(0, "Red");
        m.setPlayerColor(0, new Color(10, 20, 30));
        m.setPlayerName(4, "Ar");
        m.setPlayerAR(4, true);
        m.setStarbaseMapping(4, new StarbaseMapping("Big", 900000));
        m.setStarbaseMapping(4, new StarbaseMapping("Bigger", "Big"));
        m.setImageWidth(Integer.valueOf(800));
        m.setClipNorth(Integer.valueOf(500));
        m.setDrawNames(Boolean.TRUE);
        m.setPreserve(Boolean.FALSE);
    }

    private static void check(DataModel m) {
        assertEquals("maps/game.MAP", m.getMapFile());
        // The signature is expected to be the map file's base name: "maps/game.MAP" gives "game".
        assertEquals("game", m.getSignature());
        assertEquals("pla", m.getPlaDirectory());
        assertEquals("Red", m.getPlayerName(0));
        assertEquals(new Color(10, 20, 30), m.getPlayerColor(0));
        assertNull(m.getPlayerName(1));
        assertFalse(m.isPlayerAR(0));
        assertTrue(m.isPlayerAR(4));
        assertEquals(900000, m.getStarbaseMapping(4, "Big").getPop());
        assertEquals("Big", ((StarbaseMapping) m.getStarbaseMappings(4).get("Bigger")).getMappedName());
        assertEquals(Integer.valueOf(800), m.getImageWidth());
        assertEquals(Integer.valueOf(500), m.getClipNorth());
        assertEquals(Boolean.TRUE, m.isDrawNames());
        assertEquals(Boolean.FALSE, m.isPreserve());
        assertNull(m.isDrawUninhabited());
    }

    @Test
    public void iniModelWritesAndReadsBack() throws Exception {
        // A null source gives a fresh model with no file behind it, which saveData then writes to
        // a path.
        IniDataModel m = new IniDataModel(null);
        fill(m);
        String file = new File(tmp.getRoot(), "s.ini").getPath();
        m.saveData(file);
        IniDataModel back = new IniDataModel(file);
        check(back);
        // the clip is one INI key: unset sides read back as the map border
        assertEquals(Integer.valueOf(-1), back.getClipWest());
    }

    @Test
    public void xmlModelWritesAndReadsBack() throws Exception {
        XmlDataModel m = new XmlDataModel(null);
        fill(m);
        String file = new File(tmp.getRoot(), "s.xml").getPath();
        m.saveData(file);
        XmlDataModel back = new XmlDataModel(file);
        check(back);
    }

    @Test
    public void convertCopiesEverySetting() throws Exception {
        NullSourceDataModel source = new NullSourceDataModel();
        fill(source);
        XmlDataModel xml = new XmlDataModel(null);
        // Two hops, NullSource to XML and then XML to INI, with a full check after each, so a
        // setting lost on either hop fails the test.
        DataModel.convert(source, xml);
        check(xml);
        IniDataModel ini = new IniDataModel(null);
        DataModel.convert(xml, ini);
        check(ini);
    }

    private static String sort(StarbaseMapping[] user, List sorted) {
        // Starting from INITIAL_MAPPINGS lets user mappings target built-in names such as Space
        // Dock. The helper returns the sorter's message, which is null on success, and leaves the
        // order in sorted.
        Map all = new HashMap(DataModel.INITIAL_MAPPINGS);
        for (int i = 0; i < user.length; i++)
            all.put(user[i].getName(), user[i]);
        sorted.addAll(Arrays.asList(user));
        return StarbaseMappingSorter.sort(all, sorted);
    }

    @Test
    public void starbaseMappingsSortByChainDepth() {
        List sorted = new ArrayList();
        assertNull(sort(new StarbaseMapping[] {
            new StarbaseMapping("C", "B"), new StarbaseMapping("B", "A"),
            new StarbaseMapping("Z", "Space Dock"), new StarbaseMapping("A", 100)}, sorted));
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < sorted.size(); i++)
            names.append(((StarbaseMapping) sorted.get(i)).getName());
        // A is population-based and comes first. B (to A) and Z (to the built-in Space Dock) are
        // one step away and keep their input order. C, two steps from A, comes last.
        assertEquals("ABZC", names.toString());

        assertEquals("Circular mappings", sort(new StarbaseMapping[] {
            new StarbaseMapping("A", "B"), new StarbaseMapping("B", "A")}, new ArrayList()));
        // A is not in the B and C loop but leads into it, and still gets the circular error.
        assertEquals("Circular mappings", sort(new StarbaseMapping[] {
            new StarbaseMapping("B", "C"), new StarbaseMapping("A", "B"), new StarbaseMapping("C", "B")}, new ArrayList()));
        assertEquals("Incomplete mappings", sort(new StarbaseMapping[] {
            new StarbaseMapping("A", 5), new StarbaseMapping("B", "Missing")}, new ArrayList()));
    }

    @Test
    public void numericFieldsTakeOnlyNumbers() throws Exception {
        Document positive = new NumericJTextField().getDocument();
        // A lone 0 is refused, like the x, so the text stays empty. Later, deleting the 1 of "10"
        // is refused too, as it would leave 0.
        positive.insertString(0, "0", null);
        positive.insertString(0, "x", null);
        assertEquals("", positive.getText(0, positive.getLength()));
        positive.insertString(0, "10", null);
        positive.insertString(2, "a", null);
        positive.remove(0, 1);
        assertEquals("10", positive.getText(0, positive.getLength()));

        Document all = new NumericJTextField(true).getDocument();
        // With the signed flag a lone "-" is accepted, and a digit may follow it. A second minus
        // after the digit is refused.
        all.insertString(0, "-", null);
        all.insertString(1, "1", null);
        assertEquals("-1", all.getText(0, all.getLength()));
        all.insertString(2, "-", null);
        assertEquals("-1", all.getText(0, all.getLength()));
    }
}
