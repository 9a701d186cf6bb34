/*
 * Stores the current directory tree in a graph kept in an SQL store, then reads it back in several
 * ways. main opens a JDBC connection from the argument list and turns auto-commit off. It then
 * runs each command word from the fourth argument on, in order, against one graph, and commits
 * once at the end. Upload hangs a new nameless node off the graph root by a "fileStructure" edge
 * and mirrors the directory under it with "child" edges. The other commands reach those nodes
 * through FILE_STRUCTURES, keep only the nameless ones, and dump, count, traverse, filter, delete
 * or search beneath them.
 */
package org.welvevio.demo;

import com.google.common.base.Predicate;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.traverse.EdgeStep;
import org.welvevio.traverse.FilteredNodeTraverser;
import org.welvevio.traverse.NodeTraverser;
import org.welvevio.traverse.TraversalStep;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.welvevio.util.JdbcConnections;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.StringUtils;
import org.progeeks.util.log.Log;

/**
 *  Stores a directory structure in a graph backed by the SQL store and
 *  runs various dumps, traversals, filters and queries over it.
 */
public class StoreDirectoryDemo
{    
    /**
     * Shared starting point for every command that reads the stored structures; each caller
     * applies it to the graph root, so it follows the "fileStructure" edges that uploadStructure
     * adds there.
     */
    public static final NodeTraverser FILE_STRUCTURES = 
            new NodeTraverser().out( "fileStructure" );
    
    /**
     * Recursively mirrors dir under parent. Each entry gets a new node joined by a parent-to-entry
     * "child" edge and a "name" property. A directory recurses into itself, while a file stores
     * File.length() as a long "size" instead. So every entry node has a name and exactly one
     * incoming "child" edge, and only files have a size.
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
 
    /**
     * Prints the node's properties and then, recursively, each "child" target four spaces further
     * in, so parents are printed before their children.
     */
    public static void dump( Node node, String indent ) {
        System.out.println(indent + node.entrySet());
        for( Edge e : node.edges("child", Direction.OUT) ) {
            dump(e.getHead(), indent + "    ");
        }
    }   

    /**
     * Counts the node plus all its descendants along "child" edges. A leaf returns 1, and a
     * directory holding two files returns 1 + 1 + 1 = 3.
     */
    public static long descend( Node node ) {
        long result = 1;
        for( Edge e : node.edges("child", Direction.OUT) ) {
            result += descend(e.getHead()); 
        }
        return result;
    }   

    /**
     * Deletes a subtree bottom-up. Children are removed first, each removing its own incoming
     * "child" edge. Then this node removes the edge that ties it to its parent and deletes itself.
     */
    public static void delete( Node node, String indent ) {
        System.out.println(indent + node.entrySet() + "  id:" + node.getId());
        for( Edge e : node.edges("child", Direction.OUT) ) {
            delete(e.getHead(), indent + "    ");
        }
        System.out.println(indent + "  deleting:" + node.getId());
        // addFiles gives every entry node one incoming "child" edge, so null here means the node
        // is an upload root; its link is the "fileStructure" edge from the graph root instead.
        Edge toParent = node.edge("child", Direction.IN);
        if( toParent == null ) {
        
            System.out.println(indent + "No back edge, must be root. Id:" + node.getId() + "   deleted?" + node.isDeleted());
            Edge toRoot = node.edge("fileStructure", Direction.IN);
            if( toRoot != null ) {        
                System.out.println(indent + "Found root-edge, deleting edge.");
                toRoot.delete();
            }
        } else {       
            System.out.println(indent + "  deleting back edge:" + toParent.getId());
            toParent.delete();
        }
        node.delete();
    }   

    /**
     * Each call adds another nameless root beside any earlier uploads; nothing is replaced, so
     * uploading twice stores the tree twice.
     */
    public static void uploadStructure( File f, FGraph g ) {
        Node root = g.newNode();
        g.rootNode().addEdge(root, "fileStructure");
        addFiles( g, root, f ); 
    }   

    /**
     * Every yielded node is printed, but only nameless ones are recursed into; entry nodes always
     * carry a name, so this picks out the upload roots.
     */
    public static void dumpStructure( FGraph g ) {
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            System.out.println(n + "  props:" + n.entrySet());
            if( n.get("name") == null ) {
                dump( n, "  " );
            }
        }
    }   

    /**
     * Sums descend over each nameless structure node, so each upload root is counted along with
     * its entries.
     */
    public static long traverseStructure( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += descend( n );
            }
        } 
        return result;
    } 

    /**
     * Builds a path by walking incoming "child" edges up to the top. The upload root has no name,
     * so its null becomes ".". For file b inside directory a, getPath(root) is null, giving "./a"
     * and then "./a/b". Called on the root itself, it returns null.
     */
    public static String getPath( Node n ) {
        Edge toParent = n.edge("child", Direction.IN);
        if( toParent == null ) {
            return (String)n.get("name");
        }
        String p = getPath(toParent.otherEnd(n));
        if( p == null ) {
            p = ".";
        } 
        return p + "/" + n.get("name");
    }

    /**
     * t.out() is given no edge type, unlike traverseChildren's out("child"). postOrder both
     * configures the traverser and is passed on, where traverse only prints it.
     */
    public static long traverseAll( Node start, boolean depthFirst, boolean postOrder ) {
        System.out.println( "traverse(" + start + ")" );
        NodeTraverser t = new NodeTraverser(depthFirst);
        t.out();
        if( postOrder ) {   
            t.postOrder();
        }
        return traverse( start, t, postOrder );
    }   

    public static long traverseChildren( Node start, boolean depthFirst ) {
        System.out.println( "traverse(" + start + ")" );
        NodeTraverser t = new NodeTraverser(depthFirst);
        t.out("child");
        return traverse( start, t, false );
    }   

    /**
     * The base filter is applied to edge steps and passes only those whose depth is below
     * depthLimit; depthLimit must be final to be read inside the anonymous class.
     */
    public static long traverseDepthLimit( Node start, boolean depthFirst, final int depthLimit ) {
        System.out.println( "traverse(" + start + ")" );
        NodeTraverser t = new NodeTraverser(depthFirst);
        t.out("child");
        t.setBaseFilter(new Predicate<EdgeStep>() {
                public boolean apply( EdgeStep step ) {
                    return step.getDepth() < depthLimit;
                } 
            } );      
        return traverse( start, t, false );
    }   

    /**
     * Prints one line per traversal step and returns the step count. Each line shows the index and
     * depth, then the node's name indented two spaces per level, or its full path. Then come its
     * size if it has one and its id.
     */
    public static long traverse( Node start, NodeTraverser t, boolean postOrder ) {
        System.out.println("Depth first:" + t.isDepthFirst());
        System.out.println("Post-order:" + postOrder);
        System.out.println("Step types:" + t.getStepTypes());
        long result = 0; 
        for( TraversalStep step : t.steps(start) ) { 
            Node n = step.getValue();
            System.out.printf("%4d %2d ", step.getIndex(), step.getDepth());
            // In breadth-first order a node is not printed next to its parent, so the full path
            // from getPath is shown instead of indentation; getPath walks up to the root for every
            // step.
            if( t.isDepthFirst() == false ) {
                System.out.print(getPath(n) + " -> ");                
            } else {
                System.out.print(StringUtils.pad("", ' ', step.getDepth() * 2) + n.get("name") + " ");
            }
            Object size = n.get("size");
            if( size != null ) {
                System.out.print("[ size=" + size + " ]");
            }
            System.out.println("   id:" + n.getId()); 
            result++;
        } 
        return result;
    } 

    /**
     * Same loop as traverseStructure with traverseAll run depth-first and in pre-order; the later
     * numbered variants change only the helper and its flags.
     */
    public static long traverseStructure2( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseAll( n, true, false );
            }
        } 
        return result;
    } 

    /**
     * Breadth-first, pre-order, over every outgoing edge type.
     */
    public static long traverseStructure3( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseAll( n, false, false );
            }
        } 
        return result;
    } 

    /**
     * Depth-first, following only "child" edges.
     */
    public static long traverseStructure4( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseChildren( n, true );
            }
        } 
        return result;
    } 

    /**
     * Breadth-first, following only "child" edges.
     */
    public static long traverseStructure5( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseChildren( n, false );
            }
        } 
        return result;
    } 

    /**
     * Depth-first with post-order.
     */
    public static long traverseStructure6( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseAll( n, true, true );
            }
        } 
        return result;
    } 

    /**
     * Breadth-first with post-order.
     */
    public static long traverseStructure7( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseAll( n, false, true );
            }
        } 
        return result;
    } 

    /**
     * Depth-first, following "child" edges, with edge steps kept only below depth 4.
     */
    public static long traverseStructure8( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseDepthLimit( n, true, 4 );
            }
        } 
        return result;
    } 

    /**
     * Breadth-first, with the same depth limit of 4.
     */
    public static long traverseStructure9( FGraph g ) {
        long result = 0; 
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            if( n.get("name") == null ) {
                result += traverseDepthLimit( n, false, 4 );
            }
        } 
        return result;
    } 

    /**
     * Starts from the FILE_STRUCTURES settings and adds "child" edges. From the graph root it
     * therefore reaches the structure nodes and goes on down their trees, printing and counting
     * each node yielded.
     */
    public static long filterStructure1( FGraph g ) {
        long result = 0; 
        FilteredNodeTraverser t = new FilteredNodeTraverser().inherit(FILE_STRUCTURES);
        t.out("child"); 
        for( Node n : t.nodes(g.rootNode()) ) { 
            System.out.println(n.getId() + " -> " + n.entrySet());
            result++;
        } 
        return result;
    } 

    public static long filterStructure2( FGraph g ) {
        long result = 0; 
        FilteredNodeTraverser t = new FilteredNodeTraverser().inherit(FILE_STRUCTURES);
        t.out("child"); 
        // Only steps whose node has no "size" are returned, such as directories; files always have
        // a size.
        t.onlyReturn(new Predicate<TraversalStep>() {
                public boolean apply( TraversalStep step ) {
                    return step.getValue().get("size") == null;
                }
            }); 
        for( Node n : t.nodes(g.rootNode()) ) { 
            System.out.println(n.getId() + " -> " + n.entrySet());
            result++;
        } 
        return result;
    } 

    public static long filterStructure4( FGraph g ) {
        long result = 0; 
        FilteredNodeTraverser t = new FilteredNodeTraverser().inherit(FILE_STRUCTURES);
        t.out("child"); 
        // Fires for a node whose size is under 10: a 5-byte file gives true, a 445-byte file
        // false, and a directory, having no size, false. The cast expects the Long that addFiles
        // stored from File.length().
        t.stopWhen(new Predicate<TraversalStep>() {
                public boolean apply( TraversalStep step ) {
                    Long l = (Long)step.getValue().get("size");
                    if( l == null ) {
                        return false;
                    } 
                    return l < 10;
                }
            }); 
        for( Node n : t.nodes(g.rootNode()) ) { 
            System.out.println(n.getId() + " -> " + n.entrySet());
            result++;
        } 
        return result;
    } 

    /**
     * Removes every nameless structure tree through delete, skipping nodes already marked deleted.
     */
    public static void deleteStructure( FGraph g ) {
        for( Node n : FILE_STRUCTURES.nodes(g.rootNode()) ) { 
            System.out.println("--------------------------" + n.isDeleted());
            if( n.isDeleted() ) continue;
            if( n.get("name") == null ) {
                delete( n, "  " );
            }
        }
    }   

    /**
     * Prints and counts every object the store's search returns for the given "name" value.
     */
    public static long query1( FGraph g, String nameSearch ) {
        long count = 0;
        for( GraphObject o : g.search().findObjects("name", nameSearch) ) {
            System.out.println("    " + o.entrySet() + "  id:" + o.getId());
            count++;
        }
        return count;
    }

    /**
     * Both properties go to the search in one map; sizeSearch is boxed as a Long, the same type
     * addFiles stored.
     */
    public static long query2( FGraph g, String nameSearch, long sizeSearch ) {
        Map<String,Object> props = new HashMap<String,Object>();
        props.put("name", nameSearch);
        props.put("size", sizeSearch);
        long count = 0;
        for( GraphObject o : g.search().findObjects(props) ) {
            System.out.println("    " + o.entrySet() + "  id:" + o.getId());
            count++;
        } 
        return count;
    }
 
    public static void main( String[] args ) throws Exception {
        Log.initialize();

        // Arrays.asList is fixed-size, so it is copied into an ArrayList that can shrink.
        List<String> argList = new ArrayList<String>(Arrays.asList(args)); 
        Connection conn = JdbcConnections.getConnection(argList);
        // With auto-commit off, every command runs in one transaction that is committed only once,
        // after the last command.
        conn.setAutoCommit(false);
           
        FGraph g = DefaultGraph.create( new SqlStoreFactory(conn) );

        NanoTimer timer = new NanoTimer();
        timer.start();
        // Commands are read from the untouched args array starting at index 3. An unknown word is
        // reported and skipped, and the remaining commands still run.
        for( int i = 3; i < args.length; i++ ) {
            if( "upload".equals(args[i]) ) {
                uploadStructure( new File("."), g );           
            } else if( "delete".equals(args[i]) ) { 
                deleteStructure(g);
            } else if( "dump".equals(args[i]) ) { 
                dumpStructure(g);    
            } else if( "traverse".equals(args[i]) ) {
                long result = traverseStructure( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse2".equals(args[i]) ) {
                long result = traverseStructure2( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse3".equals(args[i]) ) {
                long result = traverseStructure3( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse4".equals(args[i]) ) {
                long result = traverseStructure4( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse5".equals(args[i]) ) {
                long result = traverseStructure5( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse6".equals(args[i]) ) {
                long result = traverseStructure6( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse7".equals(args[i]) ) {
                long result = traverseStructure7( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse8".equals(args[i]) ) {
                long result = traverseStructure8( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "traverse9".equals(args[i]) ) {
                long result = traverseStructure9( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "filter1".equals(args[i]) ) {
                long result = filterStructure1( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "filter2".equals(args[i]) ) {
                long result = filterStructure2( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "filter4".equals(args[i]) ) {
                long result = filterStructure4( g );
                System.out.println("Traversed " + result + " nodes.");
            } else if( "query1".equals(args[i]) ) {
                // Searches for entries named "entries".
                long result = query1( g, "entries" );
                System.out.println("Results:" + result);
            } else if( "query2".equals(args[i]) ) {
                // Searches for name "entries" together with size 445.
                long result = query2( g, "entries", 445 );
                System.out.println("Results:" + result);
            } else {
                System.out.println("Unknown command:" + args[i]);
            }
        }        
        conn.commit();
        // The timer covers the commands and the final commit, but not opening the connection or
        // building the graph.
        timer.stop();
        System.out.println("Execution time:" + timer.getAccumulatedTimeMillis() + " ms");

        g.close();
        
    }
}
