package org.welvevio.steps;

/**
 * A step whose children the traversal can be told to skip.
 */
public interface PrunableStep<T> extends Step<T> {

    /**
     * The traversal does not expand this step.
     */
    public void prune();
}
