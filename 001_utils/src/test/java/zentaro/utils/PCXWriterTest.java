/*
 * Writes a 5 by 2 indexed image with PCXWriter.putImage into a temporary folder, then reads the
 * file back and checks the header, the run-length coded rows, the 0x0C marker and the palette at
 * their byte offsets.
 */
package zentaro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCXWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesHeaderRunsAndPalette() throws Exception {
        byte[] reds = new byte[256];
        byte[] greens = new byte[256];
        byte[] blues = new byte[256];
        reds[1] = (byte) 255;
        greens[2] = (byte) 128;
        blues[0xC5] = 7;
        IndexColorModel cm = new IndexColorModel(8, 256, reds, greens, blues);
        // 5 x 2: a run of three, a lone value >= 0xC0, a lone small value; then a full row run
        byte[] pixels = { 2, 2, 2, (byte) 0xC5, 1,   0, 0, 0, 0, 0 };
        File out = new File(tmp.getRoot(), "t.pcx");

        PCXWriter.putImage(pixels, cm, 5, 2, out.getPath());

        byte[] d = Files.readAllBytes(out.toPath());
        // 128 header bytes, 7 bytes of runs, one marker byte and 256 RGB triples make 904.
        assertEquals(128 + 7 + 1 + 768, d.length);
        // Bytes 8 to 11 hold width minus one and height minus one, low byte first.
        assertArrayEquals(new byte[] { 10, 5, 1, 8, 0, 0, 0, 0, 4, 0, 1, 0 }, slice(d, 0, 12));
        assertEquals(1, d[65]);   // one plane
        assertEquals(5, d[66]);   // bytes per line
        assertEquals(0, d[67]);
        // The three 2s give 0xC3, 2. The lone 0xC5 still needs a 0xC1 count byte because its top
        // two bits are set. 1 stays bare, and row two's five zeros give 0xC5, 0.
        assertArrayEquals(new byte[] { (byte) 0xC3, 2, (byte) 0xC1, (byte) 0xC5, 1, (byte) 0xC5, 0 },
            slice(d, 128, 7));
        assertEquals(0x0C, d[135]);
        int pal = 136;
        assertEquals((byte) 255, d[pal + 3]);
        assertEquals((byte) 128, d[pal + 2 * 3 + 1]);
        assertEquals(7, d[pal + 0xC5 * 3 + 2]);
    }

    private static byte[] slice(byte[] d, int from, int length) {
        byte[] r = new byte[length];
        System.arraycopy(d, from, r, 0, length);
        return r;
    }
}
