package zentaro.utils.starmapper2.app;

import java.io.File;

/**
 * A file name pattern, which is able to build an appropriate file name given the
 * player signature, year and player number.
 */
interface FileNamePattern {

    /**
     * Returns a file name built using this pattern, given the player signature,
     * year and player number.
     */
    String applyPattern(String sig, int year, int player);

    /**
     * Parses a <code>File</code> object using the pattern and creates a
     * <code>FileWrapper</code> object.
     *
     * @param home directory of the player; together with <code>file</code>
     * parameter, it should produce a file name relative to the player's home
     * dir, which will be matched against the pattern
     * @param file File object of the processed file
     * @param sig signature of the files we're looking for
     * @return a newly constructed FileWrapper object
     */
    FileWrapper parseFileName(File home, File file, String sig);

}
