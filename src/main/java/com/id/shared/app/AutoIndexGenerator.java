/*
 * Hands out consecutive numbers per persistent class from a stored AutoIndex record, and repairs
 * those counters. The inherited execute() opens a fresh task transaction and calls doIt, and so
 * doExecute. That path looks up or creates the record for the class name, takes a write lock with
 * retries and keeps the next number in newIndex, which getNewIndex reads after execute returns.
 * synch raises one counter to cover a known number. maintain walks every AutoIndex and resets its
 * counter from the highest lfdNr in that class's extent; abortMaintain can stop that walk from
 * another thread.
 */
package com.id.shared.app;

import com.id.shared.BSleep;
import com.id.shared.MaintainInterface;
import com.id.shared.app.persist.AutoIndex;
import com.id.shared.app.persist.ID_Object;
import com.id.shared.app.util.TextUtils;
import com.id.shared.gui.misc.ProgressListener;
import com.midaza.odmg.Database;
import com.midaza.odmg.Extent;
import com.midaza.odmg.OQLQuery;
import com.midaza.odmg.Transaction;
import com.midaza.odmg.util.CollectionOfObject;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AutoIndexGenerator extends AbstractParallelTask implements MaintainInterface {
	
	private Logger logger = Logger.getLogger(getClass());

	private int newIndex;
	
	/**
	 * Key under which the AutoIndex record is looked up in the AutoIndexIdx index and created when
	 * absent.
	 */
	private final String clazzName;
	
	/**
	 * Volatile so that a call to abortMaintain from another thread is seen by the maintain loop,
	 * which checks it before each record.
	 */
	private volatile boolean abortMaintain = false;
	
	public <I extends ID_Object> AutoIndexGenerator(I persistentObject, Database db) throws IllegalArgumentException{
		
		if(persistentObject == null){
			throw new IllegalArgumentException("persistent object is null");
		}
		
		String name = persistentObject.getClassName();
		clazzName = TextUtils.isEmpty(name) ? persistentObject.getClass().getName() : name;
		
		// Set here because setDatabase refuses changes once the task transaction runs.
		setDatabase(db);
		
	}
	
	public String getAutoIndexClassName(){
		
		return clazzName;
		
	}
	
	/**
	 * Runs through doIt inside execute's transaction; on false, execute aborts that transaction
	 * and newIndex keeps its previous value.
	 */
	public boolean doExecute() {

		AutoIndex ai = getExclusiveWriteLockedAutoIndex();
		if (ai != null) {
			newIndex = ai.getNextIndex();
			return true;
		}
		
		logger.error("AutoIndexGenerator: Kein Erfolg!");
		return false;
		
	}
	
	public boolean synch(int lfdNr) {

		AutoIndex ai = getExclusiveWriteLockedAutoIndex();
		if (ai != null) {
			// Only raises the counter to one past lfdNr and never lowers it: count 5 with lfdNr 7
			// becomes 8, while with lfdNr 3 it stays 5.
			if (ai.getCount() <= lfdNr) {
				ai.setCount(lfdNr + 1);
			}
			return true;
		}
		
		logger.error("AutoIndexGenerator: Kein Erfolg beim Schreib-Lock setzen!");
		return false;		
	}

	/**
	 * Tries the WRITE lock up to 120 times. After each failed or throwing attempt it drops the
	 * record from DatabaseHolder, sleeps 500 ms and reads the record again, so the next attempt
	 * works on a fresh copy. Returns null when every attempt fails.
	 */
	private AutoIndex getExclusiveWriteLockedAutoIndex() {

		boolean success = false;
		Transaction tx = DatabaseHolder.currentTransaction(getDatabase()); 
		AutoIndex ai = null;
		ai = getAutoIndex();

		// Gebe 120*500ms=60 Sekunden Zeit zur Synchronisation
		for (int i = 0; !success && (i < 120); ++i) {
			try {
				// Lock-Modus WRITE (Schreib-Lock)
				success = tx.tryLock(ai, Transaction.WRITE);
				if (!success) {
					String url;
					if (getDatabase() == null)
						url = "<!!!KEINE DB GESETZT!!!>";
					else
						url = getDatabase().getURL();
					logger.warn("AutoIndexGenerator: Konnte für " + clazzName + " in DB " + url+" keinen Index erzeugen.");
					DatabaseHolder.sharedInstance().drop(ai);
					BSleep.doSleep(500);
					ai = getAutoIndex();
				}
			} catch (Exception e) {
				logger.error("AutoIndexGenerator: Gebe auf...");
				DatabaseHolder.sharedInstance().drop(ai);
				BSleep.doSleep(500);
				ai = getAutoIndex();
				success = false;
			}
		}
		if (!success)
			ai = null;
		return ai;
	}

	@Override
	protected boolean doIt() {
		return doExecute();
	}

	private AutoIndex getAutoIndex() {
		
		Transaction tx = DatabaseHolder.currentTransaction(getDatabase());
		
		AutoIndex result = null;
		ID_Object persistentObject = null;
		
		int loopCount = 0;
		
		Extent autoIndexExtent = null;
		
		try{
			autoIndexExtent = new Extent(tx, AutoIndex.class);
			autoIndexExtent.setIndex("AutoIndexIdx");
		}catch(Exception e){
			logger.error("Kein Extent für 'AutoIndex' erzeugbar.", e);
			return null;
		}
		
		// current() can throw while the record is temporarily unavailable, so it is read up to 600
		// times with 100 ms pauses, about a minute, before null is returned.
		if(autoIndexExtent.findKey(clazzName)){
			while ( result == null && loopCount < 600 ){
				try{
					result = (AutoIndex) autoIndexExtent.current();
					
				}catch(Exception e){
					result = null;
					
					if(loopCount >= 599){
						logger.error("Couldn't get permanently existing autoindex for class '"+clazzName+"' from extent and giving up!", e );
					}else{
						logger.debug("Couldn't get temporarily existing autoindex for class '"+clazzName+"' from extent("+e.getClass().getSimpleName()+") and trying again");
					}
				}
				++loopCount;
				if(result == null){
					BSleep.doSleep(100);
				}
			}
			
			// Ein Objekt mit diesem Namen existiert schon
		}else{
			// The record is created in a worker thread that commits its own transaction before
			// execute returns, so the second findKey below can see it.
			CreatePersistentObject cpo = new CreatePersistentObject( "com.id.shared.app.persist.AutoIndex", new Object[] {clazzName});
	
			cpo.execute( true, tx.getDatabase() );
	
			if(!autoIndexExtent.findKey(clazzName)){
				logger.error("Kein AutoIndex für Klasse '"+clazzName+"'");
				return null;
			}
			
			result = (AutoIndex) autoIndexExtent.current();
		}
		
		return result;
	}
	
	public int getCurrentIndex() {
		// The counter is one past the highest number in use, so count 8 gives 7.
		return getAutoIndex().getCount() - 1;
	}
	
	public int getNewIndex() {
		return newIndex;
	}

	@Override
	public Vector maintain (int step, ProgressListener listener){
		return maintain(step, listener, null);
	}
	
	@Override
	public Vector maintain (int step, ProgressListener listener, Database db){
		
		if (db == null)
			db = getDatabase();
		Transaction tx = DatabaseHolder.currentTransaction(db);
		if (tx == null)
		{
			Database tmpdb[] = Database.getDatabases();
			// Transaktion auf der ersten Datenbank, deren Name nicht mit "diacos" beginnt
			for(int i=0;i<tmpdb.length;i++)
			{
				if ((tmpdb[i].getName().indexOf("diacos"))!=0)
				{
					tx = new Transaction(tmpdb[i]);
					break;
				}
			}
		}
		// On a running transaction this begins a nested one, which the commit below ends.
		tx.begin();
		if (db == null)
			db = tx.getDatabase();
		
		try {
		Extent e = new Extent(db, AutoIndex.class);
		AutoIndex ai;
		while(e.hasNext() && !isAbortMaintain())
		{
			ai = (AutoIndex) e.next();
			
			System.out.print("Searching highest lfdNr for " + ai.getName() + "...");
			String name = ai.getName();
			// Cuts everything up to the last dot, e.g. com.id.x.Foo becomes Foo, which gives the
			// extent name FooExtent.
			while (name.indexOf(".")>0)
			{
				name = name.substring(name.indexOf(".")+1);
			}
			// Sorted descending, so the first element carries the highest lfdNr.
			String queryString = "select * from " + name + "Extent e order by e.lfdNr desc";
			OQLQuery query = new OQLQuery(queryString);
			
			try
			{
				Object obj = query.execute();
				
				if(obj instanceof CollectionOfObject)
				{
					Iterator i = ((CollectionOfObject)obj).iterator();
					ID_Object io = null;
					
					if(i.hasNext()){		
						io = (ID_Object)i.next();
					}
					
					if (io!=null){
						// The counter is set to one past the highest lfdNr, as in synch(). An empty
						// extent leaves it unchanged.
						ai.setCount(io.getLfdNr() + 1);
					}
					
					System.out.println("found " + ai.getCount() + ".");
				}
			}
			catch (Exception exc)
			{
				// A failing query skips only this record; the walk goes on.
				System.out.println(exc);
			}
		}
		} catch (RuntimeException ex) {
			// Any other runtime failure undoes every counter set so far before rethrowing.
			tx.abort();
			throw ex;
		}
		// Commits once after the loop, so an aborted walk still keeps the counters it had already
		// updated.
		tx.commit();
		
		if(isAbortMaintain()){
			System.out.println("Aborted");	
		}else{
			System.out.print("Done.");	
		}
		
		return null;
	}


	@Override
	public boolean isAbortMaintain() {
		
		return abortMaintain;
		
	}

	@Override
	public void abortMaintain() {
		
		setAbortMaintain(true);
		
	}

	protected void setAbortMaintain(boolean abort) {
		
		this.abortMaintain = abort;
		
	}
}
