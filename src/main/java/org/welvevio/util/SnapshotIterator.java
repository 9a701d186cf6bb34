package org.welvevio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Iterates over the items as they were when it was made; remove() hands the last item to
 * removed().
 */
public abstract class SnapshotIterator<T> implements Iterator<T> {
    private Iterator<T> delegate;
    private T last;

    protected SnapshotIterator( Collection<T> items ) {
        this.delegate = new ArrayList<T>(items).iterator();
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    public T next() {
        last = delegate.next();
        return last;
    }

    public void remove() {
        if( last == null ) {
            throw new IllegalStateException( "No item pending to remove" );
        }
        removed(last);
        last = null;
    }

    protected abstract void removed( T item );
}
