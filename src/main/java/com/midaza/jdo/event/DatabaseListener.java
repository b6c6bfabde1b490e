/*
 * Callbacks for opening and closing a database and for creating and destroying a
 * PersistenceManager, each split into a pre step and a post step. Only the pre methods declare
 * checked exceptions (OpenVetoException or CloseVetoException); the post methods declare none.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface DatabaseListener
    extends EventListener
{
    public void preOpen(DatabaseEvent e)
        throws OpenVetoException;

    public void postOpen(DatabaseEvent e);

    public void preClose(DatabaseEvent e)
        throws CloseVetoException;

    public void postClose(DatabaseEvent e);

    public void preCreate(PersistenceManagerEvent e)
        throws OpenVetoException;

    public void postCreate(PersistenceManagerEvent e);

    public void preDestroy(PersistenceManagerEvent e)
        throws CloseVetoException;

    public void postDestroy(PersistenceManagerEvent e);
}
