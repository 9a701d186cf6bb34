/*
 * Exposes a JDBC table as a triple store by handing each operation to a TableAdapter, which is
 * chosen from the session's database product name. Most operations run under a named ProfileStats
 * timer that is stopped in a finally block. They also turn SQLException into the unchecked
 * StoreException, logging the input values first when debug logging is enabled. find runs no
 * query; it returns an inner FilteredStore that keeps up to three fixed element values, where null
 * means "any". Its size, iterator, clear and lookups call back into the outer store's protected
 * pattern methods. The adapter, and through it the session, is shared by the store and every
 * filtered view, so close() affects them all.
 */
package org.welvevio.tstore.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.welvevio.tstore.AbstractFilteredTripleStore;
import org.welvevio.tstore.AbstractTripleStore;
import org.welvevio.tstore.StoreException;
import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;
import org.progeeks.util.NanoTimer;
import org.progeeks.util.log.Log;

/**
 *  A TripleStore backed by a JDBC database table.
 *
 *
 */
public class SqlTripleStore<U,V,W> extends AbstractTripleStore<U,V,W>
{
    static Log log = Log.getLog();

    /**
     * Built once in the constructor and used for all reads and writes; never replaced.
     */
    private TableAdapter<U,V,W> table;


    /**
     * Callers go through create(). Building the adapter reads the table's column metadata at once,
     * so a missing table or a failing metadata query surfaces here rather than on first use.
     */
    protected SqlTripleStore( String name, Class<U> u, Class<V> v, Class<W> w,
                              SqlSession session )       
        throws SQLException
    {
        super(name,u,v,w);
        this.table = TableAdapter.createAdapter(u,v,w,session,name);
    }

    /**
     * Convenience form that wraps a raw Connection in a DefaultSession before building the store.
     */
    public static <U,V,W> SqlTripleStore<U,V,W> create( String name, Class<U> u, Class<V> v, Class<W> w,
                                                        Connection conn )       
        throws SQLException
    {
        return create( name,u,v,w,new DefaultSession(conn) );
    }

    public static <U,V,W> SqlTripleStore<U,V,W> create( String name, Class<U> u, Class<V> v, Class<W> w,
                                                        SqlSession session )       
        throws SQLException
    {        
        return new SqlTripleStore<U,V,W>( name, u, v, w, session );
    } 
    
    /**
     * Disposes the adapter, which disposes the session and force-closes any iterators still
     * holding open result sets. After this the store cannot be used.
     */
    public void close()
    {
        NanoTimer timer = ProfileStats.start("close()"); 
        try {                        
            table.dispose();
        } catch( SQLException e ) {
            throw new StoreException( "Error closing down SqlTripleStore:" + this, e );
        } finally {
            timer.stop();
        }
    } 


    /**
     * Passing three nulls adds no WHERE conditions, so every row is counted. The adapter's long
     * count is narrowed to int, so a count above Integer.MAX_VALUE wraps.
     */
    public int size()
    {        
        NanoTimer timer = ProfileStats.start("size()");
        try {
           return (int)table.size( null, null, null ); 
        } catch( SQLException e ) {
            throw new StoreException( "Error retrieving size", e );            
        } finally {
            timer.stop();
        }
    }    


    /**
     * The returned iterator keeps its statement and result set open until it is read to the end or
     * closed. The timer measures only running the query, not walking the results.
     */
    public Iterator<Triple<U,V,W>> iterator()
    {
        NanoTimer timer = ProfileStats.start("iterator()");
        try {    
            return table.iterator( null, null, null ); 
        } catch( SQLException e ) {
            throw new StoreException( "Error retrieving results iterator", e );            
        } finally {
            timer.stop();
        }
    }   
    

    /**
     * Returns true whenever no exception is thrown. The adapter writes the generated id back into
     * the given triple, so the caller's object is changed.
     */
    public boolean add( Triple<U,V,W> o )
    {    
        NanoTimer timer = ProfileStats.start("add(Triple)"); 
        try {           
            table.add( o );
            return true;
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error adding row:" + o, e );
            throw new StoreException( "Error adding row", e );             
        } finally {
            timer.stop();
        }
    }


    /**
     * Each null argument marks a column to be filled from the database sequence instead of a bound
     * value. For example, create(null, "x", null) sends positions {0, 2}, and the returned triple
     * carries the new row id in its first and third slots. With no nulls, idFields stays null and
     * a plain insert runs.
     */
    public Triple<U,V,W> create( U first, V second, W third )
    {
        NanoTimer timer = ProfileStats.start("create(u,v,w)");
        try {
            // First pass only counts the nulls, so the index array below can be sized exactly.
            int size = 0;            
            if( first == null ) size++;
            if( second == null ) size++;
            if( third == null ) size++;
            
            int[] idFields = null;            
            if( size > 0 ) {
                idFields = new int[size];
                int index = 0;           
                if( first == null ) idFields[index++] = 0;
                if( second == null ) idFields[index++] = 1;
                if( third == null ) idFields[index++] = 2;
            }
            
            return table.add( new Triple<U,V,W>(first,second,third), idFields );
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error creating row:" + first + ", " + second + ", " + third, e );
            throw new StoreException( "Error creating row", e );             
        } finally {
            timer.stop();
        }
    }
    
     
    /**
     * A non-Triple returns false without touching the database. Otherwise the adapter deletes by
     * the triple's id alone, so its element values play no part.
     */
    public boolean remove( Object o )
    {        
        if( !( o instanceof Triple ) )
            return false;            

        NanoTimer timer = ProfileStats.start("remove(o)");
        try {            
            return table.remove( cast( o ) );
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error removing row:" + o, e );
            throw new StoreException( "Error removing row", e );
        } finally {
            timer.stop();
        }
    }
    
    /**
     * The id is cast to Long outside the try block, so any other type throws ClassCastException
     * rather than StoreException. Returns null when no row has that id.
     */
    public Triple<U,V,W> get(Object id)
    {
        NanoTimer timer = ProfileStats.start("get(id)");
        try {             
            return table.get( (Long)id );
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error getting row for:" + id, e );
            throw new StoreException( "Error getting row", e );
        } finally {
            timer.stop();
        }
    }    

    /**
     * Null elements act as wildcards. Only the first row of the result is returned, or null when
     * nothing matches.
     */
    public Triple<U,V,W> get( U first, V second, W third )
    {
        NanoTimer timer = ProfileStats.start("get(u,v,w)");
        
        try {
            return table.get( first, second, third );
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error getting row:" + first + ", " + second + ", " + third, e );
            throw new StoreException( "Error getting row", e );
        } finally {
            timer.stop();
        }
    }
    
    /**
     * Runs no query here; the returned view queries lazily each time it is used.
     */
    public TripleStore<U,V,W> find( U first, V second, W third )
    {
        return new FilteredStore(first,second,third);
    }
    
    /**
     * With a null oldValue the adapter inserts newValue instead of updating; the two timer names
     * keep these paths apart in the profile. Otherwise null comes back when the old row no longer
     * matches.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> oldValue, Triple<U,V,W> newValue )
    {
        NanoTimer timer;
        if( oldValue == null ) {
            timer = ProfileStats.start("replace(null,Triple)");
        } else {
            timer = ProfileStats.start("replace(Triple,Triple)");
        }
        
        try {        
            return table.replace( oldValue, newValue );
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error replacing row:" + oldValue + ", " + newValue, e );
            throw new StoreException( "Error replacing row", e );
        } finally {
            timer.stop();
        }
    }
    
    /**
     * Pattern methods used by FilteredStore; a null element means that column is not constrained.
     */
    protected Iterator<Triple<U,V,W>> iterator( U first, V second, W third )
    {
        NanoTimer timer = ProfileStats.start("iterator(u,v,w)");
        try {    
            return table.iterator( first, second, third ); 
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error retrieving results iterator:" + first + ", " + second + ", " + third, e );
            throw new StoreException( "Error retrieving results iterator", e );             
        } finally {
            timer.stop();
        }
    }

    /**
     * Same int narrowing as size() applies to large match counts.
     */
    protected int size( U first, V second, W third )
    {
        NanoTimer timer = ProfileStats.start("size(u,v,w)");
        try {
           return (int)table.size( first, second, third ); 
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error retrieving size:" + first + ", " + second + ", " + third, e );
            throw new StoreException( "Error retrieving size", e );
        } finally {
            timer.stop();
        }
    }
    
    /**
     * Returns the number of rows deleted. With all three arguments null, every row in the table is
     * deleted.
     */
    protected long clear( U first, V second, W third )
    {
        NanoTimer timer = ProfileStats.start("clear(u,v,w)");
        try {
            return table.removeAll( first, second, third ); 
        } catch( SQLException e ) {
            if( log.isDebugEnabled() )
                log.debug( "Error clearing:" + first + ", " + second + ", " + third, e );
            throw new StoreException( "Error removing matches", e );
        } finally {
            timer.stop();
        }
    }

    /**
     * Live view over the rows that match the fixed elements; each call re-queries the table, so it
     * reflects later changes.
     */
    protected class FilteredStore extends AbstractFilteredTripleStore<U,V,W>
    {
        private U first;
        private V second;
        private W third;
        
        protected FilteredStore( U first, V second, W third )
        {
            super(SqlTripleStore.this);
            if( log.isTraceEnabled() )
                log.trace( "FilteredStore(" + first + ", " + second + ", " + third + ")" );
            this.first = first;
            this.second = second;
            this.third = third;
        }
        
        /**
         * Same delete as removeAll(), but the deleted-row count is dropped.
         */
        public void clear()
        {
            SqlTripleStore.this.clear( first, second, third );
        }

        public long removeAll()
        {
            return SqlTripleStore.this.clear( first, second, third );        
        }
        
        public Iterator<Triple<U,V,W>> iterator()
        {
            return SqlTripleStore.this.iterator( first, second, third );
        }

        public int size()
        {
            return SqlTripleStore.this.size( first, second, third );
        }

        /**
         * Merges the arguments with the view's filter: an argument may fill a slot the filter
         * leaves open, but a non-null argument on a fixed slot throws, even if the values are
         * equal. With filter (a, null, null), get(null, b, null) looks up (a, b, null), while
         * get(a, null, null) throws.
         */
        public Triple<U,V,W> get( U first, V second, W third )
        {
            if( first == null ) {
                first = this.first;
            } else if( this.first != null ) {
                throw new IllegalArgumentException( "Cannot override first element filter." );
            }
            
            if( second == null ) {
                second = this.second;
            } else if( this.second != null ) {
                throw new IllegalArgumentException( "Cannot override second element filter." );
            }
            
            if( third == null ) {
                third = this.third;
            } else if( this.third != null ) {
                throw new IllegalArgumentException( "Cannot override third element filter." );
            }
        
            return SqlTripleStore.this.get( first, second, third );               
        }
        
        /**
         * Uses the same merge rule as get. The result is a new view on the outer store rather than
         * on this view, so nested finds narrow without chaining one view on another.
         */
        public TripleStore<U,V,W> find( U first, V second, W third )
        {
            if( first == null ) {
                first = this.first;
            } else if( this.first != null ) {
                throw new IllegalArgumentException( "Cannot override first element filter." );
            }
            
            if( second == null ) {
                second = this.second;
            } else if( this.second != null ) {
                throw new IllegalArgumentException( "Cannot override second element filter." );
            }
            
            if( third == null ) {
                third = this.third;
            } else if( this.third != null ) {
                throw new IllegalArgumentException( "Cannot override third element filter." );
            }
        
            return SqlTripleStore.this.find( first, second, third );
        }
   }
}
