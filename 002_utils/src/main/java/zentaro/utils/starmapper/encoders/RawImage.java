package zentaro.utils.starmapper.encoders;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Class representing a bitmap. Bitmap is represented
 * as byte array of width x height size, one byte (color index) per pixel. Color model is determined through separate
 * <code>IndexColorModel</code> object.
 * Transparency is handled through setting a color in color model as transparent.
 *
 * @see java.awt.image.IndexColorModel
 */
public class RawImage {
	/**
	 * Row-major, one color index per pixel: pixel (x, y) is at y * w + x.
	 */
	private byte[] data;
	private int w, h;
	private IndexColorModel cm;

	/**
	 * Constructor for creating image with empty (all pixels set to color index 0) bitmap.
	 */
	public RawImage(IndexColorModel icm, int iw, int ih) {
		// New Java arrays are zero-filled, so every pixel starts at color index 0.
		this(new byte[iw*ih], icm, iw, ih);
	}

	/**
	 * Constructor for predefined bitmap
	 */
	public RawImage(byte[] data, IndexColorModel icm, int iw, int ih) {
		// Zero is rejected as well, so an image always has at least one pixel.
		if (iw < 1 || ih < 1) {
			throw new IllegalArgumentException("Negative image dimension: " + iw + " x " + ih);
		}
		if (data == null) {
			throw new IllegalArgumentException("Image data can't be null");
		}
		// The length must match exactly, e.g. a 4 x 3 image needs 12 bytes.
		if (data.length != iw * ih) {
			throw new IllegalArgumentException("Image data's length doesn't match with image size");
		}
		if (icm == null) {
			throw new IllegalArgumentException("Color model can't be null");
		}

		this.data = data;
		this.w = iw;
		this.h = ih;
		this.cm = icm;
	}

	/**
	 * Returns the width of image
	 */
	public int getWidth() {
		return this.w;
	}

	/**
	 * Returns the height of image
	 */
	public int getHeight() {
		return this.h;
	}

	/**
	 * Returns the color model
	 */
	public IndexColorModel getColorModel() {
		return this.cm;
	}

	/**
	 * Returns the image data
	 */
	public byte[] getData() {
		// Returns the stored array itself, so writes to it show in later producers and images.
		return this.data;
	}

	/**
	 * Returns the image producer for this object
	 */
	public ImageProducer getProducer() {
		// Offset 0 and scan size w: rows are packed with no padding between them.
		return new MemoryImageSource(this.w, this.h, this.cm, this.data, 0, this.w);
	}

	/**
	 * Returns this image in a form of a <code>BufferedImage</code>
	 */
	public BufferedImage getAwtImage() {
		DataBufferByte dbb = new DataBufferByte(this.data, this.data.length);
		// One band with pixel stride 1, scanline stride w and band offset 0, matching the packed
		// layout.
		SampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, this.w, this.h, 1, this.w, new int[] { 0 });
		WritableRaster raster = Raster.createWritableRaster(sm, dbb, null);

		// The raster wraps this object's array, so drawing on the returned image changes this
		// bitmap. An IndexColorModel is never premultiplied, so neither is the raster.
		return new BufferedImage(this.cm, raster, false, null);
	}

}
