package org.welvevio.tstore.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.progeeks.util.log.Log;

/**
 *  Provides helper methods for implementers of an SqlSession.
 *  Handles preparation and retrieval of statements for reused
 *  based on the assumption that their Connection does not change.
 *  In other words, if caching/reuse is not desired, all of these
 *  methods can be bypased.
 *  
 *
 */
public abstract class AbstractSession implements SqlSession {

    static Log log = Log.getLog();

    /**
     * Read once when the class loads, from the fgraph.sql.fetchSize system property. It defaults
     * to 1000.
     */
    private static final int DEFAULT_FETCH_SIZE = Integer.getInteger("fgraph.sql.fetchSize", 1000);

    /**
     * Keyed by SQL plus fetch size for prepared statements, and by the bare SQL for callables.
     */
    private Map<String, SqlCall> statements = new HashMap<String, SqlCall>();

    protected AbstractSession() {
    }

    public abstract Connection getConnection();

    public String getDatabaseProductName() throws SQLException {
        return getConnection().getMetaData().getDatabaseProductName();
    }

    /**
     *  Returns the statement for the specified call if it is cached and
     *  still valid for the current connection.  If the returned call
     *  is then marked as being used by someone then it is returned.
     */
    protected <T extends PreparedStatement> PreparedStatementCall<T> getCall( String sql ) throws SQLException {
        // Returns null when the entry is missing, belongs to another connection, or is already in
        // use. The caller then prepares a fresh statement.
        PreparedStatementCall<T> result = (PreparedStatementCall<T>)statements.get(sql);
        if( result == null || result.statement().getConnection() != getConnection() )
            return null;
        if( !result.markInUse() ) {
            // Already in use by someone else in which case it might
            // be wise to clear the cache and start over.
            log.warn("Cached result could not be reused:" + result);
            return null;
        }
        return result;
    }

    public SqlCall<PreparedStatement> prepareStatement( String sql, boolean cache ) throws SQLException {
        return prepareStatement(sql, DEFAULT_FETCH_SIZE, cache);
    }

    public SqlCall<PreparedStatement> prepareStatement( String sql, int fetchSize, boolean cache ) throws SQLException {
    
        // Adding the fetch size to the key keeps one SQL text with two fetch sizes as separate
        // entries. For example, "SELECT x:1000" and "SELECT x:50".
        String key = sql + ":" + fetchSize;
        PreparedStatementCall<PreparedStatement> result = getCall(key);
        if( result == null ) {
            if( log.isDebugEnabled() )
                log.debug("Creating statement for:" + sql);
            // An entry still in use or on another connection keeps its place, so that
            // clearCachedStatements closes it; the fresh statement is then closed on release.
            cache = cache && !statements.containsKey(key);
            result = wrap(sql, getConnection().prepareStatement(sql), cache);
            result.statement().setFetchSize(fetchSize);
            // Only newly created statements are stored. A cached entry is still reused when cache
            // is false.
            if( cache )
                statements.put(key, result);
        } else {            
            // A reused statement is cleared so values bound by the previous user do not carry
            // over.
            result.statement().clearParameters();
        }
        return result;
    }

    public SqlCall<CallableStatement> prepareCall( String sql, boolean cache ) throws SQLException {
        PreparedStatementCall<CallableStatement> result = getCall(sql);
        if( result == null || result.statement().getConnection() != getConnection() ) {
            if( log.isDebugEnabled() )
                log.debug("Creating callable for:" + sql);
            cache = cache && !statements.containsKey(sql);
            result = wrap(sql, getConnection().prepareCall(sql), cache);
            result.statement().setFetchSize(DEFAULT_FETCH_SIZE);
            if( cache )
                statements.put(sql, result);
        } else {            
            result.statement().clearParameters();
        }
        return result;
    }

    /**
     * Closes every cached statement, including any still marked in use, then empties the cache.
     */
    protected void clearCachedStatements() throws SQLException {        
        for( Map.Entry<String, SqlCall> e : statements.entrySet() ) {
            if( log.isDebugEnabled() )
                log.debug("Cleaning up statement for:" + e.getKey());
            ((PreparedStatementCall)e.getValue()).close();
        }
        statements.clear();        
    }

    public void dispose() throws SQLException {
        clearCachedStatements();
    }
        
    protected <T extends PreparedStatement> PreparedStatementCall<T> wrap( String sql, T statement, 
                                                                           boolean cache ) {
        return new PreparedStatementCall<T>(sql, statement, cache);
    }
    
    protected class PreparedStatementCall<T extends PreparedStatement> implements SqlCall<T> {
        private String sql;
        private T statement;
        private boolean cached;
        private AtomicBoolean inUse = new AtomicBoolean(false);

        /**
         * Created already marked in use, so the caller owns it until release().
         */
        protected PreparedStatementCall( String sql, T statement, boolean cached ) {
            this.sql = sql;
            this.statement = statement;
            this.cached = cached;
            markInUse();
        }

        public T statement() {
            return statement;
        }        

        protected synchronized boolean markInUse() {
            // Succeeds only when the call was free, so just one user at a time holds a cached
            // statement.
            return inUse.compareAndSet(false, true);
        }

        /**
         * Frees the call for reuse. A statement that is not cached is closed here and cannot be
         * used again.
         */
        public void release() throws SQLException {
             // No reason for synchronizing this
             inUse.set(false);
             if( !cached ) {
                 close();
             } else {
                 // Clearing the parameters is a nice c-style 
                 // cleanliness nicety... not sure if it really 
                 // matters.              
                 statement.clearParameters();
             } 
        }
        
        protected void close() throws SQLException {
            statement.close();
        }
        
        @Override
        public String toString() {
            return "SqlCall[" + sql + "]";
        }
    }    
}
