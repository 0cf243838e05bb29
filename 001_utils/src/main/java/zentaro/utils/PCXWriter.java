package zentaro.utils;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Simple methods for writing images in PCX file format. Supports both
 * 8-bit palette images and 24-bit images stored as three planes.</p>
 *
 * <p>Currently only supports writing images to files.</p>
 */
public class PCXWriter
{

    /**
     * <p>Writes information about planes of the source image to a stream as
     * compressed PCX planes. <code>pix</code> array <b>MUST</b> contain data in
     * java <code>int</code> format, that is (palette index,red,green,blue) packed
     * into four bytes of an integer.</p>
     *
     * @param out where to write data to
     * @param pix source image as packed in java <code>int</code> array
     * @param w width (row width)
     * @param h height
     * @param planec the number of planes (1 or 3)
     * @throws IOException if anything breaks
     */
    private static final void encodePlanes(OutputStream out, int pix[], int w, int h, int planec)
        throws IOException
    {
            // Rows are encoded one after another; xw is the offset of row y in pix, that is y * w.
            for (int y = 0, xw = 0; y < h; y++, xw += w)
            {
                // Each row is written once per plane. With three planes sh steps 16, 8, 0 to take
                // red, green and blue; with one plane sh is 24 to take the palette index putImage
                // stored in the top byte. For pixel 0x05FF8040 one plane gives 0x05, three planes
                // give 0xFF, 0x80, 0x40.
                for (int plane = planec, sh = planec == 3 ? 16 : 24, x = 0; plane > 0; plane --, sh -= 8, x = 0)
                {
                    // plane encode
                    for (int x2,cl,cc; x < w; x++)
                    {
                        cl = pix[xw+x] >> sh & 0xFF;
                        x2 = x + 1;
                        cc = 1; // Same color count
                        // A run stops at the end of the row, at a colour change, or at 63 pixels,
                        // because the count must fit in the low six bits of the count byte.
                        while (x2 < w && cl == (pix[xw+x2] >> sh & 0xFF) && cc < 0x3F)
                        {
                            x2++;
                            cc++;
                        }

                        // A lone value whose two top bits are set would be read back as a count
                        // byte, so it goes out as a run of one: 0xC5 becomes 0xC1 0xC5.
                        if (cc == 1 && ((cl & 0xC0) != 0xC0))
                            out.write(cl); // single byte index
                        else
                        {
                            // Count byte with both top bits set and the run length below them: a
                            // run of 10 is written as 0xCA.
                            out.write(0xC0 | cc); // byte count and index
                            out.write(cl);
                        }

                        x = x2 - 1; // next loop will start with x2 anyway
                    } // plane encode/
                } // next plane for x loop
            } // scan for y loop
    }

    /**
     * <p>Works like {@link #encodePlanes}, but works with data of the <b>byte
     * </b> type in java - every byte in <code>pix</code> specifies a color from
     * the palette and nothing more. see {@link #writePcx} for details</p>
     *
     * @param out where to write data to
     * @param pix source image as array of palette entries
     * @param w width (row width)
     * @param h height
     * @throws IOException if anything breaks
     */
    private static final void encodeBytes(OutputStream out, byte pix[], int w, int h, int planec)
        throws IOException
    {
        for (int y = 0, xw = 0; y < h; y++, xw += w)
        {
            for (int x = 0, x2, cl, cc; x < w; x++)
            {
                // cl is sign-extended, so indexes 128..255 are negative here; the comparisons
                // below and write(), which keeps only the low eight bits, still give the same
                // bytes as the unsigned value would.
                cl = pix[xw+x];
                x2 = x + 1;
                cc = 1; // Same color count
                // Same run limits as in encodePlanes: row end, a different index, or 63 pixels.
                while (x2 < w && cl == pix[xw+x2] && cc < 0x3F)
                {
                    x2++;
                    cc++;
                }

                // Indexes 192..255 always take the two-byte form, even when alone.
                if (cc == 1 && ((cl & 0xC0) != 0xC0))
                    out.write(cl); // single byte index
                else
                {
                    out.write(0xC0 | cc); // byte count and index
                    out.write(cl);
                }

                x = x2 - 1; // next loop will start with x2 anyway
            } // scan for x loop
        } // scan for y loop
    }

    /**
     * <p>Loads an image from Image object, parses it and writes the
     * resulting PCX.</p>
     *
     * @param img Image to be loaded
     * @param out output file
     * @throws IOException if anything breaks
     * @throws InterruptedException if pixel grabbing (loading from producer)
     *   was interrupted
     * @see #putImage(Object, ColorModel, int, int, String)
     * @see java.awt.image.PixelGrabber
     */
    public static void putImage(Image img, String out) throws IOException,InterruptedException
    {
        // Grabbing blocks until all pixels have arrived or the thread is interrupted.
        putImage(img.getSource(), out);
    }

    /**
     * <p>Loads an image from ImageProducer object, parses it and writes the
     * resulting PCX.</p>
     *
     * @param img ImageProducer to be loaded
     * @param out output file
     * @throws IOException if anything breaks
     * @throws InterruptedException if pixel grabbing (loading from producer)
     *   was interrupted
     * @see #putImage(Object, ColorModel, int, int, String)
     * @see java.awt.image.PixelGrabber
     */
    public static void putImage(ImageProducer img, String out) throws IOException,InterruptedException
    {
        // create a PixelGrabber and load image from it
        PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, null, 0, -1);
        // fetch the data
        if (!pg.grabPixels())
            throw new java.io.IOException("Error while reading image");
        // get image data
        Object pix = pg.getPixels();
        // Width and height of -1 in the grabber mean the whole image, so the real size is only
        // known after grabPixels.
        int imgw = pg.getWidth();
        int imgh = pg.getHeight();
        // With forceRGB false the grabber may hand back either a byte[] with its own colour model
        // or an int[]; the next overload handles both, and a byte[] whose model is not indexed is
        // rejected there.
        putImage(pix, pg.getColorModel(), imgw, imgh, out);
    }

    /**
     * <p>Writes image data from <code>pix</code> to a PCX file. This method takes
     * pixel data in <code>Object pix</code>, that is in java arrays of integers
     * or bytes. If <code>pix</code> is an <code>int[]</code> array it will be
     * encoded as 1 or 3 planes, depending only on amount of different colors on
     * the image. If <code>pix</code> is a <code>byte[]</code> array, it will be
     * encoded as 8-bit palette indexes, with the palette taken from
     * <code>palCM</code>. See {@link #putImage(ImageProducer,
     * String)} to find out how to use it.</p>
     *
     * @param pix 'image', int[] or byte[] array
     * @param palCM palette color model if <code>pix</code> is a <code>byte[]
     *   </code> array, ignored if it's an <code>int[]</code>
     * @param imgw width of image
     * @param imgh height of image
     * @param to output file
     * @throws IOException if writing the file breaks
     * @throws IllegalArgumentException if there is an error with the object refered
     *   by <code>pix</code> variable or <code>palCM</code> is not of an appropriate
     *   type.
     */
    public static void putImage(Object pix, ColorModel palCM, int imgw, int imgh, String to)
        throws IOException,InterruptedException
    {
        // palette
        byte pal[][] = new byte[3][256];
        // scan the image for different colors and quantize it while at it

        // palette color count
        int cc = 0;
        // info about the pixel matrix we're saving
        int vl1 = 8, // value length
            npl = 1; // number of planes

        // The int[] path overwrites the caller's array: the alpha byte of each pixel is replaced
        // by its palette index. Known colours are searched linearly, up to 256 comparisons per
        // pixel.
        if (pix instanceof int[])
        {
            // point to the integer array properly
            int pixi[] = (int[])pix;
            // check if pixel array has proper length
            if (pixi.length != imgw * imgh)
                throw new IllegalArgumentException("pix.length must be equal to w * h");

            // scan data for for colors
            for (int i = 0, j; i < pixi.length && cc <= 256; i++)
            {
                // search the palette for this color (when it's not found,
                // this for ends with j == cc)
                for (j = 0; j < cc && (((pal[0][j]&0xFF)<<16) | ((pal[1][j]&0xFF)<<8) | (pal[2][j]&0xFF)) != (pixi[i]&0xFFFFFF); j++);

                // set pixel to palette index we've just found
                // (stored in the top byte in place of alpha)
                pixi[i] &= 0xFFFFFF;
                // When the colour is new, j equals cc, the index it is about to receive.
                pixi[i] |= j << 24;

                // if j==cc it means it was not in the palette and it has to be added
                if (j == cc)
                {
                    // if we have maxed the palette, we have to switch to plane mode
                    if (cc == 256)
                    {
                        // A 257th colour switches to three 8-bit planes. Pixels after this one
                        // keep their alpha byte, which does not matter because the three-plane
                        // encoder reads only the low 24 bits.
                        npl = 3;
                        break;
                    }
                    // else, we add this color
                    pal[0][cc] = (byte)((pixi[i]>>16)&0xFF);
                    pal[1][cc] = (byte)((pixi[i]>> 8)&0xFF);
                    pal[2][cc] = (byte)((pixi[i]    )&0xFF);
                    cc ++;
                } // if index == count
            } // foreach pixel
        }
        else if (pix instanceof byte[])
        {
            // cast the pix to byte[]
            byte pixb[] = (byte[])pix;
            // check if the array is of the right length
            if (pixb.length != imgw * imgh)
                throw new IllegalArgumentException("pix.length must be equal to w * h");
            // check if we know where to read the color palette
            if (!(palCM instanceof IndexColorModel))
                throw new IllegalArgumentException("8-bit color model not indexed??");
            // get the palette contents
            IndexColorModel icm = (IndexColorModel)palCM;
            // fill in the palette array
            icm.getReds(pal[0]);
            // Palette entries beyond the model's map size stay zero.
            icm.getGreens(pal[1]);
            icm.getBlues(pal[2]);
        }
        else
        {
            // Any other type fails before the output file is created.
            throw new IllegalArgumentException("Image data must be int[] or byte[]");
        }

        // output file variable
        FilterOutputStream fout = null;

        // fout stays null if the file cannot be opened, hence the check in finally.
        try // to open the file and write data
        {
            fout = new BufferedOutputStream(new FileOutputStream(to));
            // write out the file
            writePcx(pix, pal, imgw, imgh, (byte)vl1, (byte)npl, imgw, fout);
        }
        finally // finally close the file
        {
            // sometimes we don't have file opened
            if (fout != null)
                fout.close();
        }
    }

    /**
     * <p>Writes a PCX file to the outStream. See {@link #putImage(Object,
     * ColorModel, int, int, String)} for details.</p>
     *
     * @param pixb 'image' (<code>int[]</code> or <code>byte[]</code> array), matrix to put into the file
     * @param pal palette data, a 3-height, 256-width array of
     *   red, green and blue components of the colors.
     * @param width width (pixel row width) of <code>pixb</code>
     * @param height height of <code>pixb</code>
     * @param vallen number of bits alotted for each pixel
     * @param colorPlanes number of color planes (1 or 3)
     * @param bylen length of a byte line in a <b>plane</b> - see the pcx
     *   specification for an explanation
     * @param outStream stream to write the PCX file to
     * @throws IOException if anything fails
     */
    private static final void writePcx(Object pixb, byte pal[][],
            int width, int height,
            byte vallen, byte colorPlanes,
            int bylen, OutputStream outStream)
        throws IOException
    {
        // write the PCX header
        outStream.write(10);    // PCX magic number
        outStream.write(5);     // version number for PCX with palette
        outStream.write(1);     // flags for run-length encoding
        // Bits per pixel per plane; putImage always passes 8.
        outStream.write(vallen);// number of bits alotted for each pixel
        // Multi-byte header fields are 16-bit values, low byte first.
        outStream.write(0);     // window coords xmin ymin must be zero...
        outStream.write(0);
        outStream.write(0);
        outStream.write(0);
        // xmax is width - 1: a width of 640 gives 639, written 0x7F 0x02.
        outStream.write((width - 1)&0xFF);  // image is width by height so window
        outStream.write(((width - 1)>>8)&0xFF); // coords xmax and ymax are this
        outStream.write((height - 1)&0xFF);
        outStream.write(((height - 1)>>8)&0xFF);
        // 300 dpi is 0x012C, written 0x2C 0x01, for both axes.
        outStream.write(300&0xFF);  // resolution in dpi: 300
        outStream.write(300>>8&0xFF);
        outStream.write(300&0xFF);
        outStream.write(300>>8&0xFF);
        // 16-color header palette, only for up to 4bpp
        if (vallen <= 4)
        {
            // Only reached for vallen of 4 or less, which putImage never passes, so its files
            // carry 48 zero bytes here.
            for (byte b = 0; b < 16; b++)
            {
                outStream.write(pal[0][b]);
                outStream.write(pal[1][b]);
                outStream.write(pal[2][b]);
            }
        }
        else outStream.write(new byte[48]);
        outStream.write((byte)0);   // blank byte
        outStream.write(colorPlanes);// number of color planes
        // With 8 bits per pixel a plane row takes one byte per pixel, so putImage passes the
        // width.
        outStream.write(bylen&0xFF);// bytes/line
        outStream.write(bylen>>8&0xFF);
        // The header totals 128 bytes: 4 + 8 + 4 + 48 + 1 + 1 + 2 + 60.
        outStream.write(new byte[60]); // filler for paletteinfo ($44) to nextline ($80)

        // Now we write the image into the file
        if (pixb instanceof int[])
            encodePlanes(outStream, (int[])pixb, width, height, colorPlanes);
        else
            encodeBytes(outStream, (byte[])pixb, width, height, colorPlanes);

        // extended palette, if 8bpp
        if (vallen > 4 && colorPlanes != 3)
        {
            // palette marker ($0c)
            outStream.write(0xC);
            // The trailing palette is always all 256 entries, 768 bytes after the 0x0C marker;
            // unused entries are zero.
            for (int b = 0; b < 256; b++)
            {
                outStream.write(pal[0][b]);
                outStream.write(pal[1][b]);
                outStream.write(pal[2][b]);
            }
        } // bpp>4

        // don't forget to close the file :)
        outStream.close();
    } // writePcx()

} // class PCXWriter
