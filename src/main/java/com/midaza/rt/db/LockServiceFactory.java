/*
 * Initialized with a context, scope and persistence-manager factory, then creates a LockService
 * for a given LocalTransaction on request.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

public interface LockServiceFactory extends BoundToDatabase
{
    public void initialize(Context ctx, Scope acquisitionRef,
            LocalPersManagerFactory dbRef);

    public LockService createLockService(LocalTransaction txnRef);

    public void setCacheRevocation(Object iterator);
}
