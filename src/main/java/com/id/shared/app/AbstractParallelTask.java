package com.id.shared.app;

import com.midaza.odmg.Database;
import com.midaza.odmg.Transaction;

import java.util.Properties;

/**
 * Basisklasse für parallele Abläufe.<br>
 * Regelt den Umgang mit Transaktionen und Datenbanken und sichert
 * dieselben nach außen gegen Aufrufe aus anderen Threads ab.<br>
 * <b>Unterklassen müssen</b> lediglich die abstrakte Methode <code>doIt</code>
 * überschreiben.
 */
public abstract class AbstractParallelTask {
    /**
     * Transaktion, die zum Zeitpunkt des Starts des Tasks
     * bestand
     */
    private Transaction oldTxn = null;
    /**
     * Transaktion für diesen Task
     */
    private Transaction taskTxn = null;
    /**
     * Zu verwendende Datenbank
     */
    private Database db = null;
    /**
     * Verwendete Eigenschaften der Transaktion
     */
    private Properties props = null;

    /**
     * Einstellen der für den Task zu verwendenden Datenbank.
     * @param _db Datenbank, auf der der Task ausgeführt werden soll
     */
    final protected void setDatabase(Database _db) {
        // The database can only be changed before execute() has started the task transaction,
        // because that transaction is bound to the database chosen in begin().
        if (taskTxn != null)
            throw new RuntimeException("Transaction already running");
        db = _db;
    }

    /**
     * Abfrage der für den Task verwendeten Datenbank.
     * @return benutzte Datenbank
     */
    final protected Database getDatabase() {
    	return db;
    }
    
    /**
     * Einstellen von Eigenschaften für die Transaktion innerhalb des
     * Tasks
     * @param _props Eigenschaften
     */
    final protected void setTransactionProperties(Properties _props) {
        // The properties are applied only in begin(), so a change made while the transaction runs
        // would have no effect. That is why it is rejected here.
        if (taskTxn != null)
            throw new RuntimeException("Transaction already running");
        props = _props;
    }
    
    /**
     * Zugriff auf die aktuelle Transaktion
     * @return die aktuelle Transaktion
     */
    final protected Transaction getTransaction() {
        return taskTxn;
    }
    
    /**
     * Begin einer neuen Transaktion. Unterbricht ggf. die bereits
     * bestehende.
     */
    private void begin() {
        // If no database was set, the task runs on the database of the transaction that is current
        // on the calling thread.
        oldTxn = DatabaseHolder.currentTransaction();
        if ((db == null) && (oldTxn != null)) {
            db = oldTxn.getDatabase();
        }
        if (db == null)
            throw new RuntimeException("No Transaction running and no DB set");
        // The outer transaction is detached from this thread before the task transaction begins.
        // joinOldTransaction() attaches it again afterwards.
        if (oldTxn != null)
            oldTxn.leave();
        boolean started = false;
        try {
            taskTxn = new Transaction(db);
            if (props != null)
                taskTxn.setProperties(props);
            taskTxn.begin();
            started = true;
        } finally {
            if (!started) {
                taskTxn = null;
                joinOldTransaction();
            }
        }
    }
    
    /**
     * Wieder zusammenführen der Transaktionen.
     */
    private void joinOldTransaction() {
        // oldTxn is cleared so that the outer transaction is joined at most once per run.
        if (oldTxn != null) {
            oldTxn.join();        
            oldTxn = null;
        }
    }

    /**
     * Abbruch der eigenen Transaktion
     */
    private void abort() {
        if (taskTxn == null)
            throw new RuntimeException("no running transaction available for this task");
        try {
            taskTxn.abort();
        } finally {
            // The field is cleared even if abort() or commit() throws. The finally block in
            // execute() then does not abort a second time.
            taskTxn = null;
            joinOldTransaction();
        }
    }

    /**
     * Abschluss der eigenen Transaktion
     */
    private void commit() {
        if (taskTxn == null)
            throw new RuntimeException("no running transaction available for this task");
        try {
            taskTxn.commit();
        } finally {
            taskTxn = null;
            joinOldTransaction();
        }
    }
    
    /**
     * Tatsächliche Ausführung des Tasks auf einer neuen Transaktion
     */
    final public boolean execute() {
        // begin() is outside the try, so a failed begin() is not followed by an abort().
        begin();
        try {
            // true commits the task transaction and false aborts it. In both cases the outer
            // transaction is joined again afterwards.
            if (doIt()) {
                commit();
                return true;
            } else {
                abort();
                return false;
            }
        } finally {
            //Nur wenn etwas schiefgeht
            if (taskTxn != null)
                abort();
        }
    }

    /**
     * Abstrakte Methode <code>doIt</code>, die von den abgeleiteten Klassen
     * zu implementieren ist
     */
	protected abstract boolean doIt();
}
