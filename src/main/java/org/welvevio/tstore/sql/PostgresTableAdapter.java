/*
 * Builds the Postgres field handlers for the three triple fields. A field is given the long-string
 * handler only when its column's type is "text" and a matching LG_ column exists; every other
 * field gets the default handler. A missing primary column raises StoreException, but a missing
 * LG_ column only means default handling. The long-string handler writes a 900-char prefix to the
 * primary column and the full value to LG_, matches on both columns in queries, and returns the
 * LG_ value on reads whenever it is not null.
 */
package org.welvevio.tstore.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.welvevio.tstore.StoreException;

/**
 *  Table adapter for Postgres.  Text fields that have a matching "LG_" prefixed
 *  column store long strings in that column, while the primary column holds
 *  a truncated copy that is used for searches.
 */
public class PostgresTableAdapter<U,V,W> extends TableAdapter<U,V,W>
{
    public PostgresTableAdapter( Class<U> u, Class<V> v, Class<W> w, SqlSession session, String table ) throws SQLException
    {
        // Unlike the Oracle adapter, the table name is passed on without changing its case.
        super(u, v, w, session, table);
    }
    
    protected FieldHandler[] getFieldHandlers( TableInfo info ) throws SQLException
    {
        FieldHandler[] result = new FieldHandler[3];
        String[] names = getFields();
        for( int i = 0; i < 3; i++ )
            {
                String fn = names[i].toUpperCase();
                String lfn = "LG_" + fn;
                FieldInfo field = info.getField(fn);
                // Only the primary column is required; the LG_ lookup below may return null.
                if( field == null )
                    throw new StoreException("Unexpected configuration, field[" + fn + "] not found."); 
                FieldInfo lg = info.getField(lfn);
                
                // The type-name test is case-sensitive and requires the lowercase "text".
                if( "text".equals( field.getTypeName() ) && lg != null )
                    {
                        result[i] = new PostgresLongStringHandler(fn, lfn, field.getIndex(), lg.getIndex());
                    }
                else
                    {
                        result[i] = new DefaultHandler(fn, field.getIndex());                            
                    }
            }
        return result;
    }
     
    protected void initialize() throws SQLException
    {
        super.initialize();
    }

    /**
     *  Handles Postgres not being able to manage strings past a certain
     *  length for comparisons.
     */   
    protected class PostgresLongStringHandler implements FieldHandler
    {
        private String name;
        private String lgName;
        private int fieldIndex;
        private int lgFieldIndex;
        
        public PostgresLongStringHandler( String name, String lgName, int fieldIndex, int lgFieldIndex )
        {
            this.name = name;
            this.lgName = lgName;
            this.fieldIndex = fieldIndex;
            this.lgFieldIndex = lgFieldIndex;
        }
    
        public String getName()
        {
            return name;
        }
        
        /**
         * A null string counts as small, so it takes the single-column path in each apply method.
         */
        protected boolean isLargeString( String s )
        {
            // Strings of 900 chars and more are considered large.
            if( s != null && s.length() >= 900 )
                return true;
            return false;
        }
        
        /**
         * Precondition: s is not null; the callers only use it once isLargeString is true. For
         * example, a 1200-char value keeps its first 900 chars.
         */
        protected String truncateString( String s )
        {
            // Currently we just cut a string at 900.
            if( s.length() < 900 )
                return s;
            return s.substring(0,900);
        }
    
        /**
         * When a short value replaces a long one, the LG_ column is set to null; otherwise
         * getResult would keep returning the old long copy.
         */
        public void apply( Update update, Object value )
        {
            String s = (String)value;
            if( isLargeString(s) ) 
                {
                    update.set( name, truncateString(s) );
                    update.set( lgName, s );
                }
            else
                {
                    update.set( name, s );
                    update.set( lgName, null );
                }           
        }
    
        /**
         * On insert a short value leaves the LG_ column unset, where the update path writes null
         * to it.
         */
        public void apply( Insert insert, Object value )
        {    
            String s = (String)value;
            if( isLargeString(s) ) 
                {
                    insert.set( name, truncateString(s) );
                    insert.set( lgName, s );
                }
            else
                {
                    insert.set( name, s );
                }
        }
    
        /**
         * For a 1000-char value the clause compares the 900-char prefix with the primary column
         * and the whole value with the LG_ column.
         */
        public void apply( SqlExpression where, Object value )
        {
            String s = (String)value;            
            if( isLargeString(s) ) 
                {
                    where.and().eq( name, truncateString(s) );
                    where.and().eq( lgName, s );
                }
            else
                {
                    where.and().eq( name, s );
                }
        }
    
        /**
         * A non-null LG_ value wins, because the primary column then holds only the truncated
         * prefix.
         */
        public Object getResult( ResultSet results ) throws SQLException
        {
            Object lg = results.getObject(lgFieldIndex);
            if( lg != null )
                return lg;
            return results.getObject(fieldIndex);
        }
        
        public String toString()
        {
            return "PostgresLongStringHandler[" + name + "/" + lgName + ", " + fieldIndex + "/" + lgFieldIndex + "]";
        }
    }
}
