/*
 * Wraps a graph so it is committed or rolled back through a session, passing graph operations
 * straight to the wrapped graph. When event support is given, changes the wrapped graph reports
 * are forwarded into it and held until the session commits, which flushes them to listeners, or
 * rolls back, which clears them. Without event support, graph listeners added here are ignored.
 * commit and rollback act on the whole session, so every listener registered there takes part,
 * including listeners of other adapters sharing that session.
 */
package org.welvevio.transaction;

import java.util.Collection;
import java.util.Map;

import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.Goid;
import org.welvevio.GraphObject;
import org.welvevio.Node;
import org.welvevio.Searcher;
import org.welvevio.event.EventSpool;
import org.welvevio.event.EventSupport;
import org.welvevio.event.GraphEvent;
import org.welvevio.event.GraphListener;

public class XGraphAdapter implements XGraph {
    private FGraph delegate;
    private XSession session;
    private EventSupport eventSupport;
    /**
     * A single instance, so close can remove the same object it registered.
     */
    private EventForwarder eventForwarder = new EventForwarder();
    
    public XGraphAdapter( FGraph delegate, XSession session, EventSupport eventSupport ) {
        this.delegate = delegate;
        this.session = session;
        this.eventSupport = eventSupport;
        if( eventSupport != null ) {
            // Points the event support at this adapter rather than at the wrapped graph.
            eventSupport.setGraph(this);
            // We won't add and remove ourself over and over as the events 
            // are broadcast.
            delegate.addGraphListener(eventForwarder);
            // Ties the event buffer to the session: commit flushes pending events, rollback
            // discards them.
            session.addTransactionListener(new EventXListener());
        }                
    }

    public Object getId() {
        return delegate.getId();
    }

    public void close() {
        // The session closes first, which throws if it is already closed, before the forwarder is
        // detached and the wrapped graph is closed.
        session.close();
        delegate.removeGraphListener(eventForwarder);
        delegate.close();
    }

    public Node newNode() {
        return delegate.newNode();
    }

    public Node rootNode() {
        return delegate.rootNode();
    }

    public Collection<Node> nodes() {
        return delegate.nodes();
    }

    public Collection<Edge> edges() {
        return delegate.edges();
    }

    public Collection<Edge> edges( Node tail, Node head, Object type ) {
        return delegate.edges(tail, head, type);
    }

    public Node getNode( Goid id ) {
        return delegate.getNode(id);
    }

    public Edge getEdge( Goid id ) {
        return delegate.getEdge(id);
    }

    public Edge addEdge( Node tail, Node head, Object type ) {
        return delegate.addEdge( tail, head, type );
    }

    public void addGraphListener( GraphListener l ) {
        if( eventSupport != null ) {
            eventSupport.addGraphListener(l);
        }
    }

    public void removeGraphListener( GraphListener l ) {
        if( eventSupport != null ) {
            eventSupport.removeGraphListener(l);
        }
    }

    public Searcher search() {
        return delegate.search();
    }
    
    /**
     * Each finder asks for a fresh searcher from the wrapped graph.
     */
    public Collection<GraphObject> findObjects( Map<String, Object> properties ) {
        return search().findObjects(properties);
    }
    
    public Collection<GraphObject> findObjects( String name, Object value ) {
        return search().findObjects(name, value);
    }
    
    public GraphObject findObject( String name, Object value ) {
        return search().findObject(name, value);
    }
    
    public void clearEdges( Node object ) {
        delegate.clearEdges(object);
    }
                
    public void commit() throws TransactionException {
        session.commit();
    }

    public void rollback() throws TransactionException {
        session.rollback();
    }

    public XSession getSession() {
        return session;
    }         
    
    private class EventForwarder implements GraphListener {
        
        /**
         * Each event in the spool goes into event support, where it waits for the session's commit
         * or rollback.
         */
        public void graphChanged( EventSpool events ) {
            // Just forward them
            for( GraphEvent e : events ) {
                eventSupport.newEvent(e);
            }
        }
    }
    
    /**
     * done is inherited empty, so event support needs no cleanup after either pass.
     */
    private class EventXListener extends AbstractXListener {

        @Override
        public void commit() throws TransactionException {
            eventSupport.flush();
        }

        @Override
        public void rollback() throws TransactionException {
            eventSupport.clear();
        }
        
    }

}
