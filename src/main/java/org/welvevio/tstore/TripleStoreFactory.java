package org.welvevio.tstore;

/**
 *  A generic interface for something that can provide unique TripleStore
 *  instances on demand.  The reference to this would be passed in to
 *  various objects and methods and is left as an runtime detail.
 *  
 *
 */
public interface TripleStoreFactory {

    /**
     *  Returns a TripleStore given the requested specification.  The order
     *  and structure of the triple store will match the specified keys.  The
     *  orignal purpose of this was to provide a connection to an SQL triple
     *  store but it should be applicable to all types.
     */
    public <U,V,W> TripleStore<U,V,W> createStore( String name, Class<U> firstType,
                                                  Class<V> secondType, Class<W> thirdType );

}
