/*
 * Runs named queries against a SQL-backed graph of FOAF data and prints the results. main opens
 * the connection, wraps the graph in a QueryTest and calls each argument as a method name through
 * Inspector. The test methods find persons by the full-URI rdf:type property, read name, nick and
 * homepage values, and use getReference to follow a homepage stored as an edge. Result grids stop
 * at 10 distinct rows.
 */
package org.welvevio.query;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvevio.Direction;
import org.welvevio.Edge;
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
public class QueryTest
{
    public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String FOAF = "http://xmlns.com/foaf/0.1/";
    
    private FGraph graph;
        
    public QueryTest( FGraph graph )
    {
        this.graph = graph;        
    }
    
    public void rawTest() throws Exception
    {
        // This matches the full-URI rdf:type property, which RdfXmlLoader sets on nodes written as
        // typed elements, not on nodes that only have an rdf:type edge.
        Collection<GraphObject> persons = graph.search().findObjects( RDF_NS + "type", FOAF + "Person" );    
        int size = persons.size();
        System.out.println( "Number of persons:" + size );
        // Results are copied into HashSets so the cross-checks below use hash lookups; each
        // printed dot marks one object iterated.
        Set<GraphObject> personsCopy = new HashSet<GraphObject>(); 
        for( GraphObject o: persons )
        {
            System.out.print( "." );
            personsCopy.add( o );            
        }
        System.out.println();
        
        // Searches with a null value, then reports named objects missing from the persons set and,
        // after that, persons missing from the named set.
        Collection<GraphObject> named = graph.search().findObjects( FOAF + "name", null );    
        size = named.size();
        System.out.println( "Number of named enities:" + size );
        Set<GraphObject> namedCopy = new HashSet<GraphObject>();
        for( GraphObject o: named )
        {
            System.out.print( "." );
            namedCopy.add( o );
            if( !personsCopy.contains( o ) )
            {
                System.out.println( "\nNamed but not a person:" + o + "  entries:" + o.entrySet() );
            }
        }
        System.out.println();
        
        for( GraphObject o: personsCopy )
        {
            if( !namedCopy.contains( o ) )
            {
                System.out.println( "Person but not named:" + o + "  entries:" + o.entrySet() );
            }
        }
    }
    
    public void test1() throws Exception
    {
        Collection<GraphObject> persons = graph.search().findObjects( RDF_NS + "type", FOAF + "Person" );
        Set<Object> seen = new HashSet<Object>();
        StringGrid grid = new StringGrid( "name" );
        for( GraphObject o: persons )
        {
            Object name = o.get( FOAF + "name" );
            if( name == null )
                continue; 
            // Set.add returns false for a name already seen, so each distinct name is listed once,
            // and at most 10 rows are printed.
            if( seen.add( name ) )
            {
                grid.addRow( String.valueOf( name ) );
                if( grid.getRowCount() >= 10 )
                    break;
            }            
        }
        grid.printRows();
        System.out.println( "Result count:" + grid.getRowCount() );
    }
    
    /**
     * Returns the property value if present. Otherwise it returns the rdf:about of the head of the
     * first outgoing edge with that label that has one, printing heads that lack it, or null if
     * none qualifies. The cast requires o to be a Node whenever the property is missing.
     */
    public static Object getReference( GraphObject o, String key )
    {
        Object result = o.get( key );
        if( result != null )
            return result;
            
        for( Edge e: ((Node)o).edges( key, Direction.OUT ) )
        {
            Object id = e.getHead().get( "rdf:about" );
            if( id != null )
                return id;
            
            System.out.println( "  edge:" + e );
            System.out.println( "    ->" + e.getHead().entrySet() );  
        }
        return null;
    }
    
    public void test2() throws Exception
    {
        Collection<GraphObject> persons = graph.search().findObjects( RDF_NS + "type", FOAF + "Person" );
        Set<Object> seen = new HashSet<Object>();
        StringGrid grid = new StringGrid( "name", "nick", "homepage" );
        for( GraphObject o: persons )
        {
            Object name = o.get( FOAF + "name" );
            Object nick = o.get( FOAF + "nick" );                        
            Object homepage = getReference( o, FOAF + "homepage" );                                              
            // Rows with all three values null are skipped. Dedup keys are Arrays.asList triples,
            // which compare element by element and allow nulls, and String.valueOf prints a
            // missing value as "null".
            if( (name == null) && (nick == null) && (homepage == null) )
                continue;            
            if( seen.add( Arrays.asList( name, nick, homepage ) ) )
            {
                grid.addRow( String.valueOf( name ),
                             String.valueOf( nick ),
                             String.valueOf( homepage ) );                
                if( grid.getRowCount() >= 10 )
                    break;
            }            
        }
        grid.printRows();
        System.out.println( "Result count:" + grid.getRowCount() );    
    }
    
    public void test3() throws Exception
    {
        Collection<GraphObject> named = graph.search().findObjects( FOAF + "name", "Alex Sample" );
        Set<Object> seen = new HashSet<Object>();
        StringGrid grid = new StringGrid( "friendname", "homepage" );
        String knows = FOAF + "knows";
        for( GraphObject o: named )
        {
            Node n = (Node)o;
            // BOTH follows knows edges in either direction, and otherEnd gives the node on the far
            // side from n.
            for( Edge e: n.edges( knows, Direction.BOTH ) )
            {
                Node friend = e.otherEnd( n );
                Object name = friend.get( FOAF + "name" );
                Object homepage = getReference( friend, FOAF + "homepage" );                                              
                if( seen.add( Arrays.asList( name, homepage ) ) )
                {
                    grid.addRow( String.valueOf( name ),
                                 String.valueOf( homepage ) );                
                    if( grid.getRowCount() >= 10 )
                        break;
                }
            }
        }
        grid.printRows();
        System.out.println( "Result count:" + grid.getRowCount() );                    
    }
    
    public static void main( String[] args ) throws Exception
    {
        Log.initialize();
        
        // Copied into a resizable ArrayList because a list from Arrays.asList cannot change size;
        // each entry still in the list after getConnection is run as a method name.
        List<String> argList = new ArrayList<String>( Arrays.asList( args ) );        
        Connection conn = JdbcConnections.getConnection( argList );
        
        // Auto-commit is off, and a single commit follows all the called methods.
        conn.setAutoCommit( false );
        NanoTimer timer = new NanoTimer();
        timer.start();
        
        FGraph g = DefaultGraph.create( new SqlStoreFactory( conn ) );        
        QueryTest qt = new QueryTest( g );        
        Inspector ins = new Inspector( qt );
        
        for( String s: argList )
        {
            System.out.println( "---executing:" +  s );
            ins.callMethod( s );
        }
        conn.commit();
        timer.stop();
        System.out.println( "Execution time:" + timer.getAccumulatedTimeMillis() + " ms" );            
        g.close();
    }    
}
