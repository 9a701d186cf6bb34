package org.welvevio.steps;

import java.util.Iterator;

/**
 * A StepFunction whose results are produced by an iterator. Every iterator() call on the result of
 * apply() calls stepIterator() again, so the result can be walked more than once.
 */
public abstract class AbstractStepFunction<S,T> implements StepFunction<S,T> {

    protected abstract Iterator<T> stepIterator( S start );

    public Iterable<T> apply( final S start ) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return stepIterator( start );
            }
        };
    }
}
