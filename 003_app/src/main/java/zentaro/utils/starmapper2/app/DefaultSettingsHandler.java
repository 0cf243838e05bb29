package zentaro.utils.starmapper2.app;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;


/**
 * A SettingsHandler that relies on file's extension.
 */
public class DefaultSettingsHandler implements SettingsHandler {

    // extensions we're able to understand
    private final static String[] HANDLER_LIST = {".ini", ".xml"};


    /**
     * Reads settings into a Parameters object.
     *
     * @param settings a Parameters object to store settings into
     * @param name path to the file or sig (in the latter case the sig will
     * be tried with all supported extensions)
     * @throws java.io.IOException on IO errors
     * @throws java.text.ParseException on invalid or missing parameters
     */
    @Override
	public void applySettings(Settings settings, String name) throws IOException, ParseException {
        // if name specified without extension
        int ext = name.lastIndexOf('.');
        // a dot in a folder name is no extension
        if(ext < name.lastIndexOf(File.separatorChar))
            ext = -1;
        // Without a dot, each supported extension is tried in order and the first one that is
        // handled wins.
        if(ext == -1) {
            // then call self with all extensions
            for(int i = 0; i < HANDLER_LIST.length; i++) {
                try {
                    // Only an IllegalArgumentException moves on to the next extension; IOException
                    // and ParseException propagate.
                    applySettings(settings, name + HANDLER_LIST[i]);
                    return;
                } catch(IllegalArgumentException iae) {
                    // this extension can't be handled, so just try the next one
                }
            }

            // if we're here, this means that there were no settings files; in such case,
            // we should set the map file to the same name as the settings file used to be
            settings.setObject("map.file", new File(name + ".MAP"));

        // if extension specified, try it
        } else {
            // the upper-case extension selects the handler class
            final String canExt = name.substring(ext+1).toUpperCase();
            // The class name comes from the upper-cased extension: "game.ini" loads
            // INISettingsHandler from this package, which needs a no-argument constructor.
            try {
                // see if we have such a handler
                ((SettingsHandler) this.getClass().getClassLoader().loadClass(
                    "zentaro.utils.starmapper2.app." + canExt + "SettingsHandler"
                ).newInstance()).applySettings(settings, name);
            } catch(ClassNotFoundException cnfe) {
                // Reported as IllegalArgumentException so the extension loop above can try the
                // next one.
                throw new IllegalArgumentException("Settings handler for " + canExt + " not found");
            } catch(IllegalAccessException iae) {
                throw new IllegalArgumentException("Settings handler for " + canExt + " is invalid");
            } catch(InstantiationException ie) {
                throw new IllegalArgumentException("Settings handler for " + canExt + " is invalid");
            }
        }
    }


}
