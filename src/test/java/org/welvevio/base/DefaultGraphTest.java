/*
 * Checks a DefaultGraph whose stores are SqlTripleStores on a new in-memory H2 database for each
 * test. The tests cover node properties used as a map, live key and entry views, search results
 * that update but refuse changes, deletion of nodes and edges, lookups by edge type and direction,
 * and a cached edge store that must follow added and removed edges. Databases.h2 numbers each URL,
 * so no rows or ids carry over from one test to the next.
 */
package org.welvevio.base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.welvevio.Databases;
import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.StepType;
import org.welvevio.cache.CachedEdgeStore;
import org.welvevio.tstore.sql.SqlStoreFactory;

public class DefaultGraphTest {
    private FGraph graph;

    @Before
    public void createGraph() throws Exception {
        // JUnit runs this before every test, so each test opens its own numbered database with the
        // schema loaded and autocommit off.
        graph = DefaultGraph.create(new SqlStoreFactory(Databases.h2()));
    }

    @Test
    public void propertiesKeepTheirValuesAndTypes() {
        Node n = graph.newNode();
        Date date = new Date(1234567890L);
        // put returns the value it replaced, so a key that is new gives null.
        assertNull(n.put("size", 445L));
        n.put("date", date);
        n.put("name", "x");
        // The value is read back through a fresh lookup by id, and it must still be a Long.
        assertEquals(Long.valueOf(445), graph.getNode(n.getId()).get("size"));
        assertEquals(date, n.get("date"));

        n.add("name", "y");
        // add keeps a second value under "name", so the four entries are size, date, name x and
        // name y; the put below replaces both name values with one, which leaves three.
        assertEquals(4, n.entrySet().size());
        assertNotNull(n.put("name", "z"));
        assertEquals("z", n.get("name"));
        assertEquals(3, n.entrySet().size());

        n.put("empty", null);
        // A key whose value is null still counts as present.
        assertTrue(n.containsKey("empty"));
        assertNull(n.get("empty"));

        // A wrong expected value makes replace return null and leave "z"; the right one returns
        // the old value "z" and stores "w".
        assertNull(n.replace("name", "other", "w"));
        assertEquals("z", n.replace("name", "z", "w"));
        assertEquals("w", n.get("name"));

        assertEquals("w", n.remove("name"));
        assertFalse(n.containsKey("name"));
        // Once the key is gone, remove returns null.
        assertNull(n.remove("name"));
    }

    @Test
    public void staleEntryRefusesToSetItsValue() {
        Node n = graph.newNode();
        n.put("a", "1");
        Map.Entry<String, Object> stale = n.entrySet().iterator().next();
        // Both entries read "1". fresh.setValue returns the value it replaces, first "1" and then
        // "2". stale still holds "1", which no longer matches the stored "3", so its setValue must
        // throw and must leave "3" in place.
        Map.Entry<String, Object> fresh = n.entrySet().iterator().next();
        assertEquals("1", fresh.setValue("2"));
        assertEquals("2", n.get("a"));
        assertEquals("2", fresh.setValue("3"));
        try {
            stale.setValue("4");
            fail("The stored value changed after the entry was read");
        } catch( ConcurrentModificationException expected ) {
        }
        assertEquals("3", n.get("a"));
    }

    @Test
    public void keySetAndEntrySetAreLiveAndRemove() {
        Node n = graph.newNode();
        n.put("a", "1");
        // Both views are taken before b and c are put, and the assertion below expects them to
        // show b and c, so they read the node live.
        Set<String> keys = n.keySet();
        Set<Map.Entry<String, Object>> entries = n.entrySet();
        n.put("b", "2");
        n.put("c", "3");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), keys);
        for( Iterator<String> i = keys.iterator(); i.hasNext(); ) {
            if( "b".equals(i.next()) ) {
                i.remove();
            }
        }
        for( Iterator<Map.Entry<String, Object>> i = entries.iterator(); i.hasNext(); ) {
            if( "c".equals(i.next().getKey()) ) {
                i.remove();
            }
        }
        // Removing through the key iterator or the entry iterator deletes the property from the
        // node itself.
        assertEquals(Set.of("a"), keys);
        n.clear();
        assertTrue(entries.isEmpty());
    }

    @Test
    public void searchMatchesEveryPairAndIsReadOnly() {
        Node a = graph.newNode();
        a.put("name", "entries");
        a.put("size", 445L);
        Node b = graph.newNode();
        b.put("name", "entries");
        b.put("size", 8L);
        Edge e = a.addEdge(b, "child");
        e.put("size", 1L);

        assertEquals(Set.of(a, b), new HashSet<GraphObject>(graph.search().findObjects("name", "entries")));
        // A null value matches any object that has the key, so the edge is found along with both
        // nodes.
        assertEquals(Set.of(a, b, e), new HashSet<GraphObject>(graph.search().findObjects("size", null)));
        Map<String, Object> both = new HashMap<String, Object>();
        both.put("name", "entries");
        both.put("size", 445L);
        // With several pairs every pair must match, so b, whose size is 8, is left out.
        Collection<GraphObject> found = graph.search().findObjects(both);
        assertEquals(Arrays.asList(a), Arrays.asList(found.toArray()));
        assertEquals(e, graph.search().findObject("size", 1L));
        // The String "1" does not match the stored Long 1.
        assertNull(graph.search().findObject("size", "1"));

        b.put("size", 445L);
        // found updates live: once b's size becomes 445, the result holds both a and b.
        assertEquals(2, found.size());
        try {
            found.iterator().remove();
            fail("read-only");
        } catch( UnsupportedOperationException expected ) {
        }
        for( Runnable change : Arrays.<Runnable>asList(() -> found.add(a), () -> found.clear()) ) {
            try {
                change.run();
                fail("read-only");
            } catch( UnsupportedOperationException expected ) {
            }
        }
    }

    @Test
    public void deleteRemovesTheObjectAndItsProperties() {
        Node n = graph.newNode();
        n.put("name", "gone");
        Edge e = graph.rootNode().addEdge(n, "child");
        assertFalse(n.isDeleted());
        // clearEdges deletes each edge that touches n, including the one from the root, and n
        // itself stays.
        graph.clearEdges(n);
        assertTrue(e.isDeleted());
        assertTrue(graph.rootNode().edges().isEmpty());
        n.delete();
        assertTrue(n.isDeleted());
        // After delete, the node is gone from lookups by id, its property map, search results and
        // nodes().
        assertNull(graph.getNode(n.getId()));
        assertTrue(n.entrySet().isEmpty());
        assertNull(graph.search().findObject("name", "gone"));
        assertFalse(graph.nodes().contains(n));
    }

    @Test
    public void edgesByTypeAndDirection() {
        Node a = graph.newNode();
        Node b = graph.newNode();
        Node c = graph.newNode();
        Edge ab = a.addEdge(b, "x");
        Edge ca = c.addEdge(a, "x");
        // ab runs a to b as x, ca runs c to a as x, and ac runs a to c as y.
        Edge ac = a.addEdge(c, "y");

        assertEquals(Set.of(a, b, c), new HashSet<Node>(graph.nodes()));
        assertEquals(Set.of(ab, ca), new HashSet<Edge>(a.edges("x")));
        assertEquals(Arrays.asList(ab), Arrays.asList(a.edges("x", Direction.OUT).toArray()));
        // A null type matches any type, and IN keeps only ca, the one edge that points into a.
        assertEquals(Arrays.asList(ca), Arrays.asList(a.edges((Object)null, Direction.IN).toArray()));
        assertEquals(Set.of(ab, ca, ac), new HashSet<Edge>(a.edges()));
        // Each StepType adds its own matches: y OUT gives ac, and x IN gives ca.
        assertEquals(Set.of(ac, ca), new HashSet<Edge>(a.edges(new StepType("y", Direction.OUT),
                                                                 new StepType("x", Direction.IN))));
        assertEquals(c, a.edge("y", Direction.OUT).getHead());
        assertEquals(c, ca.otherEnd(a));
        assertEquals(a, ca.otherEnd(c));

        assertEquals(ab, a.connection(b, "x", Direction.OUT));
        // ab leaves a, so asking for it as IN gives null, and no edge of type y joins a and b.
        assertNull(a.connection(b, "x", Direction.IN));
        assertNull(a.connection(b, "y", Direction.BOTH));
        // BOTH finds ca even though it points into a.
        assertEquals(ca, a.connection(c, "x", Direction.BOTH));
        assertEquals(Set.of(ab), new HashSet<Edge>(graph.edges(a, b, null)));
    }

    /**
     * RandomSpeedTest's graph: an edge added or removed after a node's edges were read shows in
     * the next read.
     */
    @Test
    public void cachedEdgesFollowAddedAndRemovedEdges() throws Exception {
        // The graph and its legacy edge store share this separate factory and the name
        // "testGraph", so they work on the tables testgraph_edges and testgraph_props.
        SqlStoreFactory factory = new SqlStoreFactory(Databases.h2());
        FGraph cached = DefaultGraph.create("testGraph", factory,
                                            new CachedEdgeStore(DefaultEdgeStoreLegacy.create("testGraph", factory)));
        Node a = cached.newNode();
        Node b = cached.newNode();
        Edge ab = a.addEdge(b, "link");
        assertEquals(Set.of(ab), new HashSet<Edge>(a.edges("link", Direction.OUT)));
        assertEquals(Set.of(ab), new HashSet<Edge>(b.edges("link", Direction.IN)));
        // A second edge with the same ends and type is a distinct edge, and both ends must list it
        // after their edges were already read.
        Edge ab2 = a.addEdge(b, "link");
        assertEquals(Set.of(ab, ab2), new HashSet<Edge>(a.edges("link", Direction.OUT)));
        assertEquals(Set.of(ab, ab2), new HashSet<Edge>(b.edges("link", Direction.IN)));
        // Deleting ab must drop it from the next read at both ends.
        ab.delete();
        assertEquals(Set.of(ab2), new HashSet<Edge>(a.edges("link", Direction.OUT)));
        assertEquals(Set.of(ab2), new HashSet<Edge>(b.edges("link", Direction.IN)));
    }
}
