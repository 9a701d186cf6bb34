/*
 * Turns RDF/XML into graph nodes, edges and properties while the XML is streamed. load hands the
 * reader to an RdfReader, whose RdfHandler gets a callback at each element start and end. Each
 * element gets an RdfContext linked to its parent's context, holding namespace bindings, the
 * element's role (root, node or property) and the node that later text and edges attach to. Node
 * lookups go through getNode, which shares idCache across every load call on one loader, so the
 * same rdf:about value in separate files maps to one node. main wires the loader to a SQL-backed
 * graph and commits once, after all files.
 */
package org.welvevio.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.welvevio.Direction;
import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.tstore.sql.ProfileStats;
import org.welvevio.tstore.sql.SqlStoreFactory;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;
import org.progeeks.util.xml.TagReader;
import org.progeeks.util.xml.XmlException;
import org.progeeks.util.xml.XmlReader;
import org.xml.sax.Attributes;

/**
 *  Loads RDF-formatted XML into the graph.
 *
 */
public class RdfXmlLoader
{
    static Log log = Log.getLog();

    private FGraph graph;
    /**
     * Maps rdf:about values to the nodes already found or made for them; nothing here clears it,
     * so it grows with the number of distinct ids loaded.
     */
    private Map<String,Node> idCache = new HashMap<String,Node>();

    public static final String NODE_TYPE  = "rdf";
    /**
     * Node ids are stored and searched under this literal key, not under the resolved RDF_ABOUT
     * URI that the attribute maps use.
     */
    public static final String NODE_ID    = "rdf:about";
    public static final String EDGE_TYPE  = "rdf:arc";
    public static final String TYPE_EDGE  = "rdf:type";

    public static final String RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    
    /**
     * Resolved names are namespace URI plus local name, so these constants equal what
     * resolvePrefix returns for rdf-prefixed names.
     */
    public static final String RDF                  = RDF_URI + "RDF";
    public static final String RDF_DESCRIPTION      = RDF_URI + "Description";
    public static final String RDF_ABOUT            = RDF_URI + "about";
    public static final String RDF_RESOURCE         = RDF_URI + "resource";
    public static final String RDF_TYPE             = RDF_URI + "type";
    
    public RdfXmlLoader( FGraph graph )
    {
        this.graph = graph;
    }

    public void load( Reader in ) throws IOException
    {
        // Each call makes a fresh reader, so XML state does not carry over between files; only
        // idCache does.
        RdfReader xml = new RdfReader();
        xml.load( in );
    }

    /**
     *  Loads the RDF files given after the database, user and
     *  password arguments into a SQL-backed graph.
     */
    public static void main( String[] args ) throws Exception
    {
        Log.initialize();
        String jdbcUrl = null;
        // args[0] picks the database. Two fixed names give preset URLs. Any other value is used as
        // the JDBC URL itself, with the driver class loaded by a keyword it contains; a value
        // matching no keyword fails before connecting.
        if( args[0].equals( "oracle" ) )
        {
            Class.forName ("oracle.jdbc.OracleDriver");
            jdbcUrl = "jdbc:oracle:thin:@dbhost.example:1521";
        } else if( args[0].equals( "postgres" ) ) {            
            Class.forName ("org.postgresql.Driver"); 
            jdbcUrl = "jdbc:postgresql://localhost/tritest1";            
        } else if( args[0].equals( "postgres2" ) ) {            
            Class.forName ("org.postgresql.Driver"); 
            jdbcUrl = "jdbc:postgresql://dbhost.example/tritest1";            
        } else {
            if( args[0].indexOf( "postgresql" ) >= 0 )
                Class.forName ("org.postgresql.Driver");
            else if( args[0].indexOf( "oracle" ) >= 0 )
                Class.forName ("oracle.jdbc.OracleDriver");
            else
                throw new RuntimeException( "Unknown driver type in:" + args[0] );
            jdbcUrl = args[0]; 
        }
        // args[1] and args[2] are the user and password; every argument from index 3 on is read as
        // an RDF file.
        Connection conn = DriverManager.getConnection( jdbcUrl, args[1], args[2] );

        // With auto-commit off, all files load in one transaction, committed only after the last
        // file; an exception in any file ends main before the commit.
        conn.setAutoCommit( false );        
        
        FGraph g = DefaultGraph.create( new SqlStoreFactory( conn ) );
        
        NanoTimer timer = new NanoTimer();
        timer.start();
        RdfXmlLoader loader = new RdfXmlLoader( g );
        for( int i = 3; i < args.length; i++ )
            loader.load( new BufferedReader( new FileReader( args[i] ), 16384 ) );
            
        conn.commit();
        
        timer.stop();
        System.out.println( "Total execution time:" + timer.getAccumulatedTimeMillis() + " ms" );
        System.out.println( "Break down:" );
        ProfileStats.printStats();
        
        g.close();
    }


    // Processing -----------------------------------------------------------

    protected class RdfReader extends XmlReader
    {
        public RdfReader()
        {
            setDefaultHandler( new RdfHandler() );
        }

        public void load( Reader in ) throws IOException, XmlException
        {
            readXml( in );
        }
    }    

    protected static enum RdfType {ROOT, NODE, EDGE, UNKNOWN};
    
    protected class RdfContext 
    {
        private String tag;
        private RdfContext parent;
        private Map<String,String> uris;
        private RdfType type;
        private Node node;
                
        /**
         * The role comes from the parent: no parent gives ROOT, a parent in ROOT or EDGE gives
         * NODE, and a parent in NODE gives EDGE. For example, rdf:RDF > rdf:Description >
         * foaf:knows > foaf:Person gives ROOT, NODE, EDGE, NODE.
         */
        public RdfContext( RdfContext parent )
        {
            this.parent = parent;
            if( parent == null )
            {
                type = RdfType.ROOT;
                // The xml prefix is bound by XML itself and is never declared with xmlns.
                setUri( "xml", "http://www.w3.org/XML/1998/namespace" );
            }
            else if( parent.getType() == RdfType.ROOT )
                type = RdfType.NODE;
            else if( parent.getType() == RdfType.NODE )
                type = RdfType.EDGE;
            else if( parent.getType() == RdfType.EDGE )
                type = RdfType.NODE;
        }

        public void setTag( String tag )
        {
            this.tag = tag;            
        } 

        public String getTag()
        {
            return tag;            
        }
        
        public RdfType getType()
        {
            return type;
        }
        
        /**
         * Looks up the prefix here, then in each ancestor, so the nearest declaration wins and a
         * declaration reaches only its own element and its descendants; returns null if no context
         * binds it.
         */
        public String getUri( String prefix )
        {       
            String result = null;
            if( uris != null )
                result = uris.get( prefix );
            if( result == null && parent != null )
                result = parent.getUri( prefix );
            return result;            
        }
        
        public void setUri( String prefix, String uri )
        {
            // The map is made only when an element declares a namespace.
            if( uris == null )
                uris = new HashMap<String,String>();
            uris.put( prefix, uri );
        }
        
        /**
         * Splits at the first colon and joins the bound URI to the local part; e.g. "foaf:name"
         * with foaf bound to U gives U + "name". A name with no colon, or with the colon first,
         * looks up the default "" prefix, and an unbound prefix throws XmlException.
         */
        public String resolvePrefix( String s )
        {
            int split = s.indexOf( ':' );
            String p = "";
            String v = s;            
            if( split > 0 )
            {
                p = s.substring( 0, split );
                v = s.substring( split + 1 );    
            }
                
            String u = getUri( p );             
            if( u == null )
                throw new XmlException( "Encountered prefix:" + p + " without a namespace." );
                                                
            return u + v;
        }
    
        /**
         * Resolution order is idCache, then a graph search on NODE_ID, then a new node tagged with
         * type "rdf". If the search finds several nodes, it warns and keeps the first. A null id
         * always yields a new, uncached node, so each element without rdf:about gets its own node.
         */
        public Node getNode( String id )
        {
            Node result = null;
            if( id != null )
            {
                result = idCache.get( id );
                if( result != null )
                    return result;
                Collection<GraphObject> found = graph.search().findObjects( NODE_ID, id );
                for( GraphObject o: found )
                {
                    Node n = (Node)o;
                    if( result != null )
                    {
                        log.warn( "There are multiple nodes with rdf:about = " + id );
                        break;
                    }
                    result = n;
                }
            }
            if( result == null )
            {
                result = graph.newNode();
                if( id != null )
                    result.put( NODE_ID, id );
                result.put( "type", NODE_TYPE );
            }    
            
            if( id != null )
                idCache.put( id, result );
            
            return result;           
        }
                
        public void setLocalNode( Node n )
        {
            this.node = n;
        }
        
        /**
         * Walks up to the nearest context that has a node. For a property element this is the
         * enclosing description's node, which is how edges and text properties find their subject.
         * Returns null only when no ancestor set one.
         */
        public Node getLocalNode()
        {
            if( node != null )
                return node;
            if( parent != null )
                return parent.getLocalNode();                                 
            return null;
        }
        
        public String toString()
        {
            return "RdfContext[" + tag + "]";
        }        
    }
 
    protected class RdfHandler extends TagReader
    {
    	/**
    	 * Builds the element's context, then acts by resolved tag and role; the returned context
    	 * is what this handler expects back as the parent of nested tags and as tagObject in
    	 * tagEnd.
    	 */
    	public Object tagStart( String tag, Attributes atts, Object parent ) throws XmlException
    	{
            RdfContext context = new RdfContext( (RdfContext)parent );
    	    
    		// Read the properties and check for namespaces.
    		Map<String,String> props = new HashMap<String,String>();
    		// Namespace declarations are stored on the new context; every other attribute is
    		// resolved to a full name and put in props, and the branches below remove what they
    		// consume.
    		for( int i = 0; i < atts.getLength(); i++ )
            {
    		    String name = atts.getQName( i );
    		    String value = atts.getValue( i );    		    
    		    if( "xmlns".equals( name ) )
    		    {
    		        context.setUri( "", value );    		        
    		    }
                else if( name.startsWith( "xmlns:" ) )
                {
                    String prefix = name.substring( "xmlns:".length() );
                    context.setUri( prefix, value );
                }
                else
                { 
                    String qname = context.resolvePrefix( name );
                    props.put( qname, value );
                }
            }
            
            // The tag is resolved only after the whole attribute loop, so xmlns declarations on
            // this same element apply to its own name.
            String qtag = context.resolvePrefix( tag );            
            context.setTag( qtag );
    		    		    		
            if( RDF.equals( qtag ) )
            {
                return context;    //TODO: no action for the root node itself            
            }  
            else if( RDF_DESCRIPTION.equals( qtag ) || context.getType() == RdfType.NODE )
            {   
                // Reached for rdf:Description at any level and for any element in a NODE role. A
                // typed element such as foaf:Person is logged and its resolved name is stored
                // under RDF_TYPE as a plain property.
                if( !RDF_DESCRIPTION.equals( qtag ) )
                    log.warn( "Treating as node:" + qtag );
                    
                if( context.getType() != RdfType.NODE )
                    log.warn( "Description in unexpected level." );
                    
                // A new node!
                String id = props.remove( RDF_ABOUT );
                // Removing rdf:about keeps it out of the unhandled-key warnings; without it, a
                // fresh node is made.
                Node node = context.getNode( id );
                
                if( !RDF_DESCRIPTION.equals( qtag ) )
                    node.put( RDF_TYPE, qtag );
                
                context.setLocalNode( node );                                  
                // A node element nested in a property element is the object of that property.
                if( context.getType() == RdfType.NODE && context.parent.getType() == RdfType.EDGE )
                {
                    // For <foaf:knows><foaf:Person rdf:about="x"/></foaf:knows>, the parent's
                    // local node is the enclosing subject, so this adds an edge from it to node x
                    // labelled with the resolved knows name and copies that label into
                    // rdf:edgeType.
                    Edge edge = context.parent.getLocalNode().addEdge( node, context.parent.getTag() );
                    edge.put( "rdf:edgeType", context.parent.getTag() );
                }
            }
            else if( RDF_TYPE.equals( qtag ) )
            {
                // Handles the rdf:resource attribute, and switches it
                // to rdf:type.
                Node node = context.getLocalNode();
                // rdf:type is tested before the generic EDGE branch, so its rdf:resource becomes a
                // TYPE_EDGE link instead of an edge labelled with the full rdf:type URI.
                String resource = props.remove( RDF_RESOURCE );
                if( resource == null )
                {
                    log.warn( "rdf:type tag has no resource defined.  Skipping." );
                }
                else {
                    // A node keeps at most one outgoing TYPE_EDGE; later rdf:type elements on it
                    // are logged and dropped.
                    Edge type = node.edge( TYPE_EDGE, Direction.OUT );                    
                    if( type != null )
                    {
                        log.warn( "Node already has an rdf:type, skipping link to:" + resource );                        
                    } else {           
                        Node target = context.getNode( resource );
                        node.addEdge( target, TYPE_EDGE );
                    }                                           
                }                    
            }
            else if( context.getType() == RdfType.EDGE )
            {
                // A property element with rdf:resource links the subject to the resource node;
                // without it nothing happens here, and any text content is stored by tagEnd
                // instead.
                String resource = props.remove( RDF_RESOURCE );
                if( resource != null )
                {
                    Node source = context.getLocalNode();
                    if( source == null )
                        throw new XmlException( "Context has no local node in edge processing." );
                    Node target = context.getNode( resource );
                    Edge edge = source.addEdge( target, qtag );
                    edge.put( "rdf:edgeType", qtag );
                }                    
            }
            else
            {
                // Unknown tag handling.
                String resource = props.remove( RDF_RESOURCE );                
                log.warn( "Not handling: " + qtag + "   resource:" + resource
                            + "  type:" + context.getType() );
            }
            // Attributes that no branch removed are only logged, so literal property attributes
            // never reach the graph.
            for( Map.Entry<String,String> e: props.entrySet() )
            {
                log.warn( "Unhandled key:" + e.getKey() + "  Value:" + e.getValue() );
            }            
    	    return context;            
    	}
    	
    	/**
    	 * Runs at element close with the collected text. Non-blank trimmed text becomes a property
    	 * on the nearest local node, keyed by the element's resolved tag; e.g. <foaf:name> abc
    	 * </foaf:name> inside a Description sets the name URI to "abc" on that node.
    	 * Whitespace-only text, as between nested elements, is ignored.
    	 */
    	public void tagEnd( String tag, String text, Object parent, Object tagObject ) throws XmlException
    	{
            RdfContext local = (RdfContext)tagObject;
            String s = text.trim();
            if( s.length() > 0 )
            {
                Node node = local.getLocalNode();
                if( node == null )
                    log.warn( "Found no node in context for setting property:" + local.getTag() + " -> " + s );
                else            
                    node.put( local.getTag(), s );
            }            
    	}
    }

    
}
