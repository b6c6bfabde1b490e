/*
 * Lists the types a ResultItem can carry; ResultItem defaults to NONE.
 */
package com.id.idlogik.app;

public enum ResultItemType {
    NONE, ARRAY, OBJECT, STRING, NUMBER, BOOLEAN
}
