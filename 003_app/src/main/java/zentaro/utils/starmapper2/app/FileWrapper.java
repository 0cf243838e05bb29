package zentaro.utils.starmapper2.app;

import java.io.File;

/**
 * A final structure to store information about a found file.
 */
final class FileWrapper {
    final File file;
    /**
     * Taken from the parsed file name; -1 when the pattern has no Y or P part.
     */
    final int year, player;

    FileWrapper(File file, int year, int player) {
        this.file = file;
        this.year = year;
        this.player = player;
    }
}
