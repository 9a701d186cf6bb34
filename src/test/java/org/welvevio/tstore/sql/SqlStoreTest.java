/*
 * Tests the SQL triple store two ways. The SqlTest programs are run by their step words, and one
 * shared contract check runs against H2, against Postgres through a session with an unrecognized
 * product name, and against the in-memory HashTripleStore. Further checks cover long strings, a
 * filtered view's fixed value and nested where clauses with bound parameters. Postgres is emptied
 * before every test. Tests that open their own Postgres connection roll it back and close it in
 * finally.
 */
package org.welvevio.tstore.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.welvevio.Databases;
import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.mem.HashTripleStore;

public class SqlStoreTest {

    @Before
    public void empty() throws Exception {
        Databases.emptyPostgres();
    }

    @Test
    public void sqlTestAddsReadsReplacesAndRemoves() throws Exception {
        // The three connection arguments are followed by the words naming the steps to run.
        String out = Databases.output(() -> SqlTest.main(new String[] { "postgres", "postgres", "",
                "add", "size", "get", "replace", "remove" }));
        assertTrue(out, out.contains("size (null, 'test', 1):1"));
        // Both replace outcomes are checked: the first attempt yields null and the second returns
        // a triple.
        assertTrue(out, out.contains("Trying to replace:Triple[2, test, 1]\nReplace test:null"));
        assertTrue(out, out.contains("Trying to replace:Triple[3, test, 1]\nReplace test:Triple[4, test, 1]"));
        // endsWith requires the remove result to be the last thing printed.
        assertTrue(out, out.endsWith("Remove test:true\n"));
    }

    @Test
    public void sqlTest2GoesThroughTheStoreAndItsViews() throws Exception {
        String out = Databases.output(() -> SqlTest2.main(new String[] { "postgres", "postgres", "",
                "add", "size", "get", "replace", "remove" }));
        assertTrue(out, out.contains("size (null, 'test', 1):1"));
        assertTrue(out, out.contains("Replace test:Triple[2, test, 1]"));
        assertTrue(out, out.contains("Remove test:true"));
    }

    /**
     * create() fills null values with the new id, find() is a live view, a stale replace does
     * nothing, and the view's iterator and removeAll() remove only from the view.
     */
    private void checkContract( TripleStore<Long, String, Long> store ) {
        // Nulls for the first and third values are filled with the new triple's id, so the node
        // points at itself.
        Triple<Long, String, Long> node = store.create(null, "n", null);
        assertEquals(node.getId(), node.first());
        assertEquals(node.getId(), node.third());
        assertEquals(node, store.get(node.getId()));
        Long id = node.first();
        Triple<Long, String, Long> edge = store.create(id, "e", 7L);
        store.create(id, "f", 8L);
        // Offsetting by 1000 gives a first value outside the view made below.
        Triple<Long, String, Long> other = store.create(id + 1000, "e", 7L);

        // Nulls act as wildcards. The view holds every triple whose first value is id: the node,
        // edge and f make three.
        TripleStore<Long, String, Long> view = store.find(id, null, null);
        assertEquals(3, view.size());
        assertEquals(edge, view.get(null, "e", null));
        // The view is live, so g added to the store raises its size to 4.
        store.create(id, "g", 9L);
        assertEquals(4, view.size());

        // Passing the old triple lets the store match the stored row, and the row keeps its id.
        Triple<Long, String, Long> moved = store.replace(edge, new Triple<Long, String, Long>(id, "e", 70L));
        assertEquals(edge.getId(), moved.getId());
        // edge still holds the old third value 7, which no longer matches the stored 70. This
        // replace therefore returns null and changes nothing.
        assertNull(store.replace(edge, new Triple<Long, String, Long>(id, "e", 71L)));
        assertEquals(Long.valueOf(70), store.get(edge.getId()).third());

        // Removing f through the view's iterator deletes it from the store as well.
        for( Iterator<Triple<Long, String, Long>> i = view.iterator(); i.hasNext(); ) {
            if( "f".equals(i.next().second()) ) {
                i.remove();
            }
        }
        assertNull(store.get(null, "f", null));
        // removeAll deletes the three left in the view (node, edge and g) and returns that count.
        // other lies outside the view and stays as the only triple.
        assertEquals(3, view.removeAll());
        assertEquals(1, store.size());
        assertEquals(other, store.get(null, null, null));
    }

    @Test
    public void storeContractOnH2() throws Exception {
        checkContract(SqlTripleStore.create("edges", Long.class, String.class, Long.class, Databases.h2()));
    }

    @Test
    public void storeContractThroughThePlainTableAdapterOnPostgres() throws Exception {
        Connection conn = Databases.postgres();
        // Overriding the product name keeps the store from recognizing Postgres, so it takes its
        // generic path over the same connection.
        SqlSession generic = new DefaultSession(conn) {
            public String getDatabaseProductName() {
                return "any";
            }
        };
        try {
            checkContract(SqlTripleStore.create("edges", Long.class, String.class, Long.class, generic));
        } finally {
            conn.rollback();
            conn.close();
        }
    }

    @Test
    public void storeContractInMemory() {
        checkContract(HashTripleStore.create("edges", Long.class, String.class, Long.class));
    }

    @Test
    public void postgresKeepsLongStringsWholeAndFindsOnlyThem() throws Exception {
        Connection conn = Databases.postgres();
        try {
            TripleStore<Long, String, String> props
                    = SqlTripleStore.create("def_props", Long.class, String.class, String.class, conn);
            // 600 repeats of two characters make 1200 characters, each of which takes several
            // UTF-8 bytes. The value must come back whole.
            String big = "ü€".repeat(600);
            Triple<Long, String, String> row = props.create(1L, "k", big);
            assertEquals(big, props.get(row.getId()).third());
            assertEquals(row.getId(), props.get(null, "k", big).getId());
            // A 900-character prefix must not match, so lookups compare the full value.
            assertNull(props.get(null, "k", big.substring(0, 900)));
        } finally {
            conn.rollback();
            conn.close();
        }
    }

    @Test
    public void filteredViewKeepsItsFilter() throws Exception {
        TripleStore<Long, String, Long> store
                = SqlTripleStore.create("edges", Long.class, String.class, Long.class, Databases.h2());
        store.create(1L, "x", 2L);
        TripleStore<Long, String, Long> view = store.find(1L, null, null);
        assertEquals(Long.valueOf(2), view.get(null, "x", null).third());
        try {
            // The view fixes the first value at 1, so asking for 3 throws IllegalArgumentException
            // instead of returning null.
            view.get(3L, null, null);
            fail("The first value is set by the view");
        } catch( IllegalArgumentException expected ) {
        }
    }

    @Test
    public void nestedConditionsBindTheirValuesInOrder() throws Exception {
        Connection conn = Databases.h2();
        TripleStore<Long, String, Long> store = SqlTripleStore.create("edges", Long.class, String.class, Long.class, conn);
        store.create(1L, "a", 2L);
        Triple<Long, String, Long> match = store.create(1L, "b", 3L);
        store.create(5L, "b", 2L);
        Select select = new Select().fields("id").from("edges");
        // This builds field1 = 1 AND (field2 = 'b' OR field3 = 9). The second where() call appends
        // AND field3 = 3 to the same clause.
        select.where().eq("field1", 1L).and().nested().eq("field2", "b").or().eq("field3", 9L);
        select.where().and().eq("field3", 3L);
        PreparedStatement statement = conn.prepareStatement(select.toString());
        // Values are bound in the order they were added (1, 'b', 9, 3) to match the placeholders
        // in the generated SQL.
        select.applyParameters(statement);
        ResultSet results = statement.executeQuery();
        // Only (1, b, 3) meets every condition: (1, a, 2) fails the nested group and (5, b, 2)
        // fails field1.
        assertTrue(results.next());
        assertEquals(match.getId(), results.getLong(1));
        assertFalse(results.next());
    }
}
