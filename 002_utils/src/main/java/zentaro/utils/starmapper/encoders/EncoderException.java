package zentaro.utils.starmapper.encoders;

/**
 * Exception thrown by {@link ImageEncoder}.
 */
public class EncoderException
extends Exception
{
	/**
	 * Without a message, getMessage() returns null.
	 */
	public EncoderException() {

	}

	public EncoderException(String message) {
		super(message);
	}

}
