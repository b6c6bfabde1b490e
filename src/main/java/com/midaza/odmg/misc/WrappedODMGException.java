/*
 * Carries a checked ODMG exception where only unchecked exceptions may be thrown; it keeps the
 * original for retrieval and folds its details into the message through ExceptionUtilities.
 */
package com.midaza.odmg.misc;

import com.midaza.rt.util.misc.ExceptionUtilities;

public class WrappedODMGException extends RuntimeException {
    private org.odmg.ODMGException wrappedException;

    public WrappedODMGException(org.odmg.ODMGException wrappedException) {
        super("Wrapped ODMG exception");

        this.wrappedException = wrappedException;
    }

    /**
     * @return detail message as a string
     * @see Throwable#getMessage
     */
    public String getMessage() {
        return ExceptionUtilities.getExtendedMessage(super.getMessage(), wrappedException, true);
    }

    public org.odmg.ODMGException getWrappedException() {
        return wrappedException;
    }
}
