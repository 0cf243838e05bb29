/*
 * Reads the leading switches of the command line into the shared Settings and into the
 * ImageParameters object stored there under "image.parameters". Each switch is first checked
 * against StarmapperApp.PARAMS for enough following arguments, then its values are taken by
 * advancing the index past them. Scanning stops at the first argument without a leading dash, and
 * at least two arguments must remain from there.
 */
package zentaro.utils.starmapper2.app;

import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

import zentaro.utils.starmapper2.ImageParameters;

///////////////////////////////////
//// COMMAND LINE PROCESSING //////
///////////////////////////////////

/**
 * A SettingsHandler that reads settings from the command line.
 */
class CommandLineSettingsHandler implements SettingsHandler {

    // need to store args temporarily
    private final String[] args;


    /**
     * Creates a new CommandLineSettingsHandler.
     *
     * @param args command line arguments from main() method
     */
    CommandLineSettingsHandler(String[] args) {
        this.args = args;
    }

    /**
     * Processes the command line parameters.
     *
     * @param settings settings collection
     * @param name not used
     * @throws IllegalArgumentException on invalid or missing parameters
     */
    @Override
	public void applySettings(Settings settings, String name) throws IOException, ParseException {
        int i;
        // The object is changed in place, so Settings must already hold an ImageParameters under
        // this key before this runs.
        ImageParameters params = (ImageParameters) settings.getObject("image.parameters");

        System.out.println("Processing command line parameters...");

        // After the loop, i is the index of the first argument that is not a switch, or
        // args.length if every argument is one.
        for(i = 0; i < this.args.length && this.args[i].startsWith("-"); i++) {
            // check the parameters for arguments
            for(int p = 0; p < StarmapperApp.PARAMS.length; p++) {
                if(StarmapperApp.PARAMS[p].name.equals(this.args[i])) {
                    // The switch needs argc more arguments after it: with argc 2 at i=0,
                    // {"-outsize","800"} gives 0+2 >= 2 and throws. Switches missing from PARAMS
                    // skip this check and reach the final else.
                    if(i + StarmapperApp.PARAMS[p].argc >= this.args.length)
                        throw new IllegalArgumentException("CMD: Not enough parameters: " + this.args[i]);
                }
            }

            if(this.args[i].equals("-outsize")) {
                try {
                    // Each ++i consumes a value, so the loop's own i++ then lands on the next
                    // switch.
                    params.setInt("width", Integer.parseInt(this.args[++i]));
                    params.setInt("height", Integer.parseInt(this.args[++i]));
                } catch(NumberFormatException e) {
                    // i already points at the value that failed to parse, so the message shows
                    // that exact argument.
                    throw new IllegalArgumentException("CMD: Invalid image size [" + this.args[i] + "]");
                }

            } else if(this.args[i].equals("-preserve")) {
                settings.setBoolean("preserve", true);

            } else if(this.args[i].equals("-names")) {
                params.setBoolean("draw.names", true);

            } else if(this.args[i].equals("-uninhabited")) {
                params.setBoolean("draw.uninhabited", true);

            } else if(this.args[i].equals("-names-uninhabited")) {
                params.setBoolean("draw.names.uninhabited", true);

            } else if(this.args[i].equals("-clip")) {
                try {
                    // The four values are parsed left to right, in the order they follow the
                    // switch.
                    params.setObject("clip", new ImageParameters.Clip(
                        Integer.parseInt(this.args[++i]),
                        Integer.parseInt(this.args[++i]),
                        Integer.parseInt(this.args[++i]),
                        Integer.parseInt(this.args[++i])
                    ));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException("CMD: Invalid clip size [" + this.args[i] + "]");
                }

            } else if(this.args[i].equals("-encoder")) {
                settings.setString("encoder.class", this.args[++i]);

            } else if(this.args[i].equals("-encparam")) {
                ((Properties) settings.getObject("encoder.properties")).setProperty(this.args[++i], this.args[++i]);

            } else if(this.args[i].equals("-year")) {
                try {
                    settings.setInt("draw.year", Integer.parseInt(this.args[++i]));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException("CMD: Invalid year number [" + this.args[i] + "]");
                }

            } else if(this.args[i].equals("-noreuse")) {
                params.setBoolean("buffer.reuse", false);

            } else
                throw new IllegalArgumentException("CMD: Unknown switch " + this.args[i]);
        }

        // Two arguments must be left from index i: with three arguments and no switches, i is 0
        // and 1 < 3 passes.
        if(i+1 >= this.args.length)
            throw new IllegalArgumentException("CMD: player numbers not specified");

    }
}
