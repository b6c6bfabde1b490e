/*
 * Object id in serialized data; SerializedPersistentInputStream resolves it back to an object.
 */
package com.midaza.rt.db;

import java.io.Serializable;

public final class SerializedObjectId extends LookupObjectId implements Serializable {
    SerializedObjectId(Identifiable identifiable) {
        super(identifiable);
    }
}
