/*
 * Callbacks for each PersistentObjectEvent step. preRead, preWrite and preDelete declare
 * ReadVetoException, WriteVetoException and DeleteVetoException, while preModify, the activation
 * methods and the post methods declare no checked exception.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface PersistentObjectListener
    extends EventListener
{
    public void activated(PersistentObjectEvent e);
    public void deactivated(PersistentObjectEvent e);
    public void preRead(PersistentObjectEvent e)
        throws ReadVetoException;
    public void postRead(PersistentObjectEvent e);
    public void preModify(PersistentObjectEvent e);
    public void preWrite(PersistentObjectEvent e)
        throws WriteVetoException;
    public void postWrite(PersistentObjectEvent e);
    public void preDelete(PersistentObjectEvent e)
        throws DeleteVetoException;
    public void postDelete(PersistentObjectEvent e);
}
