package org.welvevio.steps;

/**
 * A depth-first step, which is met on the way down and again on the way up.
 */
public interface DepthFirstStep<T> extends PrunableStep<T> {

    public boolean isDescending();
}
