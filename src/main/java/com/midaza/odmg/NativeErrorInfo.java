package com.midaza.odmg;

import java.io.Serializable;

/**
 * Provides error info from the database. Only obtained on demand via
 * the ODMG exceptions that carry an engine error.
 *
 * @keep-all
 */
public final class NativeErrorInfo implements Serializable {

    private int error;
    private String status;
    private String desc;
    /**
     * Package-private so that the constructor of a later entry can append itself to this one.
     */
    NativeErrorInfo next;

    /**
     * Construct an instance of NativeErrorInfo.
     * @param error C "error" field.
     * @param status C "status" field.
     * @param desc C "errinfo" field.
     * @param next Previous entry, which gets linked to this one.
     */
    public NativeErrorInfo(int error, String status, String desc,
                    NativeErrorInfo next) {
        this.error = error;
        this.status = status;
        this.desc = desc;
        // Links backwards: the argument gets this instance as its successor. Building A and then
        // B(..., A) gives A.getNext() == B. Any successor A already had is replaced. This
        // instance's own next stays null until a later entry links to it.
        if (next != null) next.next = this;
    }

    /**
     * Get the native error code (V_SERVER_NO_ACCESS,
     * V_SERVER_NO_SUCH_OBJECT, etc).
     * @return The native error code.
     */
    public int getError() {
        return error;
    }

    /**
     * Get the database specific error string.
     * @return The error string.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get some additional error info.
     * @return Some error info.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * If there is more than one native error, then this
     * links to the next error info.
     * @return The next entry
     * @return null if this is the last one.
     */
    public NativeErrorInfo getNext() {
        return next;
    }

    /**
     * Recurses along the whole chain. For example, two entries with errors 1 and 2 print as "(1)
     * a, (2) b".
     */
    public String toString() {
        return next != null
            ? "(" + error + ") " + desc + ", " + next
            : "(" + error + ") " + desc;
    }
}
