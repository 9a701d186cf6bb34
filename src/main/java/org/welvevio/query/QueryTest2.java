/*
 * Times graph queries and raw JDBC statement use over one connection. main opens the connection,
 * builds a SQL-backed graph and a QueryTest2 that share it, and runs each argument as a method
 * name through Inspector, repeating the method when the argument ends in "*N". The graph tests
 * scan nodes or search by property and count the results. The statementPerf methods time the same
 * query with a statement prepared every iteration against one prepared once, for one and for four
 * parameters.
 */
package org.welvevio.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.Inspector;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

/**
 *  A test harness to execute queries in the database.
 *
 */
public class QueryTest2
{
    private Connection conn;
    private FGraph graph;
    /**
     * Each statementPerf method runs its query this many times, and its printed average is the
     * total nanoseconds divided by this count.
     */
    private static final int STATEMENT_ITERATIONS = 10000;
        
    public QueryTest2( FGraph graph, Connection connection )
    {
        this.conn = connection;
        this.graph = graph;        
    }
    
    public void test1()
    {
        // 'Hub' query
        int max = 0;
        // Prints a node each time it sets a new maximum degree, so printed degrees rise and the
        // last line is the highest; degrees 3, 1, 5 print lines only for 3 and 5.
        for( Node n: graph.nodes() )
        {
            int d = n.edges().size();
            if( d > max )
            {
                max = d;
                System.out.println( "degree:" + n.edges().size() + "   :" + n.entrySet() );
            }
        }
    }
    
    public void test2()
    {
        // plain search 
        Collection<GraphObject> ways = graph.search().findObjects( "nodeType", "osm:way" );    
        System.out.println( "way nodes:" + ways.size() );
    }
    
    public void test3()
    {
        // plain search 
        Collection<GraphObject> ways = graph.search().findObjects( "highway", "residential" );    
        System.out.println( "residential highway nodes:" + ways.size() );
    }
    
    public void test4()
    {
        // try looking it up & iterating over the objects
        Collection<GraphObject> ways = graph.search().findObjects( "nodeType", "osm:way" );
        System.out.println( "way nodes:" + ways.size() );
        
        // Counting by iteration visits every result, so the loaded count can be compared with the
        // size reported above.
        int count = 0;
        for( GraphObject o: ways )
            count++;
        System.out.println( "loaded:" + count );
    }
        
    public void test5()
    {
        // try looking it up & iterating over the objects
        Collection<GraphObject> ways = graph.search().findObjects( "highway", "residential" );
        System.out.println( "residential highway nodes:" + ways.size() );
        
        int count = 0;
        for( GraphObject o: ways )
            count++;
        System.out.println( "loaded:" + count );
    }    
    
    public void test6()
    {
        // try looking it up & iterating over the objects
        Collection<GraphObject> objects = graph.search().findObjects( "nodeType", "rdf:node" );
        System.out.println( "rdf nodes:" + objects.size() );
        
        int count = 0;
        for( GraphObject o: objects )
            count++;
        System.out.println( "loaded:" + count );
    }
    
    public void nodeTypes()
    {
        // Find and print the node types
        Set<Object> types = new HashSet<Object>();               
        // HashSet accepts null, so nodes without nodeType count as one more type; the first node
        // seen for each type is printed as its example.
        for( Node n: graph.nodes() )
        {
            Object type = n.get( "nodeType" );            
            if( types.add( type ) )
            {
                System.out.println( ">>>>>> nodeType=" + type );         
                System.out.println( "   Example:" + n.entrySet() );            
            }
        }
    }    
    
    public void statementPerf1() throws Exception
    {
        // Prepares a new statement for every execution.
        String sql = "select field1 from def_props where id=?";
        NanoTimer timer = new NanoTimer();        
        timer.start();
        // Prepare, bind, run and close all happen inside the loop, so each iteration pays for a
        // fresh statement; statementPerf2 runs the same query but prepares it once.
        for( int i=0; i < STATEMENT_ITERATIONS; i++ )
        {
            PreparedStatement prep = conn.prepareStatement( sql );
            // A fetch size of 1 is the standard JDBC hint to fetch one row per round trip.
            prep.setFetchSize(1);
            prep.setObject( 1, new Long(-1) );    
            ResultSet results = prep.executeQuery();
            results.close();
            prep.close();
        }
        // The average is accumulated nanoseconds over STATEMENT_ITERATIONS; e.g. 2,000,000,000 ns
        // in total gives 200,000 ns.
        System.out.println( "1-parm, no cache"
                            + "\tTime:" + timer.getAccumulatedTimeMillis() + " ms"
                            + "\tAverage:" + (timer.getAccumulatedTime() / STATEMENT_ITERATIONS) + " nanos" );                
    }
    
    public void statementPerf2() throws Exception
    {
        // Reuses a single prepared statement for all executions.
        String sql = "select field1 from def_props where id=?";
        NanoTimer timer = new NanoTimer();        
        timer.start();
        PreparedStatement prep = conn.prepareStatement( sql );
        prep.setFetchSize(1);
        for( int i=0; i < STATEMENT_ITERATIONS; i++ )
        {
            prep.setObject( 1, new Long(-1) );
            ResultSet results = prep.executeQuery();
            results.close();
            // clearParameters drops the bindings, and the next iteration binds them again.
            prep.clearParameters();            
        }
        prep.close();
        System.out.println( "1-parm,  cached"
                            + "\tTime:" + timer.getAccumulatedTimeMillis() + " ms"
                            + "\tAverage:" + (timer.getAccumulatedTime() / STATEMENT_ITERATIONS) + " nanos" );                
    }

    public void statementPerf3() throws Exception
    {
        // Prepares a new statement for every execution.
        String sql = "select field1 from def_props where id=? AND field1=? AND field2=? AND TO_CHAR(field3)=?";
        NanoTimer timer = new NanoTimer();        
        timer.start();
        for( int i=0; i < STATEMENT_ITERATIONS; i++ )
        {
            PreparedStatement prep = conn.prepareStatement( sql );
            prep.setFetchSize(1);
            prep.setObject( 1, new Long(-1) );
            prep.setObject( 2, new Long(-1) );
            // setString with null binds SQL NULL; every iteration binds the same four values.
            prep.setString( 3, null );
            prep.setString( 4, null );         
            ResultSet results = prep.executeQuery();
            results.close();
            prep.close();
        }
        System.out.println( "4-parm, no cache"
                            + "\tTime:" + timer.getAccumulatedTimeMillis() + " ms"
                            + "\tAverage:" + (timer.getAccumulatedTime() / STATEMENT_ITERATIONS) + " nanos" );                
    }
    
    public void statementPerf4() throws Exception
    {
        // Reuses a single prepared statement for all executions.
        String sql = "select field1 from def_props where id=? AND field1=? AND field2=? AND TO_CHAR(field3)=?";
        NanoTimer timer = new NanoTimer();        
        timer.start();
        // One statement serves all iterations and is closed once, after the loop.
        PreparedStatement prep = conn.prepareStatement( sql );
        prep.setFetchSize(1);
        for( int i=0; i < STATEMENT_ITERATIONS; i++ )
        {
            prep.setObject( 1, new Long(-1) );
            prep.setObject( 2, new Long(-1) );
            prep.setString( 3, null );
            prep.setString( 4, null );         
            ResultSet results = prep.executeQuery();
            results.close();
            prep.clearParameters();            
        }
        prep.close();
        System.out.println( "4-parm,  cached"
                            + "\tTime:" + timer.getAccumulatedTimeMillis() + " ms"
                            + "\tAverage:" + (timer.getAccumulatedTime() / STATEMENT_ITERATIONS) + " nanos" );                
    } 
    
    public static void main( String[] args ) throws Exception
    {
        Log.initialize();
        
        List<String> argList = new ArrayList<String>( Arrays.asList( args ) );        
        Connection conn = JdbcConnections.getConnection( argList );
        
        // Auto-commit is off, and a single commit follows all the called methods.
        conn.setAutoCommit( false );
        NanoTimer timer = new NanoTimer();
        timer.start();
        
        FGraph g = DefaultGraph.create( new SqlStoreFactory( conn ) );        
        QueryTest2 qt = new QueryTest2( g, conn );        
        Inspector ins = new Inspector( qt );
        
        for( String s: argList )
        {
            int count = 1;
            // A suffix after the last '*' is the repeat count: "test4*3" runs test4 three times
            // with numbered headers, while "test4*1" or no suffix runs it once. A count of 0 or
            // less runs nothing, and a non-numeric suffix throws NumberFormatException.
            int split = s.lastIndexOf( '*' );
            if( split >= 0 )
            {
                count = Integer.parseInt( s.substring( split + 1 ) );
                s = s.substring( 0, split );
            }
            if( count == 1 )
            {
                System.out.println( "---executing:" +  s );
                ins.callMethod( s );
            } else {
                for( int i = 0; i < count; i++ )
                {
                    System.out.println( "---executing #" + (i+1) + ":" + s );
                    ins.callMethod( s );
                }
            }                 
        }
        conn.commit();
        timer.stop();
        System.out.println( "Execution time:" + timer.getAccumulatedTimeMillis() + " ms" );            
        g.close();
    }    
}
