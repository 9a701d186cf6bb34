package org.welvevio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The databases the tests run on: tritest1 on the local PostgreSQL, whose tables the tests empty,
 * and fresh in-memory H2 databases with the schema loaded.
 */
public class Databases {
    public static final String POSTGRES_URL = "jdbc:postgresql://localhost/tritest1";
    private static final AtomicInteger h2Count = new AtomicInteger();

    public interface Program {
        void run() throws Exception;
    }

    public static Connection postgres() throws SQLException {
        Connection conn = DriverManager.getConnection(POSTGRES_URL, "postgres", "");
        conn.setAutoCommit(false);
        return conn;
    }

    public static Connection h2() throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:test" + h2Count.incrementAndGet()
                + ";DATABASE_TO_LOWER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema/h2.sql'", "sa", "");
        conn.setAutoCommit(false);
        return conn;
    }

    public static void emptyPostgres() throws SQLException {
        try( Connection conn = DriverManager.getConnection(POSTGRES_URL, "postgres", "") ) {
            // A program's main that ends without closing its connection (Test3 reads after its
            // commit) leaves a transaction open, which a run on its own ends with the process.
            conn.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity"
                    + " WHERE datname = 'tritest1' AND state LIKE 'idle in transaction%'");
            conn.createStatement().execute("SET lock_timeout = '10s'");
            conn.createStatement().execute("TRUNCATE def_edges, def_props, testgraph_edges, testgraph_props, edges RESTART IDENTITY");
        }
    }

    /**
     * The program's arguments: the PostgreSQL URL, user and password, then the commands.
     */
    public static String[] args( String... commands ) {
        List<String> result = new ArrayList<String>(List.of(POSTGRES_URL, "postgres", ""));
        result.addAll(List.of(commands));
        return result.toArray(new String[0]);
    }

    /**
     * Runs the program and returns what it printed.
     */
    public static String output( Program program ) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Every match of the pattern's first group, in order.
     */
    public static List<String> all( String pattern, String text ) {
        List<String> result = new ArrayList<String>();
        Matcher m = Pattern.compile(pattern).matcher(text);
        while( m.find() ) {
            result.add(m.group(1));
        }
        return result;
    }
}
