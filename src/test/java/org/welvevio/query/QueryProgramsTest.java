/*
 * Checks the query programs against data that RdfXmlLoader writes into Postgres. Before each test
 * the database is emptied and the sample file loaded. Each test then runs QueryTest or
 * QueryTest2's main with chosen test names and searches the returned output text for exact table
 * rows, counts and labels. Those fragments hold only when the sample is the sole data, which the
 * @Before step arranges.
 */
package org.welvevio.query;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.welvevio.Databases;
import org.welvevio.io.RdfXmlLoader;

/**
 * Loads data/sample/people.rdf with RdfXmlLoader and queries it, from target/ as the build runs.
 */
public class QueryProgramsTest {

    @Before
    public void load() throws Exception {
        // Emptied first so the counts asserted below come only from this one load.
        Databases.emptyPostgres();
        // The three connection arguments come before the file path. The path starts with ../
        // because tests run from target/.
        Databases.output(() -> RdfXmlLoader.main(new String[] { "postgres", "postgres", "",
                "../data/sample/people.rdf" }));
    }

    @Test
    public void queryTestFindsWhatTheLoaderStored() throws Exception {
        // The words after the connection values name the checks QueryTest runs, so one output
        // holds all four results.
        String out = Databases.output(() -> QueryTest.main(Databases.args("rawTest", "test1", "test2", "test3")));
        // The dots are literal text in the output between the two counts of three.
        assertTrue(out, out.contains("Number of persons:3\n...\nNumber of named enities:3\n"));
        assertTrue(out, out.contains("Named but not a person:Node[9]"));
        assertTrue(out, out.contains("Person but not named:Node[8]"));
        // The one-column result lists Alex and Sam right before its border and count. The third
        // person, kim, has a null name in the next table and is left out here.
        assertTrue(out, out.contains("| Alex Sample |\n| Sam Example |\n+-------------+\nResult count:2"));
        assertTrue(out, out.contains("| Alex Sample | alex | http://example.org/~alex |"));
        // Missing values print as null, padded to the column width, so this row's spacing must
        // match exactly.
        assertTrue(out, out.contains("| null        | kim  | null                     |"));
        // Persons typed by their element, homepage and friend reached through rdf:resource edges.
        assertTrue(out, out.contains("| Sam Example | http://example.org/~sam |\n+-------------+"));
    }

    @Test
    public void queryTest2RunsItsQueriesAndRepeats() throws Exception {
        // The word test2*2 carries a repeat count after the star. The banner checked below shows
        // test2 running and reporting zero way nodes.
        String out = Databases.output(() -> QueryTest2.main(Databases.args("test1", "test2*2", "nodeTypes",
                "statementPerf3")));
        assertTrue(out, out.contains("---executing #2:test2\nway nodes:0\n"));
        assertTrue(out, out.contains(">>>>>> nodeType=null\n   Example:[http://www.w3.org/1999/02/22-rdf-syntax-ns#type="));
        // Only the label is matched, because the time after it differs on each run.
        assertTrue(out, out.contains("4-parm, no cache\tTime:"));
        // Exactly one match of the pattern must be found in the output.
        assertEquals(1, Databases.all("(degree:2 )", out).size());
    }

    /**
     * A second file adds a friend in a nested node element and one who knows Alex, whose name
     * carries the undeclared xml prefix.
     */
    @Test
    public void test3FindsFriendsBothWaysAndNestedOnes() throws Exception {
        // A temporary file keeps this extra data apart from the shared sample. It is deleted as
        // soon as it is loaded.
        Path extra = Files.createTempFile("extra", ".rdf");
        Files.writeString(extra, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
                + " xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
                + "<foaf:Person rdf:about='http://example.org/people#lee'><foaf:name xml:lang='en'>Lee Other</foaf:name>"
                + "<foaf:knows rdf:resource='http://example.org/people#alex'/></foaf:Person>"
                + "<rdf:Description rdf:about='http://example.org/people#alex'><foaf:knows>"
                + "<foaf:Person><foaf:name>Max Nested</foaf:name></foaf:Person></foaf:knows></rdf:Description>"
                + "</rdf:RDF>");
        // Loaded on top of the sample from @Before, so Alex's node is shared by both files.
        Databases.output(() -> RdfXmlLoader.main(new String[] { "postgres", "postgres", "", extra.toString() }));
        Files.delete(extra);
        String out = Databases.output(() -> QueryTest.main(Databases.args("test3")));
        assertTrue(out, out.contains("| Sam Example | http://example.org/~sam |"));
        // Lee is found through his own knows edge pointing at Alex. Max is found through the
        // anonymous Person nested inside Alex's knows. Neither has a homepage, so each prints
        // null.
        assertTrue(out, out.contains("| Lee Other   | null                    |"));
        assertTrue(out, out.contains("| Max Nested  | null                    |"));
        // Sam, Lee and Max make the three rows.
        assertTrue(out, out.contains("Result count:3"));
    }
}
