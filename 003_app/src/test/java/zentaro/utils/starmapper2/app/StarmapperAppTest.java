/*
 * Sets up a game folder with writeGame, runs StarmapperApp through run, and checks the printed
 * output and the files left behind. PCX output is decoded by pixels and tallied by count. Tests
 * cover INI and XML settings, command-line switches, an encoder compiled and packed into a jar
 * during the test, and argument errors.
 */
package zentaro.utils.starmapper2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zentaro.utils.starmapper.encoders.ImageEncoder;

/**
 * Runs the command-line program in a child process, in a folder that holds a game's files.
 */
public class StarmapperAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two players with pure red and pure blue; callers append [game] or [settings] sections as
     * needed.
     */
    static final String INI = "[players]\nplayer1=Red\nplayer2=Blue\n\n[colors]\nplayer1=255 0 0\nplayer2=0 0 255\n";

    /**
     * Writes game.MAP and reports for players 1 and 2 in years 2400 and 2401, tab-separated and
     * each under one header line; Blue's second report also owns SE.
     */
    static File writeGame(File dir) throws IOException {
        write(dir, "game.MAP", "#\tX\tY\tName\n1\t0\t0\tNW\n2\t1000\t800\tSE\n3\t300\t400\tAlpha\n4\t700\t400\tBeta\n");
        write(dir, "game 2400.p1", "Planet\tOwner\tStarbase\tAge\tPopulation\nAlpha\tRed\t\t0\t500000\t\n");
        write(dir, "game 2400.p2", "h\nBeta\tBlue\tSpace Dock\t0\t300000\t\n");
        write(dir, "game 2401.p1", "h\nAlpha\tRed\t\t0\t600000\t\n");
        write(dir, "game 2401.p2", "h\nBeta\tBlue\tSpace Dock\t0\t400000\t\nSE\tBlue\t\t0\t1000\t\n");
        return dir;
    }

    /**
     * Writes text as UTF-8, replacing any file of that name.
     */
    static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Starts the running JVM's java binary with this java.class.path, so the child sees the app
     * and test classes. dir becomes its working directory, and stderr is merged into the returned
     * output.
     */
    private String run(File dir, String[] args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = StarmapperApp.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // All output is read before waitFor, so a full pipe cannot stall the child.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        p.waitFor();
        return out.toString("UTF-8");
    }

    /** Decodes a PCX written by PCXWriter: {width, height} and the palette indices. */
    static byte[] pixels(File pcx, int[] size) throws IOException {
        byte[] d = Files.readAllBytes(pcx.toPath());
        // Width and height are the stored little-endian maximum coordinates plus one.
        size[0] = (d[8] & 0xFF | (d[9] & 0xFF) << 8) + 1;
        size[1] = (d[10] & 0xFF | (d[11] & 0xFF) << 8) + 1;
        byte[] px = new byte[size[0] * size[1]];
        // Decoding starts after the 128-byte header. A byte with both top bits set gives a count
        // in its low six bits for the following byte, so 0xC3, 2 yields 2, 2, 2; any other byte is
        // one pixel. Rows are read back to back with no padding.
        for (int i = 128, n = 0; n < px.length; i++) {
            int b = d[i] & 0xFF;
            int count = 1;
            if ((b & 0xC0) == 0xC0) {
                count = b & 0x3F;
                b = d[++i] & 0xFF;
            }
            while (count-- > 0)
                px[n++] = (byte) b;
        }
        return px;
    }

    /**
     * The byte is widened with its sign, so only indices 0 to 127 can match.
     */
    private static int count(byte[] px, int index) {
        int n = 0;
        for (int i = 0; i < px.length; i++)
            if (px[i] == index)
                n++;
        return n;
    }

    private void assertYearImage(File dir, int year) throws IOException {
        File pcx = new File(dir, "game " + year + ".pcx");
        assertTrue(pcx.getName(), pcx.isFile());
        byte[] d = Files.readAllBytes(pcx.toPath());
        // The palette is the last 768 bytes, with the 0x0C marker just before it.
        int pal = d.length - 768;
        assertEquals(0x0C, d[pal - 1]);
        // palette entries 2 and 3 hold the colours of players 1 and 2
        assertEquals((byte) 255, d[pal + 6]);
        assertEquals(0, d[pal + 7]);
        assertEquals((byte) 255, d[pal + 11]);
        byte[] px = pixels(pcx, new int[2]);
        // More than 1000 pixels of each index show that both players' areas were drawn.
        assertTrue(count(px, 2) > 1000);
        assertTrue(count(px, 3) > 1000);
    }

    @Test
    public void drawsEveryYearWithIniSettings() throws Exception {
        File dir = writeGame(tmp.getRoot());
        // names=true under [settings] turns on planet names. Signature game with players 1 and 2
        // must yield an image for each report year.
        write(dir, "game.ini", INI + "\n[settings]\nnames=true\n");

        String out = run(dir, new String[] {"game", "1", "2"});

        assertTrue(out, out.contains("Done!"));
        assertYearImage(dir, 2400);
        assertYearImage(dir, 2401);
    }

    @Test
    public void drawsEveryYearWithXmlSettings() throws Exception {
        File dir = writeGame(tmp.getRoot());
        // XML settings give each player an rgb colour and point map-file at game.MAP; the app is
        // then passed game.xml instead of the bare signature.
        write(dir, "game.xml", "<starmapper-init><players>"
            + "<player number=\"1\"><name>Red</name><color space=\"rgb\"><component name=\"red\">255</component>"
            + "<component name=\"green\">0</component><component name=\"blue\">0</component></color></player>"
            + "<player number=\"2\"><name>Blue</name><color space=\"rgb\"><component name=\"red\">0</component>"
            + "<component name=\"green\">0</component><component name=\"blue\">255</component></color></player>"
            + "</players><game><map-file>game.MAP</map-file></game></starmapper-init>");

        String out = run(dir, new String[] {"game.xml", "1", "2"});

        // The app prints each player's name and colour components.
        assertTrue(out, out.contains("Player2: Blue; color: r=0, g=0, b=255"));
        assertYearImage(dir, 2400);
        assertYearImage(dir, 2401);
    }

    @Test
    public void switchesChooseTheYearAndTheSize() throws Exception {
        File dir = writeGame(tmp.getRoot());
        write(dir, "game.ini", INI);

        // -year restricts output to 2400, -outsize sets 300 by 200 and -names turns on names; all
        // switches precede the signature.
        String out = run(dir, new String[] {"-year", "2400", "-outsize", "300", "200", "-names", "game", "1", "2"});

        assertTrue(out, out.contains("Done!"));
        assertFalse(new File(dir, "game 2401.pcx").exists());
        int[] size = new int[2];
        pixels(new File(dir, "game 2400.pcx"), size);
        assertEquals(300, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void loadsEncodersFromTheEncodersFolder() throws Exception {
        // The game folder and the encoder sources are kept apart, so the compiled class is
        // reachable only through the jar.
        File dir = writeGame(tmp.newFolder("game"));
        write(dir, "game.ini", INI);
        File src = tmp.newFolder("enc");
        write(src, "SizeEncoder.java", "package enc;\n"
            + "import java.io.*;\nimport java.util.Properties;\nimport zentaro.utils.starmapper.encoders.*;\n"
            + "public class SizeEncoder extends ImageEncoder {\n"
            + "  private String file; private Properties props;\n"
            + "  public void initialise(String file, Properties props) { this.file = file; this.props = props; }\n"
            + "  public void addImage(RawImage image, int year) throws EncoderException {\n"
            + "    try (Writer w = new FileWriter(file + \" \" + year + \".\" + props.getProperty(\"ext\"))) {\n"
            + "      w.write(image.getWidth() + \"x\" + image.getHeight());\n"
            + "    } catch (IOException e) { throw new EncoderException(e.toString()); }\n"
            + "  }\n"
            + "  public void close() { }\n"
            + "  public Parameter[] getParameters() { return new Parameter[0]; }\n"
            + "}\n");
        // Compiles against the folder or jar that holds ImageEncoder, located through its code
        // source; the compiler returns 0 on success.
        String lib = new File(ImageEncoder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", lib, "-d", src.getPath(), new File(src, "SizeEncoder.java").getPath()));
        new File(dir, "encoders").mkdir();
        // The jar goes into encoders inside the game folder, and its entry path must match the
        // class's package enc.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "encoders/size.jar")))) {
            jar.putNextEntry(new ZipEntry("enc/SizeEncoder.class"));
            jar.write(Files.readAllBytes(new File(src, "enc/SizeEncoder.class").toPath()));
        }

        // -encoder selects the class by name and -encparam puts ext=size into its Properties, so
        // each image's size is written to a file named signature, year and .size.
        String out = run(dir, new String[] {"-encoder", "enc.SizeEncoder", "-encparam", "ext", "size", "game", "1", "2"});

        assertTrue(out, out.contains("Done!"));
        // Images are 640 by 480 by default, and no PCX appears because the chosen encoder replaces
        // it.
        assertEquals("640x480", new String(Files.readAllBytes(new File(dir, "game 2401.size").toPath()), "UTF-8"));
        assertFalse(new File(dir, "game 2400.pcx").exists());
    }

    @Test
    public void badArgumentsAreReported() throws Exception {
        File dir = tmp.getRoot();
        // No arguments, or a signature without players, print usage. Player 0 is refused, and in a
        // folder without settings the error names game.ini.
        assertTrue(run(dir, new String[0]).contains("Usage:"));
        assertTrue(run(dir, new String[] {"-names", "game"}).contains("Usage:"));
        assertTrue(run(dir, new String[] {"game", "0"}).contains("CMD: Invalid player number: 0"));
        String out = run(dir, new String[] {"game", "1"});
        assertTrue(out, out.contains("Error occured in StarmapperApp") && out.contains("game.ini"));
    }
}
