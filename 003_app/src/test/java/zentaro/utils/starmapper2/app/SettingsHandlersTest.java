/*
 * Covers DefaultSettingsHandler, which reads a game's INI file into a Settings object, and
 * CommandLineSettingsHandler, which reads switches. It also covers DefaultFileNamePattern, which
 * builds report file names from signature, year and player and parses them back. INI errors arrive
 * as ParseException and command-line errors as IllegalArgumentException, each checked by its exact
 * message.
 */
package zentaro.utils.starmapper2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Player;

public class SettingsHandlersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text as game.ini in the temporary folder, applies it through DefaultSettingsHandler
     * to a fresh Settings by its full .ini path, and returns that Settings.
     */
    private Settings ini(String text) throws Exception {
        StarmapperAppTest.write(tmp.getRoot(), "game.ini", text);
        Settings settings = new Settings();
        new DefaultSettingsHandler().applySettings(settings, new File(tmp.getRoot(), "game.ini").getPath());
        return settings;
    }

    @Test
    public void iniSettingsAreApplied() throws Exception {
        // A starbase value may be a number or another starbase's name, so Small=Big resolves to
        // Big's 1000000. Blue, having a starbases section, reads back as AR.
        Settings settings = ini(StarmapperAppTest.INI + "[game]\nmap=maps/x.MAP\n[settings]\noutsize=800 600\nclip=10 -1 -1 90\n"
            + "preserve=true\nencoder.quality=high\n[starbases.Blue]\nBig=1000000\nSmall=Big\n");
        Player blue = (Player) settings.getObject("player.2");
        assertTrue(blue.isAR());
        assertEquals(1000000, blue.getStarbaseMapping("Small"));
        // map.file is resolved against the INI's own folder.
        assertEquals(new File(tmp.getRoot(), "maps/x.MAP"), settings.getObject("map.file"));
        ImageParameters params = (ImageParameters) settings.getObject("image.parameters");
        assertEquals(800, params.getInt("width"));
        // outsize's first number is the width, and clip's fourth number becomes the Clip's north.
        assertEquals(90, ((ImageParameters.Clip) params.getObject("clip")).north);
        assertTrue(settings.getBoolean("preserve"));
        // encoder.quality is stored as quality in the encoder.properties Properties.
        assertEquals("high", ((java.util.Properties) settings.getObject("encoder.properties")).getProperty("quality"));
        // Only players listed in [players] exist.
        assertNull(settings.getObject("player.3"));

        // a signature without extension in a folder with a dot in its name
        File dotted = tmp.newFolder("saves.d");
        StarmapperAppTest.write(dotted, "game.ini", StarmapperAppTest.INI);
        settings = new Settings();
        // Given game with no extension, the handler still finds game.ini; the .d of the folder
        // must not count as an extension.
        new DefaultSettingsHandler().applySettings(settings, new File(dotted, "game").getPath());
        assertEquals("Blue", ((Player) settings.getObject("player.2")).name);
    }

    @Test
    public void iniErrors() throws Exception {
        // Each bad INI pairs with the message at the same index. player1 and player01 both mean
        // number 1, names must differ, 17 is out of range, a two-number colour is refused, and a
        // starbases section must name a known player.
        String[] bad = {
            "[players]\nplayer1=Red\nplayer01=Blue\n",
            "[players]\nplayer1=Red\nplayer2=Red\n",
            "[players]\nplayer17=Red\n",
            "[players]\nplayer1=Red\n[colors]\nplayer1=255 0\n",
            "[players]\nplayer1=Red\n[starbases.Nobody]\nBig=100\n",
        };
        String[] messages = {
            "INI: Duplicate player number in names: 1",
            "INI: Duplicate player name: Red",
            "INI: Invalid player number: player17",
            "INI: Invalid color format for player 1",
            "INI: Invalid player Nobody in starbases section",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                ini(bad[i]);
                fail("accepted: " + bad[i]);
            } catch (ParseException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void commandLineErrors() throws Exception {
        // Each list ends with a signature and maybe player numbers. The year message alone has no
        // CMD: prefix.
        String[][] bad = {
            {"-bogus", "game", "1"},
            {"-outsize", "wide", "10", "game", "1"},
            {"-year", "1999", "game", "1"},
            {"-names", "game"},
        };
        String[] messages = {
            "CMD: Unknown switch -bogus",
            "CMD: Invalid image size [wide]",
            "Invalid Stars! year",
            "CMD: player numbers not specified",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new CommandLineSettingsHandler(bad[i]).applySettings(new Settings(), "game");
                fail("accepted: " + bad[i][0]);
            } catch (IllegalArgumentException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void fileNamePattern() throws Exception {
        DefaultFileNamePattern pattern = new DefaultFileNamePattern();
        File home = tmp.getRoot();
        // The default pattern is signature, a space, year, then .p and the player number.
        assertEquals("game 2400.p3", pattern.applyPattern("game", 2400, 3));

        // GAME matches game regardless of case, and year and player are parsed out of the name.
        FileWrapper fw = pattern.parseFileName(home, new File(home, "GAME 2401.p12"), "game");
        assertEquals(2401, fw.year);
        assertEquals(12, fw.player);
        // A wrong extension, another signature, a two-digit year or a trailing suffix each give
        // null.
        assertNull(pattern.parseFileName(home, new File(home, "game 2401.pcx"), "game"));
        assertNull(pattern.parseFileName(home, new File(home, "other 2401.p1"), "game"));
        assertNull(pattern.parseFileName(home, new File(home, "game 24.p1"), "game"));
        assertNull(pattern.parseFileName(home, new File(home, "game 2401.p1.bak"), "game"));

        // Quoted text is literal, and s, Y and P stand for signature, year and player.
        DefaultFileNamePattern custom = new DefaultFileNamePattern("'expo-'s'-'Y'-'P");
        assertEquals("expo-sig-2001-1", custom.applyPattern("sig", 2001, 1));
        // This pattern, unlike the default one, compares the signature with its case, so SIG fails
        // against sig.
        assertNull(custom.parseFileName(home, new File(home, "expo-SIG-2001-1"), "sig"));
        try {
            // An unquoted space is no pattern letter and is refused; the message ends with that
            // space.
            new DefaultFileNamePattern("S Y");
            fail("unquoted space accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid pattern part:  ", e.getMessage());
        }
    }
}
