/*
 * Builds a four-planet map from tab-separated text, adds players and planet reports, draws a 640
 * by 480 indexed image and checks palette indices at chosen pixels and in text boxes. It also
 * round-trips Starmapper and ImageParameters through Java serialization. Further checks cover
 * line-numbered parse errors, strict and lenient owner handling, and the clip and size arithmetic
 * of ImageParameters.
 */
package zentaro.utils.starmapper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.ParseException;

import org.junit.Test;

import zentaro.utils.starmapper.encoders.RawImage;

public class StarmapperTest {

    static final String MAP = "#\tX\tY\tName\n"
        + "1\t0\t0\tNW\n"
        + "2\t1000\t800\tSE\n"
        + "3\t300\t400\tAlpha\n"
        + "4\t700\t400\tBeta\n";

    static StarsMap map() throws Exception {
        return Starmapper.parseMap(new StringReader(MAP), "test");
    }

    @Test
    public void drawMapPaintsAreasNamesAndLegend() throws Exception {
        StarsMap map = map();
        map.addPlayer(new Player("Red", Color.red), 1);
        map.addPlayer(new Player("Sun", Color.yellow), 2);
        Starmapper starmapper = new Starmapper(map);
        starmapper.addPla(Starmapper.parsePla(new StringReader("h\n"
            + "Alpha\tRed\t\t0\t500000\t\n"
            + "Beta\tSun\t\t0\t500000\t\n"), map, 2400));
        ImageParameters params = new ImageParameters();
        params.setBoolean("draw.names", true);

        RawImage image = starmapper.drawMap(2400, params);

        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        // Index 0 is background, 1 is the white used for planets, names on dark areas and the
        // year, and player n's colour sits at n + 1.
        byte[] d = image.getData();
        // Alpha sits at column 167, Beta at 390, both on row 240
        assertEquals(2, d[240 * 640 + 187]);
        // Points 20 columns or 40 rows away from a planet take its owner's index: 2 for Red, 3 for
        // Sun.
        assertEquals(2, d[200 * 640 + 167]);
        assertEquals(3, d[240 * 640 + 370]);
        assertEquals(3, d[280 * 640 + 390]);
        // Column 20 on row 20 stays background, while Alpha's own pixel is index 1.
        assertEquals(0, d[20 * 640 + 20]);
        assertEquals(1, d[240 * 640 + 167]);
        // names go two rows below their planets: white on red, black on the light yellow
        int h = new StarmapperSmallFont().getHeight();
        // Each name box is 40 columns wide, centred on the planet's column, and one small-font
        // line tall. On Sun's yellow area not one pixel may be index 1.
        assertTrue(count(d, 640, 167 - 20, 242, 167 + 20, 242 + h, 1) > 5);
        assertTrue(count(d, 640, 390 - 20, 242, 390 + 20, 242 + h, 0) > 5);
        assertEquals(0, count(d, 640, 390 - 20, 242, 390 + 20, 242 + h, 1));
        // legend: one row of text per player in its colour, the year in white at the bottom
        int big = new StarmapperBigFont().getHeight();
        // Legend boxes span columns 562 to 639, each one big-font line tall. The first line must
        // hold no index 3, so player 2's text stays on its own line.
        assertTrue(count(d, 640, 562, 0, 640, big, 2) > 5);
        assertEquals(0, count(d, 640, 562, 0, 640, big, 3));
        assertTrue(count(d, 640, 562, big, 640, 2 * big, 3) > 5);
        assertTrue(count(d, 640, 562, 480 - big, 640, 480, 1) > 20);
    }

    /**
     * Counts pixels equal to index in the half-open box x0..x1 by y0..y1 of a raster width columns
     * wide. The byte is widened with its sign, so only indices 0 to 127 can match.
     */
    private static int count(byte[] d, int width, int x0, int y0, int x1, int y1, int index) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (d[y * width + x] == index)
                    n++;
        return n;
    }

    @Test
    public void starmapperAndParametersSurviveSerialization() throws Exception {
        StarsMap map = map();
        map.addPlayer(new Player("Red", Color.red), 1);
        Starmapper starmapper = new Starmapper(map);
        starmapper.addPla(Starmapper.parsePla(new StringReader("h\nAlpha\tRed\t\t0\t500000\t\n"), map, 2400));
        ImageParameters params = new ImageParameters();
        params.setBoolean("draw.names", true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Both objects go through one stream and must be read back in the same order.
        out.writeObject(starmapper);
        out.writeObject(params);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Starmapper back = (Starmapper) in.readObject();
        ImageParameters backParams = (ImageParameters) in.readObject();

        assertTrue(backParams.getBoolean("draw.names"));
        // The restored pair must still draw: Red's area still reaches 20 columns right of Alpha.
        RawImage image = back.drawMap(2400, backParams);
        assertEquals(2, image.getData()[240 * 640 + 187]);
        // a transparent colour in the model, as RawImage's documentation allows
        byte[] c = {0, (byte) 255};
        // A two-entry model whose index 0 is transparent, on a 4 by 3 image, must still convert to
        // an AWT image of width 4.
        assertEquals(4, new RawImage(new IndexColorModel(8, 2, c, c, c, 0), 4, 3).getAwtImage().getWidth());
    }

    @Test
    public void strictParsePlaRefusesUnknownOwners() throws Exception {
        String report = "h\nAlpha\tRed\t\t0\t100\t\n";
        StarsMap map = map();
        try {
            // With true as the fourth argument, an owner not yet in the map is refused and the map
            // is left unchanged. With false the same report adds the player.
            Starmapper.parsePla(new StringReader(report), map, 2400, true);
            fail("strict parser added a player");
        } catch (IllegalArgumentException e) {
            assertNull(map.getPlayer("Red"));
        }
        Starmapper.parsePla(new StringReader(report), map, 2400, false);
        assertNotNull(map.getPlayer("Red"));
    }

    @Test
    public void parseMapReportsTheBadLine() throws Exception {
        try {
            Starmapper.parseMap(new StringReader("h\n1\t10\t20\tA\n2\t10\tabc\tB\n"), "bad");
            fail("bad coordinate accepted");
        } catch (ParseException e) {
            assertEquals(3, e.getErrorOffset());
        }
        try {
            Starmapper.parseMap(new StringReader("h\n1\t10\t20\n"), "short");
            fail("line without a name accepted");
        } catch (ParseException e) {
            assertEquals(2, e.getErrorOffset());
        }
    }

    @Test
    public void clipAndProportionalSizes() {
        ImageParameters p = new ImageParameters();
        java.awt.Rectangle r = new java.awt.Rectangle(10, 20, 100, 50);
        // Clip bounds are absolute: left 30, right 90, far y edge 60. MAP_BORDER keeps the
        // rectangle's own y of 20, giving 30, 20, 60 by 40.
        new ImageParameters.Clip(30, ImageParameters.Clip.MAP_BORDER, 90, 60).applyTo(r);
        assertEquals(new java.awt.Rectangle(30, 20, 60, 40), r);
        p.setInt("width", ImageParameters.MAP_SIZE);
        p.setInt("height", ImageParameters.MAP_SIZE);
        // MAP_SIZE takes the clipped rectangle's size, plus 80 columns in width only: 60 + 80 =
        // 140, and the height stays 40.
        assertEquals(140, p.calcWidth(r));
        assertEquals(40, p.calcHeight(r));
        p.setInt("width", ImageParameters.PROPORTIONAL);
        p.setInt("height", 80);
        // A PROPORTIONAL width scales the map to the height, 60 * 80 / 40 = 120, then adds the 80
        // columns: 200.
        assertEquals(60 * 80 / 40 + 80, p.calcWidth(r));
        p.setInt("width", 200);
        p.setInt("height", ImageParameters.PROPORTIONAL);
        // A PROPORTIONAL height uses the width left after the 80 columns: 40 * 120 / 60 = 80.
        assertEquals(40 * 120 / 60, p.calcHeight(r));
        try {
            // A width of 80 leaves no columns for the map, so it is refused and the earlier 200
            // stays.
            p.setInt("width", 80);
            fail("width without room for the map accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(200, p.getInt("width"));
        }
        // A boolean that was never set reads as false.
        assertFalse(p.getBoolean("draw.names"));
    }
}
