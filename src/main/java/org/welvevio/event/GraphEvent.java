package org.welvevio.event;

import org.welvevio.GraphObject;

/**
 * One change to a graph: a node made or deleted, an edge added or removed, or a property set or
 * removed. Key and values are null for the changes that have none.
 */
public class GraphEvent {

    public static enum Type {
        NODE_CREATED,
        NODE_DELETED,
        EDGE_ADDED,
        EDGE_REMOVED,
        PROPERTY_SET,
        PROPERTY_REMOVED;
    }

    private Type type;
    private GraphObject object;
    private String key;
    private Object oldValue;
    private Object newValue;

    public GraphEvent( Type type, GraphObject object, String key, Object oldValue, Object newValue ) {
        this.type = type;
        this.object = object;
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Type getType() {
        return type;
    }

    public GraphObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        if( key == null ) {
            return type + " " + object;
        }
        return type + " " + object + " " + key + ": " + oldValue + " -> " + newValue;
    }
}
