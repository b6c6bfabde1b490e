package com.midaza.odmg;

/**
 * Implemented by persistent classes that check themselves: postRead runs after the object is
 * read, preWrite before it is stored and preDelete before it is deleted.
 */
public interface Constraints {

    public void postRead();

    public void preWrite() throws ConstraintViolation;

    public void preDelete() throws ConstraintViolation;
}
