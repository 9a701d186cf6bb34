package org.welvevio.event;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.welvevio.FGraph;

/**
 * The events handed to listeners at once, in the order they happened.
 */
public class EventSpool implements Iterable<GraphEvent> {
    private FGraph graph;
    private List<GraphEvent> events;

    public EventSpool( FGraph graph, List<GraphEvent> events ) {
        this.graph = graph;
        this.events = events;
    }

    /**
     * The graph whose listeners hear these events.
     */
    public FGraph getGraph() {
        return graph;
    }

    public Iterator<GraphEvent> iterator() {
        return Collections.unmodifiableList(events).iterator();
    }
}
