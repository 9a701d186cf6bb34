package org.welvevio.steps;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Iterator;

/**
 * Static helpers that build and combine step functions. All results are lazy views: nothing is
 * computed until they are iterated.
 */
public class StepFunctions {

    private StepFunctions() {
    }

    /**
     * A function returning a step's value.
     */
    public static <T> Function<Step<T>, T> unwrapStep() {
        return new Function<Step<T>, T>() {
            public T apply( Step<T> step ) {
                return step.getValue();
            }
        };
    }

    /**
     * Applies ifTrue to an input the predicate accepts, else ifFalse. A null function yields
     * nothing. The predicate is tested each time an iterator is made.
     */
    public static <F,T> StepFunction<F,T> branch( final Predicate<? super F> predicate,
                                                   final StepFunction<? super F, ? extends T> ifTrue,
                                                   final StepFunction<? super F, ? extends T> ifFalse ) {
        return new StepFunction<F,T>() {
            public Iterable<T> apply( final F from ) {
                return new Iterable<T>() {
                    public Iterator<T> iterator() {
                        StepFunction<? super F, ? extends T> f = predicate.apply( from ) ? ifTrue : ifFalse;
                        if( f == null ) {
                            return Collections.emptyIterator();
                        }
                        // Only read through, so viewing ? extends T as T is safe.
                        @SuppressWarnings("unchecked")
                        Iterator<T> result = (Iterator<T>)f.apply( from ).iterator();
                        return result;
                    }
                };
            }
        };
    }

    /**
     * Applies function to each result of stepFunction as it is iterated.
     */
    public static <F,T,R> StepFunction<F,R> transform( final StepFunction<F, ? extends T> stepFunction,
                                                        final Function<? super T, ? extends R> function ) {
        return new StepFunction<F,R>() {
            public Iterable<R> apply( F from ) {
                return Iterables.transform( stepFunction.apply( from ), function );
            }
        };
    }

    /**
     * Applies second to every result of first and concatenates what it yields, in order.
     */
    public static <A,B,C> StepFunction<A,C> chain( final StepFunction<A, ? extends B> first,
                                                    final StepFunction<? super B, C> second ) {
        final Function<B, Iterable<C>> next = new Function<B, Iterable<C>>() {
            public Iterable<C> apply( B b ) {
                return second.apply( b );
            }
        };
        return new StepFunction<A,C>() {
            public Iterable<C> apply( A from ) {
                return Iterables.concat( Iterables.transform( first.apply( from ), next ) );
            }
        };
    }
}
