/*
 * Finds start objects with a property search built from key=value arguments. It then traverses
 * breadth-first from each along one edge type, optionally to a set depth, printing progress marks
 * and a time for each. main reads its arguments in order: connection details through
 * JdbcConnections, then key=value pairs up to the first entry without '=', then the edge type,
 * then an optional depth. After the commit it prints the SQL store's profile stats.
 */
package org.welvevio.demo;

import com.google.common.base.Predicate;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.traverse.EdgeStep;
import org.welvevio.traverse.NodeTraverser;
import org.welvevio.traverse.TraversalStep;
import org.welvevio.tstore.sql.ProfileStats;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

/**
 *  Demonstrates a search for root nodes and a traversal of a particular edge
 *  to a particular depth for those nodes found.  This will print progress
 *  as it goes.
 */
public class TraversalDemo
{
    private FGraph graph;
    /**
     * Property map handed as-is to findObjects to choose the start objects.
     */
    private Map<String,Object> criteria = new HashMap<String,Object>();
    /**
     * Null when no edge type was given; passed straight to out().
     */
    private String edgeType;
    /**
     * -1 means no depth limit, for both the traversal filter and the leaf count.
     */
    private int depth = -1;
    /**
     * Reused for every start object and reset before each one.
     */
    private NanoTimer timer = new NanoTimer();
    
    public TraversalDemo( FGraph graph ) {
        this.graph = graph;
    }
    
    public void addCriteria( String key, String value ) {
        criteria.put(key, value);
    }
    
    public void setEdgeType( String edgeType ) {
        // An empty string is treated like null.
        if( edgeType == null || "".equals(edgeType) ) {
            this.edgeType = null;
        } else {
            this.edgeType = edgeType;
        }
    }
    
    /**
     * Takes an Integer so a missing depth can be passed as null, which becomes -1; any negative
     * value also means no limit.
     */
    public void setDepth( Integer depth ) {
        if( depth == null ) {
            this.depth = -1; 
        } else {
            this.depth = depth; 
        }
    }
    
    public void traverse() {
        // Reads the depth field each time it runs. Its <= passes edge steps at the limit itself,
        // unlike the < in StoreDirectoryDemo.traverseDepthLimit.
        Predicate<EdgeStep> depthFilter = new Predicate<EdgeStep>() {
                public boolean apply( EdgeStep step ) {
                    if( depth < 0 ) return true;
                    return step.getDepth() <= depth;
                }
            };
        
        // Declared outside the loop, so the counts printed after each start object are running
        // totals across all of them.
        int total = 0;
        int count = 0;
        for( GraphObject o : graph.search().findObjects(criteria) ) {
            System.out.println("Traversing:" + o + "  map:" + o.entrySet());
            timer.reset();
            timer.start();
            // false makes the traversal breadth-first; a new traverser is built for each start
            // object with the same edge type and filter.
            NodeTraverser nt = new NodeTraverser(false)
                                    .out(edgeType)
                                    .onlyTraverse(depthFilter);
            // Each search result is cast to Node.
            for( TraversalStep step : nt.steps((Node)o) ) {
                total++;    
                // Without a limit every step counts as a leaf; with a limit, only steps exactly at
                // that depth do. A "+" marks every tenth leaf, and a "." is printed when a
                // non-leaf step brings the total to a multiple of ten.
                if( depth < 0 || depth == step.getDepth() ) {
                    count++;
                    if( count % 10 == 0 ) {
                        System.out.print("+");
                    }
                } else {
                    if( total % 10 == 0 ) {
                        System.out.print(".");
                    }
                }
            }            
            timer.stop();
            System.out.println("\ntime (ms):" + timer.getAccumulatedTimeMillis() + " ms");            
            System.out.println("Leaf nodes traversed:" + count + "   total nodes traversed:" + total);
        }
    }

    public static void main( String... args ) 
            throws Exception {
        Log.initialize();

        // Prints usage and returns when there are no arguments at all.
        if( args == null || args.length == 0 ) {
            System.out.println("Usage: TraversalDemo <jdbc info> <user> <password> <root criteria> <edgeType> [<depth>]");
            return;
        }

        List<String> argList = new ArrayList<String>(Arrays.asList(args)); 
        Connection conn = JdbcConnections.getConnection(argList);
        conn.setAutoCommit(false);
           
        FGraph g = DefaultGraph.create( new SqlStoreFactory(conn) );

        TraversalDemo demo = new TraversalDemo(g);

        if( argList.size() == 0 ) {
            throw new RuntimeException("Missing root criteria pairs.");
        } 
        // Takes leading entries that contain '=' and stops at the first that does not. Each splits
        // at its first '=', so "a=b=c" gives key "a" and value "b=c".
        while( argList.size() > 0 ) {       
            String s = argList.get(0);
            int split = s.indexOf('=');
            if( split < 0 ) break;
            argList.remove(0);
            
            demo.addCriteria(s.substring(0, split), s.substring(split+1));
        }

        if( argList.size() == 0 ) {
            throw new RuntimeException("Missing edge type.");
        }
        demo.setEdgeType(argList.remove(0));

        if( argList.size() > 0 ) {       
            // new Integer throws NumberFormatException if the depth argument is not a number.
            demo.setDepth(new Integer(argList.remove(0)));
        }        

        demo.traverse();
         
        conn.commit();

        System.out.println("Break down:");
        // Printed after the commit, so the breakdown includes the commit.
        ProfileStats.printStats();
        
        g.close();
    }
}
