/*
 * Runs the demo programs through their main methods against the tritest1 PostgreSQL database,
 * checks what they print as captured by Databases.output, and for several of them opens a new
 * connection afterwards to check what they stored. Every test starts from truncated tables with
 * restarted identities, which the outputs rely on when they name ids such as Node[6]. Most
 * programs take the URL, user and password from Databases.args ahead of their commands, and a few
 * take a different layout. Tests that seed data commit first, because connections from
 * Databases.postgres have autocommit off and the program works on its own connection.
 */
package org.welvevio.demo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.welvevio.Databases;
import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultEdgeStoreLegacy;
import org.welvevio.base.DefaultGraph;
import org.welvevio.io.NQuadsLoader;
import org.welvevio.tstore.sql.SqlStoreFactory;

/**
 * Runs each program through its main on tritest1, from target/ as the build sets it up.
 */
public class DemoProgramsTest {

    @Before
    public void empty() throws Exception {
        // JUnit runs this before every test; it empties the tables and resets their identities.
        Databases.emptyPostgres();
    }

    /**
     * Builds a graph with default names on the given connection, so a test can inspect what a
     * program left in the database.
     */
    private static FGraph graph( Connection conn ) {
        return DefaultGraph.create(new SqlStoreFactory(conn));
    }

    @Test
    public void testListsTheStoreAndTheGraph() throws Exception {
        // Test.main takes no arguments.
        String out = Databases.output(() -> org.welvevio.demo.Test.main(new String[0]));
        assertTrue(out, out.contains("Some:[Triple[A, 1, B], Triple[A, 2, C], Triple[A, 3, D], Triple[A, 4, E]]"));
        assertTrue(out, out.contains("More:[Triple[A, 1, B], Triple[E, 1, F]]"));
        assertTrue(out, out.contains("keys for 2 again:[something, something2, test]"));
        assertTrue(out, out.contains("Values again after clearing:[]\nOther values after clearing:[foo=bar]"));
        // Only the text after the last "all n1 edges:" is checked, and it must contain exactly
        // three edges.
        String last = out.substring(out.lastIndexOf("all n1 edges:"));
        assertEquals(3, Databases.all("(Edge)", last).size());
    }

    @Test
    public void firstStepDemoTagsEachSiteOnce() throws Exception {
        // FirstStepDemo takes a driver class name ahead of the URL, user and password.
        String[] args = { "org.postgresql.Driver", Databases.POSTGRES_URL, "postgres", "" };
        Databases.output(() -> FirstStepDemo.main(args));
        // The program runs twice and only the second output is checked, so a repeat run must not
        // list any site more than once under a tag.
        String out = Databases.output(() -> FirstStepDemo.main(args));
        assertTrue(out, out.contains("\tfunny\n\t\thttp://theonion.com/\n\t\thttp://xkcd.com/\n"));
        String sites = out.substring(out.indexOf("All tagged sites"));
        // Exactly three URLs follow the "All tagged sites" heading.
        assertEquals(3, Databases.all("(http)", sites).size());
        assertTrue(sites, sites.contains("cnn.com") && sites.contains("xkcd.com") && sites.contains("theonion.com"));
    }

    @Test
    public void graphUsageDemoRunsEachCommand() throws Exception {
        String out = Databases.output(() -> GraphUsageDemo.main(Databases.args("help", "propertySetTest",
                "keySetTest", "nodeCollection", "missTest", "largeStringTest", "removeStructure")));
        assertTrue(out, out.contains("> largeStringTest"));
        assertTrue(out, out.contains("Good, Got expected exception:java.util.ConcurrentModificationException"));
        assertTrue(out, out.contains("After removal:[field1=A, field3=B]"));
        assertTrue(out, out.contains("Direct iterator.remove() failed... which is good."));
        assertTrue(out, out.contains("After removal:\n  n:Node[6]\n  n:Node[8]\nSee"));
        assertTrue(out, out.contains("Nope.  And that's good.\nAfter reissuing query:\n  n:Node[6]\n  n:Node[8]\n"));
        assertTrue(out, out.contains("results.clear() failed as expected."));
        assertTrue(out, out.contains("  n1:[]\n  n1.isDeleted():true"));
        String large = out.substring(out.indexOf("Storing progressively larger"), out.indexOf("---executing:removeStructure"));
        // The text between the large-string heading and the removeStructure banner must be exactly
        // these two lines.
        assertEquals("Storing progressively larger strings up to 16k...\ndelta:512\n", large);
        try( Connection conn = Databases.postgres() ) {
            // removeStructure ran last, so the root node must have no edges left in the database.
            assertTrue(graph(conn).rootNode().edges().isEmpty());
        }
    }

    @Test
    public void graphUsageDemoBuildsTheStructureAgainAfterRemovingIt() throws Exception {
        String out = Databases.output(() -> GraphUsageDemo.main(Databases.args("buildStructure", "removeStructure",
                "buildStructure")));
        // The heading appears once for each build, and the root ends with one edge, so the removal
        // cleared the first build.
        assertEquals(2, Databases.all("(Building demo structure)", out).size());
        try( Connection conn = Databases.postgres() ) {
            assertEquals(1, graph(conn).rootNode().edges().size());
        }
    }

    @Test
    public void storeDirectoryDemoUploadsTraversesAndDeletes() throws Exception {
        String out = Databases.output(() -> StoreDirectoryDemo.main(Databases.args("upload", "traverse",
                "traverse2", "traverse3", "traverse4", "traverse5", "traverse6", "traverse7", "traverse8",
                "traverse9", "filter1", "filter2", "filter4", "query1", "query2", "bogus", "delete", "dump")));
        // The relations below hold between counts in their printed order. For example, if the
        // second count is 40, the first must be 41, the six counts from the second to the seventh
        // must all be 40, the eighth and ninth must match each other and be below 40, and the
        // tenth must be 41.
        List<String> counts = Databases.all("Traversed (\\d+) nodes", out);
        int all = Integer.parseInt(counts.get(1));
        assertEquals(all + 1, Integer.parseInt(counts.get(0)));
        assertEquals(Collections.nCopies(6, counts.get(1)), counts.subList(1, 7));
        assertEquals(counts.get(7), counts.get(8));
        assertTrue(Integer.parseInt(counts.get(7)) < all);
        assertEquals(counts.get(0), counts.get(9));
        assertTrue(out, out.contains("Unknown command:bogus"));
        assertTrue(out, out.contains("Found root-edge, deleting edge."));
        // Nothing after the deletion message may print "props:".
        assertFalse(out.substring(out.indexOf("Found root-edge")).contains("props:"));
    }

    @Test
    public void test3RemovesTheEarlierUpload() throws Exception {
        // Test3 takes three arguments with no URL among them.
        String[] args = { "postgres", "postgres", "" };
        String first = Databases.output(() -> Test3.main(args));
        int nodes;
        try( Connection conn = Databases.postgres() ) {
            nodes = graph(conn).nodes().size();
        }
        String second = Databases.output(() -> Test3.main(args));
        assertFalse(first.contains("deleting"));
        assertTrue(second, second.contains("No back edge, must be root."));
        try( Connection conn = Databases.postgres() ) {
            // The node count after the second run equals the count after the first, so the second
            // run does not add to the earlier upload.
            assertEquals(nodes, graph(conn).nodes().size());
        }
    }

    @Test
    public void traversalDemoCountsTheNodesAtTheDepth() throws Exception {
        try( Connection conn = Databases.postgres() ) {
            FGraph g = graph(conn);
            // Seeds top with two children; a has child b, and b has one more child.
            Node top = g.newNode();
            top.put("name", "top");
            Node a = g.newNode();
            top.addEdge(a, "child");
            top.addEdge(g.newNode(), "child");
            Node b = g.newNode();
            a.addEdge(b, "child");
            b.addEdge(g.newNode(), "child");
            conn.commit();
        }
        String out = Databases.output(() -> TraversalDemo.main(Databases.args("name=top", "child", "2")));
        // With "child" and depth 2 from the node named top, the program must report four nodes in
        // total and one leaf.
        assertTrue(out, out.contains("Leaf nodes traversed:1   total nodes traversed:4"));
    }

    @Test
    public void randomSpeedTestTraversesFromItsStartNodes() throws Exception {
        try( Connection conn = Databases.postgres() ) {
            SqlStoreFactory factory = new SqlStoreFactory(conn);
            // Seeds the "testGraph" tables through the legacy edge store, the layout
            // RandomSpeedTest reads.
            FGraph g = DefaultGraph.create("testGraph", factory, DefaultEdgeStoreLegacy.create("testGraph", factory));
            Node[] nodes = new Node[250];
            for( int i = 0; i < nodes.length; i++ ) {
                nodes[i] = g.newNode();
                nodes[i].put("id", String.valueOf(i));
            }
            for( int i = 0; i < nodes.length; i++ ) {
                // The modulo wraps the ring, so each node links to the next two; node 249, for
                // example, links to 0 and 1, and every node has exactly two outgoing links.
                nodes[i].addEdge(nodes[(i + 1) % 250], "link");
                nodes[i].addEdge(nodes[(i + 2) % 250], "link");
            }
            conn.commit();
        }
        String out = Databases.output(() -> RandomSpeedTest.main(Databases.args("2")));
        // The expected numbers fit together: 500 traversal lines, two summaries, and 1000 leaves
        // in each summary, which is 250 start nodes times 4 leaves.
        assertEquals(500, Databases.all("(Leaf nodes traversed:4   total nodes traversed:4)", out).size());
        assertEquals(2, Databases.all("(-- leaves:1000)", out).size());
    }

    @Test
    public void bigStringTestLeavesTheLastStringOnTheNode() throws Exception {
        try( Connection conn = Databases.postgres() ) {
            // One committed node exists for BigStringTest to write to, and the check at the end
            // reads it back.
            graph(conn).newNode();
            conn.commit();
        }
        Databases.output(() -> BigStringTest.main(Databases.args("test")));
        String last = null;
        // The path is relative to the working directory, target/.
        try( BufferedReader in = new BufferedReader(new FileReader("../data/sample/big-string.nq")) ) {
            NQuadsLoader.NqParser parser = new NQuadsLoader.NqParser(in);
            NQuadsLoader.Token[] triple;
            while( (triple = parser.readNextTriple()) != null ) {
                if( triple[2] instanceof NQuadsLoader.StringLiteral ) {
                    last = triple[2].toString();
                }
            }
        }
        // The last string literal in the file must be longer than 900 characters, so the check
        // covers a large value.
        assertTrue(last.length() > 900);
        try( Connection conn = Databases.postgres() ) {
            // The node's "test" property must equal that last literal.
            assertEquals(last, graph(conn).nodes().iterator().next().get("test"));
        }
    }
}
