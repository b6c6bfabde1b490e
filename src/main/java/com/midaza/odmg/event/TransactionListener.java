package com.midaza.odmg.event;

import java.util.EventListener;

/**
 * Told of each step of the transactions of a database. begin, verify and rollback may refuse the
 * step by throwing.
 */
public interface TransactionListener extends EventListener {

    public void begin(TransactionEvent e) throws Exception;

    public void begun(TransactionEvent e);

    public void verify(TransactionEvent e) throws Exception;

    public void committed(TransactionEvent e);

    public void commitFailed(TransactionEvent e);

    public void checkpointed(TransactionEvent e);

    public void checkpointFailed(TransactionEvent e);

    public void rolledBack(TransactionEvent e);

    public void rollback(TransactionEvent e) throws Exception;
}
