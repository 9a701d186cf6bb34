/*
 * Adds a row to an H2-backed table. It builds an Insert whose id column draws from a sequence and
 * runs it through a cached prepared statement. It then asks the database for the identity just
 * generated and returns it as a long.
 */
package org.welvevio.tstore.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class H2TableAdapter<U,V,W> extends TableAdapter<U,V,W> {

    public H2TableAdapter( Class<U> uType, Class<V> vType, Class<W> wType,
                         SqlSession session, String table )
                                throws SQLException {
        super(uType, vType, wType, session, table);
    }

    @Override
    protected long addRow( Object[] values, int... idFields ) throws SQLException {    
    
        Object id = null;
    
        Insert insert = new Insert(getTable());
        // id is registered before any handler runs, so it becomes the first column in the
        // LinkedHashMap and is the sequence rendered as nextval. Sequence fields added later
        // render as currval and receive the same value.
        insert.setSequence("id");
        FieldHandler[] fieldHandlers = getFieldHandlers();
        for( int i = 0; i < values.length; i++ ) {
            fieldHandlers[i].apply(insert, values[i]);
        }
        if( idFields != null ) {
            // setSequence replaces any value a handler stored under the same name, turning that
            // column into a currval of the table's sequence.
            for( int i : idFields )
                insert.setSequence(fieldHandlers[i].getName());
        }
        String sql = insert.toString();
        SqlCall<PreparedStatement> call = getSession().prepareStatement(sql, true);
        try {
            insert.applyParameters(call.statement());
            call.statement().execute();
        } finally {
            call.release();
        }
        // Get the generated identity
        SqlCall<CallableStatement> idCall = getSession().prepareCall("{call IDENTITY();}", true);
        try {
            idCall.statement().execute();
            ResultSet results = idCall.statement().getResultSet();
            try {
                if( results.next() ) {
                    id = results.getObject(1);
                }
                // No row, or a null value, from IDENTITY() ends in an exception, and a value that
                // is not a Long would fail the cast below.
                if(id == null)
                    throw new UnsupportedOperationException("DB did not return ID and relookup not supported.");
                return (Long)id;
            } finally {
                results.close();
            }
        } finally {
            idCall.release();
        }
    }    
}
