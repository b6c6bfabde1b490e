/*
 * Saved state that can be restored or dropped, tied to transaction sections.
 */
package com.midaza.rt.db;

public interface Restorable {
    Restorable restore();

    Restorable forget();

    TransactionSection getTxnSection();

    boolean hasPredecessorFor(TransactionSection section);

    void adopt(TransactionSection section);
}
