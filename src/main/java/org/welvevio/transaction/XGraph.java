/*
 * A graph that is committed or rolled back through its session.
 */
package org.welvevio.transaction;

import org.welvevio.FGraph;

public interface XGraph extends FGraph, Transactional {
        
    public XSession getSession();    
}
