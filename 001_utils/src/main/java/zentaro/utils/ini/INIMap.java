package zentaro.utils.ini;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map implementation that keeps its keys in the order
 * in which they were put into map. <code>entrySet</code> is not supported.
 * @see java.util.Map
 */
class INIMap implements Map
{
    /**
     * Our implementation comes from two parts: the real map (internally storing
     * the entries) and a list which is being used to keep the order of keys
     * to return it in calls to <code>keySet</code> and <code>values</code>.
     */
    private Map map = new HashMap();
    /**
     * keys holds the map's keys in insertion order; every change must update both structures, and
     * sizes always come from map.
     */
    private List keys = new LinkedList();
    
    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return map.containsValue(value);
    }

    public Object get(Object key)
    {
        return map.get(key);
    }

    public Object put(Object key, Object value)
    {
        // Replacing a value, null included, keeps the key at its original position.
        // if there was no such key, append it to the order list
        if (!map.containsKey(key)) keys.add(key);
        return map.put(key, value);
    }

    public Object remove(Object key)
    {
        // Removing from the linked list is a linear search by equals.
        keys.remove(key);
        return map.remove(key);
    }

    public void putAll(Map t)
    {
        // Copying follows t's key order, so copying another INIMap keeps its order.
        for (Iterator it = t.keySet().iterator(); it.hasNext();)
        {
            Object key = it.next();
            put(key, t.get(key));
        }
    }

    public void clear()
    {
        keys.clear();
        map.clear();
    }

    public Set keySet()
    {
        // A new live view on each call; iteration follows the list, size and lookups the map.
        return new Set()
            {
                public int size()
                {
                    return map.size();
                }
                
                public boolean isEmpty()
                {
                    return map.isEmpty();
                }
                
                public boolean contains(Object o)
                {
                    return map.containsKey(o);
                }
                
                public Iterator iterator()
                {
                    return new Iterator()
                        {
                            // our wrapped real key iterator
                            Iterator it = keys.iterator();
                            // current key on which the user is mutating (being remove())
                            Object curKey;
                            
                            public boolean hasNext()
                            {
                                return it.hasNext();
                            }

                            public Object next()
                            {
                                // The key is remembered so remove() can drop the same key from the
                                // map.
                                return curKey = it.next();
                            }

                            public void remove()
                            {
                                // The list goes first: without a prior next() it throws
                                // IllegalStateException before the map is touched.
                                it.remove();
                                map.remove(curKey);
                                // for safety
                                curKey = null;
                            }
                        };
                }
                
                public Object[] toArray()
                {
                    // Arrays come from the list, so they are in insertion order.
                    return keys.toArray();
                }

                public Object[] toArray(Object[] a)
                {
                    return keys.toArray(a);
                }
                
                public boolean add(Object o)
                {
                    throw new UnsupportedOperationException();
                }
                
                public boolean remove(Object o)
                {
                    // do the check for supporting the rule of not removing
                    // anything from a collection if there is no one in it
                    if (map.containsKey(o))
                    {
                        // Going through the outer remove keeps the list and the map in step.
                        INIMap.this.remove(o);
                        return true;
                    }
                    
                    return false;
                }
                
                public boolean containsAll(Collection c)
                {
                    return map.keySet().containsAll(c);
                }
                
                public boolean addAll(Collection c)
                {
                    throw new UnsupportedOperationException();
                }
                
                public boolean retainAll(Collection c)
                {
                    boolean mod = false;
                    // iterate over a copy, since remove() changes the map
                    for (Iterator it = new ArrayList(map.keySet()).iterator(); it.hasNext();)
                    {
                        Object key = it.next();
                        if (!c.contains(key))
                            mod |= remove(key);
                    }
                    
                    return mod;
                }
                
                public boolean removeAll(Collection c)
                {
                    boolean mod = false;
                    for (Iterator it = c.iterator(); it.hasNext();)
                        mod |= remove(it.next());
                    
                    return mod;
                }
                
                public void clear()
                {
                    INIMap.this.clear();
                }
            };
    }

    public Collection values()
    {
        return new Collection()
            {
                public int size()
                {
                    return map.size();
                }
                
                public boolean isEmpty()
                {
                    return map.isEmpty();
                }
                
                public boolean contains(Object o)
                {
                    return map.containsValue(o);
                }
                
                public Iterator iterator()
                {
                    return new Iterator()
                        {
                            // our wrapped real key iterator
                            Iterator it = keys.iterator();
                            // current key on which the user is mutating (being remove())
                            Object key;
                            
                            public boolean hasNext()
                            {
                                return it.hasNext();
                            }

                            public Object next()
                            {
                                // we return the value we get from the underlying map to
                                // the given key from our list
                                return map.get(key = it.next());
                            }

                            public void remove()
                            {
                                // Same order as in the key iterator: list first, then the map.
                                it.remove();
                                map.remove(key);
                                // for safety
                                key = null;
                            }
                        };
                }
                
                public Object[] toArray()
                {
                    // copy the values into a new array
                    Object[] rc = new Object[size()];
                    int i = 0;
                    // Values come out in key insertion order.
                    for (Iterator it = iterator(); it.hasNext(); i++) rc[i] = it.next();

                    return rc;
                }

                // Follows the Collection contract: a too-small array is replaced by a new one of
                // the same component type, and a larger one gets null after the last element, so
                // size 2 into length 5 sets a[2] to null.
                public Object[] toArray(Object[] a)
                {
                    // size of the collection
                    int size = size();
                    // if the argument is too small, allocate a new one
                    if (a.length < size)
                        a = (Object[])
                            Array.newInstance(a.getClass().getComponentType(),
                                size);

                    // again, use an iterator
                    int i = 0;
                    for (Iterator it = iterator(); it.hasNext(); i++) a[i] = it.next();

                    // we write null sign here
                    if (a.length > size) a[size] = null;

                    return a;
                }
                
                public boolean add(Object o)
                {
                    throw new UnsupportedOperationException();
                }
                
                public boolean remove(Object o)
                {
                    boolean mod = false;
                    // remove every entry holding an equal value
                    for (Iterator it = iterator(); it.hasNext();)
                    {
                        // find equal object (relax with null)
                        // and remove it
                        Object otn = it.next();
                        if ((otn == null && o == null)
                            || (otn != null && o != null && otn.equals(o)))
                        {
                            it.remove();
                            mod = true;
                        }
                    }
                    
                    return mod;
                }
                
                public boolean containsAll(Collection c)
                {
                    return map.values().containsAll(c);
                }
                
                public boolean addAll(Collection c)
                {
                    throw new UnsupportedOperationException();
                }
                
                public boolean retainAll(Collection c)
                {
                    boolean mod = false;
                    // iterate over a copy, since remove() changes the map
                    for (Iterator it = new ArrayList(map.values()).iterator(); it.hasNext();)
                    {
                        Object v = it.next();
                        // remove(v) drops every entry with that value, so later copies of v in the
                        // snapshot find nothing and leave mod as it is.
                        if (!c.contains(v))
                            mod |= remove(v);
                    }
                    
                    return mod;
                }
                
                public boolean removeAll(Collection c)
                {
                    boolean mod = false;
                    for (Iterator it = c.iterator(); it.hasNext();)
                        mod |= remove(it.next());
                    
                    return mod;
                }
                
                public void clear()
                {
                    INIMap.this.clear();
                }
            };
    }

    /**
     * Code that reaches a map through entrySet, as HashMap.putAll and AbstractMap.equals do,
     * throws on an INIMap.
     */
    public Set entrySet()
    {
        // not supported
        throw new UnsupportedOperationException();
    } // entrySet
} // class INIMap
