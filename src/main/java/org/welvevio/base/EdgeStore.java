package org.welvevio.base;

import java.util.Collection;

import org.welvevio.Goid;
import org.welvevio.tstore.Triple;

/**
 * Keeps the nodes and edges of a graph as rows of (tail, type, head) whose id is a Long. A node
 * is a row of its own whose tail and head are its id. A null argument to the edge queries
 * matches any.
 */
public interface EdgeStore {

    public static enum RowType {
        NODE,
        EDGE;
    }

    public Triple<Goid, Object, Goid> newNode( Object type );

    /**
     * The root node, made the first time it is asked for.
     */
    public Goid rootId();

    /**
     * The nodes made by newNode, not the root.
     */
    public Collection<Triple<Goid, Object, Goid>> nodes();

    public Goid toGoid( long id );

    public boolean exists( Goid id );

    /**
     * Removes the node or edge row with that id.
     */
    public boolean remove( Goid id );

    public Triple<Goid, Object, Goid> addEdge( Goid tail, Goid head, Object type );

    /**
     * Edge rows only, never node rows.
     */
    public Collection<Triple<Goid, Object, Goid>> edges( Goid tail, Goid head, Object type );

    /**
     * The first matching edge or null.
     */
    public Triple<Goid, Object, Goid> getEdge( Goid tail, Goid head, Object type );

    public Triple<Goid, Object, Goid> get( Goid id );

    public boolean isEdge( Triple<Goid, Object, Goid> row );

    /**
     * Null when there is no row with that id.
     */
    public RowType getRowType( Goid id );

    public void close();
}
