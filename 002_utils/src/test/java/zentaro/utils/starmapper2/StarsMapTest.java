/*
 * Exercises StarsMap's report reader column by column, and the values PlanetInfo derives from
 * population and from starbase mappings of AR players. It also covers merging an older report into
 * a newer one, with ages shifted by the year gap, and DefaultEncoderManager's lookup of encoder
 * classes by name.
 */
package zentaro.utils.starmapper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zentaro.utils.starmapper.encoders.PCXEncoder;
import zentaro.utils.starmapper2.encoders.DefaultEncoderManager;

public class StarsMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts one report line after a header line and hands it to map's inner DefaultStarsPlaReader,
     * returning what readPlanetInfo yields. allowNewPlayers decides whether an unknown owner is
     * added or refused.
     */
    private static PlanetInfo read(StarsMap map, String line, boolean allowNewPlayers) throws Exception {
        return map.new DefaultStarsPlaReader(new StringReader("header\n" + line + "\n"), allowNewPlayers).readPlanetInfo();
    }

    @Test
    public void readerColumns() throws Exception {
        StarsMap map = StarmapperTest.map();
        map.addPlayer(new Player("Red"), 1);

        // Columns are name, owner, starbase, report age and population. An empty owner or starbase
        // gives null, and an empty population gives 0.
        PlanetInfo info = read(map, "Alpha\t\t\t3\t\t", false);
        assertNull(info.owner);
        assertNull(info.sbase);
        assertEquals(3, info.reportAge);
        assertEquals(0, info.population);

        // Columns after the population are ignored.
        info = read(map, "Beta\tRed\tSpace Dock\t1\t2500\tmore\t", false);
        assertSame(map.getPlayer("Red"), info.owner);
        assertEquals("Space Dock", info.sbase);
        assertEquals(2500, info.population);

        try {
            read(map, "Nowhere\tRed\t\t0\t100\t", false);
            fail("unknown planet accepted");
        } catch (ParseException e) {
            assertEquals(2, e.getErrorOffset());
        }
        try {
            read(map, "Alpha\t\t\t\t100\t", false);
            fail("missing report age accepted");
        } catch (ParseException e) {
            assertEquals(2, e.getErrorOffset());
        }
        try {
            // Without allowNewPlayers an unknown owner throws IllegalArgumentException and nothing
            // is added.
            read(map, "Alpha\tBlue\t\t0\t100\t", false);
            fail("unknown owner accepted");
        } catch (IllegalArgumentException e) {
            assertNull(map.getPlayer("Blue"));
        }
        // With it, Blue is added and takes number 2, after Red's 1; getPlayerIndex counts from
        // zero.
        Player added = read(map, "Alpha\tBlue\t\t0\t100\t", true).owner;
        assertSame(map.getPlayer("Blue"), added);
        assertEquals(2, map.getPlayerIndex(map.getPlayer("Blue")) + 1);

        // a player already in the map keeps its number when added again
        map.removePlayer(1);
        // Re-adding returns Blue's existing 2 instead of filling the freed slot 1.
        assertEquals(2, map.addPlayer(added));
        assertNull(map.getPlayer(1));
    }

    @Test
    public void planetValues() {
        Planet p = new Planet("P", 1, 1);
        Player human = new Player("Human");
        // For a non-AR owner, 1000000 people give 275 and a Space Station raises it to 350. With
        // no owner the value is 0.
        assertEquals(350, new PlanetInfo(p, human, "Space Station", 0, 1000000).getValue());
        assertEquals(275, new PlanetInfo(p, human, null, 0, 1000000).getValue());
        assertEquals(0, new PlanetInfo(p, null, null, 0, 1000000).getValue());

        Player ar = new Player("Ar", true);
        // The second constructor argument marks Ar as AR, so its value comes from the starbase,
        // not the population column. Custom maps to Space Station, whose scaled population gives
        // 330000 * 300 / 1000000 + 50 = 149.
        ar.addStarbaseMapping("Custom", "Space Station");
        // 750000 scaled by 1320000 / 3000000 gives 330000
        assertEquals(330000 * 300 / 1000000 + 50, new PlanetInfo(p, ar, "Custom", 0, 0).getValue());
        // An unmapped starbase and no starbase at all both fall back to DEFAULT_AR_VALUE.
        assertEquals(PlanetInfo.DEFAULT_AR_VALUE, new PlanetInfo(p, ar, "Unknown", 0, 0).getValue());
        assertEquals(PlanetInfo.DEFAULT_AR_VALUE, new PlanetInfo(p, ar, null, 0, 0).getValue());
        // two starbases mapped to each other have no population
        ar.addStarbaseMapping("Loop", "Space Dock");
        ar.addStarbaseMapping("Space Dock", "Loop");
        assertEquals(PlanetInfo.DEFAULT_AR_VALUE, new PlanetInfo(p, ar, "Loop", 0, 0).getValue());
    }

    @Test
    public void mergeAgesOlderReports() throws Exception {
        StarsMap map = StarmapperTest.map();
        StarsMap.StarsPla older = Starmapper.parsePla(new StringReader("h\nAlpha\tRed\t\t1\t100\t\nBeta\tRed\t\t0\t100\t\nNW\tRed\t\t0\t100\t\n"), map, 2400);
        StarsMap.StarsPla newer = Starmapper.parsePla(new StringReader("h\nBeta\tRed\t\t3\t200\t\nNW\tRed\t\t1\t300\t\n"), map, 2402);

        // For each planet, mergeWith keeps whichever report is younger after adding the gap 2402 -
        // 2400 = 2 to the older one's ages. Planets present only in the older report are added.
        newer.mergeWith(older);

        int found = 0;
        for (Iterator it = newer.getAllPlanets(); it.hasNext(); found++) {
            PlanetInfo info = (PlanetInfo) it.next();
            if (info.planet.name.equals("Alpha")) {
                // Alpha exists only in the older report, aged 1 + 2 = 3.
                assertEquals(3, info.reportAge);
            } else if (info.planet.name.equals("NW")) {
                // aged by two years the older NW is older than the newer report's own
                assertEquals(300, info.population);
            } else {
                // the older report's Beta is two years fresher once aged: 0 + 2 < 3
                assertEquals(2, info.reportAge);
                assertEquals(100, info.population);
            }
        }
        // Each of Alpha, Beta and NW appears exactly once after the merge.
        assertEquals(3, found);
        try {
            older.mergeWith(newer);
            fail("a later report was merged into an earlier one");
        } catch (IllegalArgumentException e) {
            assertEquals("Can't merge with later reports", e.getMessage());
        }
    }

    @Test
    public void encoderManagerFindsEncodersByClassName() throws Exception {
        // Encoders are looked up by fully qualified class name. The folder given is an empty
        // temporary one, so the built-in PCXEncoder must still be found.
        DefaultEncoderManager manager = new DefaultEncoderManager(tmp.getRoot());
        assertEquals(PCXEncoder.class, manager.getEncoder("zentaro.utils.starmapper.encoders.PCXEncoder").getClass());
        try {
            // An unknown name and a class that is not an ImageEncoder both raise
            // IllegalArgumentException, each with its own message.
            manager.getEncoder("no.such.Encoder");
            fail("unknown encoder accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Encoder no.such.Encoder not found", e.getMessage());
        }
        try {
            manager.getEncoder("java.lang.String");
            fail("a class that is no encoder accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Encoder java.lang.String is not valid Starmapper ImageEncoder", e.getMessage());
        }
    }
}
