package org.welvevio.tstore.sql;

import java.sql.Connection;

/**
 *  A basic implementation of an SqlSession based on an existing
 *  connection createed directly by the user.  Any parameter validation or
 *  auto-commit behavior is the responsibility of the user.
 *
 */
public class DefaultSession extends AbstractSession implements SqlSession {

    /**
     * Never replaced, so cached statements stay valid for this session's whole life.
     */
    private Connection conn;
    
    public DefaultSession( Connection conn ) {    
        this.conn = conn;
    }
    
    public Connection getConnection() {
        return conn;
    }        
}
