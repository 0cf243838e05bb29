/*
 * Resolves an ImageEncoder class name to a shared instance. It loads the class through a new
 * URLClassLoader whose path is every .zip and .jar archive in the "encoders" subdirectory of the
 * base directory, with this class's own loader as parent. Created instances are cached by type
 * name, so each type is instantiated once per manager, and every loading failure is reported as
 * IllegalArgumentException.
 */
package zentaro.utils.starmapper2.encoders;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentaro.utils.starmapper.encoders.ImageEncoder;

/**
 * Image encoder manager that loads encoders from base/encoders directory.
 */
public class DefaultEncoderManager implements EncoderManager {
    /**
     * Keyed by the requested class name and holding only encoders that were created successfully,
     * so a type that failed to load is tried again on the next call.
     */
    private final Map cache = new HashMap(32);
    private final File baseDir;

    public DefaultEncoderManager(File baseDir) {
        if (baseDir == null || !baseDir.isDirectory())
            throw new IllegalArgumentException("Invalid base directory in DefaultEncoderManager");
        this.baseDir = baseDir;
    }

    public ImageEncoder getEncoder(String type) {
        ImageEncoder cached = (ImageEncoder) cache.get(type);
        if (cached != null) return cached;
        // directory holding encoder .zip/.jar archives
        File encodersDir = new File(baseDir, "encoders");
        try {
            // every archive in the directory is put on the loader's class path
            ClassLoader cl = new URLClassLoader( getURLList(encodersDir), getClass().getClassLoader() );
            ImageEncoder enc = (ImageEncoder) cl.loadClass(type).newInstance();
            cache.put(type, enc);
            return enc;
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException("Internal error in EncoderManager: " + e);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Encoder " + type + " not found");
        }
        catch (NoClassDefFoundError e) {
            // Caught as an Error when the class itself is found but a class it depends on is on
            // neither loader's path.
            throw new IllegalArgumentException("Encoder " + type + " not installed properly (no libraries?)");
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Encoder " + type + " is not valid Starmapper ImageEncoder");
        }
        catch (InstantiationException e) {
            throw new IllegalArgumentException("Encoder " + type + " is not valid Starmapper ImageEncoder");
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("Encoder " + type + " is not valid Starmapper ImageEncoder");
        }
    }

    private URL[] getURLList(File libDir) throws MalformedURLException {
        File[] files = libDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the loader then
        // searches only its parent.
        if (files == null)
            return new URL[0];
        List list = new ArrayList( files.length );
        for (int i = 0; i < files.length; i++) {
            // Lower-casing makes the extension test case-insensitive, so "Png.JAR" is included.
            String name = files[i].getName().toLowerCase();
            if (name.endsWith(".zip") || name.endsWith(".jar"))
                list.add( files[i].toURL() );
        }
        return (URL []) list.toArray( new URL[list.size()] );
    }
}
