package zentaro.utils.starmapper2.encoders;

import zentaro.utils.starmapper.encoders.ImageEncoder;

/**
 * Implementations report every failure to supply an encoder as IllegalArgumentException.
 */
public interface EncoderManager {
    /**
     * Returns instance of ImageEncoder by type.
     * @throws IllegalArgumentException if encoder cannot be retrieved - unknown type, encoder problem etc.
     */
    public ImageEncoder getEncoder(String type);
}
