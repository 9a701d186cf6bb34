/*
 * Checks when graph listeners receive events. A plain graph over HashTripleStore reports each
 * change in its own spool as it happens, while a graph wrapped by a TransactionManager keeps its
 * changes until commit and then hands them over in one spool. The recorder turns each spool into a
 * list of event type names and appends it to spools, so the assertions compare both the grouping
 * and the order. One test checks the same split in the printed output of GraphUsageDemo on
 * PostgreSQL.
 */
package org.welvevio.event;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.welvevio.Databases;
import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.demo.GraphUsageDemo;
import org.welvevio.transaction.TransactionManager;
import org.welvevio.transaction.XGraph;
import org.welvevio.tstore.mem.HashTripleStore;

public class EventsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a new in-memory graph and an
     * empty spools list.
     */
    private FGraph graph = DefaultGraph.create(HashTripleStore.FACTORY);
    private List<List<String>> spools = new ArrayList<List<String>>();
    private GraphListener recorder = new GraphListener() {
            public void graphChanged( EventSpool events ) {
                List<String> spool = new ArrayList<String>();
                for( GraphEvent e : events ) {
                    spool.add(e.getType().toString());
                }
                spools.add(spool);
            }
        };

    @Test
    public void graphUsageDemoPrintsDirectEventsAtOnceAndTransactionalOnesAtCommit() throws Exception {
        Databases.emptyPostgres();
        String out = Databases.output(() -> GraphUsageDemo.main(Databases.args(
                "showEvents", "showDirectEvents", "buildStructure", "propertyTest")));
        // The output is split at the transactional heading: the commands' own output comes before
        // it, and the events printed at commit come after it.
        String commands = out.substring(0, out.indexOf("Transactional GraphChanges:"));
        String committed = out.substring(commands.length());
        // The first direct event must print before the propertyTest command starts.
        assertTrue(commands, commands.indexOf("Direct GraphChanges:\n   NODE_CREATED")
                   < commands.indexOf("---executing:propertyTest"));
        assertEquals(9, Databases.all("(Direct GraphChanges:)", commands).size());
        assertFalse(committed, committed.contains("Direct"));
        // Nine event lines must follow the heading, one of them a property set to null.
        assertEquals(9, Databases.all("\n   ([A-Z_]+) ", committed).size());
        assertTrue(committed, committed.contains("PROPERTY_SET Node[2] test: Remove me -> null"));
    }

    @Test
    public void commitHandsTheEventsOverInOneSpoolAndRollbackDropsThem() {
        XGraph x = new TransactionManager().wrapGraph(graph);
        x.addGraphListener(recorder);
        Node n = x.newNode();
        n.put("a", "b");
        // Nothing is delivered before commit.
        assertTrue(spools.isEmpty());
        x.commit();
        assertEquals(List.of(List.of("NODE_CREATED", "PROPERTY_SET")), spools);
        n.delete();
        // The deletion is rolled back, so the next commit has no events and delivers no spool.
        x.rollback();
        x.commit();
        assertEquals(1, spools.size());
    }

    @Test
    public void plainGraphTellsEachChangeUntilTheListenerIsRemoved() {
        graph.addGraphListener(recorder);
        Node n = graph.newNode();
        n.addEdge(graph.newNode(), "e");
        // Removing a key that is not there produces no event.
        n.remove("missing");
        assertEquals(List.of(List.of("NODE_CREATED"), List.of("NODE_CREATED"), List.of("EDGE_ADDED")), spools);
        graph.removeGraphListener(recorder);
        n.put("a", "b");
        // Once the listener is removed, later changes are not recorded.
        assertEquals(3, spools.size());
    }

    @Test
    public void theThreadTransactsAgainAfterClosingItsGraph() {
        TransactionManager manager = new TransactionManager();
        // Closing the first wrapped graph lets the same manager wrap another graph, and that
        // graph's commit delivers only its own node creation.
        manager.wrapGraph(graph).close();
        XGraph x = manager.wrapGraph(DefaultGraph.create(HashTripleStore.FACTORY));
        x.addGraphListener(recorder);
        x.newNode();
        x.commit();
        assertEquals(List.of(List.of("NODE_CREATED")), spools);
    }
}
