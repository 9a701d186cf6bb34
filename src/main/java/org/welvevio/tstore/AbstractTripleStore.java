package org.welvevio.tstore;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 *  A base implementation for triple stores: a collection of triples with a name and the
 *  types of its three values.  Subclasses provide iteration, lookups and mutations.
 *
 */
public abstract class AbstractTripleStore<U,V,W> extends AbstractCollection<Triple<U,V,W>>
                                                 implements TripleStore<U,V,W> {

    private String name;
    private Class<U> firstType;
    private Class<V> secondType;
    private Class<W> thirdType;

    protected AbstractTripleStore( String name, Class<U> firstType, Class<V> secondType,
                                   Class<W> thirdType ) {
        this.name = name;
        this.firstType = firstType;
        this.secondType = secondType;
        this.thirdType = thirdType;
    }

    public String getName() {
        return name;
    }

    public Class<U> getFirstType() {
        return firstType;
    }

    public Class<V> getSecondType() {
        return secondType;
    }

    public Class<W> getThirdType() {
        return thirdType;
    }

    protected Triple<U,V,W> cast( Object o ) {
        return (Triple<U,V,W>)o;
    }

    /**
     * Adds a new triple of the three values and returns it, carrying the id it was stored under.
     */
    public Triple<U,V,W> add( U first, V second, W third ) {
        Triple<U,V,W> result = new Triple<U,V,W>(first, second, third);
        add(result);
        return result;
    }

    /**
     * The null values keep the existing triple's. Returns existing when it was not in the store.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> existing, U first, V second, W third ) {
        Triple<U,V,W> updated = new Triple<U,V,W>(first != null ? first : existing.first(),
                                                  second != null ? second : existing.second(),
                                                  third != null ? third : existing.third());
        Triple<U,V,W> result = replace(existing, updated);
        return result != null ? result : existing;
    }

    /**
     * Removes every triple through the iterator and returns how many there were.
     */
    public long removeAll() {
        long count = 0;
        for( Iterator<Triple<U,V,W>> i = iterator(); i.hasNext(); ) {
            i.next();
            i.remove();
            count++;
        }
        return count;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
