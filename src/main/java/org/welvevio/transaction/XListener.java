/*
 * A transaction participant that is also told when a commit or rollback pass has finished.
 */
package org.welvevio.transaction;

public interface XListener extends Transactional {

    void done();

    
}
