package com.midaza.odmg;

import com.midaza.odmg.event.ProgressEvent;
import com.midaza.odmg.event.ProgressListener;

import javax.jdo.PersistenceManager;

/**
 * Hands the progress events of the runtime to an ODMG progress listener. The persistence manager
 * is that of the transaction the listener was added to, null for a database-wide listener.
 */
class DBProgressListener implements com.midaza.jdo.event.ProgressListener {

    private final ProgressListener odmgListener;
    private final PersistenceManager pm;

    DBProgressListener(ProgressListener odmgListener) {
        this(odmgListener, null);
    }

    DBProgressListener(ProgressListener odmgListener, PersistenceManager pm) {
        this.odmgListener = odmgListener;
        this.pm = pm;
    }

    PersistenceManager getPm() {
        return pm;
    }

    public void starting(com.midaza.jdo.event.ProgressEvent e) {
        odmgListener.starting(new ProgressEvent(e));
    }

    public void progress(com.midaza.jdo.event.ProgressEvent e) {
        odmgListener.progress(new ProgressEvent(e));
    }

    public void finished(com.midaza.jdo.event.ProgressEvent e) {
        odmgListener.finished(new ProgressEvent(e));
    }

    public void information(com.midaza.jdo.event.ProgressEvent e) {
        odmgListener.information(new ProgressEvent(e));
    }
}
