package org.welvevio.traverse;

import org.welvevio.Edge;
import org.welvevio.Node;
import org.welvevio.steps.Step;

/**
 *  A traversal step in a graph defines things that are useful during
 *  a traversal.  Typically this would describe going from one value 
 *  to another.  
 *
 */
public interface TraversalStep extends Step<Node> {

    /**
     * Returns the edge crossed to reach this step's node. In NodeTraverser the edge comes from the
     * wrapped EdgeStep, not from the node.
     */
    public Edge getEdge();

    /**
     *  Returns true if the current step is descending the graph.
     *  This is generally the same as testing the traversal depth
     *  against the parent step's depth but not all traversal implmentations
     *  will retain that information so it is worth an explicit method.
     *  Also, by declaring this method with a boolean return value, additional
     *  information could be added, eg. 'shouldIgnoreDepth".
     */
    public boolean isDescending();

    /**
     *  Returns the index of the step within the total traversal or -1
     *  if it isn't suppored/tracked.  If the step is the result of a
     *  map or transform then the index will be derived from another step.
     */
    public int getIndex();

    /**
     *  Tells a traversal that it should not process any further children
     *  from the current step.
     */
    public void prune();
    
}
