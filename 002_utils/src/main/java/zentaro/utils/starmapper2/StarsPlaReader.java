package zentaro.utils.starmapper2;

import java.io.IOException;
import java.text.ParseException;

/**
 * StarsPlaReader provides methods for reading PlanetInfo from some source (e.g. file) for some
 * specified parent map. Implementations of this interface are intended to be inner classes of
 * StarsMap, with implicit parent.
 */
public interface StarsPlaReader {
    /**
     * Returns info about next planet on the list.
     * @return planet info or null if EOF is reached
     * @throws ParseException if file is invalid
     * @throws IOException if stream cannot be read
     */
    public PlanetInfo readPlanetInfo() throws IOException, ParseException;

    /**
     * Closes this reader. If you know that you'll never use this reader again, call close().
     * @throws IOException if stream cannot be closed
     */
    public void close() throws IOException;
}
