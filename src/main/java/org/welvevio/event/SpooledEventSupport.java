package org.welvevio.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvevio.FGraph;

/**
 * Keeps new events in a spool until flush() hands them to the listeners or clear() drops them.
 */
public class SpooledEventSupport implements EventSupport {
    private FGraph graph;
    private List<GraphListener> listeners = new CopyOnWriteArrayList<GraphListener>();
    private List<GraphEvent> spool = new ArrayList<GraphEvent>();

    public SpooledEventSupport() {
    }

    public void setGraph( FGraph graph ) {
        this.graph = graph;
    }

    public void addGraphListener( GraphListener l ) {
        listeners.add(l);
    }

    public void removeGraphListener( GraphListener l ) {
        listeners.remove(l);
    }

    public void newEvent( GraphEvent event ) {
        spool.add(event);
    }

    /**
     * An empty spool is not handed on.
     */
    public void flush() {
        if( spool.isEmpty() ) {
            return;
        }
        EventSpool events = new EventSpool(graph, spool);
        spool = new ArrayList<GraphEvent>();
        for( GraphListener l : listeners ) {
            l.graphChanged(events);
        }
    }

    public void clear() {
        spool.clear();
    }
}
