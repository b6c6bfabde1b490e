/*
 * Registers and unregisters listeners for the progress of long operations.
 */
package com.midaza.odmg.event;

public interface ProgressEventSupport {

    public void addProgressListener(ProgressListener l);

    public void removeProgressListener(ProgressListener l);
}
