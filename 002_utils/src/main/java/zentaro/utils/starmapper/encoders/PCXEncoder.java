package zentaro.utils.starmapper.encoders;

import java.util.Properties;

import zentaro.utils.PCXWriter;

/**
 * <code>ImageEncoder</code> which outputs files in .PCX format
 */
public class PCXEncoder
extends ImageEncoder
{
	private String signature;
	/**
	 * This encoder takes no parameters, so the same empty array is returned on every call.
	 */
	private Parameter[] parameters = new Parameter[0];

	public void initialise(String file, Properties parameters)
			throws EncoderException
	{
		// Keeps only the base file name; the parameters are ignored.
		this.signature = file;
	}

	public void addImage(RawImage image, int number)
			throws EncoderException
	{
		try {
			// Writes each image to its own file at once, named "<signature> <number>.pcx", e.g. "map
			// 3.pcx".
			PCXWriter.putImage(image.getData(), image.getColorModel(), image.getWidth(), image.getHeight(), this.signature + " " + number + ".pcx");
		} catch (Exception ex) {
			// Any exception is wrapped, runtime ones included; only its toString() is kept.
			throw new EncoderException("Error while writing the output image: " + ex);
		}
	}
	
	public void close()
			throws EncoderException
	{
		// nop
	}
	
	public Parameter[] getParameters() {
		return this.parameters;
	}

}
