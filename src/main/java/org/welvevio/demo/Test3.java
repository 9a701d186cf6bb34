/*
 * Connects to Oracle or PostgreSQL, chosen by the first argument, with the user and password from
 * the next two. It builds a graph over the SQL store and first deletes the tree under every
 * nameless node among all graph nodes. It then mirrors the current directory under a new nameless
 * node, commits, and dumps every nameless node's tree. The new root has no edge from the graph
 * root, so both passes find roots by scanning g.nodes().
 */
package org.welvevio.demo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.tstore.sql.SqlStoreFactory;

public class Test3
{    
    /**
     * Mirrors dir as "child"-linked nodes: a name on every entry and a size on files only,
     * recursing into directories.
     */
    protected static void addFiles( FGraph g, Node parent, File dir ) {
        // Null when the directory cannot be listed; it is then stored without its entries.
        File[] files = dir.listFiles();
        if( files == null )
            return;
        for( File f : files ) {
            Node n = g.newNode();
            parent.addEdge(n, "child");
            n.put( "name", f.getName() );
            if( f.isDirectory() ) {
                addFiles( g, n, f );
            } else {
                n.put( "size", f.length() );
            }
        }    
    }
 
    public static void dump( Node node, String indent ) {
        System.out.println(indent + node.entrySet());
        for( Edge e : node.edges("child", Direction.OUT) ) {
            dump(e.getHead(), indent + "    ");
        }
    }   
    /**
     * Deletes children first, then this node's incoming "child" edge if it has one, then the node
     * itself; a parentless node has no other edge removed.
     */
    public static void delete( Node node, String indent ) {
        System.out.println(indent + node.entrySet() + "  id:" + node.getId());
        for( Edge e : node.edges("child", Direction.OUT) ) {
            delete(e.getHead(), indent + "    ");
        }
        System.out.println(indent + "  deleting:" + node.getId());
        Edge toParent = node.edge("child", Direction.IN);
        if( toParent == null ) {
        
            System.out.println(indent + "No back edge, must be root. Id:" + node.getId() + "   deleted?" + node.isDeleted());
        } else {       
            System.out.println(indent + "  deleting back edge:" + toParent.getId());
            toParent.delete();
        }
        node.delete();
    }   

    public static void main( String[] args ) throws Exception {
        Connection conn;
        String jdbcUrl = null;
        
        // Only "oracle" and "postgres" set a URL.
        if( args[0].equals("oracle") ) { 
            Class.forName("oracle.jdbc.OracleDriver");  
            jdbcUrl = "jdbc:oracle:thin:@db.example:1521";
        } else if( args[0].equals("postgres") ) {
            Class.forName("org.postgresql.Driver");
            jdbcUrl = "jdbc:postgresql://localhost/tritest1";
        }
        conn = DriverManager.getConnection(jdbcUrl, args[1], args[2]);
        conn.setAutoCommit(false);
           
        FGraph g = DefaultGraph.create( new SqlStoreFactory(conn) );

        // Every node without a "name" is taken as a tree root, and nodes already marked deleted
        // are passed over.
        for( Node n : g.nodes() ) { 
            System.out.println("--------------------------" + n.isDeleted());
            if( n.isDeleted() ) continue;
            if( n.get("name") == null ) {
                delete( n, "  " );
            }
        }        
        
        Node root = g.newNode();
        addFiles( g, root, new File(".") );

        // The delete and upload are committed before the dump; the dump only reads.
        conn.commit();
       for( Node n : g.nodes() ) { 
            System.out.println(n + "  props:" + n.entrySet());
            if( n.get("name") == null ) {
                dump( n, "  " );
            }
        }

        g.close();
    }
}
