package org.welvevio.steps;

import java.util.Comparator;

/**
 * Orders steps by depth, deeper first or shallower first. Only the two shared instances exist, so
 * callers can tell them apart with equals().
 */
public class DepthComparator implements Comparator<Step> {
    private static final DepthComparator DEPTH_FIRST = new DepthComparator( true );
    private static final DepthComparator BREADTH_FIRST = new DepthComparator( false );

    private boolean deeperFirst;

    private DepthComparator( boolean deeperFirst ) {
        this.deeperFirst = deeperFirst;
    }

    /**
     * Deeper steps come first.
     */
    public static DepthComparator depthFirst() {
        return DEPTH_FIRST;
    }

    /**
     * Shallower steps come first.
     */
    public static DepthComparator breadthFirst() {
        return BREADTH_FIRST;
    }

    public int compare( Step s1, Step s2 ) {
        return deeperFirst ? Integer.compare( s2.getDepth(), s1.getDepth() )
                           : Integer.compare( s1.getDepth(), s2.getDepth() );
    }
}
