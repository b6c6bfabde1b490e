package com.midaza.odmg;

/**
 * Thrown by the checks of {@link Constraints} to refuse a write or a delete; the reason is the
 * real cause.
 */
public class ConstraintViolation extends Exception {

    private Throwable reason;

    public ConstraintViolation(Throwable reason) {
        this.reason = reason;
    }

    public Throwable getReason() {
        return reason;
    }
}
