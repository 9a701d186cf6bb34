package org.welvevio.steps;

/**
 * One step of a traversal: a value, the step it was reached from, and how far from the start.
 */
public interface Step<T> {

    public T getValue();

    /**
     * Null for the start step.
     */
    public Step<T> getParent();

    /**
     * 0 for the start step.
     */
    public int getDepth();
}
