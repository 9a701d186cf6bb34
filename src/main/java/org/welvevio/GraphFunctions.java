package org.welvevio;

import org.welvevio.traverse.EdgesFunctionBuilder;

/**
 * Entry points for building the functions that traversals step with.
 */
public class GraphFunctions {

    public static EdgesFunctionBuilder edgesBuilder() {
        return new EdgesFunctionBuilder();
    }
}
