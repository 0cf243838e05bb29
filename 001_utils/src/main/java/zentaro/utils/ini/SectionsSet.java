package zentaro.utils.ini;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A set of {@link zentaro.utils.ini.INISection} objects, identified by section
 * name. Membership can be checked either with a section or with its name.
 * The set implementation is a wrapper over <code>INIMap</code> object,
 * which means that the order in which objects were put in is the order in
 * wich they'll be returned in the collection.<br>
 * </p>
 */
class SectionsSet implements Set
{
    /**
     * Our implementation delegates to a simple INIMap that keeps a proper
     * enumeration order. It maps section names to sections.
     */
    private Map map = new INIMap();

    /**
     * Gets section stored with the given name or none, if it doesn't exist.
     * @param name section name
     * @return section stored with the given name or none, if it doesn't exist
     * @see java.util.Map#get(Object)
     */
    INISection getSection(String name)
    {
        // A null name finds the unnamed section.
        return (INISection)map.get(name);
    }

    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * This overload of {@code contains} is aware of our unusual format of
     * storing data. If the given argument is not a {@link zentaro.utils.ini.INISection},
     * then it will be thought of as a {@link java.lang.String}.
     */
    public boolean contains(Object o)
    {
        // if it's an INISection, get the name and check it
        if (o instanceof INISection)
            return map.containsKey(((INISection)o).getName());

        // else treat o as String
        return map.containsKey(o);
    }

    /**
     * Sections come in the order they were first added; a parsed file's unnamed section is first.
     */
    public Iterator iterator()
    {
        // sections come in insertion order
        return map.values().iterator();
    }

    public Object[] toArray()
    {
        // the same as above
        return map.values().toArray();
    }

    public Object[] toArray(Object[] o)
    {
        // this one also ^^
        return map.values().toArray(o);
    }

    /**
     * This overload accepts <code>Object</code>, but throws
     * <code>ClassCastException</code> if <code>o</code> is not
     * {@link zentaro.utils.ini.INISection}.
     */
    public boolean add(Object o)
    {
        // downcast it
        return add((INISection)o);
    }

    /**
     * This operation is not as simple as it would be from its definition,
     * because it violates the add() contract.
     * @param section section to add
     * @see java.util.Collection#add(Object)
     */
    public boolean add(INISection section)
    {
        // if such section exists in the map, return true (no modification)
        if (contains(section))
            return true;

        // else get its name and put it in the map
        map.put(section.getName(), section);
        // Returns false when the section was stored and true when its name was already present, in
        // which case the stored instance stays; addAll negates this.
        return false;
    }

    /**
     * This overload accepts <code>Object</code>, but throws
     * <code>ClassCastException</code> if <code>o</code> is not
     * {@link zentaro.utils.ini.INISection}.
     */
    public boolean remove(Object o)
    {
        // downcast it
        return remove((INISection)o);
    }

    /**
     * Removes the section stored under the name of the given section.
     * @param section section to remove
     * @see java.util.Collection#remove(Object)
     */
    public boolean remove(INISection section)
    {
        // Matching is by name, so another instance with the same name removes the stored one.
        if (contains(section))
        {
            map.remove(section.getName());
            return true;
        }

        return false;
    }

    /**
     * Unlike contains, this compares whole sections by identity, since INISection does not
     * override equals; names in c never match.
     */
    public boolean containsAll(Collection c)
    {
        // check c against the stored sections
        return map.values().containsAll(c);
    }

    public boolean addAll(Collection c)
    {
        boolean mod = false;
        // for each object in c, call add(Object) [that is, it will be INISection]
        for (Iterator it = c.iterator(); it.hasNext();) mod |= !add(it.next());

        return mod;
    }

    public boolean retainAll(Collection c)
    {
        boolean mod = false;
        // The values iterator removes from both the map and its order list.
        for (Iterator it = map.values().iterator(); it.hasNext();)
        {
            // c is asked about INISection objects, so it must hold sections, not their names.
            if (!c.contains(it.next()))
            {
                it.remove();
                mod = true;
            }
        }

        return mod;
    }

    public boolean removeAll(Collection c)
    {
        boolean mod = false;
        // Elements of c that are not INISection throw ClassCastException in remove(Object).
        for (Iterator it = c.iterator(); it.hasNext();)
            mod |= remove(it.next());

        return mod;
    }

    public void clear()
    {
        map.clear();
    }
    
} // class SectionsSet
