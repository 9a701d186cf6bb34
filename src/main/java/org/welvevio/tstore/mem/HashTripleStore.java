package org.welvevio.tstore.mem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.welvevio.tstore.AbstractFilteredTripleStore;
import org.welvevio.tstore.AbstractTripleStore;
import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.TripleStoreFactory;
import org.welvevio.util.SnapshotIterator;

/**
 *  A TripleStore kept in memory, in the order the triples were added.  Ids are Longs
 *  counted from 1, and it follows the same contract as the SQL store: create() fills each
 *  null value with the new triple's id, and find() returns a live view.
 *
 */
public class HashTripleStore<U,V,W> extends AbstractTripleStore<U,V,W> {

    /**
     * Hands out a new, empty store on every call.
     */
    public static final TripleStoreFactory FACTORY = new TripleStoreFactory() {
            public <U,V,W> TripleStore<U,V,W> createStore( String name, Class<U> firstType,
                                                          Class<V> secondType, Class<W> thirdType ) {
                return create(name, firstType, secondType, thirdType);
            }
        };

    private Map<Object, Triple<U,V,W>> rows = new LinkedHashMap<Object, Triple<U,V,W>>();
    private long nextId = 1;

    protected HashTripleStore( String name, Class<U> u, Class<V> v, Class<W> w ) {
        super(name, u, v, w);
    }

    public static <U,V,W> HashTripleStore<U,V,W> create( String name, Class<U> u, Class<V> v, Class<W> w ) {
        return new HashTripleStore<U,V,W>(name, u, v, w);
    }

    public void close() {
    }

    public int size() {
        return rows.size();
    }

    public Iterator<Triple<U,V,W>> iterator() {
        return iterator(null, null, null);
    }

    /**
     * Iterates over the matches as they are now, so the store can change during the iteration.
     * remove() takes the last triple returned out of the store.
     */
    protected Iterator<Triple<U,V,W>> iterator( U first, V second, W third ) {
        List<Triple<U,V,W>> matches = new ArrayList<Triple<U,V,W>>();
        for( Triple<U,V,W> t : rows.values() ) {
            if( matches(t, first, second, third) ) {
                matches.add(t);
            }
        }
        return new SnapshotIterator<Triple<U,V,W>>(matches) {
                protected void removed( Triple<U,V,W> item ) {
                    HashTripleStore.this.remove(item);
                }
            };
    }

    /**
     * A null value matches anything.
     */
    protected boolean matches( Triple<U,V,W> t, U first, V second, W third ) {
        return (first == null || first.equals(t.first()))
                && (second == null || second.equals(t.second()))
                && (third == null || third.equals(t.third()));
    }

    /**
     * Stores the caller's triple under a new id, which is set on it.
     */
    public boolean add( Triple<U,V,W> t ) {
        t.setId(nextId++);
        rows.put(t.getId(), t);
        return true;
    }

    public Triple<U,V,W> create( U first, V second, W third ) {
        Long id = nextId;
        Triple<U,V,W> t = new Triple<U,V,W>(first != null ? first : (U)id,
                                            second != null ? second : (V)id,
                                            third != null ? third : (W)id);
        add(t);
        return t;
    }

    /**
     * Matches by id only, as the SQL store does.
     */
    public boolean remove( Object o ) {
        if( !(o instanceof Triple) ) {
            return false;
        }
        return rows.remove(((Triple)o).getId()) != null;
    }

    public Triple<U,V,W> get( Object key ) {
        return rows.get(key);
    }

    public Triple<U,V,W> get( U first, V second, W third ) {
        Iterator<Triple<U,V,W>> i = iterator(first, second, third);
        return i.hasNext() ? i.next() : null;
    }

    public TripleStore<U,V,W> find( U first, V second, W third ) {
        return new FilteredStore(first, second, third);
    }

    /**
     * A null existing adds updated. Otherwise updated takes existing's place and id, unless the
     * stored triple no longer equals existing, in which case nothing changes and null is returned.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> existing, Triple<U,V,W> updated ) {
        if( existing == null ) {
            add(updated);
            return updated;
        }
        if( !Objects.equals(rows.get(existing.getId()), existing) ) {
            return null;
        }
        updated.setId(existing.getId());
        rows.put(existing.getId(), updated);
        return updated;
    }

    /**
     * A filter value given again must be null where the view already has one.
     */
    private static <T> T merge( T value, T filter ) {
        if( value == null ) {
            return filter;
        }
        if( filter != null ) {
            throw new IllegalArgumentException("Cannot override element filter.");
        }
        return value;
    }

    /**
     * View of the triples matching the stored values, where a null value matches anything.
     */
    protected class FilteredStore extends AbstractFilteredTripleStore<U,V,W> {
        private U first;
        private V second;
        private W third;

        protected FilteredStore( U first, V second, W third ) {
            super(HashTripleStore.this);
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public Iterator<Triple<U,V,W>> iterator() {
            return HashTripleStore.this.iterator(first, second, third);
        }

        public Triple<U,V,W> get( U first, V second, W third ) {
            return HashTripleStore.this.get(merge(first, this.first), merge(second, this.second),
                                            merge(third, this.third));
        }

        public TripleStore<U,V,W> find( U first, V second, W third ) {
            return HashTripleStore.this.find(merge(first, this.first), merge(second, this.second),
                                             merge(third, this.third));
        }
    }
}
