/*
 * Builds a DELETE statement string for one table. The WHERE clause and its parameters live in an
 * SqlExpression that callers fill through where().
 */
package org.welvevio.tstore.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 *  A very basic SQL delete statement builder.
 *  
 *
 */
public class Delete {

    private String table;
    private SqlExpression where = new SqlExpression();

    public Delete() {
    }
    
    public Delete( String table ) {
        this.table = table;
    }

    public Delete from( String table ) {
        this.table = table;
        return this;
    }

    public SqlExpression where() {
        return where;
    }

    /**
     * Binds the expression's values to placeholders starting at JDBC index 1, in the order
     * getParameterValues returns them.
     */
    public void applyParameters( PreparedStatement statement ) throws SQLException {
        int index = 1;
        for( Object o : where.getParameterValues() ) {
            statement.setObject(index++, o);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DELETE");
        sb.append(" FROM " + table);
        // With an empty expression no WHERE is written, so the statement targets every row of the
        // table.
        if( !where.isEmpty() ) {
            sb.append(" WHERE");
            where.appendTo(sb);
        }
        return sb.toString();
    }
}
