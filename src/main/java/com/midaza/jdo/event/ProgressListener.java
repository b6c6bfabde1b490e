/*
 * One callback per ProgressEvent type: starting, percentage progress, finished, and information
 * messages.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface ProgressListener
    extends EventListener
{
    public void starting(ProgressEvent e);
    public void progress(ProgressEvent e);
    public void finished(ProgressEvent e);
    public void information(ProgressEvent e);
}
