package zentaro.utils.starmapper2.guiapp;

import java.io.File;

/**
 * The file name pattern interface
 */
interface FileNamePattern {

    /**
     * Applies the pattern, returning a relative path
     * @param signature
     * @param year
     * @param player
     * @return path relative to parent directory
     */
    String applyPattern(String signature, int year, int player);

    /**
     * Parses (interprets) the file name as a pattern, returning the wrapped file object
     * or <code>null</code> if the file does not match the pattern
     * @param parent the parent
     * @param file the file
     * @param signature the signature looked for
     * @return wrapped file or <code>null</code>
     */
    FileWrapper parseFileName(File parent, File file, String signature);

}
