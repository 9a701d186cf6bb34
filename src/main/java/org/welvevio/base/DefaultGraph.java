/*
 * Keeps a graph's structure in an EdgeStore and its properties as rows in a second triple store.
 * DefaultNode and DefaultEdge are light handles that hold only an id (an edge also holds its row).
 * A new handle is built on each lookup, so every read and write of a property goes straight to the
 * props store under that id. Each mutating method writes the store first and then calls fire,
 * which queues the event and flushes it at once. Results of edges, nodes and search are lazy
 * views: iterating them again queries the stores again.
 */
package org.welvevio.base;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.Goid;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.Searcher;
import org.welvevio.StepType;
import org.welvevio.event.EventSupport;
import org.welvevio.event.GraphEvent;
import org.welvevio.event.GraphListener;
import org.welvevio.event.SpooledEventSupport;
import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.TripleStoreFactory;
import org.welvevio.util.SnapshotIterator;

/**
 * A graph whose nodes and edges live in an EdgeStore and whose properties live in the triple
 * store "<name>_props" as (object id, key, value), for nodes and edges alike. Values are kept as
 * text tagged with their type (see encode), so each comes back as the type it was put with.
 * Nodes and edges are equal by id. Each change is told to the listeners as it is made.
 */
public class DefaultGraph implements FGraph {

    public static final String DEFAULT_NAME = "def";
    /**
     * The type given to rows made by newNode. The root is made by the edge store under its own
     * type, which keeps it out of nodes().
     */
    public static final String NODE_TYPE = "node";

    private String name;
    private EdgeStore edgeStore;
    private TripleStore<Long, String, String> props;
    /**
     * fire queues an event here and flushes it straight away, so listeners have run before a
     * mutating method returns.
     */
    private EventSupport events = new SpooledEventSupport();
    /**
     * One searcher serves every caller; it keeps no state of its own and queries the outer graph's
     * stores on each use.
     */
    private Searcher searcher = new PropertySearcher();

    /**
     * Turns a node row into a handle through its tail, which for a node row is the node's own id.
     */
    private Function<Triple<Goid, Object, Goid>, Node> toNode = new Function<Triple<Goid, Object, Goid>, Node>() {
            public Node apply( Triple<Goid, Object, Goid> row ) {
                return new DefaultNode(row.first());
            }
        };

    private Function<Triple<Goid, Object, Goid>, Edge> toEdge = new Function<Triple<Goid, Object, Goid>, Edge>() {
            public Edge apply( Triple<Goid, Object, Goid> row ) {
                return new DefaultEdge(row);
            }
        };

    /**
     * setGraph runs before anything can call fire, so every event carries this graph. Callers
     * build graphs through the create methods.
     */
    protected DefaultGraph( String name, TripleStore<Long, String, String> props, EdgeStore edgeStore ) {
        this.name = name;
        this.props = props;
        this.edgeStore = edgeStore;
        events.setGraph(this);
    }

    /**
     * The graph named "def", with its edges in "def_edges".
     */
    public static DefaultGraph create( TripleStoreFactory factory ) {
        return create(DEFAULT_NAME, factory, DefaultEdgeStoreLegacy.create(DEFAULT_NAME, factory));
    }

    /**
     * The props store keys rows by Long object id, with String keys and encoded String values.
     */
    public static DefaultGraph create( String name, TripleStoreFactory factory, EdgeStore edgeStore ) {
        return new DefaultGraph(name, factory.createStore(name + "_props", Long.class, String.class,
                                                          String.class), edgeStore);
    }

    /**
     * Values are stored as "s:" and a String, "l:" and a Long, "d:" and a Date's milliseconds, or
     * "n:" for null. A search encodes its value the same way.
     */
    protected static String encode( Object value ) {
        // For example, "abc" becomes "s:abc", 5L becomes "l:5" and null becomes "n:". An Integer
        // such as an autoboxed int literal is not a Long, so it throws here.
        if( value == null ) {
            return "n:";
        } else if( value instanceof String ) {
            return "s:" + value;
        } else if( value instanceof Long ) {
            return "l:" + value;
        } else if( value instanceof Date ) {
            return "d:" + ((Date)value).getTime();
        }
        throw new IllegalArgumentException( "Unsupported property type:" + value.getClass().getName() );
    }

    /**
     * The first character picks the type and the rest, after the two-character tag, is the
     * payload. "n:" and any unknown tag fall to the default and decode to null.
     */
    protected static Object decode( String s ) {
        String value = s.substring(2);
        switch( s.charAt(0) ) {
            case 's':
                return value;
            case 'l':
                return Long.valueOf(value);
            case 'd':
                return new Date(Long.parseLong(value));
            default:
                return null;
        }
    }

    protected void fire( GraphEvent.Type type, GraphObject object, String key, Object oldValue,
                         Object newValue ) {
        events.newEvent(new GraphEvent(type, object, key, oldValue, newValue));
        events.flush();
    }

    /**
     * A read-only view of the parts one after the other.
     */
    protected static <T> Collection<T> concat( final List<Collection<T>> parts ) {
        // Lazy: iterator chains the parts when asked, and size adds up each part's size. For edge
        // views that means running each part's query again.
        return new AbstractCollection<T>() {
                public Iterator<T> iterator() {
                    return Iterators.unmodifiableIterator(Iterables.concat(parts).iterator());
                }

                public int size() {
                    int size = 0;
                    for( Collection<T> c : parts ) {
                        size += c.size();
                    }
                    return size;
                }
            };
    }

    /**
     * A transformed view, so each pass builds fresh DefaultEdge handles from the rows of that
     * pass.
     */
    protected Collection<Edge> toEdges( Collection<Triple<Goid, Object, Goid>> rows ) {
        return Collections2.transform(rows, toEdge);
    }

    /**
     * The node or edge with that id, or null.
     */
    protected GraphObject getObject( Goid id ) {
        // One lookup decides the kind of handle. An id with no row gives null, which getNode and
        // getEdge pass on.
        Triple<Goid, Object, Goid> row = edgeStore.get(id);
        if( row == null ) {
            return null;
        }
        return edgeStore.isEdge(row) ? new DefaultEdge(row) : new DefaultNode(id);
    }

    public Object getId() {
        return name;
    }

    public void close() {
        props.close();
        edgeStore.close();
    }

    /**
     * The event is fired only after the row exists, so listeners can read the new node.
     */
    public Node newNode() {
        Node result = new DefaultNode(edgeStore.newNode(NODE_TYPE).first());
        fire(GraphEvent.Type.NODE_CREATED, result, null, null, null);
        return result;
    }

    /**
     * The edge store makes the root on its first call. No NODE_CREATED event is fired for it.
     */
    public Node rootNode() {
        return new DefaultNode(edgeStore.rootId());
    }

    public Collection<Node> nodes() {
        return Collections2.transform(edgeStore.nodes(), toNode);
    }

    public Collection<Edge> edges() {
        return edges(null, null, null);
    }

    public Collection<Edge> edges( Node tail, Node head, Object type ) {
        return toEdges(edgeStore.edges(tail == null ? null : tail.getId(),
                                       head == null ? null : head.getId(), type));
    }

    /**
     * Null both when nothing has that id and when the id belongs to an edge. getEdge mirrors this
     * for nodes.
     */
    public Node getNode( Goid id ) {
        GraphObject result = getObject(id);
        return result instanceof Node ? (Node)result : null;
    }

    public Edge getEdge( Goid id ) {
        GraphObject result = getObject(id);
        return result instanceof Edge ? (Edge)result : null;
    }

    public Edge addEdge( Node tail, Node head, Object type ) {
        Edge result = new DefaultEdge(edgeStore.addEdge(tail.getId(), head.getId(), type));
        fire(GraphEvent.Type.EDGE_ADDED, result, null, null, null);
        return result;
    }

    public void addGraphListener( GraphListener l ) {
        events.addGraphListener(l);
    }

    public void removeGraphListener( GraphListener l ) {
        events.removeGraphListener(l);
    }

    public Searcher search() {
        return searcher;
    }

    /**
     * Each edge goes through Element.delete, so its properties are removed too and one
     * EDGE_REMOVED event fires per edge. The node itself is kept.
     */
    public void clearEdges( Node node ) {
        for( Edge e : node.edges() ) {
            e.delete();
        }
    }

    @Override
    public String toString() {
        return "DefaultGraph[" + name + "]";
    }

    /**
     * The property handling shared by nodes and edges.
     */
    protected abstract class Element implements GraphObject {
        private Goid id;
        /**
         * The event type that delete fires: NODE_DELETED for nodes and EDGE_REMOVED for edges, as
         * set by each subclass.
         */
        private GraphEvent.Type deletion;

        protected Element( Goid id, GraphEvent.Type deletion ) {
            this.id = id;
            this.deletion = deletion;
        }

        public Goid getId() {
            return id;
        }

        /**
         * A live view of this object's property rows.
         */
        protected TripleStore<Long, String, String> properties() {
            // Null key and value act as wildcards, so this covers every value of every key of this
            // object. Clearing it deletes them without events.
            return props.find(id.value(), null, null);
        }

        /**
         * Removes every value of the key and returns the rows it removed.
         */
        protected List<Triple<Long, String, String>> removeValues( String key ) {
            // The rows are copied before the live view is cleared, so the caller still has them
            // afterwards. An empty result skips the clear.
            TripleStore<Long, String, String> values = props.find(id.value(), key, null);
            List<Triple<Long, String, String>> rows = new ArrayList<Triple<Long, String, String>>(values);
            if( !rows.isEmpty() ) {
                values.clear();
            }
            return rows;
        }

        public Object get( String key ) {
            // The null value matches any stored value. When a key has several values, the store
            // decides which row comes back.
            Triple<Long, String, String> row = props.get(id.value(), key, null);
            return row == null ? null : decode(row.third());
        }

        public Object put( String key, Object value ) {
            // Every value of the key is removed first and then the new one is written, so
            // afterwards the key holds exactly one value. The first removed row supplies the old
            // value that is returned and reported.
            List<Triple<Long, String, String>> rows = removeValues(key);
            Object old = rows.isEmpty() ? null : decode(rows.get(0).third());
            props.create(id.value(), key, encode(value));
            fire(GraphEvent.Type.PROPERTY_SET, this, key, old, value);
            return old;
        }

        public void add( String key, Object value ) {
            // The event reports no old value even when the key already had values, because nothing
            // is replaced.
            props.create(id.value(), key, encode(value));
            fire(GraphEvent.Type.PROPERTY_SET, this, key, null, value);
        }

        public Object remove( String key ) {
            List<Triple<Long, String, String>> rows = removeValues(key);
            // A key with no values fires nothing and returns null.
            if( rows.isEmpty() ) {
                return null;
            }
            Object old = decode(rows.get(0).third());
            fire(GraphEvent.Type.PROPERTY_REMOVED, this, key, old, null);
            return old;
        }

        public Object replace( String key, Object oldValue, Object newValue ) {
            // The old value is encoded, so null finds only a stored "n:" row. props.replace
            // returns null when the row no longer holds that text, which makes this a
            // compare-and-set.
            Triple<Long, String, String> row = props.get(id.value(), key, encode(oldValue));
            if( row == null
                || props.replace(row, new Triple<Long, String, String>(id.value(), key, encode(newValue))) == null ) {
                return null;
            }
            fire(GraphEvent.Type.PROPERTY_SET, this, key, oldValue, newValue);
            return decode(row.third());
        }

        public boolean containsKey( String key ) {
            // A key whose value is null still counts, since its "n:" row exists.
            return props.get(id.value(), key, null) != null;
        }

        /**
         * In key order. Each iteration reads the keys again.
         */
        public Set<String> keySet() {
            return new AbstractSet<String>() {
                    public Iterator<String> iterator() {
                        // The TreeSet sorts the keys and folds a key with several values into one
                        // entry. Removing a key through the iterator calls remove, which drops all
                        // of that key's values.
                        Set<String> keys = new TreeSet<String>();
                        for( Triple<Long, String, String> row : properties() ) {
                            keys.add(row.second());
                        }
                        return new SnapshotIterator<String>(keys) {
                                protected void removed( String key ) {
                                    Element.this.remove(key);
                                }
                            };
                    }

                    // Counts distinct keys by building the whole set, so it costs a full read of
                    // the properties.
                    public int size() {
                        return Iterators.size(iterator());
                    }
                };
        }

        /**
         * One entry per stored value, in key order. Each iteration reads the values again.
         */
        public Set<Map.Entry<String, Object>> entrySet() {
            return new AbstractSet<Map.Entry<String, Object>>() {
                    public Iterator<Map.Entry<String, Object>> iterator() {
                        // One entry per row, so a key with several values appears several times.
                        // List.sort is stable, which keeps store order among equal keys.
                        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
                        for( Triple<Long, String, String> row : properties() ) {
                            entries.add(new PropertyEntry(row));
                        }
                        entries.sort(Map.Entry.<String, Object>comparingByKey());
                        return new SnapshotIterator<Map.Entry<String, Object>>(entries) {
                                protected void removed( Map.Entry<String, Object> entry ) {
                                    ((PropertyEntry)entry).remove();
                                }
                            };
                    }

                    // Counts rows, not keys, which matches one entry per stored value.
                    public int size() {
                        return properties().size();
                    }
                };
        }

        public void clear() {
            // Goes through entry removal so that each value fires its own PROPERTY_REMOVED, unlike
            // delete, which clears the rows without events.
            for( Iterator<Map.Entry<String, Object>> i = entrySet().iterator(); i.hasNext(); ) {
                i.next();
                i.remove();
            }
        }

        /**
         * Properties go first, then the row, then one event. A node's edges stay in the store and
         * are left to the caller, for example through clearEdges.
         */
        public void delete() {
            properties().clear();
            edgeStore.remove(id);
            fire(deletion, this, null, null, null);
        }

        public boolean isDeleted() {
            return !edgeStore.exists(id);
        }

        @Override
        public boolean equals( Object o ) {
            // Handles built apart compare equal by id. Comparing classes keeps a node and an edge
            // from ever being equal.
            return o != null && o.getClass() == getClass() && id.equals(((Element)o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /**
         * One stored value. setValue replaces it in the store, and fails when the stored value
         * changed after the entry was read.
         */
        protected class PropertyEntry extends AbstractMap.SimpleEntry<String, Object> {
            /**
             * The exact stored row this entry was read from. It serves as the expected row for
             * replace and is updated after each successful setValue.
             */
            private Triple<Long, String, String> row;

            protected PropertyEntry( Triple<Long, String, String> row ) {
                super(row.second(), decode(row.third()));
                this.row = row;
            }

            @Override
            public Object setValue( Object value ) {
                // For example, if the entry read "l:1" and a put then changed the key, the old row
                // no longer matches, replace returns null and this throws instead of overwriting.
                Triple<Long, String, String> updated
                        = props.replace(row, new Triple<Long, String, String>(id.value(), getKey(), encode(value)));
                if( updated == null ) {
                    throw new ConcurrentModificationException( "Stored value changed for:" + getKey() );
                }
                row = updated;
                // getValue still returns the value from before super.setValue below, so the event
                // carries both the old and the new value.
                fire(GraphEvent.Type.PROPERTY_SET, Element.this, getKey(), getValue(), value);
                return super.setValue(value);
            }

            protected void remove() {
                // Removes only this row. Other values under the same key stay.
                props.remove(row);
                fire(GraphEvent.Type.PROPERTY_REMOVED, Element.this, getKey(), getValue(), null);
            }
        }
    }

    protected class DefaultNode extends Element implements Node {

        protected DefaultNode( Goid id ) {
            super(id, GraphEvent.Type.NODE_DELETED);
        }

        public Collection<Edge> edges() {
            return edges(null, Direction.BOTH);
        }

        public Collection<Edge> edges( Object type ) {
            return edges(type, Direction.BOTH);
        }

        /**
         * BOTH falls to the default case: OUT results first, then IN. An edge from this node to
         * itself matches both queries and so appears twice.
         */
        public Collection<Edge> edges( Object type, Direction d ) {
            switch( d ) {
                case OUT:
                    return toEdges(edgeStore.edges(getId(), null, type));
                case IN:
                    return toEdges(edgeStore.edges(null, getId(), type));
                default:
                    return concat(Arrays.asList(edges(type, Direction.OUT), edges(type, Direction.IN)));
            }
        }

        /**
         * Parts follow the argument order without removing repeats. No arguments give an empty
         * collection.
         */
        public Collection<Edge> edges( StepType... types ) {
            List<Collection<Edge>> parts = new ArrayList<Collection<Edge>>();
            for( StepType t : types ) {
                parts.add(edges(t.getEdgeType(), t.getDirection()));
            }
            return concat(parts);
        }

        public Edge edge( Object type, Direction d ) {
            // With BOTH, an outgoing match wins over an incoming one because OUT comes first in
            // the concatenation.
            Iterator<Edge> i = edges(type, d).iterator();
            return i.hasNext() ? i.next() : null;
        }

        /**
         * OUT looks for this to other, IN for other to this, and BOTH tries outgoing first and
         * incoming only when that finds nothing.
         */
        public Edge connection( Node other, Object type, Direction d ) {
            Triple<Goid, Object, Goid> row = null;
            if( d != Direction.IN ) {
                row = edgeStore.getEdge(getId(), other.getId(), type);
            }
            if( row == null && d != Direction.OUT ) {
                row = edgeStore.getEdge(other.getId(), getId(), type);
            }
            return row == null ? null : new DefaultEdge(row);
        }

        public Edge addEdge( Node head, Object type ) {
            // Goes through the graph's addEdge so that EDGE_ADDED fires. This node becomes the
            // tail.
            return DefaultGraph.this.addEdge(this, head, type);
        }

        @Override
        public String toString() {
            return "Node[" + getId() + "]";
        }
    }

    protected class DefaultEdge extends Element implements Edge {
        /**
         * The ends and type are captured when the handle is made and are never read from the store
         * again.
         */
        private Triple<Goid, Object, Goid> row;

        protected DefaultEdge( Triple<Goid, Object, Goid> row ) {
            // The id comes from the row's Long id, not from either end, so property rows of an
            // edge never mix with those of its nodes.
            super(edgeStore.toGoid((Long)row.getId()), GraphEvent.Type.EDGE_REMOVED);
            this.row = row;
        }

        public Node getTail() {
            return new DefaultNode(row.first());
        }

        public Node getHead() {
            return new DefaultNode(row.third());
        }

        public Object getType() {
            return row.second();
        }

        public Node otherEnd( Node node ) {
            // Only the tail yields the head. Any other node, even one that is not an end, yields
            // the tail, and for a self-loop both ends are the same node.
            return row.first().equals(node.getId()) ? getHead() : getTail();
        }

        @Override
        public String toString() {
            return "Edge[" + getId() + ": " + row.first() + " -" + row.second() + "-> " + row.third() + "]";
        }
    }

    /**
     * Looks objects up by their property rows. Each iteration of a result runs the query again
     * and reads it whole; the results cannot be changed through the collection.
     */
    protected class PropertySearcher implements Searcher {

        public Collection<GraphObject> findObjects( final Map<String, Object> properties ) {
            return new AbstractCollection<GraphObject>() {
                    public Iterator<GraphObject> iterator() {
                        // The unmodifiable list makes iterator removal throw. The add methods
                        // throw by the AbstractCollection default, and clear is overridden to
                        // throw as well.
                        return Collections.unmodifiableList(find(properties)).iterator();
                    }

                    public int size() {
                        // Runs the whole query again just to count, so calling size and then
                        // iterating makes two passes.
                        return find(properties).size();
                    }

                    @Override
                    public void clear() {
                        throw new UnsupportedOperationException( "Search results are read-only." );
                    }
                };
        }

        public Collection<GraphObject> findObjects( String key, Object value ) {
            return findObjects(Collections.singletonMap(key, value));
        }

        public GraphObject findObject( String key, Object value ) {
            Iterator<GraphObject> i = findObjects(key, value).iterator();
            return i.hasNext() ? i.next() : null;
        }

        /**
         * The rows of the first pair give the candidates, which must then have every other pair.
         */
        protected List<GraphObject> find( Map<String, Object> properties ) {
            // An empty map gives an empty result, not every object.
            List<GraphObject> result = new ArrayList<GraphObject>();
            List<Map.Entry<String, Object>> pairs = new ArrayList<Map.Entry<String, Object>>(properties.entrySet());
            if( pairs.isEmpty() ) {
                return result;
            }
            // The LinkedHashSet keeps each id once even when several of its values match the first
            // pair, and keeps them in store order.
            Set<Long> ids = new LinkedHashSet<Long>();
            for( Triple<Long, String, String> row : props.find(null, pairs.get(0).getKey(), searchValue(pairs.get(0))) ) {
                ids.add(row.first());
            }
            for( Long id : ids ) {
                boolean matches = true;
                // For example, with {"a": "x", "b": 5L}, ids come from rows (id, "a", "s:x") and
                // each must also have a row (id, "b", "l:5"). The && skips lookups after the first
                // miss.
                for( Map.Entry<String, Object> pair : pairs.subList(1, pairs.size()) ) {
                    matches = matches && props.get(id, pair.getKey(), searchValue(pair)) != null;
                }
                // Ids whose structure row is gone give null from getObject and are dropped.
                GraphObject o = matches ? getObject(edgeStore.toGoid(id)) : null;
                if( o != null ) {
                    result.add(o);
                }
            }
            return result;
        }

        /**
         * A null value matches any value.
         */
        protected String searchValue( Map.Entry<String, Object> pair ) {
            // A null value becomes a wildcard for the store query, so it matches every value of
            // the key, stored nulls included.
            return pair.getValue() == null ? null : encode(pair.getValue());
        }
    }
}
