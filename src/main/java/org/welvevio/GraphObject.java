package org.welvevio;

import java.util.Map;
import java.util.Set;

/**
 * The properties shared by nodes and edges. A key may hold several values (see add); get returns
 * one of them. This is not a java.util.Map: replace returns the stored old value, not a boolean.
 */
public interface GraphObject {

    public Goid getId();

    public Object get( String key );

    /**
     * Replaces every value of the key and returns one of the old ones, or null.
     */
    public Object put( String key, Object value );

    /**
     * Adds one more value to the key.
     */
    public void add( String key, Object value );

    public Object remove( String key );

    /**
     * Returns the stored old value, or null when the stored value is not oldValue.
     */
    public Object replace( String key, Object oldValue, Object newValue );

    public boolean containsKey( String key );

    public Set<String> keySet();

    public Set<Map.Entry<String,Object>> entrySet();

    public void clear();

    /**
     * Removes the object and its properties. A node's edges are left to the caller.
     */
    public void delete();

    public boolean isDeleted();
}
