package org.welvevio.base;

import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.welvevio.Goid;
import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.TripleStoreFactory;

/**
 * An EdgeStore over one triple store of (tail id, type, head id). A node is the row
 * create(null, type, null), which holds its own id as tail and head; an edge is the row
 * create(tail, type, head). The root is a node of the type ROOT_TYPE.
 */
public class DefaultEdgeStoreLegacy implements EdgeStore {

    public static final String ROOT_TYPE = "root";

    private TripleStore<Long, Object, Long> store;
    private Goid rootId;

    protected DefaultEdgeStoreLegacy( TripleStore<Long, Object, Long> store ) {
        this.store = store;
    }

    /**
     * Uses the store "<name>_edges" of the factory.
     */
    public static DefaultEdgeStoreLegacy create( String name, TripleStoreFactory factory ) {
        return new DefaultEdgeStoreLegacy(factory.createStore(name + "_edges", Long.class,
                                                              Object.class, Long.class));
    }

    /**
     * A node row is the one whose tail is its own id; an edge's row id is never one of its ends.
     */
    protected static boolean isNodeRow( Triple<Long, Object, Long> row ) {
        return row.first().equals(row.getId());
    }

    public Triple<Goid, Object, Goid> newNode( Object type ) {
        return toRow(store.create(null, type, null));
    }

    public Goid rootId() {
        if( rootId == null ) {
            for( Triple<Long, Object, Long> row : store.find(null, ROOT_TYPE, null) ) {
                if( isNodeRow(row) ) {
                    rootId = toGoid(row.first());
                }
            }
            if( rootId == null ) {
                rootId = newNode(ROOT_TYPE).first();
            }
        }
        return rootId;
    }

    public Collection<Triple<Goid, Object, Goid>> nodes() {
        return rows(store, true);
    }

    public Goid toGoid( long id ) {
        return new Goid(id);
    }

    public boolean exists( Goid id ) {
        return store.get(id.value()) != null;
    }

    public boolean remove( Goid id ) {
        Triple<Long, Object, Long> row = store.get(id.value());
        return row != null && store.remove(row);
    }

    public Triple<Goid, Object, Goid> addEdge( Goid tail, Goid head, Object type ) {
        return toRow(store.create(tail.value(), type, head.value()));
    }

    public Collection<Triple<Goid, Object, Goid>> edges( Goid tail, Goid head, Object type ) {
        TripleStore<Long, Object, Long> rows = store.find(tail == null ? null : tail.value(), type,
                                                          head == null ? null : head.value());
        return rows(rows, false);
    }

    public Triple<Goid, Object, Goid> getEdge( Goid tail, Goid head, Object type ) {
        Iterator<Triple<Goid, Object, Goid>> i = edges(tail, head, type).iterator();
        return i.hasNext() ? i.next() : null;
    }

    public Triple<Goid, Object, Goid> get( Goid id ) {
        Triple<Long, Object, Long> row = store.get(id.value());
        return row == null ? null : toRow(row);
    }

    public boolean isEdge( Triple<Goid, Object, Goid> row ) {
        return row.first().value() != (Long)row.getId();
    }

    public RowType getRowType( Goid id ) {
        Triple<Goid, Object, Goid> row = get(id);
        if( row == null ) {
            return null;
        }
        return isEdge(row) ? RowType.EDGE : RowType.NODE;
    }

    public void close() {
        store.close();
    }

    /**
     * Turns a stored row into one of Goids, keeping its Long id.
     */
    protected Triple<Goid, Object, Goid> toRow( Triple<Long, Object, Long> row ) {
        return Triple.create(row.getId(), toGoid(row.first()), row.second(), toGoid(row.third()));
    }

    /**
     * The node rows (but the root) or the edge rows of a view. Each iteration reads the view
     * whole before handing out the first row, so no query stays open while the caller works, and
     * leaving the loop early leaves nothing open.
     */
    protected Collection<Triple<Goid, Object, Goid>> rows( final TripleStore<Long, Object, Long> view,
                                                           final boolean nodes ) {
        return new AbstractCollection<Triple<Goid, Object, Goid>>() {
                public Iterator<Triple<Goid, Object, Goid>> iterator() {
                    List<Triple<Goid, Object, Goid>> result = new ArrayList<Triple<Goid, Object, Goid>>();
                    for( Triple<Long, Object, Long> row : view ) {
                        if( nodes ? isNodeRow(row) && !ROOT_TYPE.equals(row.second()) : !isNodeRow(row) ) {
                            result.add(toRow(row));
                        }
                    }
                    return Collections.unmodifiableList(result).iterator();
                }

                public int size() {
                    return Iterators.size(iterator());
                }
            };
    }
}
