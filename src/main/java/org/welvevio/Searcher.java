package org.welvevio;

import java.util.Collection;
import java.util.Map;

/**
 * Finds nodes and edges by their properties. The collections returned are read-only, and each
 * iteration runs the query again.
 */
public interface Searcher {

    /**
     * The objects that match every pair.
     */
    public Collection<GraphObject> findObjects( Map<String,Object> properties );

    /**
     * A null value matches any object that has the key.
     */
    public Collection<GraphObject> findObjects( String key, Object value );

    /**
     * The first match or null.
     */
    public GraphObject findObject( String key, Object value );
}
