/*
 * Unchecked exception carrying a message and the cause of a failed commit or rollback.
 */
package org.welvevio.transaction;

public class TransactionException extends RuntimeException {

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }

}
