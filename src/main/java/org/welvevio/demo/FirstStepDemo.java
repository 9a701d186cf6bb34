package org.welvevio.demo;

import com.google.common.base.Predicate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.traverse.FilteredNodeTraverser;
import org.welvevio.traverse.NodeTraverser;
import org.welvevio.traverse.TraversalStep;
import org.welvevio.tstore.sql.SqlStoreFactory;

/**
 * Tags are nodes linked from the root node by TAG edges. Resources point at tags with TAGGED_WITH
 * edges, so resources are reachable only through some tag.
 */
public class FirstStepDemo {

    public static final String KEY_LABEL = "label";
    public static final String KEY_URI = "uri";

    public static final String TAG = "tag";
    public static final String TAGGED_WITH = "taggedWith";

    private static FGraph graph;

    public static void main( String[] args ) throws Exception {
                
        // Get a connection so we can manage how our changes
        // are committed to the database.  This is generally
        // the best way to manage transactions.
        Connection conn = getJdbcConnection(args);

        // Here we create our graph of tagged sites.  This
        // is going to store the Nodes and Edges in a 
        // persistent database.
        conn.setAutoCommit(false);
        graph = DefaultGraph.create(new SqlStoreFactory(conn));
        try { 

            // Look up the tag library (the root node)
            getTagLibrary();

            // Create some resources            
            Node cnn = getOrCreateResource( "http://cnn.com/" );
            Node onion = getOrCreateResource( "http://theonion.com/" );
            Node xkcd = getOrCreateResource( "http://xkcd.com/" );
            
            // Create some tags
            Node funny = getOrCreateTag( "funny" );
            Node good = getOrCreateTag( "good" );
            
            // Associate some resources with tags.  A site can have
            // tag more than once and the system will take care
            // of merging it.
            tagResource( cnn,  good );
            tagResource( xkcd, good );
            tagResource( onion, funny );
            tagResource( xkcd, funny );
 
            // List out all the tags and associated resources
            System.out.println("Listing all tags and resources");
            for( Edge tagEdge : getTagLibrary().edges( TAG ) ) {

                Node tag = tagEdge.getHead();                
                System.out.println( "\t" + tag.get(KEY_LABEL) );
                
                for( Edge taggedEdge : tag.edges( TAGGED_WITH ) ) {
                    // The tag is the head of a TAGGED_WITH edge, so otherEnd gives the resource.
                    Node resource = taggedEdge.otherEnd(tag);
                    System.out.println( "\t\t" + resource.get(KEY_URI) );
                }                
            }
            
            // List all the tags associated with Xkcd
            System.out.println( "Xkcd is tagged with:");
            for( Edge e : xkcd.edges( TAGGED_WITH ) ) {
                Node tag = e.otherEnd(xkcd);
                System.out.println( "\t" + tag.get(KEY_LABEL) );
            }

            // List all the tagged sites just using the
            // graph structure. (note that there will be
            // no duplicates even though we can reach
            // sites through multiple tags... they will
            // only get returned once).            
            System.out.println( "All tagged sites (note there are no duplicates)");
            // Returns only nodes reached through a TAGGED_WITH step, so the tag nodes passed on
            // the way are left out.
            Predicate<TraversalStep> tagFilter = new Predicate<TraversalStep>() {
                public boolean apply( TraversalStep step ) {
                    return TAGGED_WITH.equals( step.getEdge().getType() ); 
                }
            };
            // out(TAG) steps from the root to the tags; in(TAGGED_WITH) steps back from the tags
            // to the resources.
            NodeTraverser traverser = new FilteredNodeTraverser(false)
                                            .out(TAG).in(TAGGED_WITH)
                                            .onlyReturn( tagFilter );
            for( Node n : traverser.nodes( getTagLibrary() ) ) {
                System.out.println( "\t" + n.get(KEY_URI) );
            }

            // Make sure all our above changes make it on the database
            conn.commit();
        } finally {
            // The graph is closed before the connection it was built on.
            graph.close();
            conn.close();
        }// end of try-finally        
        
    }// end of main()
    
    private static Node getTagLibrary() {
        return graph.rootNode();
    }

    private static void tagResource( Node resource, Node tag ) {
        // Checks the OUT direction from the resource, matching the edge direction that addEdge
        // creates, so repeated calls add no second edge.
        if( resource.connection( tag, TAGGED_WITH, Direction.OUT ) != null )
            return; // We're already tagged
        resource.addEdge( tag, TAGGED_WITH );
    }

    private static Node getOrCreateTag( String label ) {
        // Searches by property value and takes the first match, cast to Node. The label key must
        // therefore only be set on nodes.
        Collection<GraphObject> found = graph.search().findObjects( KEY_LABEL, label );
        Node result;
        if( !found.isEmpty() ) {
            // use that existing one
            result = (Node)found.iterator().next();
        } else {            
            // Create a new node to represent this tag
            result = graph.newNode();
            result.put( KEY_LABEL, label );

            // And tell the library about me.
            getTagLibrary().addEdge( result, TAG ); 
        }
        return result;
    }

    private static Node getOrCreateResource( String uri ) {
        Collection<GraphObject> found = graph.search().findObjects( KEY_URI, uri );
        Node result;
        if( !found.isEmpty() ) {
            // use that existing one
            result = (Node)found.iterator().next();
        } else {            
            // Create a new node to represent this resource
            result = graph.newNode();
            result.put( KEY_URI, uri ); 
        }
        return result;
    }
 
    /**
     * Expects the driver class, the JDBC URL, and optionally user and password. Credentials are
     * used only when exactly four args are given; with three, the third is ignored and null
     * credentials are passed.
     */
    public static Connection getJdbcConnection( String... args ) throws Exception {

        if( args.length < 2 ) {
            throw new RuntimeException( "Must specify at least driver and JDBC URL." );
        }

        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName( args[0] );

        String jdbcUrl = args[1];
        String user = null;
        String pword = null;

        if( args.length == 4 ) {
            user = args[2];
            pword = args[3];
        }
    
        return DriverManager.getConnection(jdbcUrl, user, pword);
    }
}
