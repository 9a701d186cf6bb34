package org.welvevio.event;

/**
 * Hears the changes made to a graph, handed over as one spool.
 */
public interface GraphListener {

    public void graphChanged( EventSpool events );
}
