/*
 * Adapts the generic table adapter to Oracle. Table and field names are uppercased so they match
 * the catalog, and each of the three triple fields gets a handler chosen from its Java type and
 * its column's type name. addRow hands each value to the handler at the same position, then runs
 * the insert as a callable statement whose RETURNING clause passes the generated id back through
 * an out parameter. The nested handlers turn Oracle results into plain Java values: CLOBs become
 * Strings and NUMERIC values become Longs. OracleInsert writes sequence references in Oracle's
 * nextval/currval form.
 */
package org.welvevio.tstore.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.welvevio.tstore.StoreException;

public class OracleTableAdapter<U,V,W> extends TableAdapter<U,V,W> 
{
    public OracleTableAdapter( Class<U> u, Class<V> v, Class<W> w, SqlSession session, String table ) throws SQLException
    {
        // Oracle keeps unquoted identifiers in uppercase, so the table name is uppercased before
        // it reaches the superclass.
        super(u, v, w, session, table.toUpperCase());
    }
    
    protected FieldHandler[] getFieldHandlers( TableInfo info ) throws SQLException
    {
        // There is exactly one handler per type parameter, so getFields and getTypes must hold at
        // least three entries.
        FieldHandler[] result = new FieldHandler[3];
        String[] names = getFields();
        Class[] types = getTypes();
        for( int i = 0; i < 3; i++ )
            {
                String fn = names[i].toUpperCase();
                FieldInfo field = info.getField(fn);
                // The Long test runs first, so a Long field always gets the numeric handler
                // whatever its column type is; only the remaining fields are sorted by their
                // database type name.
                if( Long.class.equals(types[i]) )
                    {
                        result[i] = new OracleLongHandler(fn, field.getIndex());      
                    }
                else if( "CLOB".equals(field.getTypeName()) )
                    {
                        result[i] = new OracleClobHandler(fn, field.getIndex());
                    }
                else
                    {
                        result[i] = new DefaultHandler(fn, field.getIndex());
                    }
            }
        return result;
    }

    protected long addRow( Object[] values, int... idFields ) throws SQLException 
    {
        // The id column is marked as taking a sequence value, not a bound parameter, so it never
        // uses up a placeholder.
        Insert insert = new OracleInsert( getTable() );
        insert.setSequence("id");
        FieldHandler[] fieldHandlers = getFieldHandlers();
        // Values are matched to handlers by position, so values[i] must belong to field i, and
        // more than three values runs past the handler array.
        for( int i = 0; i < values.length; i++ )
            {
                fieldHandlers[i].apply( insert, values[i] );
            }
        // Each index in idFields names a further field whose column is filled from a sequence; a
        // null array is skipped.
        if( idFields != null )
            {
                for( int i : idFields )
                    {
                        insert.setSequence( fieldHandlers[i].getName() );
                    }
            }
        
        // The RETURNING clause hands back the new row's id, and the {call ...} escape runs the
        // insert as a callable statement so that the id can be read from an out parameter.
        String sql = insert.toString() + " RETURNING id into ?";
        sql = "{call " + sql + "}";
        SqlCall<CallableStatement> call = getSession().prepareCall(sql, true);
        try
            {
                // The out parameter follows all of the insert's own placeholders, so an insert
                // binding 3 values reads its id from index 4.
                int outIndex = insert.getParameterCount() + 1;
                // JDBC requires an out parameter to be registered before the statement runs; scale
                // 0 asks for a whole number.
                call.statement().registerOutParameter(outIndex, Types.NUMERIC, 0);
                insert.applyParameters(call.statement());
                if( call.statement().executeUpdate() <= 0 )
                    throw new StoreException("Insert failed.");
                // Parsing the string form accepts whatever numeric class the driver returns, as
                // long as its value is integral.
                return Long.parseLong(String.valueOf(call.statement().getObject(outIndex)));
            }
        finally
            {
                // The call is released in finally, so the statement is also freed when the insert
                // throws.
                call.release();
            }
    }
    
    protected class OracleClobHandler extends DefaultHandler
    {
        public OracleClobHandler( String name, int fieldIndex )
        {
            super( name, fieldIndex );
        }

        /**
         * Oracle cannot compare a CLOB with "=". Values under 1333 chars are compared with the
         * CLOB's first 1333 chars, which fit a VARCHAR2 whatever the CLOB's length. Longer values
         * are split into 1333-char chunks, for example 3000 chars gives lengths 1333, 1333, 334 at
         * offsets 1, 1334, 2667, and the CLOB's length must equal the value's.
         */
        public void apply( SqlExpression where, Object value )
        {
            final int DELTA = 1333;
            String s = (String)value;
            int start = 0;
            int end   = s.length();
            if( end < DELTA )
                {
                    where.and().eq( "dbms_lob.substr(" + getName() + ", " + DELTA + ", 1)", s );
                    return;
                }
            
            // Else the comparison is broken up into chunks, each compared
            // against its part of the CLOB with dbms_lob.compare.
            String chunk;
            for( ; start < end; start += chunk.length() )
                {
                    chunk = s.substring( start, Math.min( start + DELTA, end ) );
                
                    // dbms_lob offsets are 1-based.
                    String func = "dbms_lob.compare(" + getName() + ", ?, " + chunk.length() + ", " + (start + 1) + ",1) = 0";
                    where.and().function( getName(), func, chunk );
                }
            where.and().function( getName(), "dbms_lob.getlength(" + getName() + ") = ?", end );
        }
        
        /**
         * A SQL NULL stays null; any other value is read out of the CLOB as one String starting at
         * position 1, with its length narrowed to int.
         */
        public Object getResult( ResultSet results ) throws SQLException
        {
            Clob c = (Clob)super.getResult(results);
            if( c == null )
                return null;
            return c.getSubString( 1, (int)c.length() + 1 );
        }
    }
    
    protected class OracleLongHandler extends DefaultHandler
    {
        public OracleLongHandler( String name, int fieldIndex )
        {
            super( name, fieldIndex );
        }
        
        @Override
        public Object getResult( ResultSet results ) throws SQLException 
        {
            BigDecimal result = (BigDecimal)super.getResult(results);
            // A NULL column stays null, and longValue drops any fractional part of the NUMBER.
            return result == null ? null : result.longValue();
        }
    }

    public static class OracleInsert extends Insert
    {
        public OracleInsert( String table )
        {
            super( table );
        }
        /**
         * Both methods append Oracle's pseudo-column to the sequence's string form, giving
         * seq.nextval for a new value and seq.currval to reuse the one just taken.
         */
        protected String nextSequence( Sequence seq )
        {
            return seq + ".nextval";
        }
        protected String currentSequence( Sequence seq )
        {
            return seq + ".currval";
        }
    }
}
