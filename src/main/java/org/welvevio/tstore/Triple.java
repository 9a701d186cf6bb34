package org.welvevio.tstore;

import java.util.Objects;

/**
 * Three values plus the id the store gave them. The id is null until the triple is stored.
 */
public class Triple<U,V,W> {
    private Object id;
    private U first;
    private V second;
    private W third;

    public Triple( U first, V second, W third ) {
        this(null, first, second, third);
    }

    public Triple( Object id, U first, V second, W third ) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <U,V,W> Triple<U,V,W> create( Object id, U first, V second, W third ) {
        return new Triple<U,V,W>(id, first, second, third);
    }

    public Object getId() {
        return id;
    }

    public void setId( Object id ) {
        this.id = id;
    }

    public U first() {
        return first;
    }

    public V second() {
        return second;
    }

    public W third() {
        return third;
    }

    public Object[] toArray() {
        return new Object[] { first, second, third };
    }

    /**
     * Equal when the ids and all three values are. The hash leaves the id out, so setting the id
     * of a stored triple keeps its hash.
     */
    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof Triple) ) {
            return false;
        }
        Triple t = (Triple)o;
        return Objects.equals(id, t.id) && Objects.equals(first, t.first)
                && Objects.equals(second, t.second) && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "Triple[" + first + ", " + second + ", " + third + "]";
    }
}
