/*
 * Reads an N-Quads file and, for each triple whose object is a string literal, stores that string
 * under "test" on the first node of the graph, replacing the previous value. A failed store writes
 * the string's char and UTF-8 byte sizes, the string and the stack trace to a file, then rolls the
 * connection back. main opens a JDBC connection, builds a SQL-backed graph and calls each string
 * left in argList as a method name through Inspector. It then commits, prints profile stats and
 * the elapsed time, and closes the graph.
 */
package org.welvevio.demo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.io.NQuadsLoader;
import org.welvevio.tstore.sql.ProfileStats;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.Inspector;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

public class BigStringTest extends NQuadsLoader {
    private FGraph graph;
    private Connection conn;

    public BigStringTest( Connection conn, FGraph graph ) {
        super(graph, true);
        this.graph = graph;
        this.conn = conn;
    }

    public void test() throws IOException {
        System.out.println("Testing big strings...");

        Iterator<Node> it = graph.nodes().iterator();
        // Requires at least one node in the graph; an empty graph makes next() throw.
        Node n = it.next();
        System.out.println("Testing on node:" + n);

        // Both paths are relative to the working directory. The read buffer is 32000 chars. The
        // reader opens first, so a missing data file leaves no writer open.
        BufferedReader in = new BufferedReader( new FileReader("../data/sample/big-string.nq"), 32 * 1000 ); 
        PrintWriter out = new PrintWriter( new FileWriter("long-strings.txt") );
                                            
        // Declared outside the try so the outer catch can report the last line reached.
        long lineCount = 0;
        try {        
            NqParser parser = new NqParser(in);
        
            Token[] triple = null;        
            String lastValue = null;
            while( (triple = parser.readNextTriple()) != null ) {
                System.out.print( "." );

                // This is the parser's line number, not a triple count, so the marker prints only
                // when a triple ends on a line such as 3000.
                lineCount = parser.getLineNumber();            
                if( (lineCount % 1000) == 0 ) {
                    System.out.println( "\nline:" + lineCount + " " );
                }
                // Index 2 is the object position of the triple.
                if( triple[2] instanceof StringLiteral ) {                    
                    String s = triple[2].toString();
                    // Used only in the error report, where UTF-8 byte length can exceed char
                    // length, e.g. "é" is 1 char and 2 bytes.
                    byte[] bytes = s.getBytes("UTF-8");
                    try {                     
                        if( lastValue != null ) {
                            // Once a value is stored, it is passed as the value to replace; the
                            // first string uses put.
                            n.replace( "test", lastValue, s );
                        } else {
                            n.put( "test", s );
                        }                        
                        lastValue = s;                   
                    } catch( Exception e ) {
                        System.out.println();
                        System.out.println( "String size:" + s.length() + "  array size:" + bytes.length );
                        out.println( "------------------------------" );
                        out.println( "line:" + lineCount );
                        out.println( "String size:" + s.length() + "  array size:" + bytes.length );
                        out.println( s ); 
                        e.printStackTrace(out);
                        out.flush();
                        // Auto-commit is off, so this discards all uncommitted work; clearing
                        // lastValue makes the next string start again with put.
                        conn.rollback();
                        lastValue = null;                                            
                    }                                        
                }
            }
        } catch( Exception e ) {
            // Any failure, including one from rollback, is rethrown with the line reached.
            throw new RuntimeException("Error at line:" + lineCount, e);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void main( String[] args ) throws Exception {
        Log.initialize();
        if( args == null || args.length == 0 ) {
            System.out.println("Usage: BigStringTest <jdbc info> <user> <password> test" );
            return;
        }
        
        List<String> argList = new ArrayList<String>(Arrays.asList(args));
        Connection conn = JdbcConnections.getConnection(argList);        
        // Keeps all changes in one transaction, committed after every named method has run.
        conn.setAutoCommit(false);
        
        FGraph g = DefaultGraph.create(new SqlStoreFactory(conn));
        BigStringTest test = new BigStringTest( conn, g );
        Inspector ins = new Inspector(test);

        NanoTimer timer = new NanoTimer();
        timer.start();         
        for( String s : argList ) {
            System.out.println("---executing:" + s );
            // Inspector calls the method of the given name on the test object, e.g. "test" runs
            // test().
            ins.callMethod(s);              
        }
        conn.commit();

        timer.stop();
        ProfileStats.printStats();
        System.out.println("Execution time:" + timer.getAccumulatedTimeMillis() + " ms");
        g.close();
    }
}
