package com.midaza.rt.db;

import java.util.Properties;

/**
 *  Handles fetching and storing persistent data for reading and
 *  writing to and from the database.
 */

public interface DatabaseCache {


    /**
     * Is desired object present within this cache?
     */
    boolean isCached( LocalStateManager lsm );

    /**
     * Is desired object present within this cache?
     */
    Referencable _isCached(Identifiable r);

    /**
     * Try to fetch desired object from cache.
     */
    boolean tryRead(LocalStateManager lsm);

    /**
     * Store desired object into cache.
     */
    void write(LocalStateManager lsm);

    /**
     * Remove desired object from cache.
     */
    void delete(LocalStateManager lsm);

    /**
     * Pass some implementation-specific configuration info
     */
    void configure( Properties p );


}
