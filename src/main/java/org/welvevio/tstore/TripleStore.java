package org.welvevio.tstore;

import java.util.Collection;

/**
 *  An interface adding some useful methods to the <clode>Collection</code>
 *  interface for cases where it is desirable to declare a collection of triples.
 *
 *
 */
public interface TripleStore<U,V,W> extends Collection<Triple<U,V,W>> {

    /**
     *  Just a unique name so that when the store is asked for it can be
     *  reconstructed or found.
     */
    public String getName();

    /**
     *  Closes the underlying file, connection, etc.. if necessary.
     */
    public void close();

    /**
     *  Clears out the entire store.  Implementations may not support this.
     */
    public long removeAll();

    /**
     *  Given a key that represents the identity of a triple, the one
     *  with that identity will be returned if it is contained.  Passed in
     *  triple keys always represent detached parts so if the store wants to 
     *  track advanced relational infomation then is needs to do it itself.
     *  null is returned if no such triple is in the store.
     */    
    public Triple<U,V,W> get( Object key );

    /**
     *  Returns a fully-detached triple matching the specified first-key,
     *  second-key, and third-key.  Null is returned for any key value that
     *  is passed in as null.
     */
    public Triple<U,V,W> get( U u, V v, W w );

    /**
     *  Returns a view that contains all of the triples that match the
     *  specified search.  Null is returned for any key value that is
     *  passed in as null.
     */
    public TripleStore<U,V,W> find( U u, V v, W w );

    /**
     *  Replaces the contents of a fully completed triple (all of the keys are
     *  populated) with a different one.  If <code>existing</code> is in the store
     *  then it will be removed and <code>updated</code> added.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> existing, Triple<U,V,W> updated );

    /**
     *  Modifies an existing triple by replacing one or more of the keys.
     *  Any key that is non-null will be replaced in the existing triple.
     *  Returns <code>existing</code> if it not in the store, or the updated triple
     *  if it is.
     */
    public Triple<U,V,W> replace( Triple<U,V,W> existing, U u, V v, W w );
    
    /**
     *  Creates a detached triple with the specified keys or modifies an
     *  existing triple with the specified keys.
     */
    public Triple<U,V,W> add( U u, V v, W w );

    /**
     *  Returns a triple from the store if it exists or creates a new
     *  detached one otherwise.
     */    
    public Triple<U,V,W> create( U u, V v, W w );
    
}
