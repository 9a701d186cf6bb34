package org.welvevio;

/**
 * The id of a node or edge in a graph. Two ids are equal when their values are.
 */
public final class Goid {
    private final long value;

    public Goid( long value ) {
        this.value = value;
    }

    public long value() {
        return value;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Goid && ((Goid)o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
