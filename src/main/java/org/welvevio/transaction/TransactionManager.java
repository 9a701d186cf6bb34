/*
 * Gives each thread its own transaction session, created lazily through the thread-local's
 * initialValue on first getSession, and tracks every live session in a shared list. wrapGraph
 * registers the given listeners on the calling thread's session and wraps the graph in an
 * XGraphAdapter bound to it, with spooled event support unless observable is false. A session's
 * commit or rollback runs that step on each listener in registration order, then done on each.
 * Closing a session takes it out of the list and the thread-local.
 */
package org.welvevio.transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvevio.FGraph;
import org.welvevio.event.SpooledEventSupport;

public class TransactionManager {
    /**
     * A copy-on-write list, because sessions are added and removed from whichever thread creates
     * or closes them.
     */
    private List<XSession> sessions = new CopyOnWriteArrayList<XSession>();
    private ThreadLocal<XSession> session = new XThreadLocal();
    
    public TransactionManager() {
    }

    public XSession getSession() {
        return session.get();
    }
    
    public XGraph wrapGraph( FGraph graph, XListener... listeners ) {
        return wrapGraph( graph, true, listeners );               
    }
    
    public XGraph wrapGraph( FGraph graph, boolean observable, XListener... listeners ) {
        // For now, single-session behavior
        XSession session = getSession();
        // Listeners accumulate on the thread's session, so wrapping two graphs on one thread puts
        // both sets of listeners on the same session.
        for( XListener l : listeners ) {
            session.addTransactionListener(l);
        }
        return new XGraphAdapter( graph, session, observable ? new SpooledEventSupport() : null );
    }
    
    protected XSession createSession() {
        Session s = new Session();
        sessions.add(s);
        return s;
    }
    
    protected void removeSession( XSession session ) {
        // remove returns false when the session is not tracked, for example one already closed.
        if( !sessions.remove(session) ) { 
            throw new RuntimeException( "Session is invalid." );
        }
    }

    protected class XThreadLocal extends ThreadLocal<XSession> {

        protected XThreadLocal() {
        }

        @Override
        protected XSession initialValue() {
            return createSession();
        }
    }


    protected class Session implements XSession {
        /**
         * Becomes false on close; after that, every checkValid call throws.
         */
        private boolean valid = true;
        /**
         * Iteration runs over a snapshot, so a listener added or removed during a commit or
         * rollback pass does not change that pass.
         */
        private List<XListener> listeners = new CopyOnWriteArrayList<XListener>();
               
        public Session() {
        }                    
        
        protected void checkValid() {
            if( !valid ) {
                throw new RuntimeException( "Session is invalid." );
            }
        }
        
        public void commit() throws TransactionException {
            checkValid();
            // If any listener's commit throws, the remaining listeners are not committed and no
            // done callbacks run.
            for( XListener l : listeners ) {
                l.commit();                
            }
            for( XListener l : listeners ) {
                l.done();                
            }
        }

        public void rollback() throws TransactionException {
            checkValid();
            for( XListener l : listeners ) {
                l.rollback();                
            }
            // done runs only after every listener has rolled back, so each listener sees the full
            // rollback before cleanup.
            for( XListener l : listeners ) {
                l.done();                
            }
        }

        public void addTransactionListener( XListener l ) {
            checkValid();
            listeners.add(l);
        }

        public void removeTransactionListener( XListener l ) {
            checkValid();
            listeners.remove(l);
        }
        
        /**
         * Once the session is closed, every later call on it throws, including a second close.
         * The closing thread's next getSession creates a new session.
         */
        public void close() {
            checkValid();
            removeSession( this );
            session.remove();
            this.valid = false;
        }               
    }
}
