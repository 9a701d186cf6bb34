/*
 * Answers tail or head edge queries from per-node lists of compact rows kept in a soft-valued map.
 * On a miss, the delegate's edges() result is copied into a CacheEntry through ToCacheRow. On a
 * hit, the stored rows are rebuilt into Triples through ToTriple and toGoid. A query that names
 * both ends reuses the tail's out-list and filters it by head. A type narrows any result through a
 * lazy filtered view. Type values pass through typeCache, so equal types share one instance inside
 * cached rows.
 */
package org.welvevio.cache;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.welvevio.Goid;
import org.welvevio.base.EdgeStore;
import org.welvevio.tstore.Triple;

/**
 * Wraps an EdgeStore and caches each node's in-edge and out-edge lists, keyed by the node's long
 * id value. Every other operation goes straight to the delegate; adding or removing a row drops
 * the cached lists of the nodes at its ends.
 */
public class CachedEdgeStore implements EdgeStore {
    /**
     * Source of every cached row; on a miss the cache copies the result of its edges() call.
     */
    private EdgeStore edges;
    private ToCacheRow toCacheRow = new ToCacheRow();
    private ToTriple   toTriple   = new ToTriple();

    /**
     * Plain HashMap used only by cachedType to map each type value to the first equal instance
     * seen.
     */
    private Map<Object, Object> typeCache = new HashMap<Object, Object>();
    /**
     * Per-node lists keyed by the boxed long id value; soft values let the collector drop entries,
     * and the next lookup for that node then reloads from the delegate.
     */
    private Map<Long, CacheEntry> cache = new MapMaker()
            .softValues()
            .concurrencyLevel(2)
            .makeMap();

    public CachedEdgeStore( EdgeStore delegate ) {
        this.edges = delegate;
    }

    @Override
    public Triple<Goid, Object, Goid> newNode( Object type ) {
        return edges.newNode(type);
    }

    @Override
    public Goid rootId() {
        return edges.rootId();
    }

    @Override
    public Collection<Triple<Goid, Object, Goid>> nodes() {
        return edges.nodes();
    }

    @Override
    public Goid toGoid( long id ) {
        return edges.toGoid(id);
    }

    @Override
    public boolean exists( Goid id ) {
        return edges.exists(id);
    }

    @Override
    public boolean remove( Goid id ) {
        // Reads the row first so its tail and head ids are known, then drops both nodes' lists
        // before the delegate deletes it.
        Triple<Goid, Object, Goid> row = edges.get(id);
        if( row != null ) {
            cache.remove(row.first().value());
            cache.remove(row.third().value());
        }
        return edges.remove(id);
    }

    @Override
    public Triple<Goid, Object, Goid> addEdge( Goid tail, Goid head, Object type ) {
        // Both ends are invalidated before the insert, so the next inEdges or outEdges call for
        // either node reloads a list that includes the new edge.
        cache.remove(tail.value());
        cache.remove(head.value());
        return edges.addEdge(tail, head, type);
    }

    @Override
    public Collection<Triple<Goid, Object, Goid>> edges( Goid tail, Goid head, Object type ) {
        Collection<Triple<Goid, Object, Goid>> results = null;
        // A null tail means a lookup by head, served from the head's in-list; a null head uses the
        // tail's out-list.
        if( tail == null ) {
            results = inEdges(head);
        } else if( head == null ) {
            results = outEdges(tail);
        } else {
            // Neither are null... we'll just the the out edges we can
            // cache and let the other stuff filter it down.
            results = outEdges(tail);
            // With both ends given, e.g. tail 5 and head 9, the out-edges of 5 are narrowed to
            // rows whose head value is 9, as a lazy view.
            results = Collections2.filter( results, new HeadFilter(head) );
        }
        if( type != null ) {
            // Type filtering applies after any of the three branches and compares with
            // Objects.equal, so null types match each other.
            results = Collections2.filter( results, new TypeFilter(type) );
        }
        return results;
    }

    protected Collection<Triple<Goid, Object, Goid>> inEdges( Goid node ) {
        // Need to get the in edges for this node for certain
        Collection<Triple<Goid, Object, Goid>> results = null;
        // With create true an entry always exists; a null in field means never loaded, while an
        // empty list records a node with no in-edges.
        CacheEntry e = getCacheEntry(node.value(), true);
        if( e.in == null ) {
            // On a miss the caller gets the delegate's collection, while setIn copies it at once
            // into its own list of CacheRows.
            results = edges.edges(null, node, null);

            // And we decorate the collection during caching to
            // make sure we convert the types
            e.setIn( Collections2.transform(results, toCacheRow) );
        } else {
            // On a hit each CacheRow is turned back into a Triple as it is read, resolving both
            // ends through toGoid.
            results = Collections2.transform(e.getIn(), toTriple);
        }
        return results;
    }

    protected Collection<Triple<Goid, Object, Goid>> outEdges( Goid node ) {
        // Need to get the out edges for this node for certain
        Collection<Triple<Goid, Object, Goid>> results = null;
        // Same scheme as inEdges but on the out field; a node's in and out lists load
        // independently of each other.
        CacheEntry e = getCacheEntry(node.value(), true);
        if( e.out == null ) {
            results = edges.edges(node, null, null);
            // And we decorate the collection during caching to
            // make sure we convert the types
            e.setOut( Collections2.transform(results, toCacheRow) );
        } else {
            results = Collections2.transform(e.getOut(), toTriple);
        }
        return results;
    }

    @Override
    public Triple<Goid, Object, Goid> getEdge( Goid tail, Goid head, Object type ) {
        return edges.getEdge(tail, head, type);
    }

    @Override
    public Triple<Goid, Object, Goid> get( Goid id ) {
        return edges.get(id);
    }

    @Override
    public boolean isEdge( Triple<Goid, Object, Goid> row ) {
        return edges.isEdge(row);
    }

    @Override
    public RowType getRowType( Goid id ) {
        return edges.getRowType(id);
    }

    @Override
    public void close() {
        edges.close();
    }

    protected CacheEntry getCacheEntry( Long id, boolean create ) {
        // With create false a miss returns null; with create true a new empty entry is stored and
        // returned.
        CacheEntry e = cache.get(id);
        if( e == null && create ) {
            e = new CacheEntry();
            cache.put(id, e);
        }
        return e;
    }

    protected Object cachedType( Object val ) {
        // The first value seen is stored as its own mapping, so later equal values return that
        // first instance; a line is printed once per new value.
        Object result = typeCache.get(val);
        if( result == null ) {
            result = val;
            typeCache.put(val, result);
            System.out.println( "Caching[" + val + "]" );
        }
        return result;
    }

    private static class HeadFilter implements Predicate<Triple<Goid, Object, Goid>> {
        private long head;
        public HeadFilter( Goid head ) {
            this.head = head.value();
        }
        @Override
        public boolean apply( Triple<Goid, Object, Goid> row ) {
            return row.third().value() == head;
        }
    }

    private static class TypeFilter implements Predicate<Triple<Goid, Object, Goid>> {
        private Object type;
        public TypeFilter( Object type ) {
            this.type = type;
        }
        @Override
        public boolean apply( Triple<Goid, Object, Goid> row ) {
            return Objects.equal(type, row.second());
        }
    }

    private class ToCacheRow implements Function<Triple<Goid, Object, Goid>, CacheRow> {
        @Override
        public CacheRow apply( Triple<Goid, Object, Goid> row ) {
            // Non-static so it can call cachedType, which puts the shared type instance into the
            // compact row.
            return new CacheRow(row, cachedType(row.second()));
        }
    }

    private class ToTriple implements Function<CacheRow, Triple<Goid, Object, Goid>> {
        @Override
        public Triple<Goid, Object, Goid> apply( CacheRow row ) {
            // Non-static because toGoid goes through the delegate; the row id goes back in as a
            // boxed Long.
            return Triple.create(row.id, toGoid(row.tail), row.type, toGoid(row.head));
        }
    }

    private static class CacheRow {
        long id;
        long tail;
        long head;
        Object type;
        public CacheRow( Triple<Goid, Object, Goid> row, Object type ) {
            // Requires the delegate's row ids to be Longs; any other id type fails this cast.
            this.id = (Long)row.getId();
            this.tail = row.first().value();
            this.head = row.third().value();
            this.type = type;
        }
    }

    private static class CacheEntry {
        /**
         * null means not loaded; inEdges and outEdges test these fields directly, because the
         * getters turn null into an empty list.
         */
        ArrayList<CacheRow> in = null;
        ArrayList<CacheRow> out = null;
        public CacheEntry() {
        }

        public void setIn( Collection<CacheRow> rows ) {
            in = new ArrayList<CacheRow>();
            // Evaluates the lazy transformed view once into this list, then trims its capacity to
            // its size.
            Iterables.addAll(in, rows);
            in.trimToSize();
        }

        public Collection<CacheRow> getIn() {
            if( in == null ) {
                return Collections.emptyList();
            }
            return in;
        }

        public void setOut( Collection<CacheRow> rows ) {
            out = new ArrayList<CacheRow>();
            Iterables.addAll(out, rows);
            out.trimToSize();
        }

        public Collection<CacheRow> getOut() {
            if( out == null ) {
                return Collections.emptyList();
            }
            return out;
        }
    }
}
