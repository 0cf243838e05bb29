package zentaro.utils.starmapper2.guiapp;

import java.io.File;

/**
 * Wrapper for a File. Contains <code>file</code>, <code>year</code> and <code>player</code> fields
 */
final class FileWrapper {

    final File file;
    /**
     * Either value is -1 when the pattern used for parsing has no part for it.
     */
    final int player, year;

    FileWrapper(File file, int year, int playerNumber) {
        this.file = file;
        this.year = year;
        this.player = playerNumber;
    }

}
