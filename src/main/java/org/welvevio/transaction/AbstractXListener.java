/*
 * Gives commit, rollback and done empty bodies, so subclasses override only the callbacks they
 * need.
 */
package org.welvevio.transaction;

public abstract class AbstractXListener implements XListener {

    public AbstractXListener() {
    }

    public void commit() throws TransactionException {
    }
    
    public void rollback() throws TransactionException {
    }
    
    public void done() {
    }
    
}
