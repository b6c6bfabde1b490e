package com.id.shared.app;

import com.midaza.odmg.Database;
import com.midaza.odmg.Transaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.odmg.ObjectNameNotUniqueException;

/**
 * Klasse zur Erzeugung persistenter Objekte, ggf. in einem neuen
 * Thread.
 */
public class CreatePersistentObject {
	private Logger logger = Logger.getLogger(CreatePersistentObject.class);
	
	/**
     * Argumente für den Konstruktor
     */
	private Object[] args;

	/**
     * Name der Klasse, die instanziiert werden soll
     */
	private String className;

	/**
     * Instanz des angelegten Objekts
     */
	private Object createdObject = null; 

	/**
     * Anlegen eines Objekts für die Erzeugung
     * @param cN Name der Klasse
     * @param args Argumente für den Konstruktor
     */
	public CreatePersistentObject(String cN, Object[] args) {
		this.args = args;
		className = cN;
	}

	/**
	 * Durchführung der Erzeugung im WorkerThread.
	 * @param newThread Flag, ob das Objekt im neuen Thread oder
	 *        innerhalb des aktuellen Threads (z.B. für Transientobjekte)
	 *        erzeugt werden soll
     * @param db Datenbank, in die das Objekt eingetragen werden soll
     * @return das mit <code>bind</code> in der Datenbank hinterlegte Objekt
	 */
	public Object execute(boolean newThread, Database db) {
		if (newThread) {
			createInWorkerThread(db);
		} else {
			// In the current thread the object is only constructed. There is no own transaction,
			// commit or bind().
			createdObject = createObject(); 
		}
		return createdObject;
	}
	
	/**
	 * Durchführung der Erzeugung im WorkerThread ohne Angabe
	 * einer Datenbank.
	 * @param newThread Flag, ob das Objekt im neuen Thread oder
	 *        innerhalb des aktuellen Threads (z.B. für Transientobjekte)
	 *        erzeugt werden soll
     * @return das mit <code>bind</code> in der Datenbank hinterlegte Objekt
	 */
	public Object execute(boolean newThread) {
		if (newThread) {
			createInWorkerThread(null);
		} else {
			createdObject = createObject(); 
		}
		return createdObject;
	} 
	
	/**
	 * The worker commits its own transaction, so after join() the object is already stored. If
	 * the caller is interrupted, waiting continues and the interrupt status is restored afterwards.
	 */
	private void createInWorkerThread(Database db) {
		createdObject = null;
		WorkerThread wt = new WorkerThread(db);
		wt.start();
		boolean interrupted = false;
		while (true) {
			try {
				wt.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Eigentliche Erzeugung des Objekts, kann auch innerhalb
	 * der aktuellen Transaktion erfolgen
	 */
	private Object createObject() {
        // The constructor is looked up by the exact runtime classes of the arguments. A null
        // argument throws here, and a public constructor whose parameters are supertypes is not
        // found.
        Class[] argTypes = new Class[args.length];
        
        for (int i = 0; i < args.length; i++) {
        	argTypes[i] = args[i].getClass();
        }
        Class c;
        try {
            c = Class.forName(className);
        	Constructor cons = c.getConstructor(argTypes);
        	return cons.newInstance(args);
		} catch (ClassNotFoundException e) {
			logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
			return null;
		} catch ( NoSuchMethodException e) {
			logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
			return null;
		} catch ( InstantiationException e) {
			logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
			return null;
		} catch ( IllegalAccessException e) {
			logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
			return null;
		} catch (InvocationTargetException e)
		{
			// The invoked constructor itself threw. Like every other failure here, this yields
			// null.
			logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
			return null;
		}
	}

	class WorkerThread extends Thread {
        Database db = null;
        
        public WorkerThread(Database _db) {
            db = _db;
        }

		@Override
		public void run() {
            Transaction tx = null;
            if (db == null) {
            	// Without a database the transaction is created with the default constructor.
            	tx = new Transaction();
            } else {
            	tx = new Transaction(db);
            }
			Object o = null;
            try {
            	tx.begin();
                o = createObject();
                // A failed creation aborts the transaction, and createdObject stays null.
                if (o == null) {
                    tx.abort();
                    return;
                }
            } catch (Exception e) {
            	logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
            	try {
            		tx.abort();
            	} catch (Exception ae) {
            		// Transaktion war ggf. nicht geöffnet
            	}
            	return;
			}
			
			// Neues Objekt ohne Namen in der Datenbank binden
			try {
				tx.bind(o, null);
			} catch( ObjectNameNotUniqueException e){
				logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
				tx.abort();
				return;
			}

			try {
				tx.commit();
			} catch (Exception e) {
				logger.error("Exception in CreatePersistentObject <" + className + ">!\n", e );
				// If the commit fails, createdObject stays null, so execute() returns null.
				return;
			}

            // Kurze Pause, bevor das Objekt übernommen wird
            try {
                sleep(25);
            } catch (InterruptedException ie) {};
			
			// Set only after a successful commit. execute() reads it after join(), which makes the
			// value written by this thread visible.
			createdObject = o; 
		}
	}

	
}
