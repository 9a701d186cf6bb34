package org.welvevio;

import java.util.Collection;

import org.welvevio.event.GraphListener;

/**
 * A graph of nodes and edges that both carry properties. A null argument to edges(tail, head,
 * type) matches any.
 */
public interface FGraph {

    public Object getId();

    public void close();

    public Node newNode();

    public Node rootNode();

    public Collection<Node> nodes();

    public Collection<Edge> edges();

    public Collection<Edge> edges( Node tail, Node head, Object type );

    public Node getNode( Goid id );

    public Edge getEdge( Goid id );

    public Edge addEdge( Node tail, Node head, Object type );

    public void addGraphListener( GraphListener l );

    public void removeGraphListener( GraphListener l );

    public Searcher search();

    /**
     * Removes every edge in and out of node.
     */
    public void clearEdges( Node node );
}
