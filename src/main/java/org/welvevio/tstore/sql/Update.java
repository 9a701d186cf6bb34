package org.welvevio.tstore.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  A very basic SQL update statement builder.
 *
 */
public class Update {

    private String table;
    /**
     * Insertion order is kept, so the SET list and its bound parameters stay aligned.
     */
    private Map<String,Object> set = new LinkedHashMap<String,Object>();
    private SqlExpression where = new SqlExpression();

    public Update( String table ) {
        this.table = table;
    }

    public Update set( String field, Object value ) {
        set.put(field, value);
        return this;
    }

    public SqlExpression where() {
        return where;
    }

    /**
     * Binds the set values first, then the where values, from index 1.
     */
    public void applyParameters( PreparedStatement statement ) throws SQLException {
        int index = 1;
        for( Object o : set.values() ) {
            statement.setObject(index++, o);
        }
        for( Object o : where.getParameterValues() ) {
            statement.setObject(index++, o);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UPDATE " + table + " SET ");
        for( Iterator<String> i = set.keySet().iterator(); i.hasNext(); ) {
            sb.append(i.next() + "=?");
            if( i.hasNext() )
                sb.append(", ");
        }
        if( !where.isEmpty() ) {
            sb.append(" WHERE");
            where.appendTo(sb);
        }
        return sb.toString();
    }
}
