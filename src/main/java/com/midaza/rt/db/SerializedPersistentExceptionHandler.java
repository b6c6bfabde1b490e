/*
 * Callbacks that supply a result when deserializing the object with a given id fails.
 */
package com.midaza.rt.db;

import java.io.InvalidClassException;

public interface SerializedPersistentExceptionHandler {
    Object handleInvalidClassException(int id, InvalidClassException exception);

    Object handleClassNotFoundException(int id, ClassNotFoundException exception);
}
