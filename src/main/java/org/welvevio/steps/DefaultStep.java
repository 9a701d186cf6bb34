package org.welvevio.steps;

/**
 * A plain step holding its value and parent. The depth is fixed when the step is made.
 */
public class DefaultStep<T> implements Step<T> {
    private Step<T> parent;
    private T value;
    private int depth;

    /**
     * A null parent makes a start step at depth 0; otherwise the depth is one below the parent.
     */
    public DefaultStep( Step<T> parent, T value ) {
        this.parent = parent;
        this.value = value;
        this.depth = parent == null ? 0 : parent.getDepth() + 1;
    }

    public T getValue() {
        return value;
    }

    public Step<T> getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }
}
