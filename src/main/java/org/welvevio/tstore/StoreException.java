package org.welvevio.tstore;

/**
 * Unchecked, so the Collection methods of a store can report storage errors.
 */
public class StoreException extends RuntimeException {

    public StoreException( String message ) {
        super(message);
    }

    public StoreException( String message, Throwable cause ) {
        super(message, cause);
    }
}
