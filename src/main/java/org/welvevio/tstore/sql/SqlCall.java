package org.welvevio.tstore.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 *  SqlCall helps abstract the release of database objects.
 */
public interface SqlCall<T extends Statement>
{
    T statement();
    
    /**
     * Callers release in a finally block once done with the statement, as addRow does.
     */
    void release() throws SQLException;
}
