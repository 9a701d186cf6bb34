/*
 * Maps a table with an id column and three element columns onto triples. createAdapter picks a
 * dialect subclass by product name. The constructor stores its arguments and then calls
 * initialize(), which reads column metadata through TableInfo and builds one FieldHandler per
 * element column. The handlers put values into Insert, Update and WHERE clauses and read them back
 * from result sets. Each query prepares a statement through the session and releases the SqlCall
 * in a finally block. The exception is iterator(), which hands the call and its result set to a
 * ResultIterator. That iterator releases them when it runs out or is closed, and dispose() closes
 * any that are still open.
 */
package org.welvevio.tstore.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.welvevio.tstore.StoreException;
import org.welvevio.tstore.Triple;
import org.progeeks.util.CloseableIterator;
import org.progeeks.util.log.Log;

/**
 *  Adapts a three element relational JDBC table so that it can be queried
 *  as a table of triples.
 *
 *
 */
public class TableAdapter<U,V,W>
{
    static Log log = Log.getLog();

    private SqlSession session;
    /**
     * Fixed element column names. They are uppercased before the metadata lookup because TableInfo
     * keys its columns in upper case.
     */
    private String[] fields = new String[] { "field1", "field2", "field3" };
    private Class[] types = new Class[3];
    private String table;
    private FieldHandler[] fieldHandlers;
    /**
     * Every ResultIterator adds itself here when built and removes itself on close, so dispose()
     * can close any left open. ResultIterator does not override equals or hashCode, so entries are
     * matched by identity.
     */
    private HashSet<CloseableIterator> cleanup = new HashSet<CloseableIterator>();
    
    // SQL to remove a row by id
    private String deleteSql;
    
    /**
     * The fields are assigned before initialize() runs, because the metadata lookup needs the
     * table name and the session.
     */
    public TableAdapter( Class<U> u, Class<V> v, Class<W> w, SqlSession session, String table )
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( getClass().getSimpleName() + "(" + u + ", " + v + ", " + session + ", " + table + ")" );
        this.types[0] = u;
        this.types[1] = v;
        this.types[2] = w;
        this.session = session;
        this.table   = table;                
        initialize();
    }

    /**
     * Compares the lowercased product name for an exact match, so "PostgreSQL" selects the
     * Postgres adapter. Any name not listed falls back to this base class.
     */
    public static <U,V,W> TableAdapter<U,V,W> createAdapter( Class<U> u, Class<V> v, Class<W> w,
                                                             SqlSession session, String table )
        throws SQLException
    {
        String productName = session.getDatabaseProductName();
        if( productName.toLowerCase().equals("oracle") )
            return new OracleTableAdapter<U,V,W>( u, v, w, session, table );
        if( productName.toLowerCase().equals("h2") )
            return new H2TableAdapter<U,V,W>( u,v,w,session,table);
        if( productName.toLowerCase().equals("postgresql") )
            return new PostgresTableAdapter<U,V,W>( u, v, w, session, table );
            
        return new TableAdapter<U,V,W>( u, v, w, session, table );
    }
        
    public SqlSession getSession()
    {
        return session;
    }
    
    /**
     * The table must have all three columns. A missing one makes getField return null, and the
     * getIndex call then throws NullPointerException. Each handler binds by column name but reads
     * by the column index recorded in the metadata.
     */
    protected FieldHandler[] getFieldHandlers( TableInfo info )
        throws SQLException 
    {        
        FieldHandler result[] = new FieldHandler[3];
        String[] fields = getFields();
        for( int i = 0; i < 3; i++ ) {        
            String fn = fields[i].toUpperCase();
            FieldInfo field = info.getField( fn );
            result[i] = new DefaultHandler( fn, field.getIndex() );
        }
        
        return result;        
    }

    /**
     * Builds the delete-by-id text, then reads live metadata. Subclasses can change how columns
     * are handled by overriding getFieldHandlers(TableInfo).
     */
    protected void initialize()
        throws SQLException    
    {
        this.deleteSql = "DELETE FROM " + table + " WHERE id=?";
        TableInfo info = new TableInfo(getTable(),getSession().getConnection());
        this.fieldHandlers = getFieldHandlers( info );
    }

    
    public String getTable()
    {
        return table;
    } 

    protected FieldHandler[] getFieldHandlers()
    {
        return fieldHandlers;
    }

    protected String[] getFields()
    {
        return fields;
    }
    
    protected Class[] getTypes()
    {
        return types;
    }    
        
    /**
     * The session is disposed before the leftover iterators are closed. The set is copied first
     * because each close() removes its iterator from cleanup during the loop.
     */
    public void dispose()
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( "dispose() : " + this );
        getSession().dispose();
        List<CloseableIterator> list = new ArrayList<CloseableIterator>(cleanup);
        for( CloseableIterator c : list ) {
            log.warn( "Closing dangling iterator:" + c );
            c.close();
        }
    }
    
    protected String getDeleteSql()
    {
        return deleteSql;
    }
    
    /**
     * The id column always comes from the sequence. Each value is bound through its handler, and
     * any column listed in idFields is also set to the sequence. " RETURNING id" makes the insert
     * yield the new id as a result row. An empty or null result throws
     * UnsupportedOperationException, and an id that is not a Long fails the cast.
     */
    protected long addRow( Object[] values, int... idFields )
        throws SQLException
    {       
        Object id = null;
        Insert insert = new Insert(table);        
        insert.setSequence("id");
        for( int i = 0; i < values.length; i++ )        
            fieldHandlers[i].apply( insert, values[i] );
            
        if( idFields != null ) {
            for( int i : idFields ) 
                insert.setSequence( fieldHandlers[i].getName() );
        }
        
        String sql = insert.toString() + " RETURNING id";
        SqlCall<PreparedStatement> call = getSession().prepareStatement( sql, true );
        try {
            insert.applyParameters( call.statement() );
            
            ResultSet results = call.statement().executeQuery();
            try {
                if( results.next() )
                    id = results.getObject(1);
                if( id == null ) {
                    throw new UnsupportedOperationException( "DB did not return ID and relookup not supported." );
                }
                return (Long)id;
            } finally {
                results.close();
            }
        } finally {
            call.release();
        }        
    }
    
    public long add( Triple<U,V,W> row )
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( "add(" + row + ")" );
        long result = addRow( row.toArray() );
        row.setId( result );                  
        return result;              
    }
    
    /**
     * Expects at least three values; the raw Triple constructor bypasses generic type checks.
     */
    protected Triple<U,V,W> createTriple( long id, Object... vals )
    {        
        return new Triple( id, vals[0], vals[1], vals[2] );        
    }
    
    /**
     * Assumes the id is the first column of the result, while each element is read from its
     * metadata column index.
     */
    protected Triple<U,V,W> createTriple( ResultSet results )
        throws SQLException
    {
        return createTriple( results.getLong(1),
                             fieldHandlers[0].getResult( results ),
                             fieldHandlers[1].getResult( results ),
                             fieldHandlers[2].getResult( results ) );
    }
    
    /**
     * Unlike add(Triple), the given row is not changed. A new triple is returned with the sequence
     * positions replaced by the new id. For example, ("a", null, "c") with idFields {1} and new id
     * 42 yields a triple with id 42 and values ("a", 42L, "c").
     */
    public Triple<U,V,W> add( Triple<U,V,W> row, int... idFields )
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( "add(" + row + ", " + (idFields != null ? Arrays.asList(idFields).toString() : "") + ")" );
            
        Object[] values = row.toArray();    
        long result = addRow( values, idFields );
        if( idFields != null ) {
            for( int i : idFields ) 
                values[i] = result;
        }
                  
        return createTriple( result, values );              
    }

    /**
     * Without force, a null element adds no condition and so acts as a wildcard. With force, a
     * condition is added for every column, including null ones, so replace can match the old row
     * exactly.
     */
    protected void appendToWhere( SqlExpression where, U first, V second, W third,
                                  boolean force )
    {
        if( force || (first != null) )        
            fieldHandlers[0].apply(where,first);         
            
        if( force || (second != null) )                    
            fieldHandlers[1].apply(where,second);        
            
        if( force || (third != null) )                
            fieldHandlers[2].apply(where,third);                                         
    }
        
    /**
     * With all three arguments null the select has no conditions and covers the whole table.
     */
    protected Select createSelect( U first, V second, W third )
    {        
        Select select = new Select().from(table);
        appendToWhere( select.where(), first, second, third, false );
        return select;           
    }    
    
    /**
     * Counts matching ids; returns zero if the query yields no row.
     */
    public long size( U first, V second, W third )
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( "size(" + first + ", " + second + ", " + third + ")" );
        Select select = createSelect( first, second, third );
        select.fields("count(id)");        
        SqlCall<PreparedStatement> call = getSession().prepareStatement( select.toString(), true );
        try {
            select.applyParameters( call.statement() );        
            ResultSet results = call.statement().executeQuery();
            try {
                long count = 0;
                if( results.next() )
                    count = results.getLong(1);
                return count;
            } finally {
                results.close();
            }        
        } finally {
            call.release();
        }
    }
    
    /**
     * The call and result set are not released here; the returned ResultIterator owns them until
     * it runs out or is closed.
     */
    public CloseableIterator<Triple<U,V,W>> iterator( U first, V second, W third )
        throws SQLException
    {    
        if( log.isTraceEnabled() )
            log.trace( "iterator(" + first + ", " + second + ", " + third + ")" );
        Select select = createSelect( first, second, third );
        SqlCall<PreparedStatement> call = getSession().prepareStatement( select.toString(), true );
        select.applyParameters( call.statement() );
        
        ResultSet results = call.statement().executeQuery();
        return new ResultIterator( select, call, results );   
    }

    /**
     * Returns null when no row has the id; otherwise the first row is turned into a triple.
     */
    public Triple<U,V,W> get( Long id )
        throws SQLException
    {    
        if( log.isTraceEnabled() )
            log.trace( "get(" + id + ")" );         
        
        Select select = new Select().from(table);
        select.where().eq( "id", id );
       
        SqlCall<PreparedStatement> call = getSession().prepareStatement( select.toString(), 1, true );        
        try {
            select.applyParameters( call.statement() );
            
            ResultSet results = call.statement().executeQuery();
            if( !results.next() )
                return null;
            return createTriple( results );
        } finally {
            call.release();          
        }               
    }


    /**
     * Only the first result row is used, so when several rows match, which one is returned depends
     * on the order the database returns them in.
     */
    public Triple<U,V,W> get( U first, V second, W third )
        throws SQLException
    {    
        if( log.isTraceEnabled() )
            log.trace( "get(" + first + ", " + second + ", " + third + ")" );                 
        Select select = createSelect( first, second, third );

        SqlCall<PreparedStatement> call = getSession().prepareStatement( select.toString(), 1, true );  
        try {
            select.applyParameters( call.statement() );
        
            ResultSet results = call.statement().executeQuery();
            if( !results.next() )
                return null;
            return createTriple( results );
        } finally {
            call.release();          
        }
    }
    
    /**
     * Deletes by id alone and returns true if at least one row was removed.
     */
    public boolean remove( Triple<U,V,W> row )
        throws SQLException
    {                           
        if( log.isTraceEnabled() )
            log.trace( "remove(" + row + ")" );
         
        SqlCall<PreparedStatement> call = getSession().prepareStatement( getDeleteSql(), true );
        try {
            call.statement().setObject( 1, row.getId() );
            return call.statement().executeUpdate() > 0;
        } finally {
            call.release();
        }
    }
    
    /**
     * Null elements are wildcards, so all nulls delete every row. Returns the driver's update
     * count.
     */
    public long removeAll( U first, V second, W third )
        throws SQLException
    {
        Delete delete = new Delete().from( table );
        appendToWhere( delete.where(), first, second, third, false );     
        SqlCall<PreparedStatement> call = getSession().prepareStatement( delete.toString(), true );
        try {      
            delete.applyParameters( call.statement() );
            return call.statement().executeUpdate();   
        } finally {
            call.release();
        }       
    }
    
    /**
     * A null oldValue becomes a plain insert of newValue. Otherwise all three columns are
     * overwritten, but only where the id and all three old values still match. If another writer
     * changed the row, no row is updated and null is returned. On success newValue takes the old
     * id and is returned.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> oldValue, Triple<U,V,W> newValue )
        throws SQLException
    {
        if( log.isTraceEnabled() )
            log.trace( "replace(" + oldValue + ", " + newValue + ")" );
        if( oldValue == null ) {
            return add( newValue, null );
        }
        
        Update update = new Update(table);
        fieldHandlers[0].apply( update, newValue.first() );   
        fieldHandlers[1].apply( update, newValue.second() );
        fieldHandlers[2].apply( update, newValue.third() );
        update.where().eq("id",oldValue.getId());
        
        // make sure the right value is being replaced
        appendToWhere( update.where(), oldValue.first(), oldValue.second(), oldValue.third(), true );
                
        SqlCall<PreparedStatement> call = getSession().prepareStatement( update.toString(), true );
        try {
            update.applyParameters( call.statement() );    
        
            if( call.statement().executeUpdate() == 0 )
                return null;
            newValue.setId( oldValue.getId() );
            return newValue;
        } finally {
            call.release();
        }       
    }
    
    /**
     * One handler per element column. It decides how a value is written into an insert, update or
     * condition, and how it is read back.
     */
    protected interface FieldHandler
    {
        public void apply( Update update, Object value );
        
        public void apply( Insert insert, Object value );        
        
        public void apply( SqlExpression where, Object value );   
        
        public Object getResult( ResultSet results )
            throws SQLException;
            
        public String getName();
    }    
    
    /**
     * Binds values unchanged under the column name and reads them back with getObject at the
     * stored column index.
     */
    protected class DefaultHandler implements FieldHandler
    {
        private String name;
        private int fieldIndex;

        public DefaultHandler( String name, int fieldIndex )
        {
            this.name = name;
            this.fieldIndex = fieldIndex;
        }

        public String getName()
        {
            return name;
        }
        
        public int getFieldIndex()
        {
            return fieldIndex;
        }

        public void apply( Update update, Object value )
        {
            update.set(name,value);         
        }
        
        public void apply( Insert insert, Object value )
        {
            insert.set(name,value);
        }

        /**
         * Each condition is joined with AND, so the filters on several columns must all hold.
         */
        public void apply( SqlExpression where, Object value )
        {
            where.and().eq(name,value);
        }   
        
        public Object getResult( ResultSet results )
            throws SQLException
        {
            return results.getObject(fieldIndex);
        }
        
        public String toString()
        {
            return "DefaultHandler[" + name + ", " + fieldIndex + "]";
        }
    }
    
    /**
     * Reads one row ahead: next holds the triple to return and last holds the one most recently
     * returned, which remove() deletes.
     */
    protected class ResultIterator implements CloseableIterator<Triple<U,V,W>>
    {
        private Select query;
        private ResultSet results;
        private SqlCall sqlCall;
        
        private Triple<U,V,W> last;
        private Triple<U,V,W> next;   
        
        public ResultIterator( Select query, SqlCall sqlCall, ResultSet results )
        {
            if( log.isTraceEnabled() )
                log.trace( "ResultIterator(" + query + ", " + results + ")" );
            this.query = query;
            this.sqlCall = sqlCall;
            // Registered before the first fetch, so an empty result closes, and is deregistered,
            // inside the constructor.
            cleanup.add( this );
            this.results = results;
            fetch();            
        }
        
        /**
         * Can be called more than once; a null results field marks the iterator as already closed.
         */
        public void close()
        {            
            if( results == null )
                return;
            if( log.isTraceEnabled() )
                log.trace( "ResultIterator.close() : " + this );
            try {                 
                cleanup.remove( this );
                results.close();
                results = null;
                sqlCall.release();
            } catch( SQLException e ) {
                throw new StoreException( "Error closing resultset", e );
            }   
        }
          
        public boolean hasNext()
        {
            return (next != null);            
        }
        
        /**
         * Hands out the pending triple, then reads ahead. The fetch also moves the returned triple
         * into last so remove() can use it.
         */
        public Triple<U,V,W> next()
        {
            Triple<U,V,W> result = next;
            if( result == null )
                throw new NoSuchElementException( "No more items in iterator." );
            fetch();
            return result;
        }

        /**
         * Deletes the last returned row by id through a separate statement. last is cleared
         * afterwards, so a second remove() without a new next() throws.
         */
        public void remove()
        {
            if( last == null )
                throw new IllegalStateException( "No item pending to remove" );
            try {                                
                TableAdapter.this.remove( last );
                last = null;  
            } catch( SQLException e ) {
                throw new StoreException( "Error removing value:" + last, e );
            }           
        }
        
        /**
         * When no row is left, the statement and result set are closed at once, so an iterator
         * read to the end needs no explicit close().
         */
        protected void fetch()
        {
            last = next;
            next = null;
            try {
                if( results.next() ) {                
                    next = createTriple( results );
                } else {
                    close();        
                }
            } catch( SQLException e ) {
                throw new StoreException( "Error fetching next value", e );
            }
        }   
        
        public String toString()
        {
            return "ResultIterator[" + query.debugString() + "]";
        }
    }
}
