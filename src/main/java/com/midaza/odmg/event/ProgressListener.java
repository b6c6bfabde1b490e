package com.midaza.odmg.event;

import java.util.EventListener;

/**
 * One method per step of a long operation; throwing ProgressCancel cancels it.
 */
public interface ProgressListener extends EventListener {

    public void starting(ProgressEvent e);

    public void progress(ProgressEvent e);

    public void finished(ProgressEvent e);

    public void information(ProgressEvent e);
}
