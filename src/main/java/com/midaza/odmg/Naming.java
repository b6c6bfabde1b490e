package com.midaza.odmg;

import java.util.Iterator;

import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;

/**
 * Names of persistent objects, served by a database and by each of its transactions.
 */
public interface Naming {

    public void bind(Object object, String name) throws ObjectNameNotUniqueException;

    public Object lookup(String name) throws ObjectNameNotFoundException;

    public void unbind(String name) throws ObjectNameNotFoundException;

    public Iterator getObjectNames();
}
