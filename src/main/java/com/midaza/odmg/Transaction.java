package com.midaza.odmg;

import com.midaza.jdo.Events;
import com.midaza.jdo.Locks;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.jdo.Transactions;
import com.midaza.odmg.event.TransactionEvent;
import com.midaza.odmg.event.TransactionListener;
import com.midaza.odmg.misc.ThreadManager;
import com.midaza.odmg.misc.WrappedODMGException;
import com.midaza.rt.util.event.Broadcaster;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.jdo.PersistenceManager;

import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;
import org.odmg.TransactionNotInProgressException;

/**
 * A transaction of a database, on a JDO transaction of the runtime.
 * <P>
 * A new transaction is bound to the thread that creates it; begin and join bind it to another
 * thread and leave unbinds it. <code>Transaction.current()</code> is the transaction of the
 * calling thread.
 * begin on an open transaction starts a nested one, and commit or abort ends the innermost level.
 */
public class Transaction implements org.odmg.Transaction, Naming {

    private final Database db;
    private final javax.jdo.Transaction imp;
    /**
     * The threads this transaction is bound to; guarded by its own lock.
     */
    private final HashSet threads = new HashSet();
    /**
     * The forwarder registered on each persistence manager; guarded by its own lock.
     */
    private static final Map forwarders = new WeakHashMap();

    /**
     * A transaction of the open database.
     */
    public Transaction() {
        this(Database.currentNotNull());
    }

    public Transaction(Database db) {
        this(db, null);
    }

    /**
     * The transaction runs on the persistence manager of the object manager.
     */
    public Transaction(ObjectManager om) {
        this(om.getDatabase(), om);
    }

    private Transaction(Database db, ObjectManager om) {
        this.db = db;
        imp = db.createTransaction(om);
        join();
    }

    /**
     * The transaction of the calling thread in the open database, or null.
     */
    public static Transaction current() {
        Database db = Database.current();
        return db == null ? null : db.getTransaction();
    }

    /**
     * Binds the calling thread to this transaction. Transactions of the thread that are no longer
     * open are unbound from it; open ones stay, so a thread may run several.
     */
    public void join() {
        Thread t = Thread.currentThread();
        ThreadManager m = db.currentThreadManager();
        synchronized (m) {
            for (Iterator i = m.getTransactions(); i.hasNext();) {
                Transaction other = (Transaction) i.next();
                if (other != this && !other.isOpen()) {
                    i.remove();
                    synchronized (other.threads) {
                        other.threads.remove(t);
                    }
                }
            }
            m.addTransaction(this);
        }
        synchronized (threads) {
            threads.add(t);
        }
        db.removeDeregisteredTransaction(this);
    }

    /**
     * Unbinds the calling thread. A transaction bound to no thread is still reported by
     * Database.getTransactions while it is open.
     */
    public void leave() {
        Thread t = Thread.currentThread();
        ThreadManager m = db.getCurrentThreadManagerOrNull();
        if (m != null) {
            m.removeTransaction(this);
        }
        db.removeThreadManager(t);
        synchronized (threads) {
            threads.remove(t);
            if (!threads.isEmpty()) {
                return;
            }
        }
        db.addDeregisteredTransaction(this);
    }

    public Thread[] getThreads() {
        synchronized (threads) {
            return (Thread[]) threads.toArray(new Thread[threads.size()]);
        }
    }

    public void begin() {
        db.assertOpen();
        if (db.txnBroadcaster.hasListener()) {
            PersistenceManager pm = getPersistenceManager();
            synchronized (forwarders) {
                WeakReference ref = (WeakReference) forwarders.get(pm);
                EventForwarder f = ref == null ? null : (EventForwarder) ref.get();
                if (f == null) {
                    f = new EventForwarder();
                    Events.addTransactionListener(pm, f);
                    forwarders.put(pm, new WeakReference(f));
                }
                f.owner = this;
            }
        }
        imp.begin();
        if (!Arrays.asList(getThreads()).contains(Thread.currentThread())) {
            join();
        }
    }

    public boolean isOpen() {
        return imp.isActive();
    }

    /**
     * The nesting level: 0 when the transaction is not open, 1 for the outermost level.
     */
    public int getLevel() {
        return Transactions.getLevel(imp);
    }

    public void commit() {
        imp.commit();
    }

    public void abort() {
        imp.rollback();
    }

    /**
     * Writes the changes to the database and keeps the transaction open.
     */
    public void checkpoint() {
        Transactions.checkpoint(imp);
    }

    /**
     * @param mode READ, UPGRADE or WRITE
     */
    public void lock(Object obj, int mode) {
        assertOpen();
        Locks.lock(getPersistenceManager(), obj, mode);
    }

    /**
     * Like lock, but answers false where lock throws LockNotGrantedException.
     */
    public boolean tryLock(Object obj, int mode) {
        assertOpen();
        return Locks.tryLock(getPersistenceManager(), obj, mode);
    }

    void assertOpen() {
        if (!isOpen()) {
            TransactionNotInProgressException exc = new TransactionNotInProgressException(toString() + " is not open");
            EventServices._pt_notifyRuntimeException(exc);
            throw exc;
        }
    }

    /**
     * Makes the object persistent and, unless the name is null, binds the name to it.
     */
    public void bind(Object object, String name) throws ObjectNameNotUniqueException {
        try {
            PersistenceManagers.makePersistent(getPersistenceManager(), object, name);
        } catch (WrappedODMGException ex) {
            if (ex.getWrappedException() instanceof ObjectNameNotUniqueException) {
                throw (ObjectNameNotUniqueException) ex.getWrappedException();
            }
            throw ex;
        }
    }

    public Object lookup(String name) throws ObjectNameNotFoundException {
        try {
            return PersistenceManagers.findObject(getPersistenceManager(), name);
        } catch (WrappedODMGException ex) {
            throw notFound(ex);
        }
    }

    public void unbind(String name) throws ObjectNameNotFoundException {
        try {
            PersistenceManagers.deletePersistentName(getPersistenceManager(), name);
        } catch (WrappedODMGException ex) {
            throw notFound(ex);
        }
    }

    private static ObjectNameNotFoundException notFound(WrappedODMGException ex) {
        if (ex.getWrappedException() instanceof ObjectNameNotFoundException) {
            return (ObjectNameNotFoundException) ex.getWrappedException();
        }
        throw ex;
    }

    public Iterator getObjectNames() {
        return PersistenceManagers.getObjectNames(getPersistenceManager());
    }

    public Iterator getModifiedObjects() {
        return Transactions.getModifiedObjects(imp);
    }

    public Iterator getDeletedObjects() {
        return Transactions.getDeletedObjects(imp);
    }

    public Iterator getInsertedObjects() {
        return Transactions.getNewObjects(imp);
    }

    public String getName() {
        return Transactions.getName(imp);
    }

    public void setName(String name) {
        Transactions.setName(imp, name);
    }

    public long getId() {
        return Transactions.getId(imp);
    }

    public Properties getProperties() {
        return Transactions.getProperties(imp);
    }

    /**
     * The properties take effect when the transaction begins.
     */
    public void setProperties(Properties props) {
        Transactions.setProperties(imp, props);
    }

    public Database getDatabase() {
        return db;
    }

    public javax.jdo.Transaction getImplementation() {
        return imp;
    }

    public PersistenceManager getPersistenceManager() {
        return imp.getPersistenceManager();
    }

    public String toString() {
        return "transaction " + getName() + " of " + db;
    }

    /**
     * Hands each step that the runtime reports for this transaction's persistence manager to the
     * transaction listeners of the database, with the transaction that last began on it as source.
     */
    private final class EventForwarder implements com.midaza.jdo.event.TransactionListener {

        private volatile Transaction owner = Transaction.this;

        private void forward(String method, com.midaza.jdo.event.TransactionEvent e) {
            Transaction t = owner;
            t.db.txnBroadcaster.dispatch(Broadcaster.locate(TransactionListener.class, method),
                    new TransactionEvent(t, e.getEventType()));
        }

        public void begin(com.midaza.jdo.event.TransactionEvent e) { forward("begin", e); }
        public void begun(com.midaza.jdo.event.TransactionEvent e) { forward("begun", e); }
        public void verify(com.midaza.jdo.event.TransactionEvent e) { forward("verify", e); }
        public void committed(com.midaza.jdo.event.TransactionEvent e) { forward("committed", e); }
        public void commitFailed(com.midaza.jdo.event.TransactionEvent e) { forward("commitFailed", e); }
        public void checkpointed(com.midaza.jdo.event.TransactionEvent e) { forward("checkpointed", e); }
        public void checkpointFailed(com.midaza.jdo.event.TransactionEvent e) { forward("checkpointFailed", e); }
        public void rolledBack(com.midaza.jdo.event.TransactionEvent e) { forward("rolledBack", e); }
        public void rollback(com.midaza.jdo.event.TransactionEvent e) { forward("rollback", e); }
    }
}
