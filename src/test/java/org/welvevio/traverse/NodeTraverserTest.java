/*
 * Checks NodeTraverser's visit orders, cycle handling, filters and pruning on a small graph that
 * is rebuilt before each test. Each walk starts at r and turns every step into its name plus its
 * depth. A single string comparison therefore checks both order and depth. The root r never
 * appears in the expected strings, so only the nodes reached from it are returned.
 */
package org.welvevio.traverse;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.tstore.mem.HashTripleStore;

/**
 * The tree r -> a, b; a -> c, d; b -> e, with a "back" edge from d to r closing a cycle.
 */
public class NodeTraverserTest {
    private Node r;

    @Before
    public void createTree() {
        // A fresh in-memory graph per test keeps one test's edges out of the next.
        FGraph g = DefaultGraph.create(HashTripleStore.FACTORY);
        r = node(g, "r");
        Node a = node(g, "a");
        Node b = node(g, "b");
        Node d = node(g, "d");
        // Children are added a before b and c before d, the order the depth-first results show.
        r.addEdge(a, "t");
        r.addEdge(b, "t");
        a.addEdge(node(g, "c"), "t");
        a.addEdge(d, "t");
        b.addEdge(node(g, "e"), "t");
        // The back edge has its own type, so out("t") never follows it, while both() does.
        d.addEdge(r, "back");
    }

    private static Node node( FGraph g, String name ) {
        // The name is stored as a property that walk reads back for each step.
        Node n = g.newNode();
        n.put("name", name);
        return n;
    }

    /**
     * Each step's name, with "+" for a descending and "-" for an ascending step when marked.
     */
    private String walk( NodeTraverser t, boolean marked ) {
        List<String> result = new ArrayList<String>();
        for( TraversalStep step : t.steps(r) ) {
            // Depth counts edges from r, so r's children are at 1.
            result.add(step.getValue().get("name") + (marked ? (step.isDescending() ? "+" : "-") : "")
                       + step.getDepth());
        }
        return String.join(" ", result);
    }

    @Test
    public void visitOrders() {
        // The default walk is depth-first pre-order: a's subtree, c then d, finishes before b.
        assertEquals("a1 c2 d2 b1 e2", walk(new NodeTraverser().out("t"), false));
        NodeTraverser post = new NodeTraverser().out("t");
        post.postOrder();
        // Post-order reports each node after its children, and all of its steps are ascending.
        assertEquals("c-2 d-2 a-1 e-2 b-1", walk(post, true));
        NodeTraverser both = new NodeTraverser().out("t");
        both.setOrder(NodeTraverser.Order.BOTH);
        // BOTH reports each node on entry and exit. For example, c+2 is followed directly by c-2
        // because c has no children.
        assertEquals("a+1 c+2 c-2 d+2 d-2 a-1 b+1 e+2 e-2 b-1", walk(both, true));
        // Passing false gives breadth-first order: all depth 1 nodes, then depth 2.
        assertEquals("a1 b1 c2 d2 e2", walk(new NodeTraverser(false).out("t"), false));
    }

    @Test
    public void cycleIsVisitedOnce() {
        // With both() the order also depends on edge direction. Sorting checks only which nodes
        // appear at which depth: each once and r never, even though d leads back to r.
        String[] names = walk(new NodeTraverser().both(), false).split(" ");
        Arrays.sort(names);
        assertEquals("[a1, b1, c2, d2, e2]", Arrays.toString(names));
    }

    @Test
    public void baseFilterStopsExpandingPastTheDepth() {
        // Steps at depth 1 fail the test, so a and b are returned but their children are never
        // reached.
        NodeTraverser t = new NodeTraverser().out("t").onlyTraverse(step -> step.getDepth() < 1);
        assertEquals("a1 b1", walk(t, false));
    }

    @Test
    public void onlyReturnFiltersAndStopWhenEnds() {
        FilteredNodeTraverser t = new FilteredNodeTraverser(false).out("t");
        // onlyReturn hides steps without stopping the walk, so the depth 2 nodes are still
        // reached.
        t.onlyReturn(step -> step.getDepth() == 2);
        assertEquals("c2 d2 e2", walk(t, false));
        // stopWhen ends the whole walk at c. In breadth-first order c is the first node at depth
        // 2, so d and e never come, and c itself is still returned.
        t.stopWhen(step -> "c".equals(step.getValue().get("name")));
        assertEquals("c2", walk(t, false));
        // Null clears the return filter, while the stop at c stays in force.
        t.onlyReturn(null);
        assertEquals("a1 b1 c2", walk(t, false));
    }

    @Test
    public void prunedStepIsNotExpanded() {
        for( boolean depthFirst : Arrays.asList(true, false) ) {
            List<Object> names = new ArrayList<Object>();
            for( TraversalStep step : new NodeTraverser(depthFirst).out("t").steps(r) ) {
                names.add(step.getValue().get("name"));
                if( "a".equals(step.getValue().get("name")) ) {
                    // Pruning before the loop asks for the next step keeps c and d out in both
                    // orders, while b and e are unaffected.
                    step.prune();
                }
            }
            assertEquals(Arrays.asList("a", "b", "e"), names);
        }
    }
}
