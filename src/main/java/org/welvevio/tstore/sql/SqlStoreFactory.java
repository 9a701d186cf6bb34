package org.welvevio.tstore.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.welvevio.tstore.StoreException;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.TripleStoreFactory;

/**
 *  Hands out SqlTripleStores on one connection.  The table is the store name lower-cased,
 *  as PostgreSQL and H2 (with DATABASE_TO_LOWER=TRUE) keep table names in their metadata,
 *  so a graph named "testGraph" uses the tables "testgraph_edges" and "testgraph_props".
 *
 */
public class SqlStoreFactory implements TripleStoreFactory {

    private Connection conn;

    public SqlStoreFactory( Connection conn ) {
        this.conn = conn;
    }

    public <U,V,W> TripleStore<U,V,W> createStore( String name, Class<U> firstType,
                                                  Class<V> secondType, Class<W> thirdType ) {
        try {
            return SqlTripleStore.create(name.toLowerCase(), firstType, secondType, thirdType, conn);
        } catch( SQLException e ) {
            throw new StoreException( "Error creating store:" + name, e );
        }
    }
}
