/*
 * ObjectInputStream that turns serialized object ids back into persistent objects. Object
 * replacement is enabled in the constructor, so resolveObject sees each object read and swaps a
 * SerializedObjectId for the object retrieved by pm, or for null when the id is null.
 */
package com.midaza.rt.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

// Class that extends an ObjectInputStream for handling persistence
public class SerializedPersistentInputStream extends ObjectInputStream {
    LocalPersistenceManager pm;

    public SerializedPersistentInputStream(InputStream stream, LocalPersistenceManager pm) throws IOException {
        super(stream);

        try {
            // If enabling replacement is denied, the exception is printed and construction fails.
            this.enableResolveObject(true);
        } catch (SecurityException e) {
            System.err.println(e);
            throw new RuntimeException("SerializedPersistentInputStream constructor: cannot set resolve object");
        }

        this.pm = pm;
    }

    protected Object resolveObject(Object object) throws IOException {
        if (object instanceof SerializedObjectId) {
            return ((LookupObjectId) object).isNull() ? null : this.pm.retrieve((Identifiable) object);
        } else {
            return object;
        }
    }
}
