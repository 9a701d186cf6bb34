package org.welvevio;

import java.util.Collection;

/**
 * A node of a graph. A null edge type matches any type.
 */
public interface Node extends GraphObject {

    /**
     * Every edge in and out of this node.
     */
    public Collection<Edge> edges();

    /**
     * The edges of that type in both directions.
     */
    public Collection<Edge> edges( Object type );

    public Collection<Edge> edges( Object type, Direction d );

    public Collection<Edge> edges( StepType... types );

    /**
     * The first matching edge or null.
     */
    public Edge edge( Object type, Direction d );

    /**
     * An edge between this node and other in that direction, or null.
     */
    public Edge connection( Node other, Object type, Direction d );

    /**
     * Adds an edge out of this node.
     */
    public Edge addEdge( Node head, Object type );
}
