/*
 * Fixes the public entry points for naming persistent objects, while subclasses supply the storage
 * through the underscore hooks and the persistence manager.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;

import javax.jdo.spi.PersistenceCapable;

public abstract class NameManager {

    /**
     * Converts o with cast2persistent first. A null name only makes the object persistent without
     * binding a name, and any other name is handed to the subclass.
     */
    public final void bind(Object o, String name) {
        PersistenceCapable pc = getPersistenceManager().cast2persistent(o);
        if (name == null) {
            getPersistenceManager().makePersistent(pc);
        } else {
            _bind(pc, name);
        }
    }

    public final Object lookup(String name) {
        return _lookup(name);
    }
    public final void unbind(String name)  {
        _unbind(name);
    }
    protected abstract Object _lookup(String name);
    protected abstract void _bind(PersistenceCapable pc, String name);
    protected abstract void _unbind(String name);
    protected abstract LocalPersistenceManager getPersistenceManager();

}
