/*
 * Turns a JDBC connection into a transaction listener, so a session's commit or rollback also
 * commits or rolls back that connection. Any SQLException is rethrown as the unchecked
 * TransactionException, with the original as its cause.
 */
package org.welvevio.transaction;

import java.sql.Connection;
import java.sql.SQLException;

public class XAdapters {
    
    public static XListener jdbcListener( Connection conn ) {
        return new JdbcAdapter(conn);
    }
    
    private static class JdbcAdapter extends AbstractXListener {
        /**
         * done is inherited empty, so this listener never closes the connection.
         */
        private Connection conn;
        
        public JdbcAdapter( Connection conn ) {        
            this.conn = conn;
        }

        @Override
        public void commit() throws TransactionException {
            try {
                conn.commit();
            } catch( SQLException e ) {
                throw new TransactionException( "Error committing connection", e );
            }
        }

        @Override
        public void rollback() throws TransactionException {
            try {
                conn.rollback();
            } catch( SQLException e ) {
                throw new TransactionException( "Error rolling back connection", e );
            }
        }
        
    }
    
}
