package org.welvevio;

/**
 * A typed edge from its tail node to its head node.
 */
public interface Edge extends GraphObject {

    public Node getTail();

    public Node getHead();

    public Object getType();

    /**
     * The end of this edge that is not node.
     */
    public Node otherEnd( Node node );
}
