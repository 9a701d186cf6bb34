package org.welvevio.steps;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds whole-graph traversals from a children function. The steps returned from apply(start) are
 * those reached from start, not start itself; each wraps a reached item, and their parents lead
 * back to a depth 0 step wrapping start.
 *
 * Each item has a visit key: visitFunction.apply(item), or item.getValue() when visitFunction is
 * null. The start's key counts as seen, and an item whose key was seen before is skipped along
 * with everything below it.
 *
 * A step's children are asked for only when the traversal comes to expand it, so pruning a step
 * before asking for the next one keeps it from being expanded.
 */
public class TraverseFunctions {

    private TraverseFunctions() {
    }

    /**
     * Each step comes before its children.
     */
    public static <T extends Step<?>> StepFunction<T, DepthFirstStep<T>> preOrderSteps( StepFunction<? super T, ? extends T> children,
                                                                                        Function<? super T, ?> visitFunction ) {
        return depthFirst( children, visitFunction, true, false );
    }

    /**
     * Each step comes after all of its children, and is not descending.
     */
    public static <T extends Step<?>> StepFunction<T, DepthFirstStep<T>> postOrderSteps( StepFunction<? super T, ? extends T> children,
                                                                                         Function<? super T, ?> visitFunction ) {
        return depthFirst( children, visitFunction, false, true );
    }

    /**
     * Each step comes twice: descending before its children, then as a separate ascending step
     * (same value, parent and depth) after them.
     */
    public static <T extends Step<?>> StepFunction<T, DepthFirstStep<T>> depthFirstSteps( StepFunction<? super T, ? extends T> children,
                                                                                          Function<? super T, ?> visitFunction ) {
        return depthFirst( children, visitFunction, true, true );
    }

    /**
     * Level by level, each level in the order the children function gives.
     */
    public static <T extends Step<?>> StepFunction<T, PrunableStep<T>> breadthFirstSteps( final StepFunction<? super T, ? extends T> children,
                                                                                          final Function<? super T, ?> visitFunction ) {
        return new AbstractStepFunction<T, PrunableStep<T>>() {
            protected Iterator<PrunableStep<T>> stepIterator( T start ) {
                return new BreadthFirstIterator<T>( start, children, visitFunction );
            }
        };
    }

    private static <T extends Step<?>> StepFunction<T, DepthFirstStep<T>> depthFirst( final StepFunction<? super T, ? extends T> children,
                                                                                      final Function<? super T, ?> visitFunction,
                                                                                      final boolean pre, final boolean post ) {
        return new AbstractStepFunction<T, DepthFirstStep<T>>() {
            protected Iterator<DepthFirstStep<T>> stepIterator( T start ) {
                return new DepthFirstIterator<T>( start, children, visitFunction, pre, post );
            }
        };
    }

    /**
     * The step type handed out by all traversals here.
     */
    private static class WalkStep<T> extends DefaultStep<T> implements DepthFirstStep<T> {
        private boolean descending;
        private boolean pruned;

        WalkStep( Step<T> parent, T value, boolean descending ) {
            super( parent, value );
            this.descending = descending;
        }

        public boolean isDescending() {
            return descending;
        }

        public void prune() {
            pruned = true;
        }
    }

    /**
     * What the traversals share: the seen keys and the expanding of steps. AbstractIterator computes
     * the next step only on hasNext() and caches it; next() does not look ahead.
     */
    private static abstract class Walk<T extends Step<?>, S> extends AbstractIterator<S> {
        private StepFunction<? super T, ? extends T> children;
        private Function<? super T, ?> visitFunction;
        private Set<Object> seen = new HashSet<Object>();

        Walk( T start, StepFunction<? super T, ? extends T> children, Function<? super T, ?> visitFunction ) {
            this.children = children;
            this.visitFunction = visitFunction;
            firstVisit( start );
        }

        /**
         * True, and marks the key seen, the first time the item's visit key comes up.
         */
        protected boolean firstVisit( T item ) {
            return seen.add( visitFunction != null ? visitFunction.apply( item ) : item.getValue() );
        }

        /**
         * The children of a step's item, or none if the step was pruned.
         */
        protected Iterator<? extends T> expand( WalkStep<T> step ) {
            if( step.pruned ) {
                return Collections.emptyIterator();
            }
            return children.apply( step.getValue() ).iterator();
        }
    }

    /**
     * A step on the depth-first path with its children iterator, null until it is expanded.
     */
    private static class Frame<T> {
        private WalkStep<T> step;
        private Iterator<? extends T> children;

        Frame( WalkStep<T> step ) {
            this.step = step;
        }
    }

    private static class DepthFirstIterator<T extends Step<?>> extends Walk<T, DepthFirstStep<T>> {
        private boolean pre;
        private boolean post;
        private Deque<Frame<T>> path = new ArrayDeque<Frame<T>>();

        DepthFirstIterator( T start, StepFunction<? super T, ? extends T> children, Function<? super T, ?> visitFunction,
                            boolean pre, boolean post ) {
            super( start, children, visitFunction );
            this.pre = pre;
            this.post = post;
            path.push( new Frame<T>( new WalkStep<T>( null, start, true ) ) );
        }

        protected DepthFirstStep<T> computeNext() {
            while( !path.isEmpty() ) {
                Frame<T> top = path.peek();
                if( top.children == null ) {
                    top.children = expand( top.step );
                }
                if( top.children.hasNext() ) {
                    T item = top.children.next();
                    if( firstVisit( item ) ) {
                        // Post-order alone returns this same step later, so it is made ascending.
                        WalkStep<T> step = new WalkStep<T>( top.step, item, pre );
                        path.push( new Frame<T>( step ) );
                        if( pre ) {
                            return step;
                        }
                    }
                } else {
                    path.pop();
                    // The start step (no parent) is never returned.
                    if( post && top.step.getParent() != null ) {
                        return pre ? new WalkStep<T>( top.step.getParent(), top.step.getValue(), false ) : top.step;
                    }
                }
            }
            return endOfData();
        }
    }

    private static class BreadthFirstIterator<T extends Step<?>> extends Walk<T, PrunableStep<T>> {
        /** Steps returned but not yet expanded, in order. */
        private Deque<WalkStep<T>> queue = new ArrayDeque<WalkStep<T>>();
        private WalkStep<T> parent;
        private Iterator<? extends T> children = Collections.emptyIterator();

        BreadthFirstIterator( T start, StepFunction<? super T, ? extends T> children, Function<? super T, ?> visitFunction ) {
            super( start, children, visitFunction );
            queue.add( new WalkStep<T>( null, start, true ) );
        }

        protected PrunableStep<T> computeNext() {
            while( true ) {
                if( children.hasNext() ) {
                    T item = children.next();
                    if( firstVisit( item ) ) {
                        WalkStep<T> step = new WalkStep<T>( parent, item, true );
                        queue.add( step );
                        return step;
                    }
                } else if( queue.isEmpty() ) {
                    return endOfData();
                } else {
                    parent = queue.poll();
                    children = expand( parent );
                }
            }
        }
    }
}
