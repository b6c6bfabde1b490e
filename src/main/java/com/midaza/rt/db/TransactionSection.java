/*
 * Models nested transaction sections as a chain, each linked to its enclosing section, with a
 * depth level that starts at 1 for the outermost. Status starts as ONGOING, since a short field
 * defaults to 0. finish moves it to COMMITTED or ABORTED. A static counter numbers every section
 * for debugging.
 */
package com.midaza.rt.db;

public class TransactionSection {

    private short status;
    private TransactionSection myEnclosing;
    private int level;
    private int myDebugNumber;
    private static int globalDebugNumber;
    static final short ONGOING = 0;
    static final short COMMITTED = 1;
    static final short ABORTED = 2;

    public TransactionSection() {
        super();
        this.level = 1;
        myDebugNumber = globalDebugNumber++;
    }
    
    /**
     * The enclosing section must be non-null, since its level is read here.
     */
    public TransactionSection(TransactionSection myEnclosing) {
        this.myEnclosing = myEnclosing;
        this.level = myEnclosing.getLevel() + 1;
        myDebugNumber = globalDebugNumber++;
    }

    /*
     * Get the containing section
     */
    public final TransactionSection getPrevious() {
        return myEnclosing;
    }

    public final short getStatus() {
        return status;
    }
    
    public final boolean isOngoing() {
        return getStatus() == ONGOING;
    }

    public final void finish(boolean committed) {
        setStatus(committed ? COMMITTED : ABORTED);
    }
    
    private final void setStatus(short newStatus) {
        this.status = newStatus;
    }
    
    public final int getLevel() {
        return level;
    }

    /*
     * Produce a debugging dump of the section history.
     */
    public String getDump() {
        // Walks out through the enclosing chain. For example, committed section 5 inside ongoing
        // section 3 dumps as "5(1)-3(0)".
        return Integer.toString(myDebugNumber) + "(" + Short.toString(getStatus()) + ")" + (myEnclosing == null ? "" : "-" + myEnclosing.getDump());
    }
}
