package org.welvevio.event;

import org.welvevio.FGraph;

/**
 * Collects a graph's events until flush() hands them to the listeners.
 */
public interface EventSupport {

    public void setGraph( FGraph graph );

    public void addGraphListener( GraphListener l );

    public void removeGraphListener( GraphListener l );

    public void newEvent( GraphEvent event );

    /**
     * Hands the waiting events to the listeners as one spool and empties it.
     */
    public void flush();

    /**
     * Drops the waiting events.
     */
    public void clear();
}
