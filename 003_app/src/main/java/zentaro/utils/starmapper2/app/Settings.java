/*
 * Stores the application's named settings on top of Parameters. The constructor first registers a
 * validator for each reserved key, then stores default values. Handlers overwrite these values
 * afterwards, and the main program reads them back by key.
 */
package zentaro.utils.starmapper2.app;

import java.io.File;
import java.util.Properties;

import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Parameters;
import zentaro.utils.starmapper2.Player;

class Settings extends Parameters {

	/**
	 * Sets the range of the player.N keys (1 to 16). The main program and the XML handler also use
	 * it to bound the player numbers they accept.
	 */
	static final int NUMBER_OF_PLAYERS = 16;

	Settings() {
		// dodajemy parametry dla graczy
		for (int i = 1; i <= NUMBER_OF_PLAYERS; i++) {
			// Registers the keys player.1 to player.16. When a slot is null, the main program
			// labels that player by number instead of by name.
			super.reservedKeys.put("player." + i, new ParamHandler() {
				public void checkParam(Object param) {
					// PLAYER może być nullem albo instancją PLAYER
					if (param != null && !(param instanceof Player))
						throw new IllegalArgumentException("Player must be null or instance of Player");
				}
			});
		}

		super.reservedKeys.put("preserve", BOOLEAN_PARAM_HANDLER);

		super.reservedKeys.put("image.parameters", new ParamHandler() {
			public void checkParam(Object param) {
				// IMAGE PARAMETERS MUSI BYĆ IMAGE PARAMETERS
				if (!(param instanceof ImageParameters))
					throw new IllegalArgumentException("image.parameters must be instance of ImageParameters");
			}
		});

		super.reservedKeys.put("draw.year", new ParamHandler() {
			public void checkParam(Object param) {
				// -1 lub conajmniej 2400
				int year = ((Integer)param).intValue();
				// For example, 2405 and -1 pass, while 2399 and 0 fail. The value -1 makes the
				// main program draw every year.
				if (year != -1 && year < 2400)
					throw new IllegalArgumentException("Invalid Stars! year");
			}
		});

		super.reservedKeys.put("encoder.properties", new ParamHandler() {
			public void checkParam(Object param) {
				// ENCODER PROPERTIES MUSI BYĆ PROPERTIES
				if (!(param instanceof Properties))
					throw new IllegalArgumentException("encoder.properties must be instance of Properties");
			}
		});

		super.reservedKeys.put("pla.dir", new ParamHandler() {
			public void checkParam(Object param) {
				// PLA.DIR MUSI BYĆ ISTNIEJĄCYM KATALOGIEM
				File dir = null;
				// Any value that is not a File, including null, leaves dir null and fails the same
				// check as a missing directory.
				if (param instanceof File)
					dir = (File)param;
				if (dir == null || !dir.exists() || !dir.isDirectory())
					throw new IllegalArgumentException("pla.dir must be an existing directory");
			}
		});

		super.reservedKeys.put("pla.name.pattern", new ParamHandler() {
			public void checkParam(Object param) {
				// MUSI BYĆ INSTANCJĄ FILENAMEPATTERN
				if (!(param instanceof FileNamePattern))
					throw new IllegalArgumentException("pla.name.pattern must be instance of FileNamePattern");
			}
		});

		// wartości domyślne
		Parameters imageParameters = new ImageParameters();
		// By default, planet data is not preserved, every year is drawn (-1), encoder properties
		// are empty, and reports are read from the process working directory.
		super.setBoolean("preserve", false);
		super.setObject("image.parameters", imageParameters);
		super.setInt("draw.year", -1);
		super.setObject("encoder.properties", new Properties());
		super.setString("encoder.class", "zentaro.utils.starmapper.encoders.PCXEncoder");
		super.setObject("pla.dir", new File(System.getProperty("user.dir")));
		super.setObject("pla.name.pattern", new DefaultFileNamePattern());
		// koniecznie reużycie bufora
		imageParameters.setBoolean("buffer.reuse", true);
	}

}
