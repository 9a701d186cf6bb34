/*
 * Builds step functions that expand a node into its edges, from a list of StepType entries, each
 * pairing an edge type with a direction. out, in and both append entries and return the builder
 * for chaining. edgeSteps and edges copy the list into an array, so later builder changes do not
 * affect functions already made. EdgeStepsFunction turns each matching edge into an EdgeStep at
 * the edge's other end, while EdgesFunction returns the edges themselves. Both rely on Node.edges
 * to match edges against the array.
 */
package org.welvevio.traverse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.Node;
import org.welvevio.StepType;
import org.welvevio.steps.AbstractStepFunction;
import org.welvevio.steps.Step;
import org.welvevio.steps.StepFunction;

public class EdgesFunctionBuilder implements Cloneable {
    /**
     * Entries are kept in insertion order, and duplicates are not removed.
     */
    private List<StepType> types = new ArrayList<StepType>();    
    
    public EdgesFunctionBuilder() {
    }

    public EdgesFunctionBuilder( StepType... types ) {
        this.types.addAll( Arrays.asList(types) );    
    }
    
    @Override
    public EdgesFunctionBuilder clone() {
        // Copying through an array gives the clone its own list, so changes to one builder do not
        // reach the other.
        return new EdgesFunctionBuilder( getTypesArray() );    
    }

    public void setTypes( List<StepType> types ) {
        // Without this guard, passing the builder's own list would clear it before copying,
        // leaving it empty.
        if( this.types == types ) {
            return;
        }
        this.types.clear();
        this.types.addAll(types);
    }
    
    /**
     * Returns the live list, so edits through it change what later functions are built from.
     */
    public List<StepType> getTypes() {
        return types;
    }
    
    protected StepType[] getTypesArray() {
        return types.toArray(new StepType[types.size()]);
    }
               
    /**
     * Covers three cases. A null array adds ALL_STEPS and ignores d. An empty array adds one entry
     * with a null edge type for d. Otherwise each type adds one entry: out("a", "b") adds two OUT
     * entries, while out() adds a single (null, OUT) entry.
     */
    public EdgesFunctionBuilder addStepTypes( Direction d, Object... edgeTypes ) {
        if( edgeTypes == null ) {
            // Then all edge types in all directions
            types.add( StepType.ALL_STEPS );
            return this;                    
        }
        for( Object o : edgeTypes ) {
            types.add( new StepType( o, d ) );
        }
        if( edgeTypes.length == 0 ) {
            types.add( new StepType( null, d ) );
        }
        return this;        
    }
    
    public EdgesFunctionBuilder out( Object... edgeTypes ) {
        addStepTypes( Direction.OUT, edgeTypes );
        return this;    
    }
 
    public EdgesFunctionBuilder in( Object... edgeTypes ) {
        addStepTypes( Direction.IN, edgeTypes );
        return this;    
    }
 
    public EdgesFunctionBuilder both( Object... edgeTypes ) {
        addStepTypes( Direction.BOTH, edgeTypes );
        return this;    
    }

    /**
     * Each call builds a new function over a fresh copy of the current entries.
     */
    public <S extends Step<Node>> StepFunction<S, EdgeStep> edgeSteps() {
        return new EdgeStepsFunction<S>( getTypesArray() );
    }
    
    public StepFunction<Node, Edge> edges() {
        return new EdgesFunction( getTypesArray() );    
    }
    
    @Override
    public String toString() {
        return "EdgesFunctionBuilder[" + types + "]"; 
    }

    public static class EdgeStepsFunction<S extends Step<Node>> extends AbstractStepFunction<S, EdgeStep> { 
        private StepType[] typesArray;
        
        public EdgeStepsFunction( StepType[] typesArray ) {
            this.typesArray = typesArray;                
        }       
    
        /**
         * A read-only view over the array captured at construction.
         */
        public List<StepType> getTypes() {
            return Collections.unmodifiableList( Arrays.asList(typesArray ) ); 
        } 
   
        /**
         * A new iterator is made per start step, so each expansion queries that step's node
         * afresh.
         */
        protected Iterator<EdgeStep> stepIterator( S start ) {
            return new EdgeStepIterator<S>(start, typesArray);
        }  
        
        @Override
        public String toString() {
            return "EdgeStepsFunction[" + getTypes() + "]"; 
        }           
    }
    
    protected static class EdgeStepIterator<S extends Step<Node>> implements Iterator<EdgeStep> {
        private Step<Node> start;
        private Iterator<Edge> delegate;
        
        public EdgeStepIterator( S start, StepType[] types ) {
            this.start = start;
            // The node's matching edges are requested once, when the iterator is built.
            this.delegate = start.getValue().edges(types).iterator();
        }           

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public EdgeStep next() {
            Edge e = delegate.next();
            // Every step produced has the same start step as its parent, so each sits one level
            // below it.
            return new EdgeStep( start, e );
        }

        public void remove() {
            throw new UnsupportedOperationException("Remove is not supported on this iterator.");
        }        
    }
    
    public static class EdgesFunction implements StepFunction<Node, Edge> { 
        private StepType[] typesArray;
        
        public EdgesFunction( StepType[] typesArray ) {
            this.typesArray = typesArray;                
        }       
    
        public List<StepType> getTypes() {
            return Collections.unmodifiableList( Arrays.asList(typesArray ) ); 
        } 
   
        /**
         * Returns what Node.edges gives for this node and the captured entries, with no wrapping.
         */
        public Iterable<Edge> apply( Node start ) {
            return start.edges(typesArray);
        }  
        
        @Override
        public String toString() {
            return "EdgesFunction[" + getTypes() + "]"; 
        }           
    }
    
}
