/*
 * Extends NodeTraverser with two optional predicates over traversal steps: a result filter that
 * chooses which steps are returned, and a limit that ends the traversal at the first step it
 * accepts. The builder overrides only narrow the return type, so chained calls keep this subclass.
 * stepIterator wraps the parent's step sequence in FilteredStepIterator, which reads one accepted
 * step ahead so that hasNext is a simple null check. Both predicates are read when stepIterator is
 * called, so replacing them later does not affect iterators already made.
 */
package org.welvevio.traverse;

import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.welvevio.Direction;
import org.welvevio.Node;

public class FilteredNodeTraverser extends NodeTraverser { 
    /**
     * Null means every step is returned.
     */
    private Predicate<? super TraversalStep> resultFilter;
    /**
     * Null means the traversal runs until the parent's steps run out.
     */
    private Predicate<? super TraversalStep> limit;    

    public FilteredNodeTraverser() {
        this( true );
    }

    public FilteredNodeTraverser( boolean depthFirst ) {
        super( depthFirst );
    }

    @Override
    public FilteredNodeTraverser inherit( NodeTraverser traverser ) {
        // When the source is also filtered, its predicates are copied as well; otherwise only the
        // base traverser settings are.
        if( traverser instanceof FilteredNodeTraverser ) {
            inherit( (FilteredNodeTraverser)traverser );        
        } else {
            super.inherit( traverser );
        }
        return this;  
    }   

    public FilteredNodeTraverser inherit( FilteredNodeTraverser traverser ) {
        super.inherit( traverser );
        // The predicates are shared by reference with the source traverser.
        setResultFilter(traverser.getResultFilter());
        setLimitPredicate(traverser.getLimitPredicate());
        return this;  
    }   

    @Override
    public FilteredNodeTraverser addStepTypes( Direction d, Object... edgeTypes ) {
        super.addStepTypes( d, edgeTypes );
        return this;  
    }   

    @Override
    public FilteredNodeTraverser out( Object... edgeTypes ) {
        super.out(edgeTypes);
        return this;
    }
 
    @Override
    public FilteredNodeTraverser in( Object... edgeTypes ) {
        super.in( edgeTypes );        
        return this;
    }
 
    @Override
    public FilteredNodeTraverser both( Object... edgeTypes ) {
        super.both( edgeTypes );    
        return this;
    }
    
    @Override
    public FilteredNodeTraverser onlyTraverse( Predicate<? super EdgeStep> baseFilter ) {
        super.onlyTraverse( baseFilter );
        return this;
    } 

    public void setResultFilter( Predicate<? super TraversalStep> resultFilter ) {
        this.resultFilter = resultFilter;
    }

    public Predicate<? super TraversalStep> getResultFilter() {
        return resultFilter;
    }

    public void setLimitPredicate( Predicate<? super TraversalStep> limit ) {
        this.limit = limit;
    }

    public Predicate<? super TraversalStep> getLimitPredicate() {
        return limit;
    }

    /**
     * Replaces any earlier limit, so only the last stopWhen in a chain applies; onlyReturn behaves
     * the same way for the result filter.
     */
    public FilteredNodeTraverser stopWhen( Predicate<? super TraversalStep> limit ) {
        setLimitPredicate(limit); 
        return this;
    }

    public FilteredNodeTraverser onlyReturn( Predicate<? super TraversalStep> resultFilter ) {
        setResultFilter(resultFilter);
        return this;
    }

    @Override
    protected Iterator<TraversalStep> stepIterator( final Node root ) {                
        return new FilteredStepIterator( super.stepIterator(root), resultFilter, limit );             
    }

    protected static class FilteredStepIterator implements Iterator<TraversalStep> {
    
        private Iterator<TraversalStep> delegate;
        private TraversalStep next;    
        private Predicate<? super TraversalStep> resultFilter;
        private Predicate<? super TraversalStep> limit; 
        /**
         * Set once the limit accepts a step; from then on fetchNext returns null without reading
         * further.
         */
        private boolean done = false;
         
        /**
         * Counts the steps handed out by next.
         */
        private int nodeCount = 0;
    
        public FilteredStepIterator( Iterator<TraversalStep> delegate, Predicate<? super TraversalStep> resultFilter, Predicate<? super TraversalStep> limit ) {
            this.delegate = delegate;
            this.resultFilter = resultFilter;
            this.limit = limit;
            // Reads ahead at construction, so the first steps and the predicates run before any
            // hasNext call.
            this.next = fetchNext();
        }
    
        protected boolean isLastStep( TraversalStep step ) {
            if( limit == null ) {
                return false;
            }
            return limit.apply(step);    
        }
        
        protected boolean isValidResult( TraversalStep step ) {
            if( resultFilter == null ) {
                return true;
            }
            return resultFilter.apply(step);
        }
        
        /**
         * Skips rejected steps until one passes the filter or the limit stops the search. Example:
         * for steps s1, s2 and s3, where the limit accepts s2 and the filter rejects only s2, s1
         * is returned. Then s2 sets done, fails the filter and ends the loop, so s3 is never read.
         * If the filter had accepted s2, s2 would have been returned as the last step.
         */
        protected TraversalStep fetchNext() {
            if( done ) {
                return null;
            }
            TraversalStep result = null;
            while( delegate.hasNext() ) {
                result = delegate.next();
                // The limit is checked before the filter, so a step that is not returned can still
                // end the traversal.
                if( isLastStep( result ) ) {
                    done = true;   
                }
                if( isValidResult(result) ) {
                    break;
                }
                result = null;
                if( done ) {
                    break;
                }
            }
            return result;    
        }
        
        public boolean hasNext() {
            return next != null; 
        }
    
        public TraversalStep next() {
    
            if( !hasNext() ) {
                throw new NoSuchElementException( "End of traverser reached." );                    
            }
            TraversalStep step = next;
            nodeCount++;
            // Advances before returning, so hasNext already answers for the step after this one.
            next = fetchNext();
            return step;    
        }
    
        
        public void remove() {
            throw new UnsupportedOperationException( "Currently unsupported." );    
        }
    
    }
        
}
