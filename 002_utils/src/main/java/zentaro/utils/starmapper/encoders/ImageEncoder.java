package zentaro.utils.starmapper.encoders;

import java.util.Properties;

/**
 * Abstract class for image encoders.
 */
public abstract class ImageEncoder {
	/**
	 * Cached result of getName(), computed on the first call and then reused for this instance.
	 */
	private String encName;

	/**
	 * Structure describing a parameter used by this encoder.
	 */
	public static class Parameter {
		private String name;
		private String defValue;
		private String[] values;

		/**
		 * Creates new <code>Parameter</code> with name <code>paramName</code>,
		 * default value <code>defValue</code> and possible values <code>values</code>.
		 * Use empty string (<code>""</code>) as default value if this is a required
		 * parameter (user can't use this parameter without stating its value).
		 *
		 * <code>values</code> can be null.
		 */
		public Parameter(String paramName, String defValue, String[] values) {
			// Blank or whitespace-only names are rejected as well as null.
			if (paramName == null || paramName.trim().equals("")) {
				throw new IllegalArgumentException("ImageEncoder.Parameter: parameter name can't be null");
			}

			// A null array means any value is allowed, so only null entries inside a given array
			// are rejected.
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (values[i] == null) {
						throw new IllegalArgumentException("ImageEncoder.Parameter: nulls in list of values are not allowed");
					}
				}
			}

			this.name = paramName;
			this.defValue = defValue;
			this.values = values;
		}

		/**
		 * Returns the parameter name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns default value of this parameter
		 */
		public String getDefaultValue() {
			return defValue;
		}

		/**
		 * Returns whether this is a required parameter
		 */
		public boolean isRequired() {
			return "".equals(this.defValue);
		}

		/**
		 * Returns a list of possible values of this parameter.
		 * Null means any value is permitted.
		 */
		public String[] getPossibleValues() {
			// Returns a copy of the array, so callers can't reorder or replace the stored values.
			return ((this.values == null) ? null : this.values.clone());
		}

	}

	/**
	 * Initialise this object for future work. <code>file</code> should contain the name of the file
	 * without to not-required extension (in most cases - extension for image files like <code>.bmp</code>).
	 */
	public abstract void initialise(String file, Properties parameters) throws EncoderException;
	/**
	 * Adds a new image to the encoding queue. <code>number</code> is the unique number of the image
	 */
	public abstract void addImage(RawImage image, int number) throws EncoderException;
	/**
	 * Encodes and saves the entire queue and closes this object (no other operation can be performed)
	 */
	public abstract void close() throws EncoderException;

	/**
	 * Returns the parameters for this encoder. The order of parameters returned is guaranteed
	 * to be the order which should be displayed to user. Also, this method must return the same
	 * parameters across the JVM execution.
	 */
	public abstract Parameter[] getParameters();

	/**
	 * Returns the name of this image encoder.
	 */
	final public String getName() {
		// Strips the package prefix and its dot, e.g.
		// "zentaro.utils.starmapper.encoders.PCXEncoder" gives "PCXEncoder".
		if (encName == null) {
			encName = getClass().getName().substring(getClass().getPackage().getName().length() + 1);
		}

		return encName;
	}
}
