/*
 * A transaction scope whose registered listeners take part in its commit and rollback, and which
 * can be closed.
 */
package org.welvevio.transaction;

public interface XSession extends Transactional {

    void addTransactionListener( XListener l );

    void removeTransactionListener( XListener l );

    void close();

}
