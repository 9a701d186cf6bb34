/*
 * Configures and runs graph traversals from a start node, yielding wrapped steps that carry
 * running indexes. Setters and the chainable out, in, both and onlyTraverse methods store edge
 * types and directions, a base filter, a visit function, an order and a depth- or breadth-first
 * priority. Nothing runs until an iterator is requested. Each iterator() call rebuilds the step
 * function from the current settings in stepIterator, so settings changed between iterations apply
 * to the next one. nodes reuses steps and unwraps each step to its node.
 */
package org.welvevio.traverse;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.GraphFunctions;
import org.welvevio.Node;
import org.welvevio.StepType;
import org.welvevio.steps.DepthComparator;
import org.welvevio.steps.DepthFirstStep;
import org.welvevio.steps.PrunableStep;
import org.welvevio.steps.Step;
import org.welvevio.steps.StepFunction;
import org.welvevio.steps.StepFunctions;
import org.welvevio.steps.TraverseFunctions;

/**
 *  A class that wraps the common steps and typical patterns used to
 *  traverse nodes in a graph.
 *
 */
public class NodeTraverser {

    /**
     * Chooses which depth-first step function stepIterator uses. It has no effect when the
     * priority is breadth-first, and a null order is treated as PREORDER.
     */
    public static enum Order {
        PREORDER,
        POSTORDER,
        BOTH;
    }

    /**
     * Collects step types and directions for stepIterator. inherit replaces it with a clone of
     * another traverser's builder.
     */
    private EdgesFunctionBuilder edgesBuilder = GraphFunctions.edgesBuilder();
    /**
     * After construction this is one of the two DepthComparator instances, because every
     * constructor goes through setDepthFirst. stepIterator branches on which one it equals.
     */
    private Comparator<Step> priority;
    private Order order;
    private Predicate<? super EdgeStep> baseFilter;
    private Function<? super EdgeStep, ? extends Object> visitFunction;

    public NodeTraverser() {
        this(true);
    }    

    public NodeTraverser(boolean depthFirst) {
        setDepthFirst(depthFirst);
    }    
    
    public void setDepthFirst(boolean f) {
        if( f ) {
            priority = DepthComparator.depthFirst();
        } else {
            priority = DepthComparator.breadthFirst();
        }
    }
    
    public boolean isDepthFirst() {
        // Compares against a freshly obtained depth-first comparator, so the answer depends on
        // DepthComparator equality rather than identity.
        return DepthComparator.depthFirst().equals(priority);
    }
    
    public void setOrder(Order order) {
        this.order = order;
    }
    
    public Order getOrder() {
        return order;
    }
    
    public void setStepTypes(List<StepType> types) {
        edgesBuilder.setTypes(types);
    }
    
    public List<StepType> getStepTypes() {
        return edgesBuilder.getTypes();
    }
    
    public void setBaseFilter(Predicate<? super EdgeStep> baseFilter) {
        this.baseFilter = baseFilter;
    }
    
    public Predicate<? super EdgeStep> getBaseFilter() {
        return baseFilter;
    }

    public void setVisitFunction(Function<? super EdgeStep, ? extends Object> visitFunction) {
        this.visitFunction = visitFunction;
    }
    
    public Function<? super EdgeStep, ? extends Object> getVisitFunction() {
        return visitFunction;
    }

    public NodeTraverser addStepTypes( Direction d, Object... edgeTypes ) {
        edgesBuilder.addStepTypes(d, edgeTypes);
        return this;
    }
    
    public void preOrder() {
        setOrder(Order.PREORDER);
    }
    
    public void postOrder() {
        setOrder(Order.POSTORDER);
    }
    
    public NodeTraverser out( Object... edgeTypes ) {
        addStepTypes(Direction.OUT, edgeTypes);
        return this;
    }

    public NodeTraverser in( Object... edgeTypes ) {
        addStepTypes(Direction.IN, edgeTypes);
        return this;
    }

    public NodeTraverser both( Object... edgeTypes ) {
        addStepTypes(Direction.BOTH, edgeTypes);
        return this;
    }

    public NodeTraverser onlyTraverse( Predicate<? super EdgeStep> baseFilter ) {
        setBaseFilter(baseFilter);
        return this;
    }

    /**
     * Copies the edge builder as a clone, plus the priority, base filter and visit function. The
     * order is not copied, and this traverser keeps its own.
     */
    public NodeTraverser inherit( NodeTraverser traverser ) {
        // Copy all the details from the passed traverser
        this.edgesBuilder = traverser.edgesBuilder.clone();
        this.priority = traverser.priority;
        setBaseFilter(traverser.getBaseFilter());
        setVisitFunction(traverser.getVisitFunction());
        return this;
    }

    /**
     * Returns a lazy Iterable, so the traversal is built and started only when iterator() is
     * called, once per call.
     */
    public Iterable<TraversalStep> steps(Node start) {
        return new StepIterable(start);
    }

    public Iterable<Node> nodes( Node start ) {
    
        // We'll end up with a NodeStep-based step,
        // but what do we care as long as it unwraps to the Node
        Function<Step<Node>, Node> unwrap = StepFunctions.unwrapStep();
        // Iterables.transform gives a live view, so each iteration of the result walks the graph
        // again.
        return Iterables.transform(steps(start), unwrap);        
    }

    /**
     *  Called for the root of each traversal.
     */    
    protected Iterator<TraversalStep> stepIterator(Node start) {
    
        // Edge steps are built from the builder's current types on each call, so types added after
        // steps() was called still apply to a new iterator.
        StepFunction<EdgeStep, EdgeStep> edges = edgesBuilder.edgeSteps();
    
        // Add the base filter if one is needed
        if( baseFilter != null ) {
            edges = StepFunctions.branch(baseFilter, edges, null);
        }            

        StepFunction<EdgeStep, TraversalStep> func = null;
        // Depending on what priority we have set up, we have to
        // do it a different way.
        if( DepthComparator.depthFirst().equals(priority) ) {
            StepFunction<EdgeStep, DepthFirstStep<EdgeStep>> dfs;
            // A null order falls back to PREORDER, the same as the default branch.
            switch( order != null ? order : Order.PREORDER ) {
                case POSTORDER:
                    dfs = TraverseFunctions.postOrderSteps(edges, visitFunction);
                    break;
                case BOTH:
                    dfs = TraverseFunctions.depthFirstSteps(edges, visitFunction);
                    break;
                default: // or PREORDER to be explicit
                    dfs = TraverseFunctions.preOrderSteps(edges, visitFunction);
                    break;
            }
            // A new wrapper is created for each iterator, so step indexes start at 0 on every
            // pass.
            func = StepFunctions.transform(dfs, new DepthFirstStepWrapper());
        } else if( DepthComparator.breadthFirst().equals(priority) ) {        
            StepFunction<EdgeStep, PrunableStep<EdgeStep>> bfs 
                                        = TraverseFunctions.breadthFirstSteps(edges, visitFunction);
            func = StepFunctions.transform(bfs, new PrunableStepWrapper());
        } else {
            throw new UnsupportedOperationException("How did you even get here?");
        }
        
        // The traversal is seeded with an EdgeStep built from the start node.
        return func.apply(new EdgeStep(start)).iterator();
    }
    
    /**
     * Numbers each breadth-first step in the order apply is called, starting at 0, with a separate
     * counter for each wrapper instance.
     */
    protected static class PrunableStepWrapper implements Function<PrunableStep<EdgeStep>, TraversalStep> {

        private int index = 0;
        
        public TraversalStep apply( PrunableStep<EdgeStep> step ) {
            return new WrappedStep<PrunableStep<EdgeStep>>(step, index++);
        }
    }
    
    /**
     * Numbers steps the same way as PrunableStepWrapper, but produces WrappedDfsStep so that
     * isDescending comes from the depth-first step.
     */
    protected static class DepthFirstStepWrapper implements Function<DepthFirstStep<EdgeStep>, TraversalStep> {

        private int index = 0;
        
        public TraversalStep apply( DepthFirstStep<EdgeStep> step ) {
            return new WrappedDfsStep(step, index++);
        }            
    }      
    
    /**
     * Adapts a PrunableStep over EdgeStep to TraversalStep. The node and edge come from the inner
     * EdgeStep, while depth and pruning go to the delegate.
     */
    protected static class WrappedStep<T extends PrunableStep<EdgeStep>> implements TraversalStep {
        protected T delegate;
        private int index;
        
        public WrappedStep( T delegate ) {
            this(delegate, -1);
        }
        
        public WrappedStep( T delegate, int index ) {
            this.delegate = delegate;
            this.index = index;
        }
        
        public Node getValue() {
            // Unwraps two levels: the delegate's value is an EdgeStep, and that EdgeStep's value
            // is the node.
            return delegate.getValue().getValue();
        }
        
        public Step getParent() {
            // The parent is rewrapped on every call with index -1 and as a plain WrappedStep, so
            // its isDescending is true even for a depth-first parent.
            return new WrappedStep((PrunableStep)delegate.getParent());
        }
        
        public Edge getEdge() {
            return delegate.getValue().getEdge();
        }
        
        public int getDepth() {
            return delegate.getDepth();
        }

        public int getIndex() {
            return index;
        }
        
        public boolean isDescending() {
            // By construction it will always be descending but
            // added for clarity
            return true;
        }
        
        public void prune() {
            delegate.prune();
        }
    }
    
    /**
     * Differs from WrappedStep only in isDescending, which reports the depth-first delegate's own
     * flag instead of always true.
     */
    protected static class WrappedDfsStep extends WrappedStep<DepthFirstStep<EdgeStep>> {
        public WrappedDfsStep( DepthFirstStep<EdgeStep> delegate ) {
            super(delegate);
        }
        
        public WrappedDfsStep( DepthFirstStep<EdgeStep> delegate, int index ) {
            super(delegate, index);
        }
        
        public boolean isDescending() {
            return delegate.isDescending();
        }
    }
    
    /**
     * Holds only the start node, and the settings are read from the enclosing traverser when
     * iterator() runs.
     */
    protected class StepIterable implements Iterable<TraversalStep> {
    
        private Node start;
        
        public StepIterable( Node start ) {
            this.start = start;
        }
        
        public Iterator<TraversalStep> iterator() {
            return stepIterator(start);
        }
    }    
}
