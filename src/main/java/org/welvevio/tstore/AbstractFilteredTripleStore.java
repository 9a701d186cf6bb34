package org.welvevio.tstore;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *  A base implementation for triple stores that need to wrap and alter
 *  the iteration or searching of another store.  ie. filtering stores,
 *  security masking, etc..
 *  All of the "mutation" methods are just pass-throughs to the parent
 *  tripleStore.
 *  
 *
 */
public abstract class AbstractFilteredTripleStore<U,V,W> extends AbstractTripleStore<U,V,W> {

    /**
     * Mutations and key lookups go straight to this store. Iteration, get(u, v, w) and find are
     * left to subclasses.
     */
    private TripleStore<U,V,W> parent;

    protected AbstractFilteredTripleStore( AbstractTripleStore<U,V,W> parent ) {
        // The name is derived from the parent. For example, a parent named "nodes" gives
        // "filtered:nodes".
        super("filtered:" + parent.getName(), parent.getFirstType(),
                parent.getSecondType(), parent.getThirdType());
        this.parent = parent;
    }

    protected TripleStore<U,V,W> getParent() {
        return parent;
    }

    /**
     * Left empty. The parent stays open, since this store did not open it.
     */
    @Override
    public void close() {
        // Pretty sure we don't want to close the parent because
        // we were never responsible for opening it in the first place.
    }

    @Override
    public abstract Iterator<Triple<U,V,W>> iterator();

    @Override
    public abstract Triple<U,V,W> get( U first, V second, W third );

    @Override
    public abstract TripleStore<U,V,W> find( U first, V second, W third );

    /**
     * Walks the whole filtered iterator on every call, so the cost grows with the number of
     * triples seen.
     */
    @Override
    public int size() {
        int count = 0;
        for( Triple<U,V,W> t : this ) {
            count++;
        }
        return count;
    }

    public Object[] toArray() {
        ArrayList<Triple<U,V,W>> list = new ArrayList<Triple<U,V,W>>();
        for( Triple<U,V,W> t : this ) {
            list.add(t);
        }
        return list.toArray();
    }

    public <T> T[] toArray( T[] a ) {
        ArrayList<Triple<U,V,W>> list = new ArrayList<Triple<U,V,W>>();
        for( Triple<U,V,W> t : this ) {
            list.add(t);
        }
        return list.toArray(a);
    }

    public Triple<U,V,W> create( U first, V second, W third ) {
        return parent.create(first, second, third);
    }

    public boolean add( Triple<U,V,W> t ) {
        return parent.add(t);
    }

    public boolean remove( Object o ) {
        return parent.remove(o);
    }

    /**
     * Answered by the parent directly, not through this store's iterator.
     */
    public Triple<U,V,W> get( Object key ) {
        return parent.get(key);
    }

    public Triple<U,V,W> replace( Triple<U,V,W> existing, Triple<U,V,W> updated ) {
        return parent.replace(existing, updated);
    }

}
