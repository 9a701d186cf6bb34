/*
 * A traversal step that reached a node by crossing an edge. It records that edge together with the
 * node at the edge's far end from the parent's node; a root step has no parent and no edge.
 */
package org.welvevio.traverse;

import org.welvevio.Edge;
import org.welvevio.Node;
import org.welvevio.steps.DefaultStep;
import org.welvevio.steps.Step;

public class EdgeStep extends DefaultStep<Node> {
    private Edge edge;

    public EdgeStep( Step<Node> parent, Edge edge ) {
        // The step's node is the far end from the parent: for a parent at A and an edge joining A
        // and B, the value is B.
        super(parent, edge.otherEnd(parent.getValue() ));
        this.edge = edge;    
    }
    
    public EdgeStep( Node node ) {
        // The edge stays null, so getEdge returns null for a root step.
        super(null, node);
    }
    
    public Edge getEdge() {
        return edge;
    }

    @Override
    public Step<Node> getParent() {
        return super.getParent();
    }
    
    @Override
    public String toString() {
        return "EdgeStep[" + edge + " =>" + getValue() + " : " + getDepth() + "]"; 
    }
}
