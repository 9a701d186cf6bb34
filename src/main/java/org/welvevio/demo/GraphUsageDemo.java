/*
 * Runs named demo commands against a graph stored through JDBC, calling each command-line argument
 * as a method name. main opens the connection with auto-commit off and builds a raw graph on it.
 * It wraps that graph in a transactional graph that has a JDBC listener on the same connection,
 * calls the commands through an Inspector, and commits once at the end. Most commands share one
 * small structure: a demo root node linked from the graph root, with one child. buildStructure
 * finds or creates that structure and caches it in fields. The property commands write to that
 * root, and the event commands register listeners that stay active for the commands after them.
 */
package org.welvevio.demo;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.event.EventSpool;
import org.welvevio.event.GraphEvent;
import org.welvevio.event.GraphListener;
import org.welvevio.transaction.TransactionManager;
import org.welvevio.transaction.XAdapters;
import org.welvevio.transaction.XGraph;
import org.welvevio.transaction.XListener;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.Inspector;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

public class GraphUsageDemo {

    /**
     * Label of the out-edge from the graph root to the demo root node; buildStructure and
     * removeStructure find the structure through it.
     */
    public static final String DEMO_ROOT_EDGE = "demoRoot";
    /**
     * Label of the out-edge from the demo root to its child node.
     */
    public static final String DEMO_CHILD_EDGE = "demoChild";

    /**
     * The unwrapped graph; only showDirectEvents uses it, and every other command goes through
     * graph.
     */
    private FGraph rawGraph;
    private XGraph graph;
    /**
     * Cached ends of the demo structure, null until buildStructure or removeStructure resolves
     * them; demoChild can stay null when a root is found without a child edge.
     */
    private Node demoRoot;
    private Node demoChild;
    private NanoTimer timer = new NanoTimer();
    
    /**
     * Set by main after construction rather than through the constructor; largeStringTest rolls it
     * back when a store fails.
     */
    private Connection conn;
    
    public GraphUsageDemo( FGraph rawGraph,  XGraph graph ) {
        this.rawGraph  = rawGraph;
        this.graph = graph;
    }

    /**
     * Lists the runnable commands: public methods declared by this class itself (the
     * declaring-class check drops inherited Object methods) that take no arguments and return
     * void. main is excluded because it takes arguments, and findLargestCharacters because it
     * returns a list.
     */
    public void commands()
    {
        System.out.println( "Available commands:" );
        for (Method m : getClass().getMethods() ) {
            if (m.getDeclaringClass() == getClass() 
                    && m.getParameterTypes().length <= 0 
                    && m.getReturnType() == void.class ) {
                System.out.println( "> " + m.getName() );
            }
        }
    }

    public void help()
    {
        commands();
    }

    /**
     * Every command that uses demoRoot calls this first, so it finds or creates the structure and
     * caches both nodes.
     */
    public void buildStructure()
    {
        // demoRoot is cached, so the structure is looked up or built at most once per instance
        // until removeStructure forgets it.
        if( demoRoot != null )
            return;
        System.out.println( "Checking for demo structure..." );
        Edge rootEdge = graph.rootNode().edge( DEMO_ROOT_EDGE, Direction.OUT );
        // An existing structure is reused as found; a missing child edge is not rebuilt, so
        // demoChild stays null.
        if( rootEdge != null ) {
            System.out.println( "Demo structure exists." );
            demoRoot = rootEdge.otherEnd( graph.rootNode() );
            Edge e = demoRoot.edge( DEMO_CHILD_EDGE, Direction.OUT );
            if( e != null ) {
                demoChild = e.otherEnd( demoRoot );
            }
            return;
        }
        System.out.println( "Building demo structure..." );
        // Each new node is linked as soon as it is created, so a later lookup through
        // DEMO_ROOT_EDGE and DEMO_CHILD_EDGE finds both.
        demoRoot = graph.newNode();
        graph.rootNode().addEdge( demoRoot, DEMO_ROOT_EDGE );
        demoChild = graph.newNode();
        demoRoot.addEdge( demoChild, DEMO_CHILD_EDGE );
        
    }
    
    /**
     * Resolves the structure the same way buildStructure does when nothing is cached, then deletes
     * it; with no root edge it only reports and returns.
     */
    public void removeStructure()
    {
        if( demoRoot == null ) {
            System.out.println( "Finding demo structure..." );
            Edge rootEdge = graph.rootNode().edge( DEMO_ROOT_EDGE, Direction.OUT );
            if( rootEdge == null ) {
                System.out.println( "Structure not found." );
                return;
            }
            demoRoot = rootEdge.otherEnd( graph.rootNode() );
            Edge e = demoRoot.edge( DEMO_CHILD_EDGE, Direction.OUT );
            if( e != null ) {
                demoChild = e.otherEnd( demoRoot );
            }
        }
        System.out.println( "Removing demo root structure..." );
        graph.clearEdges( demoRoot );
        demoRoot.delete(); 
        // The child is deleted only when it was resolved; a root found without a child edge is
        // deleted alone.
        if( demoChild != null )
            demoChild.delete();
        // Forgotten, so a later buildStructure builds the structure again.
        demoRoot = null;
        demoChild = null;
    }

    /**
     * Prints the root's properties and two key checks after each stage: before writing, after
     * setting three values, after putting null for test and after removing test. Comparing the
     * last two stages shows whether a null value keeps the key (containsKey true) or drops it the
     * way remove does.
     */
    public void propertyTest()
    {
        buildStructure();

        System.out.println( "Existing properties:" + demoRoot.entrySet() );
        System.out.println( "containsKey(name):" + demoRoot.containsKey( "name" ) );
        System.out.println( "containsKey(test):" + demoRoot.containsKey( "test" ) );
    
        demoRoot.put( "name", "Demo Root" );
        demoRoot.put( "test", "Remove me" );
        // A Date value, so the node holds a non-string property alongside the strings.
        demoRoot.put( "lastUpdate", new Date() );

        System.out.println( "Post-set:" + demoRoot.entrySet() );
        System.out.println( "containsKey(name):" + demoRoot.containsKey( "name" ) );
        System.out.println( "containsKey(test):" + demoRoot.containsKey( "test" ) );
        
        demoRoot.put( "test", null );
        System.out.println( "Post-clear:" + demoRoot.entrySet() );
        System.out.println( "containsKey(name):" + demoRoot.containsKey( "name" ) );
        System.out.println( "containsKey(test):" + demoRoot.containsKey( "test" ) );
        
        demoRoot.remove( "test" );
        System.out.println( "Post-remove:" + demoRoot.entrySet() );
        System.out.println( "containsKey(name):" + demoRoot.containsKey( "name" ) );
        System.out.println( "containsKey(test):" + demoRoot.containsKey( "test" ) );
    }
    
    /**
     * Exercises writes through the entry set view: changing values with Map.Entry.setValue,
     * removing through the iterator, and writing a stale entry after the node has changed.
     */
    public void propertySetTest()
    {
        buildStructure();
        
        System.out.println( "Existing properties:" + demoRoot.entrySet() );
        
        demoRoot.put( "field1", "A" );
        demoRoot.put( "field2", "B" );
        demoRoot.put( "field3", "B" );
        
        // Touches every property on the node, not only the three just set. "A" becomes
        // "A.changed", and a Date left by propertyTest becomes its toString text plus ".changed",
        // now a String.
        for( Map.Entry<String,Object> e : demoRoot.entrySet() ) {
            e.setValue( e.getValue() + ".changed" );
        }
        System.out.println( "After change:" + demoRoot.entrySet() );
        
        System.out.println( "Removing field2 through the iterator..." );
        // The first entry seen is kept so it can be written again after the node changes below.
        Map.Entry<String,Object> first = null;
        Map.Entry<String,Object> e;
        for( Iterator<Map.Entry<String,Object>> i = demoRoot.entrySet().iterator(); i.hasNext(); ) { 
            e = i.next(); 
            if( first == null )
                first = e;
            if( "field2".equals(e.getKey()) ) {
                i.remove();
            }
        }
        System.out.println( "After removal:" + demoRoot.entrySet() );
        
        System.out.println( "Attempting to cause a concurrent mod exception from an entry." );
        
        // Changes the node after first was taken from the iterator; the setValue on that entry is
        // then expected to throw ConcurrentModificationException, and success is reported as bad
        // news.
        demoRoot.put( "field1", "different" );
        try {
            first.setValue( "fail" );
            System.out.println( "!!! bad news, it let us change the value." );
        } catch( ConcurrentModificationException ex ) {
            System.out.println( "Good, Got expected exception:" + ex );
        }
        
        System.out.println( "Clearing all of the properties using clear()." );
        // Removes every property on the root, including any left by earlier commands.
        demoRoot.clear();
    }

    /**
     * Same removal check as propertySetTest, but through the keySet view's iterator instead of the
     * entry set.
     */
    public void keySetTest()
    {
        buildStructure();
        
        System.out.println( "Existing properties:" + demoRoot.entrySet() );
        
        demoRoot.put( "field1", "A" );
        demoRoot.put( "field2", "B" );
        demoRoot.put( "field3", "B" );
    
        System.out.println( "After add:" + demoRoot.entrySet() );
        
        System.out.println( "Removing field2 through the keySet() iterator..." );
        for( Iterator<String> i = demoRoot.keySet().iterator(); i.hasNext(); ) { 
            String s = i.next(); 
            if( "field2".equals(s) ) {
                i.remove();
            }
        }
        System.out.println( "After removal:" + demoRoot.entrySet() );
        
        System.out.println( "Clearing all of the properties using clear()." );
        demoRoot.clear();
    }
    
    /**
     * The listener stays registered for the rest of the run, so this command must come before the
     * commands whose changes should be printed.
     */
    public void showEvents()
    {
        graph.addGraphListener( new GraphListener() {
            public void graphChanged( EventSpool spool )
            {
                System.out.println( "Transactional GraphChanges:" );
                for( GraphEvent e : spool ) {
                    System.out.println( "   " + e );
                }
            }
        } );
    }

    /**
     * Same as showEvents but on the raw graph, so its output can be compared with the events the
     * transactional wrapper reports.
     */
    public void showDirectEvents()
    {
        rawGraph.addGraphListener( new GraphListener() {
            public void graphChanged( EventSpool spool )
            {
                System.out.println( "Direct GraphChanges:" );
                for( GraphEvent e : spool ) {
                    System.out.println( "   " + e );
                }
            }
        } );
    }

    /**
     * Creates nodes with testId A, B and C and queries the testId key with a null value. It then
     * checks that the result collection refuses iterator removal, add and clear, so objects have
     * to be removed by deleting them.
     */
    public void nodeCollection() {
    
        Node n1 = graph.newNode();
        n1.add("testId", "A" );
        n1.add("test2", "foo" );
        System.out.println( "n:" + n1 + "  props:" + n1.entrySet() );
        
        Node n2 = graph.newNode();
        n2.add("testId", "B" );
        n2.add("test2", "foo" );
        System.out.println( "n:" + n2 + "  props:" + n2.entrySet() );
        
        Node n3 = graph.newNode();
        n3.add("testId", "C" );
        n3.add("test2", "foo" );
        System.out.println( "n:" + n3 + "  props:" + n3.entrySet() );
        
        
        Collection<GraphObject> results = graph.search().findObjects( "testId", null  );
        System.out.println( "Queried node collection:" );

        for( Iterator i = results.iterator(); i.hasNext(); )
            System.out.println( "  n:" + i.next() );
        
        System.out.println( "Removing element B through the iterator." );
        for( Iterator<GraphObject> i = results.iterator(); i.hasNext(); ) {
            GraphObject n = i.next();
            // B is deleted through the node whether or not iterator.remove was refused, so the
            // next listing shows how the old result collection reflects a deleted node.
            if( "B".equals(n.get("testId")) ) {
                try {
                    i.remove();
                    System.out.println("Uh, oh... it let us remove right on the iterator.");
                } catch( UnsupportedOperationException e )  {
                    System.out.println( "Direct iterator.remove() failed... which is good." );
                }
                n.delete();
            }
        }
        System.out.println( "After removal:" );
        for( Iterator i = results.iterator(); i.hasNext(); )
            System.out.println( "  n:" + i.next() );

        
        try {
            System.out.println( "See if we can add it back..." );
            results.add( n2 );
        } catch( UnsupportedOperationException e ) {
            System.out.println( "Nope.  And that's good." );
        }
        // Queried again so the listing reflects the graph after B's deletion instead of the
        // collection from before it.
        results = graph.search().findObjects( "testId", null  );
        System.out.println( "After reissuing query:" );
        for( Iterator i = results.iterator(); i.hasNext(); )
            System.out.println( "  n:" + i.next() );
        
        try {
            System.out.println( "Clearing them all." );
            results.clear();
            System.out.println( "Uh, oh... it let us call clear() directly on the results.");
        } catch( UnsupportedOperationException e ) {
            System.out.println( "results.clear() failed as expected." );
        }
        System.out.println( "Removing all of them manually:" );
        for( Iterator<GraphObject> i = results.iterator(); i.hasNext(); ) {
            GraphObject n = i.next();
            System.out.println( "  Removing:" + n );
            n.delete();
        }
        
        // n1 was deleted in the loop above if the query returned it; this prints what its
        // properties and isDeleted report afterwards.
        System.out.println( "Testing access of removed node's properties:" );
        System.out.println( "  n1:" + n1.entrySet() );
        System.out.println( "  n1.isDeleted():" + n1.isDeleted() );
        
    }
    
    /**
     * Runs 10000 lookups of a key that is never set; the results are discarded, so the cost shows
     * only in main's total execution time.
     */
    public void missTest() {
    
        buildStructure();
        int count = 10000;
        
        System.out.println( "Performing " + count + " bad property look-ups..." );
        for( int i = 0; i < count; i++ ) {
            demoRoot.get( "notExist");
        }
    }

    // Collects the characters that take at least three bytes in UTF-8.
    public List<Character> findLargestCharacters() throws Exception
    {
        // Tries chars U+0001 to U+4000 (i + 1 for i below 16384), using the encoded buffer's limit
        // as the byte count. U+0041 gives 1 byte, U+07FF gives 2, and U+0800 through U+4000 give
        // 3, so the list holds 14337 chars.
        List<Character> chars = new ArrayList<Character>(); 
        Charset charset = Charset.forName( "UTF-8" );
        for( int i = 0; i < 16384; i++ ) {
            String s = String.valueOf( (char)(i + 1) );
            ByteBuffer buffer = charset.encode( s );
            if( buffer.limit() >= 3 ) {
                chars.add( (char)( i+1 ) );
            }
        }
        return chars;
    }
    
    /**
     * Stores ever longer values of three-byte characters under largeString on the demo root and
     * checks each round trip. Each value is read back, replaced with a small value and back again,
     * and then searched for exactly.
     */
    public void largeStringTest() throws Exception
    {
        buildStructure();
        
        final int STRING_SIZE = 16384;
        List<Character> chars = findLargestCharacters();
        System.out.println( "Building random string from " + chars.size() + " different 3-byte chars." );
        int max = chars.size();
        // Every char comes from the three-byte list, so the full 16384-char string encodes to
        // 49152 UTF-8 bytes.
        char[] seed = new char[STRING_SIZE]; 
        for( int i = 0; i < seed.length; i++ ) {
            int charIndex = (int)(Math.random() * max);
            seed[i] = chars.get(charIndex).charValue();    
        }
        String bigString = new String(seed);
        
        
        System.out.println( "Storing progressively larger strings up to 16k..." );
        
        int delta = 512;
        

        System.out.println( "delta:" + delta );
        // Sizes run 512, 1024 and so on up to 16384 chars, 32 passes, each adding 512 chars or
        // 1536 bytes.
        for( int size = delta; size <= bigString.length(); size += delta ) {
            String s = bigString.substring(0,size);
            byte[] bytes = s.getBytes( "UTF-8" );
                
            try {
            
                // The old value is removed first so add writes to an empty key on every pass.
                demoRoot.remove( "largeString" );
                demoRoot.add( "largeString", s );
                
            } catch( Exception e ) {
                System.out.println( "size:" + s.length() + "  bytes:" + bytes.length  );
                // The cause chain is followed to its innermost throwable, and only that message is
                // printed.
                Throwable root = e;
                while( root.getCause() != null ) {
                    root = root.getCause();
                }
                System.out.println( root.getMessage() );
                // Rolls back the open transaction on the connection set by main, and the loop
                // stops at the first size that fails to store.
                conn.rollback();
                break;
            }
            String result = (String)demoRoot.get( "largeString" );
            if( !s.equals(result) ) {
                System.out.println( "Retrieved result differs from stored value..." );
                System.out.println( "Stored size:" + s.length() + "  Retrieved size:" + result.length() );
                return;
            }
            
            // replace takes the expected current value. The returned original must be non-null and
            // equal to s, and the node must then hold "small", before the value is swapped back.
            Object original = demoRoot.replace( "largeString", s, "small" );
            if( original == null ) {
                System.out.println( "Existing value was not found during replace." );
                return;
            }
            if( !original.equals(s) ) {
                System.out.println( "Original value is not equal to what we set it." );
                return;
            }
            if( !"small".equals( demoRoot.get( "largeString") ) ) {
                System.out.println( "Intermediate value 'small' was not stored on node." );
                return;
            }
            
            demoRoot.replace( "largeString", "small", s );

            result = (String)demoRoot.get( "largeString" );
            if( !s.equals(result) ) {
                System.out.println( "post-replace: Retrieved result differs from stored value..." );
                System.out.println( "Stored size:" + s.length() + "  Retrieved size:" + result.length() );
                return;
            }

            // Store a prefix of the value on the child so the search below has a near match to skip.
            if( s.length() > 900 ) {
                demoChild.remove( "largeString" );
                demoChild.add( "largeString", s.substring(0, 900) );
            }
            
            // From size 1024 on, the child holds only a 900-char prefix, so an exact-value search
            // must return at most the root; more than one hit ends the test.
            Collection<GraphObject> results = graph.search().findObjects( "largeString", s );
            if( results.size() > 1 ) {
                System.out.println( "Red herring test failed." );
                System.out.println( "Found:" + results.size() + " objects with our key+value" );
                return;
            }
        }
    }
    

    public static void main( String... args ) throws Exception {

        Log.initialize();
        if( args == null || args.length == 0  ) {
            System.out.println( "Usage: GraphUsageDemo <jdbc info> <user> <password> [commands...]" );
            return;
        }
        
        List<String> argList = new ArrayList<String>( Arrays.asList(args) );
        
        Connection conn = JdbcConnections.getConnection(argList); 

        // Auto-commit is off so every command runs in one transaction, committed after the loop
        // below.
        conn.setAutoCommit(false);

        TransactionManager tMgr = new TransactionManager();
        FGraph g = DefaultGraph.create( new SqlStoreFactory(conn) );
        
        XGraph graph = tMgr.wrapGraph( g, new XListener[] { 
                XAdapters.jdbcListener( conn )
                        } );

        GraphUsageDemo demo = new GraphUsageDemo(g, graph); 
        // Assigned here because the constructor takes only the graphs; largeStringTest needs it
        // for rollback.
        demo.conn = conn;

        Inspector ins = new Inspector( demo );
        NanoTimer timer = new NanoTimer();
        
        timer.start();
        // Commands run in argument order, so listener commands such as showEvents only see changes
        // from the commands after them.
        for( String s : argList ) {
            System.out.println( "---executing:" + s );
            ins.callMethod( s );
        }
        // The single commit falls inside the timed span, so the reported time includes it.
        graph.commit();
        timer.stop();
        System.out.println( "Execution time:" + timer.getAccumulatedTimeMillis() + " ms" );
        
        graph.close();
    }
}
