package zentaro.utils.ini;

import java.util.Iterator;
import java.util.Map;

/**
 * Class represents a section in *.ini configuration file. It can store
 * <i>key=value</i> pairs with uniqueness of keys in the section.
 *
 * @see zentaro.utils.ini.INIFile
 */
public class INISection
{
    private String name;
    /**
     * The order of addValue calls is kept, and writeTo writes keys in that order.
     */
    private Map values = new INIMap();

    /**
     * Gets the name of this section.
     * @return the name of this section or <i>null</i> if it's an unnamed
     *    section containing global variables for the file
     */
    public String getName()
    {
        return name;
    }

    /**
     * Adds a value to this section, if another tag with that name occurs, an
     * exception is thrown.
     * @param key name of the key
     * @param value value to be associated with the key
     * @throws IllegalArgumentException if there is already an assignation to
     *   the given key in this section
     * @see #getValue(String)
     */
    public void addValue(String key, String value) throws IllegalArgumentException
    {
        // A repeated key throws even if the value is the same; an earlier value is never replaced.
        if (values.containsKey(key))
            throw new IllegalArgumentException("Duplicate key '" + key + "'"
                + " in section '" + name + "'");

        values.put(key, value);
    }

    /**
     * Gets the value associated with the given key.
     * @param key name of the key
     * @return value associated with the given {@code key}, or {@code null} if there
     *   is no assignation to that key in this section (read warning in the docs
     *   for {@link java.util.Map#get(Object)}).
     * @see #addValue(String, String)
     */
    public String getValue(String key)
    {
        // The cast holds because only addValue stores values, and it takes a String.
        return (String)values.get(key);
    }

    /**
     * Gets all key names in this section, in the order they were added.
     * @return an iterator over key names
     */
    public Iterator keys()
    {
        // Removing through this iterator deletes the key and its value from the section.
        return values.keySet().iterator();
    }

    /**
     * Creates the instance of {@code INISection} with the given name.
     * @param name name of this section
     */
    public INISection(String name)
    {
        this.name = name;
    }
    
} // class INISection
