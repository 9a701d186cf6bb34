/*
 * Measures traversal speed on a graph stored through JDBC, using a cached edge store. main reads a
 * depth, makes sure 250 start nodes are linked from the graph root by startNode edges, and records
 * baseline heap use. It then traverses out from every start node twice, printing per-traversal
 * time and memory and per-pass totals, averages and profiling stats. traverse and traverse2 share
 * one timer and add into totalTime and nodesTraversed, which main resets at the start of each
 * pass.
 */
package org.welvevio.demo;

import com.google.common.base.Predicate;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphFunctions;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultEdgeStoreLegacy;
import org.welvevio.base.DefaultGraph;
import org.welvevio.cache.CachedEdgeStore;
import org.welvevio.steps.Step;
import org.welvevio.steps.StepFunction;
import org.welvevio.steps.StepFunctions;
import org.welvevio.traverse.EdgeStep;
import org.welvevio.traverse.NodeTraverser;
import org.welvevio.traverse.TraversalStep;
import org.welvevio.tstore.sql.ProfileStats;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

public class RandomSpeedTest {

    private FGraph graph;
    /**
     * -1 means no depth limit in traverse2's filter; traverse treats any value below 2 as a single
     * level.
     */
    private int maxDepth = -1;
    private NanoTimer timer = new NanoTimer();
    private double totalTime;
    private long nodesTraversed;
    /**
     * Heap use recorded by initBaseMemory; it stays -1 until then, so deltas printed earlier are
     * off by that amount.
     */
    private static long baseMemory = -1;

    public RandomSpeedTest( FGraph graph ) {
        this.graph  = graph;
    }

    public void setDepth(  Integer depth ) {
        if( depth == null ) {
            maxDepth = -1;
        } else {
            maxDepth = depth;
        }
    }

    /**
     * Returns the first object whose id property equals the number as a string; the cast assumes
     * that object is a Node.
     */
    protected Node getNode( int id ) {
        Collection<GraphObject> results = graph.search().findObjects( "id", String.valueOf(id) );
        return (Node)results.iterator().next();
    }

    public void traverse( Node root ) {

        StepFunction<Step<Node>,EdgeStep> edges = GraphFunctions.edgesBuilder().out().edgeSteps();
        StepFunction<Step<Node>,EdgeStep> stepFunction = edges;

        // Chain one edge step per level down to the requested depth.
        for( int i = 1; i < maxDepth; i++ ) {        
            // With maxDepth 3 the loop runs for i = 1 and 2, giving three chained edge steps; a
            // maxDepth of 1 or less keeps the single step.
            stepFunction = StepFunctions.chain( stepFunction, edges );
        }

        int total = 0;
        int count = 0;
        timer.reset();
        timer.start();
        for( EdgeStep step : stepFunction.apply(new EdgeStep(root)) ) {
            total++;
            count++;
            // One "+" per 1000 steps gives progress without printing every step.
            if( count % 1000 == 0 ) {            
                System.out.print( "+" );
            }
        }
        timer.stop();
        System.out.println( "\ntime (ms):" + timer.getAccumulatedTimeMillis() + " ms" );
        System.out.println( "Leaf nodes traversed:" + count + "   total nodes traversed:" + total );
        printMemory( "Memory", baseMemory, false );
        totalTime += timer.getAccumulatedTimeMillis();
        nodesTraversed += count;
    }

    /**
     * Alternative traversal with a NodeTraverser that follows out-edges only while a step's depth
     * is at most maxDepth, or at any depth when maxDepth is negative. Steps at exactly maxDepth
     * are counted as leaves; main does not call it.
     */
    public void traverse2( Node root ) {

        Predicate<EdgeStep> depthFilter = new Predicate<EdgeStep>() {
            public boolean apply( EdgeStep step ) {
                if( maxDepth < 0 ) {
                    return true;
                }
                return step.getDepth() <= maxDepth;
            }
        };
        NodeTraverser traverser = new NodeTraverser(false).onlyTraverse(depthFilter).out();
        traverser.setVisitFunction( null );

        int total = 0;
        int count = 0;
        timer.reset();
        timer.start();
        for( TraversalStep step : traverser.steps(root) ) {
            total++;
            if( maxDepth == step.getDepth() ) {
            
                count++;
                if( count % 10 == 0 ) {            
                    System.out.print( "+" );
                }
            } else {
            
                if( total % 10 == 0 ) {            
                    System.out.print( "." );
                }
            }
        }
        timer.stop();
        System.out.println( "\ntime (ms):" + timer.getAccumulatedTimeMillis() + " ms" );
        System.out.println( "Leaf nodes traversed:" + count + "   total nodes traversed:" + total );
        totalTime += timer.getAccumulatedTimeMillis();
        nodesTraversed += count;
    }

    public static void initBaseMemory() {
        Runtime r = Runtime.getRuntime();
        
        long free = r.freeMemory();
        long total = r.totalMemory();
        
        // Used heap at this moment, total minus free, taken as the baseline for printMemory
        // deltas.
        baseMemory = total - free;
    } 
    
    public static void printMemory( String prefix, long base, boolean all ) {
        Runtime r = Runtime.getRuntime();
        
        long free = r.freeMemory();
        long total = r.totalMemory();
        long max = r.maxMemory();
        System.out.print( prefix + " " );
        if( all ) {
            System.out.print( "free:" + free +
                                  " total:" + total +
                                  " max:" + max +
                                  " used:" + (total-free) + 
                                  "   " );
        }
        // The delta is current used heap minus base; with all set the raw free, total, max and
        // used figures are printed before it.
        System.out.println( "delta used:" + ( (total-free) - base )  + " bytes" );
    }

    public static void main( String... args ) throws Exception {

        Log.initialize();
        if( args == null || args.length == 0  ) {
            System.out.println( "Usage: RandomSpeedTest <jdbc info> <user> <password> <depth>" );
            return;
        }
        
        List<String> argList = new ArrayList<String>( Arrays.asList(args) );
        
        Connection conn = JdbcConnections.getConnection(argList); 

        conn.setAutoCommit(false);

        SqlStoreFactory factory = new SqlStoreFactory(conn);
        FGraph g = DefaultGraph.create( "testGraph", 
                                        factory,
                                        new CachedEdgeStore(DefaultEdgeStoreLegacy.create("testGraph", factory)) );
        

        RandomSpeedTest test = new RandomSpeedTest(g);

        // Whatever remains in argList after the connection is set up must begin with the depth.
        if( argList.size() == 0 ) {
            throw new RuntimeException( "Missing depth.");
        }
        // A non-numeric depth throws NumberFormatException here.
        test.setDepth( new Integer(argList.remove(0)) );

        System.out.println( "Looking up starting nodes..." );

        List<Node> roots  = new ArrayList<Node>();
        for( Edge e : g.rootNode().edges("startNode") ) {
            roots.add( e.getHead() );
        }
        // Any count other than 250 links the nodes with id 0 to 249 by new startNode edges and
        // appends them to the roots already found. The commit at the end stores those edges for
        // later runs.
        if( roots.size() != 250 ) {
        
            for( int i = 0; i < 250; i++ ) {
                System.out.print( "\r" + i + "/250     " );
                Node n = test.getNode( i );
                g.rootNode().addEdge( n, "startNode" );
                roots.add( n );
            }
            System.out.println();
        }
      
        System.out.println( "Initial memory stats:" );
        initBaseMemory();

        printMemory( "Initial memory", baseMemory, true );
        
        // Totals are reset at the start of each pass, so the second pass reports its own figures
        // apart from the first.
        for( int i = 0; i < 2; i++ ) {
            test.totalTime = 0;
            test.nodesTraversed = 0;
            
            System.out.println( "Performing traversals, pass:" + (i+1) + "..." );
            int count = 0;
            for( Node n : roots ) {
                System.out.println( "Traversal: " + (count+1) + "/250" );
                
                test.traverse(n);
                
                count++;
            }
            
            System.out.println( "time(ms):" + test.totalTime + "  -- leaves:" + test.nodesTraversed ); 
            // Divides by 250, the expected number of roots, not by roots.size().
            System.out.println( "Average time(ms):" + (test.totalTime / 250) ); 
            
            Thread.sleep( 1000 );
            
            printMemory( "Memory", baseMemory, true );
                
            System.out.println( "Profiling break-down:" );
            ProfileStats.printStats();
        }

        conn.commit();
        g.close();
    }
}
