/*
 * Registers and removes event listeners on a persistence manager factory, or on a manager by way
 * of its local factory. Every call first gets the factory's event sink through sink(). Under a
 * class-wide lock, sink() replaces a sink that is not yet a MultiVMEventSink with one that wraps
 * it, and stores it back on the factory so later calls reuse it. Concurrency, conversion,
 * database, operation and reconnect listeners go to per-kind registries obtained from the sink.
 * Progress, transaction and persistent-object listeners are handed to the sink together with their
 * manager or factory.
 */
package com.midaza.jdo;

import com.midaza.jdo.event.ConcurrencyListener;
import com.midaza.jdo.event.ConversionListener;
import com.midaza.jdo.event.DatabaseListener;
import com.midaza.jdo.event.OperationListener;
import com.midaza.jdo.event.PersistentObjectListener;
import com.midaza.jdo.event.ProgressListener;
import com.midaza.jdo.event.ReconnectListener;
import com.midaza.jdo.event.TransactionListener;
import com.midaza.rt.db.EventSink;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.MultiVMEventSink;
import com.midaza.rt.db.SingleVMEventSink;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class Events {

   /**
    * Shared by all sink() calls, so two threads cannot each install a different replacement sink
    * on the same factory.
    */
   static Object syncObject = new Object();

   private Events() {
      super();
   }

   public static void addConcurrencyListener(PersistenceManagerFactory pmf, Object classObj, ConcurrencyListener listener) {
      sink(pmf).concurrency(pmf, classObj).addListener(listener);
   }

   public static void addConversionListener(PersistenceManagerFactory pmf, ConversionListener listener) {
      sink(pmf).conversion(pmf).addListener(listener);
   }

   public static void addDatabaseListener(PersistenceManagerFactory pmf, DatabaseListener listener) {
      sink(pmf).database(pmf).addListener(listener);
   }

   public static void addOperationListener(PersistenceManagerFactory pmf, Object classObj, OperationListener listener) {
      sink(pmf).operations(pmf, classObj).addListener(listener);
   }

   /**
    * Manager-level registrations use the sink of the manager's factory but pass the manager along.
    */
   public static void addPersistentObjectListener(PersistenceManager pm, PersistentObjectListener listener) {
      sink(pm).addPersistentObjectListener(pm, listener);
   }

   public static void addProgressListener(PersistenceManager pm, ProgressListener listener) {
      sink(pm).addProgressListener(pm, listener);
   }

   public static void addProgressListener(PersistenceManagerFactory pmf, ProgressListener listener) {
      sink(pmf).addProgressListener(pmf, listener);
   }

   public static void addReconnectListener(PersistenceManagerFactory pmf, ReconnectListener listener) {
      sink(pmf).reconnect(pmf).addListener(listener);
   }

   public static void addTransactionListener(PersistenceManager pm, TransactionListener listener) {
      sink(pm).addTransactionListener(pm, listener);
   }

   public static void removeConcurrencyListener(PersistenceManagerFactory pmf, Object classObj, ConcurrencyListener listener) {
      sink(pmf).concurrency(pmf, classObj).removeListener(listener);
   }

   public static void removeConversionListener(PersistenceManagerFactory pmf, ConversionListener listener) {
      sink(pmf).conversion(pmf).removeListener(listener);
   }

   public static void removeDatabaseListener(PersistenceManagerFactory pmf, DatabaseListener listener) {
      sink(pmf).database(pmf).removeListener(listener);
   }

   public static void removeOperationListener(PersistenceManagerFactory pmf, Object classObj, OperationListener listener) {
      sink(pmf).operations(pmf, classObj).removeListener(listener);
   }

   public static void removePersistentObjectListener(PersistenceManager pm, PersistentObjectListener listener) {
      sink(pm).removePersistentObjectListener(pm, listener);
   }

   public static void removeProgressListener(PersistenceManager pm, ProgressListener listener) {
      sink(pm).removeProgressListener(pm, listener);
   }

   public static void removeProgressListener(PersistenceManagerFactory pmf, ProgressListener listener) {
      sink(pmf).removeProgressListener(pmf, listener);
   }

   public static void removeReconnectListener(PersistenceManagerFactory pmf, ReconnectListener listener) {
      sink(pmf).reconnect(pmf).removeListener(listener);
   }

   public static void removeTransactionListener(PersistenceManager pm, TransactionListener listener) {
      sink(pm).removeTransactionListener(pm, listener);
   }

   /**
    * Resolves the manager to its runtime form and uses the sink of its local factory.
    */
   private static MultiVMEventSink sink(PersistenceManager pm) {
      return sink(PersistenceManagers.cast(pm).getLocalPersistenceManagerFactory());
   }

   private static MultiVMEventSink sink(PersistenceManagerFactory pmf) {
      synchronized (syncObject) {
         LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
         EventSink sink = lpmf.getEventSink();
         // An existing MultiVMEventSink is returned as is. Otherwise, a MultiVMEventSink is built
         // if the factory's database adapter reports operation events, and a SingleVMEventSink if
         // it does not; either one wraps the previous sink.
         if (!(sink instanceof MultiVMEventSink)) {
            MultiVMEventSink m = lpmf.makeDatabaseAdapter().hasOperationEvents() ?
               new MultiVMEventSink(lpmf, sink) :
               new SingleVMEventSink(lpmf, sink);
            // Storing the new sink makes the instanceof test pass on later calls, so the
            // replacement happens once per factory.
            lpmf.setEventSink(m);
            return m;
         }
         else {
            return (MultiVMEventSink)sink;
         }
      }
   }
}
