package com.midaza.rt.util.mt;

/** 
 * A reentrant mutex that allow either only one writer or multiple readers. 
 */
public interface RWMutex {

    /** Acquires the exclusive lock for writing */
    public abstract void beginWrite();

    /** Frees the exclusive write lock */
    public abstract void endWrite();

    /** Acquires the shared lock for reading */
    public abstract void beginRead();

    /** Frees the shared read lock */
    public abstract void endRead();

}
