/*
 * Hides a JDBC connection behind statement factories that return SqlCall wrappers. The caller must
 * release each wrapper after use, as addRow does in a finally block, and dispose frees whatever
 * the session still holds.
 */
package org.welvevio.tstore.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SqlSession 
{
    public String getDatabaseProductName() throws SQLException;

    public Connection getConnection();
    
    public SqlCall<PreparedStatement> prepareStatement( String sql, boolean cached ) throws SQLException;
    public SqlCall<PreparedStatement> prepareStatement( String sql, int fetchSize, boolean cached ) throws SQLException;
    public SqlCall<CallableStatement> prepareCall( String sql, boolean cached ) throws SQLException;

    /**
     *  Releases any outstanding resources referenced or owned by the session.
     */
    public void dispose() throws SQLException;
}
