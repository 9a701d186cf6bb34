package org.welvevio.steps;

/**
 * Maps a value to the values one step away from it.
 */
public interface StepFunction<F,T> {

    public Iterable<T> apply( F from );
}
