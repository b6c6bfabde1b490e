/*
 * One callback per kind of TransactionEvent. begin, verify and rollback declare Exception and may
 * throw any checked exception, while the other six declare none.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface TransactionListener
    extends EventListener
{
    public void begin(TransactionEvent e)
        throws Exception;

    public void begun(TransactionEvent e);

    public void verify(TransactionEvent e)
        throws Exception;

    public void committed(TransactionEvent e);

    public void commitFailed(TransactionEvent e);

    public void checkpointed(TransactionEvent e);

    public void checkpointFailed(TransactionEvent e);

    public void rolledBack(TransactionEvent e);

    public void rollback(TransactionEvent e)
        throws Exception;
}
