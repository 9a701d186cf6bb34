// Stand-in for org.progeeks.util's CloseableIterator: a small working replacement written for
// this project.
package org.progeeks.util;

import java.util.Iterator;

/**
 * An iterator holding resources that must be released when the caller is done with it.
 */
public interface CloseableIterator<T> extends Iterator<T> {

    /**
     * Releases the iterator's resources; it should not be used afterwards.
     */
    void close();

}
