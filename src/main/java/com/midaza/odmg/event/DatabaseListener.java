package com.midaza.odmg.event;

import java.util.EventListener;

/**
 * Told before and after a database is opened or closed.
 */
public interface DatabaseListener extends EventListener {

    public void preOpen(DatabaseEvent e);

    public void postOpen(DatabaseEvent e);

    public void preClose(DatabaseEvent e);

    public void postClose(DatabaseEvent e);
}
