/*
 * Contract for filling a Settings object from one source, given the game signature.
 */
package zentaro.utils.starmapper2.app;

import java.io.IOException;
import java.text.ParseException;

public interface SettingsHandler {

	void applySettings(Settings settings, String sig) throws IOException, ParseException;

}
