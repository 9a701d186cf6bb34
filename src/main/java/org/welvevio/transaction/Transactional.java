package org.welvevio.transaction;

/**
 * Failures surface as the unchecked TransactionException.
 */
public interface Transactional {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;
    

}
