/*
 * Base class for objects kept in an ODMG object database, implementing the JDO PersistenceCapable
 * contract with static accessor pairs that route each read and write of its 15 persistent fields
 * through an attached StateManager. preWrite fills the audit fields: the first call stamps
 * creation data and may reserve an automatic running number, and later calls stamp modification
 * data. A status bit set, an owned list of ExternalLink objects and the running number lfdNr are
 * kept on the object itself. Key-value properties live in separate ID_Property lists, stored
 * either in a database opened as "PropertyDB" or, with transactionResistent, in this object's own
 * database inside the caller's transaction. Those lists are found by a binding name derived from
 * the object id or by an ident-number index. Reads share a per-instance transaction through
 * prepareTXN and finalizeTXN, writes open and commit their own, and failures are logged rather
 * than thrown.
 */
package com.id.shared.app.persist;

import com.id.shared.app.AutoIndexGenerator;
import com.id.shared.app.DatabaseHolder;
import com.id.shared.app.util.DBUtils;
import com.id.shared.app.util.TextUtils;
import com.id.shared.kernel.BBoolean;
import com.midaza.odmg.Constraints;
import com.midaza.odmg.Database;
import com.midaza.odmg.Extent;
import com.midaza.odmg.ObjectId;
import com.midaza.odmg.POETRuntimeException;
import com.midaza.odmg.Transaction;
import com.midaza.odmg.util.ArrayOfObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;

/**
 * Base for persisted objects. status is a bit set of ID_ObjectFlags: INITIALIZED (1) on first
 * write, MODIFIED (2) written again, USE_AUTO_INDEX (4) auto-assign lfdNr, VALID (8), ACTIVE (16),
 * LOCAL_OBJECT (32) record the OS user, WATCHED_MODIFIED (256) watched modification.
 */
@SuppressWarnings("rawtypes")
public class ID_Object<L extends Enum> implements Constraints, PersistenceCapable
{	
	// Static Variables
	public static final long serialVersionUID = 2333767932942433379L;
	private static Logger logger = Logger.getLogger(ID_Object.class);
	
	/**
	 * Persistent class whose extent getProperties searches through the IdentNrIdx index; the field
	 * is public, static and non-final, so assigning another class changes which extent every later
	 * index search reads.
	 */
	public static transient Class PROPERTY_EXTENT_CLASS = ID_Property.class;
	private static final transient String PROPERTY_INDEX_NAME = "IdentNrIdx";
	
	/**
	 * Upper bound on the names kept in modificationUser; setModificationUser passes it to
	 * TextUtils.countedFirstIndexOf to find where to cut the list.
	 */
	public static final transient int MAX_MODIFICATION_USERS = 5;
	private static final transient char MODIFICATION_USERS_SEPARATOR = ',';
	
	
	// Instance Variables
	private int version;
	/**
	 * Bit set of ID_ObjectFlags values; the methods of this class read and write it only through
	 * jdoGetstatus and jdoSetstatus, so the state manager sees each change.
	 */
	private long status;
	/**
	 * Milliseconds since the epoch, set only by the first preWrite; until then it is 0 and
	 * getCreationDate returns new Date(0).
	 */
	private long creationDate;
	private String creationUser;
	private long modificationDate;
	private String modificationUser;
	/**
	 * Running number where -1 means unset; with USE_AUTO_INDEX that value makes getLfdNr ask
	 * AutoIndexGenerator for one.
	 */
	private int lfdNr;
	private int blockingLevel;
	private long usrModiDate;	
	private long controlDate;
	private String controlUser;
	private String source;
	private String modificationComment;
	private String controlComment;
	/**
	 * Transient and absent from jdoFieldNames, so it is never stored; aquireLfdNr fills it with
	 * the runtime class name when it is still null.
	 */
	private transient String className;

	/**
	 * List of ExternalLink objects owned by this object; it is null when there are none, and
	 * removing the last link resets it to null.
	 */
	private ArrayOfObject externalLinks;
	/**
	 * Overrides for getOIDStr and getOIDLong; null and 0 mean that the database id is used
	 * instead.
	 */
	private transient String transientOID;
	private transient long   transientOIDLong;
	
	/**
	 * Runs while jdoFlags is 0 and no state manager is attached, so the jdoSet calls assign the
	 * fields directly; the static registration block also creates one instance this way.
	 */
	public ID_Object() {
		jdoSetlfdNr(this, -1);			// -1 bedeutet noch nicht gesetzt
		jdoSetexternalLinks(this, null);
		transientOID = null;
		transientOIDLong = 0;
	}
	
	public void postRead(){
	}

	
	public void preWrite()
	{
		// The first write fills the creation data and reserves lfdNr before INITIALIZED is set.
		// Every later write only updates the modification data and sets MODIFIED.
		if(!hasFlag(ID_ObjectFlags.INITIALIZED)) {
			if(logger.isDebugEnabled()) {
				logger.debug("class: ID_Object, method: preWrite()");
				logger.debug("  -> Initializing...");
			}
			// The creation time comes from the local clock in milliseconds; creationUser is filled
			// from the JVM's user.name property only for objects flagged LOCAL_OBJECT.
			jdoSetcreationDate(this, Calendar.getInstance().getTime().getTime());

			if(hasFlag(ID_ObjectFlags.LOCAL_OBJECT))
				jdoSetcreationUser(this, System.getProperty("user.name"));
			
			// reserves the lfdNr if auto creation is flagged
			getLfdNr();
				
			setFlag(ID_ObjectFlags.INITIALIZED);
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("class: ID_Object, method: preWrite()");
				logger.debug("  -> Initializing...");
			}
			// Every write after the first stamps the current time; for LOCAL_OBJECT the OS user is
			// also pushed to the front of the modificationUser list.
			setModificationDate();
			if(hasFlag(ID_ObjectFlags.LOCAL_OBJECT))
				setModificationUser();
				
			// Once set, MODIFIED is cleared by nothing here except a direct call to delFlag.
			setFlag(ID_ObjectFlags.MODIFIED);
		}
	}
	/**
	 * setExternalLinks(null) deletes every stored link from the database before clearing the
	 * field, so the links are removed along with this object.
	 */
	public void preDelete() {
		
		// clears and deletes the cascaded ExternalLinks
		setExternalLinks(null);		
		
	}
	

	/**
	 * Returns 0 without touching toDelete or logOut; subclasses may override it.
	 */
	public int maintain(int updateMode, Vector toDelete, PrintWriter logOut)
	{
		return 0;
	}
	public long getStatus()
	{
		return jdoGetstatus(this);
	}
	public void setStatus(long status)
	{
		jdoSetstatus(this, status);
	}
	public int getVersion()
	{
		return jdoGetversion(this);
	}
	public void setVersion(int version)
	{
		jdoSetversion(this, version);
	}
	public boolean isValid()
	{
		return hasFlag(ID_ObjectFlags.VALID);
	}
	public boolean isActive()
	{
		return hasFlag(ID_ObjectFlags.ACTIVE);
	}
	public void setActive(boolean isActive)
	{
		// Sets or clears the ACTIVE bit in a single status write; all other bits stay as they
		// were.
		jdoSetstatus(this, isActive ? (jdoGetstatus(this) | ID_ObjectFlags.ACTIVE) : (jdoGetstatus(this) & ~(ID_ObjectFlags.ACTIVE)));
	}
	public void setValid(boolean isValid)
	{
		jdoSetstatus(this, isValid ? (jdoGetstatus(this) | ID_ObjectFlags.VALID) : (jdoGetstatus(this) & ~(ID_ObjectFlags.VALID)));
	}
	public boolean isInitialized() {
		return hasFlag(ID_ObjectFlags.INITIALIZED);
	}
	
	public boolean isWatchedModified()
	{
		return hasFlag(ID_ObjectFlags.WATCHED_MODIFIED);
	}
	public void setWatchedModified(boolean isModified)
	{
		// Returning early when the bit already matches avoids a status write through the state
		// manager that would change nothing.
		if(isWatchedModified() == isModified)
			return;
		
		if(isModified)
			setFlag(ID_ObjectFlags.WATCHED_MODIFIED);
		else
			delFlag(ID_ObjectFlags.WATCHED_MODIFIED);
	}
	
	public void setFlag(long flag)
	{
		jdoSetstatus(this, jdoGetstatus(this) | flag);
	}
	public void delFlag(long flag)
	{
		jdoSetstatus(this, jdoGetstatus(this) & ~(flag));
	}
	/**
	 * True only when every bit of flag is set: with VALID (8) and ACTIVE (16), hasFlag(24) needs
	 * both bits, and hasFlag(0) is always true.
	 */
	public boolean hasFlag(long flag)
	{
		return (jdoGetstatus(this) & flag) == flag;
	}
	public Date getCreationDate()
	{
		return new Date(jdoGetcreationDate(this));
	}
	public String getCreationUser()
	{
		return jdoGetcreationUser(this);
	}
	public void setCreationUser(String user)
	{
		jdoSetcreationUser(this, user);
	}
	public Date getModificationDate()
	{
		return new Date(jdoGetmodificationDate(this));
	}
	public void setModificationDate()
	{
		// Stamps the current time in milliseconds; preWrite calls this on every write after the
		// first.
		jdoSetmodificationDate(this, Calendar.getInstance().getTime().getTime());
	}
	public void setModificationDate(long modificationDate)
	{
		jdoSetmodificationDate(this, modificationDate);
	}
	public String getModificationUser()
	{
		return jdoGetmodificationUser(this);
	}
	
	/**
	 * ID_Object.setModificationUser(String): 
	 * sets a new Modification-User to the list of known Modification-Users
	 * The list is kept as limited lifo-queue (MAX_MODIFICATION_USERS users are preserved per Object)
	 * @param modificationUser-String
	 */
	public void setModificationUser(String modificationUser)
	{
		// Null or blank names fall back to the OS user taken from the user.name property.
		if(modificationUser==null || modificationUser.trim().length()<1) {
			setModificationUser();
			return;
		}	
		// The name is not added again when it is already the first entry of the stored list.
		if(jdoGetmodificationUser(this)!=null && (jdoGetmodificationUser(this).equals(modificationUser) || jdoGetmodificationUser(this).startsWith(modificationUser + MODIFICATION_USERS_SEPARATOR)))
			return; //user already set
				
		// The new name goes in front and the old list follows, so stored 'bob,carl' plus 'anna'
		// gives 'anna,bob,carl'. Only the first entry is checked above, so adding 'bob' to
		// 'anna,bob' gives 'bob,anna,bob'.
		StringBuilder tempModificationUser = new StringBuilder(modificationUser);
		if(jdoGetmodificationUser(this)!=null) {
			tempModificationUser.append(MODIFICATION_USERS_SEPARATOR);
			tempModificationUser.append(jdoGetmodificationUser(this));		
		}
		// A positive result from TextUtils.countedFirstIndexOf is the length the buffer is cut to,
		// which drops the oldest names at the end; zero or less keeps the whole list.
		int firstIndexToRemove = TextUtils.countedFirstIndexOf(tempModificationUser, MODIFICATION_USERS_SEPARATOR, MAX_MODIFICATION_USERS);
		if(firstIndexToRemove>0)
			tempModificationUser.setLength(firstIndexToRemove);
		jdoSetmodificationUser(this, tempModificationUser.toString());
	}
	/**
	 * ID_Object.setModificationUser(): 
	 * sets the current OS User as the last Modification-User
	 */
	public void setModificationUser(){
		setModificationUser(System.getProperty("user.name"));
	}
	public void setLfdNr(int lfdNr)
	{
		jdoSetlfdNr(this, lfdNr);
	}
	/**
	 * Only an unset number (-1) with USE_AUTO_INDEX is generated. If the generator fails, -1 is
	 * returned and the next call tries again.
	 */
	public int getLfdNr()
	{
		// This getter has a side effect: on an unset auto-index object it contacts the database
		// through aquireLfdNr before returning.
		if(jdoGetlfdNr(this) == -1 && hasFlag(ID_ObjectFlags.USE_AUTO_INDEX)) {
			aquireLfdNr();
			return jdoGetlfdNr(this);
		}
		else
			return jdoGetlfdNr(this);
	}
	public int getBlockingLevel()
	{
		return jdoGetblockingLevel(this);
	}
	public void setBlockingLevel(int blockingLevel)
	{
		jdoSetblockingLevel(this, blockingLevel);
	}
	
	public void setClassName(String className)
	{
		this.className = className;
	}
	public String getClassName()
	{
		return className;
	}
	
	private void aquireLfdNr()
	{
		// Defaulting to the runtime class name means getClassName is non-null before the generator
		// runs, even for subclasses that never call setClassName.
		if(className == null)
			setClassName(getClass().getName());
			
		// The generator works on the database that DatabaseHolder maps this object to; on failure
		// only a console line is printed and lfdNr stays -1.
		AutoIndexGenerator generator = new AutoIndexGenerator(
			this, 
			DatabaseHolder.sharedInstance().getDatabaseForObject(this)
		);
			
		if(generator.doExecute())
			setLfdNr(generator.getNewIndex());
		else
			System.out.println("AutoIndexGenerator fehlgeschlagen");							
	}
	public Date getUsrModiDate() {
		return new Date(jdoGetusrModiDate(this));
	}
	public void setUsrModiDate(long usrModiDate) {
		jdoSetusrModiDate(this, usrModiDate);
	}
	public void setUsrModiDate() {
		jdoSetusrModiDate(this, Calendar.getInstance().getTime().getTime());
	}
	public Date getControlDate()
	{
		return new Date(jdoGetcontrolDate(this));
	}
	public void setControlDate(long controlDate)
	{
		jdoSetcontrolDate(this, controlDate);
	}
	public void setControlDate()
	{
		jdoSetcontrolDate(this, Calendar.getInstance().getTime().getTime());
	}
	public String getControlUser()
	{
		return jdoGetcontrolUser(this);
	}
	public void setControlUser(String controlUser)
	{
		jdoSetcontrolUser(this, controlUser);
	}
	public void setSource(String source)
	{
		jdoSetsource(this, source);
	}
	public String getSource()
	{
		return jdoGetsource(this);
	}
	public void setModificationComment(String mComment)
	{
		jdoSetmodificationComment(this, mComment);
	}
	public String getModificationComment()
	{
		return jdoGetmodificationComment(this);
	}
	public void setControlComment(String cComment)
	{
		jdoSetcontrolComment(this, cComment);
	}
	public String getControlComment()
	{
		return jdoGetcontrolComment(this);
	}
	/**
	 * Always asks DatabaseHolder; the transient overrides used by getOIDStr and getOIDLong do not
	 * apply here.
	 */
	public ObjectId getOID()
	{
		return DatabaseHolder.sharedInstance().getObjectId(this);
	}
	
	public String getOIDStr()
	{
		// A set transientOID takes precedence; otherwise the string form of the database id is
		// returned.
		if(transientOID!=null) return transientOID;
		return DatabaseHolder.sharedInstance().getObjectId(this).toString();
	}
	
	public long getOIDLong()
	{
		// Only a non-zero transientOIDLong takes precedence, so 0 cannot be used as an override
		// value.
		if(transientOIDLong!=0) return transientOIDLong;
		return DatabaseHolder.sharedInstance().getObjectId(this).toLong();
	}
	
	/**
	 * Als Pilotwerkzeug, um auch andere Referenz - Elemente (als nur die POID) zu ermöglichen
	 */
	public void setTransientOID(String transientOID)
	{
		this.transientOID = transientOID;
	}
	/**
	 * Als Pilotwerkzeug, um auch andere Referenz - Elemente (als nur die POID) zu ermöglichen
	 */
	public void setTransientOID(long transientOIDLong)
	{
		this.transientOIDLong = transientOIDLong;
	}
	
	public boolean isSimilar(Object object)
	{
		// Arguments that are not an ID_Object, including null, give false; all others go to the
		// typed overload.
		return (object instanceof ID_Object) && isSimilar((ID_Object)object);
	}
	public boolean isSimilar(ID_Object tIDObject)
	{
		// By default similarity is equals; addExternalLink and removeExternalLink match links
		// through isSimilar.
		return equals(tIDObject);
	}
	
	/**
	 * Adds the link unless a similar link is already contained
	 * @param link
	 */
	public void addExternalLink(ExternalLink link) {
		// Null links are ignored, and the array is created only when the first link is added.
		if(link == null) return;
			
		if(jdoGetexternalLinks(this) == null)
			jdoSetexternalLinks(this, new ArrayOfObject());
			
		// Linear scan that calls link.isSimilar on each stored entry, so adding n links one by one
		// costs on the order of n² comparisons.
		Iterator i = jdoGetexternalLinks(this).iterator();
		while(i.hasNext()) {
			if(link.isSimilar(i.next()))
				return;
		}
			
		jdoGetexternalLinks(this).add(link);
	}
	public ExternalLink getExternalLink(int index) {
		// A negative index, an index past the end or a null list gives null instead of an
		// exception.
		if(index >= 0 && jdoGetexternalLinks(this) != null && index <= (jdoGetexternalLinks(this).size()-1))
			return (ExternalLink)jdoGetexternalLinks(this).get(index);
		else
			return null;
	}
	public ExternalLink setExternalLink(int index, ExternalLink link) {
		// Replaces the entry in place and returns the previous one; a null link or a bad index
		// changes nothing and gives null. The replaced link is not deleted from the database by
		// this method.
		if(index >= 0 && jdoGetexternalLinks(this) != null && link != null && index <= (jdoGetexternalLinks(this).size()-1))
			return (ExternalLink)jdoGetexternalLinks(this).set(index, link);
		else
			return null;
	}
	public int getExternalLinkCount() {
		// A null array counts as zero links; setExternalLinks relies on this to skip deleting when
		// nothing is stored.
		if(jdoGetexternalLinks(this) == null) {
			if(logger.isDebugEnabled())
				logger.debug("ID_Object.getExternalLinkCount(): LinkArray is NULL");
			return 0;
		}
		else
			return jdoGetexternalLinks(this).size();
	}
	public void removeExternalLink(ExternalLink tLink) {
		if(tLink == null || jdoGetexternalLinks(this) == null) return;
		
		// Finds the first stored link similar to tLink; the loop condition stops as soon as index
		// is set.
		int index = -1;
		for(int i=0; index < 0 && i < jdoGetexternalLinks(this).size(); i++) {
			if(tLink.isSimilar((ID_Object)jdoGetexternalLinks(this).get(i)))
				index = i;
		}		
		if(index >= 0)
			removeExternalLink(index);
		else {
			// A link that is not in the list is still deleted from the database; when that object
			// was never stored the call throws POETRuntimeException, which is only logged.
			try {
				DatabaseHolder.sharedInstance().delete(tLink);
			} catch(POETRuntimeException ex) {
				logger.warn("ID_Object.removeExternalLink(ExternalLink): could not delete a non-persistent Object!");
			}
		}
	}
	public void removeExternalLink(int index) {
		if(index >= 0 && jdoGetexternalLinks(this) != null && index <= (jdoGetexternalLinks(this).size()-1)) {
			// The removed entry is also deleted from the database. When the list becomes empty the
			// field is reset through setExternalLinks(null), which finds zero links and deletes
			// nothing more.
			Object link = jdoGetexternalLinks(this).remove(index);
			DatabaseHolder.sharedInstance().delete(link);
			if(jdoGetexternalLinks(this).isEmpty())
				setExternalLinks(null);
		}
	}
	
	public ArrayOfObject getExternalLinks() {
		return jdoGetexternalLinks(this);
	}
	
	/**
	 * ID_Object.setExternalLinks(ArrayOfObject): to store more than one external reference (non-ODBMS object)
	 * The previously stored links are deleted.
	 * @param externalLinks -> data of type ExternalLink (own or subclass) 
	 */
	protected void setExternalLinks(ArrayOfObject externalLinks) 
	{
		// All current links are deleted in the object's database before the field is replaced, so
		// passing the array that is already stored deletes the very links it holds.
		if(getExternalLinkCount()>0)
		{
			Database db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
			DatabaseHolder.sharedInstance().deleteAll(getExternalLinks().iterator(), db);
		}
		jdoSetexternalLinks(this, externalLinks);
		if(logger.isDebugEnabled())
			logger.debug("ID_Object.setExternalLinks(ArrayOfObject): set to "+externalLinks);		
	}
	
	
	
	/**
	 * Überfahren, wenn die Klasse Versioncontrolled werden soll
	 */
	public boolean isVersionControlEnabled()
	{
		return false;
	}
	
	
	//------------------------------------------------------------------------
    //+++ Property Management +++ 
    //------------------------------------------------------------------------
   
	/**
	 * Delivers all Properties for the given languages.
	 * @return Properties Collection
	 * 
	 * @see ID_Property
	 * @see StringProperty
	 */
    public Properties getAllProperties(L... languages) {
    	// Delegates with no bind name, the PropertyDB read transaction and a new Properties
    	// object.
    	return getAllProperties(null, false, null, languages);
    }
    
    /**
	 * Delivers all Properties for the given languages.
	 * @return Properties Collection
	 * 
	 * @see ID_Property
	 * @see StringProperty
	 */
    public Properties getAllProperties(boolean transactionResistent, L... languages) {
    	return getAllProperties(null, transactionResistent, null, languages);
    }
   
    /**
	 * Delivers all Properties for the given languages.
	 * @return Properties Collection
	 * 
	 * @see ID_Property
	 * @see StringProperty
	 */
    public Properties getAllProperties(String propertyBindName, L... languages) {
    	return getAllProperties(propertyBindName, false, null, languages);
    }
    
    /**
	 * Delivers all Properties for the given languages.
	 * @return Properties Collection
	 * 
	 * @see ID_Property
	 * @see StringProperty
	 */
    public Properties getAllProperties(String propertyBindName, boolean transactionResistent, L... languages) {
    	return getAllProperties(propertyBindName, transactionResistent, null, languages);
    }
    
    /**
	 * Delivers all Properties for the given languages.
	 * 
	 * @param results The Collection to fill up
	 * @return Properties Collection
	 * 
	 * @see ID_Property
	 * @see StringProperty
	 */
    public Properties getAllProperties(String propertyBindName, boolean transactionResistent, Properties results, L... languages) {
    	if(results == null)
    		results = new Properties();
    	
    	
    	
    	try {
	    	// With transactionResistent the caller's transaction and this object's own database
	    	// are used; propertyDB holds only the PropertyDB of prepareTXN.
	    	Database db;
	    	// Without transactionResistent the read runs in the PropertyDB transaction from
	    	// prepareTXN; if that cannot be obtained, results is returned as passed in.
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return results;
	    		db = propertyDB;
	    	}
	    	else
	    		db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    
	    
	    	//Delivery Processing
	    	ID_Property property = getProperties(db, propertyBindName, false, null);
	    	
	    	
	    	if(property!=null)
	    		results = property.getPropertyList(results, languages);
	    	
	    	// finalizeTXN aborts the read transaction unless it was already open before
	    	// prepareTXN, in which case it is left to whoever opened it.
	    	if(!transactionResistent)
	    		finalizeTXN();
    	} catch(final Throwable tt) {
    		// Any Throwable, Errors included, is logged and the read transaction released;
    		// whatever was filled into results so far is returned.
    		logger.error(String.format("getting all %sproperties failed for object: %s",  
        			transactionResistent?"internal ":"", getOIDStr()) , tt);
        		
    		if(!transactionResistent)
        		finalizeTXN();
    	}
    	
    	return results;
    }

// Set/put Property(ies)
    
    /**
     * Property setzen -> Achtung: keine Exception, Fehler werden nur geloggt
     * @param propertyKey
     * @param propertyValue
     * @return the previous value or null
     */
    public Object addProperty(String propertyKey, Object propertyValue) {
    	return addProperty(propertyKey, propertyValue, false);
    }
    
    public Object addProperty(String propertyKey, Object propertyValue, boolean transactionResistent) {
    	return addProperty(null, propertyKey, propertyValue, transactionResistent);
    }
    
    public Object addProperty(String propertyBindName, String propertyKey, Object propertyValue) {
    	return addProperty(propertyBindName, propertyKey, propertyValue, false);
    }
    
    public Object addProperty(String propertyBindName, String propertyKey, Object propertyValue, boolean transactionResistent) {
    	// A null value returns null before any database work, so it cannot delete a key;
    	// removeProperty does that.
    	if(propertyValue == null)
    		return null;
    	
    	
    	Object result = null;
    	
    	Transaction txn = null;
    	Database db;
    	
    	try {
			if(!transactionResistent) {
				// Each non-resistant write opens PropertyDB again and runs its own transaction,
				// separate from the shared read transaction held in propertyTxn.
				db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
				
				if(db == null)
					return null;
				
				txn = DatabaseHolder.sharedInstance().getTransaction(db);
				
				if(txn == null)
					return null;
				
				txn.begin();
			} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
						
			// autocreate is true, so the first property creates and binds a new list; put returns
			// the previous value for the key, or null.
			result = getProperties(db, propertyBindName, true, null).put(propertyKey, propertyValue);
			
			if(!transactionResistent)
				txn.commit();
    	} catch(final Exception tt) {
    		// A failure also gives null, the same result as a key that had no previous value.
    		result = null;
    		logger.error(String.format("adding %sproperty '%s' failed for object: %s", 
        			transactionResistent?"internal ":"", propertyKey, getOIDStr()), tt);
    		
    		// Errors from abort are ignored so that the original failure remains the one that is
    		// logged.
    		try {
    			if(!transactionResistent)
    				txn.abort();
    		} catch(Exception te) {
    		}
		}
    	
    		
    	return result;
    }
    
    public void addAllProperty(Properties properties) {
    	addAllProperty(properties, false);
    }
    
    public void addAllProperty(Properties properties, boolean transactionResistent) {
    	addAllProperty(properties, null, transactionResistent, null);
    }
    
    public void addAllProperty(Properties properties, String propertyBindName) {
    	addAllProperty(properties, propertyBindName, false, null);
    }
    
    /**
     * Follows the same transaction rules as addProperty; removeBuffer is handed on to
     * ID_Property.putAll.
     */
    public void addAllProperty(Properties properties, String propertyBindName, boolean transactionResistent, Properties removeBuffer) {
    	Transaction txn = null;
    	Database db;
    	
    	try {
			if(!transactionResistent) {
				db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
				
				if(db == null)
					return;
				
				txn = DatabaseHolder.sharedInstance().getTransaction(db);
				
				if(txn == null)
					return;
				
				txn.begin();
			} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
						
			// autocreate is true here as well, so the list is created and bound when the object
			// has none yet.
			getProperties(db, propertyBindName, true, null).putAll(properties, removeBuffer);
			
			if(!transactionResistent)
				txn.commit();
    	} catch(final Exception ee) {
    		logger.error(String.format("adding all %sproperties failed for object: %s", 
        			transactionResistent?"internal ":"", getOIDStr()), ee);
    		
    		try {
    			if(!transactionResistent)
    				txn.abort();
    		} catch(Exception te) {
    		}
		}
    }
    
    
    
    public List updateAllProperty(Properties properties, String propertyBindName, boolean transactionResistent, Properties removeBuffer) {
    	// A null or empty map means no properties at all: everything under the name is removed and
    	// null is returned.
    	if(properties == null || properties.isEmpty()) {
    		removeAllProperty(propertyBindName, transactionResistent, removeBuffer);
    		return null;
    	}
    	
    	List dirties = null;
    	Transaction txn = null;
    	Database db;
    	
    	try {
			if(!transactionResistent) {
				db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
				
				if(db == null)
					return null;
				
				txn = DatabaseHolder.sharedInstance().getTransaction(db);
				
				if(txn == null)
					return null;
				
				txn.begin();
			} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
						
			
			
			BBoolean ppfound = new BBoolean(false);
		
			ID_Property currentProperties = getProperties(db, propertyBindName, true, ppfound);
			
			Object oldValue;
			
			String pk;
			String pv;
			
			Iterator ppi = properties.keySet().iterator();
			boolean isStoreRemoved = removeBuffer != null;
			while(ppi.hasNext()) {
				pk = (String) ppi.next();
				
				pv = properties.getProperty(pk);
				// Values that DBUtils rejects are replaced by StringProperty.getDBConformValue,
				// and their keys are collected in dirties, which is returned so the caller can see
				// which entries were altered.
				if( !DBUtils.isDBConformValue(pv) ) {
					pv = StringProperty.getDBConformValue(pv);
					
					if(dirties == null)
						dirties = new ArrayList();
					
					dirties.add(pk);
				}
				// an empty value removes the property
				oldValue = pv.length() != 0 ?
						    currentProperties.put(pk, pv)
							: currentProperties.remove(pk, db);
				
				// Only non-empty previous values go to removeBuffer: with stored a='y' and b='z',
				// the input a='x', b='' stores a='x', removes b and puts a=y and b=z into the
				// buffer.
				if(isStoreRemoved && oldValue != null && oldValue.toString().length() != 0)
					removeBuffer.put(pk, oldValue);
			}
			
			// An update that leaves the list empty removes the list object itself, not just its
			// entries.
			if(currentProperties.size() == 0) {
				currentProperties.removeAll(db, removeBuffer);
					
				// This is checked before unbinding: a list bound for the first time in this
				// transaction is only unbound and is not passed to deletePersistent.
				final boolean newInThisTransaction = DatabaseHolder.sharedInstance().getObjectServices(db).isNewlyBound( currentProperties );
				
				// ppfound is true only when the list was reached through its name binding or was
				// just created and bound, so only then is a name unbound.
				if(ppfound.getValue())
					db.unbind( currentProperties.getConnectedPropertyBindingName() );
				
				if( !newInThisTransaction )
					db.deletePersistent(currentProperties);
			}
			
			if(!transactionResistent)
				txn.commit();
    	} catch(final Exception ee) {
    		logger.error(String.format("updating all %sproperties failed for object: %s", 
        			transactionResistent?"internal ":"", getOIDStr()), ee);
    		
    		try {
    			if(!transactionResistent)
    				txn.abort();
    		} catch(Exception te) {
    		}
		}
    	
    	
    	return dirties;
    }
    
    //------------------------------------------------------------------------
    //+++ Internal Property Managing (TXN as embedded or larger than a method) +++ 
    //------------------------------------------------------------------------
    private transient Transaction propertyTxn = null;
    /**
     * Shared by prepareTXN and finalizeTXN for property reads: propertyDB is opened once and kept
     * for the life of this instance, and propertyTxn holds the current read transaction.
     */
    private transient Database propertyDB = null;
    /**
     * True when prepareTXN found the transaction already open; finalizeTXN then leaves it
     * untouched, so a nested read does not abort a transaction that an outer caller opened.
     */
    private transient volatile boolean embeddedTXN = false;
    
    /**
     * Each call resets embeddedTXN. Returns false, with propertyTxn null after an exception, when
     * the database or transaction cannot be obtained or a step throws; exceptions are swallowed.
     */
    private boolean prepareTXN() {
    	try {
    		embeddedTXN = false;
     		
    		if(propertyDB == null) {
    			propertyDB = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
    			
    			if(propertyDB == null)
    				return false;
    		}
    		
    		propertyTxn = DatabaseHolder.sharedInstance().getTransaction(propertyDB);
			
			if(propertyTxn == null)
				return false;
			
			// Begins a transaction only when none is open; a call inside an open transaction
			// reuses it and marks it as embedded.
			if(!propertyTxn.isOpen())
				propertyTxn.begin();
			else
				embeddedTXN = true;
			
    		return true;
    	} catch(Exception ee) {}
    	propertyTxn = null;
    	return false;
    }
    
    
    /**
     * The read paths never commit: their own transaction is aborted here. Returns true when the
     * transaction was released, false for an embedded one or when abort throws; propertyTxn is
     * cleared in both of the latter two cases except the embedded one.
     */
    private boolean finalizeTXN() {
    	boolean delivery = false;
    	if(embeddedTXN) return delivery;
    	
    	try {
    		if(propertyTxn != null && propertyTxn.isOpen())
    			propertyTxn.abort();
    		delivery = true;
    	} catch(Exception ee) {}
    	
    	propertyTxn = null;
    	
    	return delivery;
    }
    
    
    //------------------------------------------------------------------------
    // +++ Property Textformation +++
    //------------------------------------------------------------------------
    
    public String getProperty(String nmPropertyKeys, L... languages) {
    	return getProperty(null, nmPropertyKeys, false, languages);
    }
    
    public String getProperty(String propertyBindName, String nkPropertyKeys, L... languages) {
    	return getProperty(propertyBindName, nkPropertyKeys, false, languages);
    }
    
    
    public String getProperty(String propertyBindName, String nmPropertyKeys, boolean transactionResistent, L... languages) { 
    	// The empty string is returned when setup fails, when no list exists and when an error is
    	// logged.
    	String delivery = "";
    	
    	
    	try {
	    	//Processing
	    	Database db;
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    		db = propertyDB;
	    	} else
	    		db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	
	    	ID_Property list = getProperties(db, propertyBindName, false, null );
	    	
	    	if(list != null)
	    		delivery = list.getAsString(nmPropertyKeys, languages);
	    	
	    	
	    	if(!transactionResistent)
	    		finalizeTXN();
    	} catch(final Throwable tt) {
    		logger.error(String.format("getting %sproperty '%s' failed for object: %s", 
        			transactionResistent?"internal ":"", nmPropertyKeys, getOIDStr()), tt);
    		
    		if(!transactionResistent)
        		finalizeTXN();
    	}
    	
    	return delivery;
    }
    
    public String getProperties(String rootCommonKeyPattern, String pattern, String patternSeparator, L... languages) {
    	return getProperties(rootCommonKeyPattern, pattern, patternSeparator, false, languages);
    }
    
    
    /**
     * rootCommonKeyPattern is the bind name used for the lookup; the list then formats pattern
     * with patternSeparator for the given languages.
     */
    public String getProperties(String rootCommonKeyPattern, String pattern, String patternSeparator, boolean transactionResistent, L... languages) { 
    	String delivery = "";
    	
    	
    	try {
	    	//Processing
	    	Database db;
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    		db = propertyDB;
	    	} else
	    		db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	ID_Property list = getProperties(db, rootCommonKeyPattern, false, null);
	    	
	    	if(list != null) {
	    		delivery = list.getProperties(pattern, patternSeparator, languages);
	    	} else {
	    		// no properties: only the separators between the empty values
	    		StringBuilder buffer = new StringBuilder();
	    		// Pattern.quote makes the separator literal, so '|' or '.' work; split drops
	    		// trailing empty parts, so 'a;b;c' with ';' gives 3 parts and ';;', while 'a;b;'
	    		// gives 2 parts and ';'.
	    		int count = pattern.split(Pattern.quote(patternSeparator)).length;
	    		for(int i = 1; i < count; i++)
	    			buffer.append(patternSeparator);
	    		delivery = buffer.toString();
	    	}
	    	
	    	
	    	if(!transactionResistent)
	    		finalizeTXN();
    	} catch(final Exception tt) {
    		logger.error(String.format("getting  %sproperties '%s' failed for object: %s", 
        			transactionResistent?"internal ":"", pattern, getOIDStr()), tt);
    		
    		if(!transactionResistent)
        		finalizeTXN();
    	}
    	
         	
    	return delivery;
    }
    
    
    public Map<String, String> getProperties(String rootCommonKeyPattern, Set<String> keys, Map<String, String> properties, L... languages) {
    	return getProperties(rootCommonKeyPattern, keys, false, properties, languages);
    }
    
    public Map<String, String> getProperties(String rootCommonKeyPattern, Set<String> keys, boolean transactionResistent, L... languages) { 
    	return getProperties(rootCommonKeyPattern, keys, transactionResistent, null, languages);
    }
    
    public Map<String, String> getProperties(String rootCommonKeyPattern, Set<String> keys, boolean transactionResistent, Map<String, String> properties, L... languages) { 
    	// A map supplied by the caller is filled in place and returned; otherwise a new HashMap is
    	// used.
    	Map<String, String> delivery = properties != null ? properties : new HashMap();
    	try {
	    	//Processing
	    	Database db;
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    		db = propertyDB;
	    	} else
	    		db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	ID_Property list = getProperties(db, rootCommonKeyPattern, false, null);
	    	
	    	if(list != null) {
	    		delivery = list.getProperties(keys, delivery, languages);
	    	}
	    	
	    
	    	if(!transactionResistent)
	    		finalizeTXN();
    	} catch(final Exception tt) {
    		logger.error(String.format("getting %sproperties %s failed for object: %s", 
        			transactionResistent?"internal ":"", keys, getOIDStr()), tt);
    		
    		if(!transactionResistent)
        		finalizeTXN();
    	}           	
    	return delivery;
    }
    
    public Object removeProperty(String propertyKey) {
    	return removeProperty(propertyKey, false);
    }
    
    public Object removeProperty(String propertyKey, boolean transactionResistent) {
    	return removeProperty(null, propertyKey, transactionResistent);
   
    } 
    
    public Object removeProperty(String propertyBindName, String propertyKey) {
    	return removeProperty(propertyBindName, propertyKey, false);
   
    } 
    
    
    /**
     * Removes one key; when that leaves the list empty, the list's entries, its name binding if it
     * was found through it, and the list object are all removed. Returns the removed value, or
     * null.
     */
    public Object removeProperty(String propertyBindName, String propertyKey, boolean transactionResistent) {
    	Object result = null;
    	Transaction txn = null;
    	Database db;
    	
    	try {
			if(!transactionResistent) {
				db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
				
				if(db == null)
					return null;
				
				txn = DatabaseHolder.sharedInstance().getTransaction(db);
				
				if(txn == null)
					return null;
				
				txn.begin();
			} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
						
				
			ID_Property lproperty;
			BBoolean ppfound = new BBoolean(false);
			
			// autocreate is false, so a missing list means nothing to remove, and the own
			// transaction commits without changes.
			if((lproperty = getProperties(db, propertyBindName, false, ppfound)) != null) {
				result = lproperty.remove(propertyKey, db);
				
				if(lproperty.size() == 0) {
					lproperty.removeAll(db);
					
					if(ppfound.getValue())
						db.unbind( lproperty.getConnectedPropertyBindingName() );
					
					db.deletePersistent(lproperty);
				}
			}
			
			if(!transactionResistent)
				txn.commit();
    	} catch(final Exception tt) {
    		result = null;
    		logger.error(String.format("removing all %sproperty '%s' failed for object: %s", 
        			transactionResistent?"internal ":"", propertyKey, getOIDStr()), tt);
    		
    		try {
    			if(!transactionResistent)
    				txn.abort();
    		} catch(Exception te) {
    		}
		}
    	
    	return result;
    }
    
    
    public boolean removeAllProperty() {
    	return removeAllProperty(false);
    }
    
    public boolean removeAllProperty(boolean transactionResistent) {
    	return removeAllProperty(null, transactionResistent, null);
    }
    
    
    public boolean removeAllProperty(String propertyBindName) {
    	return removeAllProperty(propertyBindName, false, null);
    }
    
    
    /**
     * Returns true only when a list existed and was removed; deliveryBuffer is passed on to
     * ID_Property.removeAll.
     */
    public boolean removeAllProperty(String propertyBindName, boolean transactionResistent, Properties deliveryBuffer) {
    	boolean result = false;
    	Transaction txn = null;
    	Database db;
    	
    	try {
    		if(!transactionResistent) {
    			db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
    			
    			if(db == null)
    				return false;
    			
    			txn = DatabaseHolder.sharedInstance().getTransaction(db);
    			
    			if(txn == null)
    				return false;
    			
    			txn.begin();
    		} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
    			
    		BBoolean ppfound = new BBoolean(false);		
    		ID_Property lproperty = getProperties(db, propertyBindName, false, ppfound);
    		
    		if( (result = lproperty != null) ) {
    			lproperty.removeAll(db, deliveryBuffer);
    			
    			
    			if(ppfound.getValue())
    				db.unbind( lproperty.getConnectedPropertyBindingName() );
    			
    			
    			db.deletePersistent(lproperty);
    		}
    		
    		// The own transaction is committed only when a list was removed, and aborted
    		// otherwise.
    		if(!transactionResistent)
    			if (result)
    				txn.commit();
    			else
    				txn.abort();
    			
    	} catch(final Exception tt) {
    		result = false;
    		logger.error(String.format("removing all %sproperties failed for object: %s", 
    				transactionResistent?"internal ":"",  getOIDStr()), tt);
    		
    		try {
    			if(!transactionResistent)
    				txn.abort();
    		} catch(Exception te) {
    		}
    	}    		
    			
    	return result;
    }
    
	
    
    
    /**
     * Checks, and with tryCorrections repairs, the name under which this object's property list is
     * bound, which must equal getPropertyBindingName and the list's own recorded name. Messages go
     * to messagePrinter when one is given. The own transaction is committed only when corrections
     * were requested and the result is correct, so a check-only run leaves the database unchanged.
     */
    protected boolean checkPropertyBindingName(String propertyBindName, boolean transactionResistent, boolean tryCorrections, Appendable messagePrinter) throws RuntimeException 
    {
    	Transaction txn = null;
    	Database db;
    	boolean isCorrect = false;
    	try
		{
    		
			if(!transactionResistent) {
				db = DatabaseHolder.sharedInstance().openIdent("PropertyDB");
				
				if(db == null) {
					if(messagePrinter!=null) messagePrinter.append("Could not get external Property-Database!\n");
					return false;
				}
				txn = DatabaseHolder.sharedInstance().getTransaction(db);
				
				if(txn == null) {
					if(messagePrinter!=null) messagePrinter.append("Could not get transaction for database '").append(String.valueOf(db)).append("'!\n");
					return false;
				}
				
				txn.begin();
			} else
				db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);

					
			
			BBoolean boundRelationExists = new BBoolean(false);
			// boundRelationExists becomes true when the list was reached through the id-derived
			// name binding, and false when it was found through the ident index.
			ID_Property foundProps = getProperties(db, propertyBindName, false, boundRelationExists);
			if(foundProps!=null)
			{
				String oldPropBindName = foundProps.getConnectedPropertyBindingName();
				// The list runs its own check, and possibly its correction, against this object;
				// the result is combined with the binding check into isCorrect.
				boolean selfRelationExists = foundProps.checkPropertyBindingName(this, tryCorrections, messagePrinter);
				String newPropBindName = getPropertyBindingName();
				
				boolean correctRelation = false;
		
				// Already correct when the list was found through the binding and its recorded
				// name equals the id-derived one.
				if(boundRelationExists.getValue() && oldPropBindName.equals(newPropBindName)) {
					correctRelation = true;
				}
				else
				{
					// When the list was found by binding, the message names the id-derived name as
					// missing; otherwise it names the list's recorded name as obsolete.
					if(messagePrinter!=null) messagePrinter.append("named binding to '").append(boundRelationExists.getValue() ? newPropBindName : oldPropBindName).append("' ").append(boundRelationExists.getValue() ? "don't exists" : "is obsolete");
					if(!selfRelationExists || !tryCorrections)
					{
						if(messagePrinter!=null) messagePrinter.append("\n");
					}else
					{
						boolean theSameOne = true;
						// For a list found through the index, the old name is unbound only if it
						// points to a list similar to the found one, so a binding that belongs to
						// another list is kept.
						if(!boundRelationExists.getValue())
							theSameOne = foundProps.isSimilar(getProperties(db, oldPropBindName, null, false, null));
						
						if(theSameOne) // the old binding belongs to the found properties
						{
							// A missing old name is ignored; the found list is then bound under
							// the new name.
							try{ db.unbind(oldPropBindName); } catch(ObjectNameNotFoundException oe) {}
						}
						try{
							db.bind(foundProps, newPropBindName);
							correctRelation = true;
							if(messagePrinter!=null) messagePrinter.append(" and was ").append(boundRelationExists.getValue() ? "created" : "updated to '"+newPropBindName+"'").append("\n");
						}catch(ObjectNameNotUniqueException one){
							// When the new name is taken, the message depends on whether it
							// already points to a list similar to the found one; correctRelation
							// becomes true only through a successful bind.
							boolean goodOne = foundProps.isSimilar(getProperties(db, newPropBindName, null, false, null));
							
							if(goodOne)
							{
								if(messagePrinter!=null) messagePrinter.append(" and correction was not necessary: binding existed already with new BindingName\n");
							}else
							{
								correctRelation = false;
								if(messagePrinter!=null) messagePrinter.append(" and correction failed: BindingName is not unique for database '").append(String.valueOf(db)).append("'!\n");
							}
						}
					}
				}	
				
				isCorrect = selfRelationExists && correctRelation;
			}
			if(!transactionResistent)
			{
				if(tryCorrections && isCorrect)txn.commit();
				else txn.abort();
			}
    	}catch(IOException ioe){
    				
			// On an IOException, such as one from appending to messagePrinter, the own transaction
			// is aborted and the check is repeated once without printing; with no printer the
			// exception is rethrown wrapped in a RuntimeException.
			if(!transactionResistent && txn!=null && txn.isOpen())
				txn.abort();
			// Cleared so that the finally block does not try to abort the same transaction again.
			txn=null;
		
    		// retry without message output
    		if(messagePrinter!=null)
    			isCorrect = checkPropertyBindingName(propertyBindName, transactionResistent, tryCorrections, null);
    		else throw new RuntimeException(ioe.getClass().getSimpleName()+" occured while checking PropertyBindingName!", ioe);
    		
    	}finally
    	{
    		// Aborts any own transaction still open, whichever way the method exits, including a
    		// runtime exception thrown from the lookup.
    		if(!transactionResistent && txn!=null && txn.isOpen())
    			txn.abort();
    	}
    	
    	return isCorrect;
	}
    
    protected String getPropertyBindingName() throws UnsupportedOperationException
    {
    	ObjectId oid = getOID();   	
    	if(oid!=null && !oid.isNull())
    	{
    		String oidStr = oid.toString();
    		// Takes the text between the first ':' and the first '#' of the id's string form, so
    		// an id printed as 'x:1234#5' gives '1234'.
    		return oidStr.substring(oidStr.indexOf(':')+1, oidStr.indexOf('#'));
    	}
    	// Objects without a database id have no binding name; the property methods with a catch
    	// block log this exception, while checkPropertyBindingName lets it propagate.
    	throw new UnsupportedOperationException("no property name for database binding defined!");
    }
    
    /**
     * Uses the id-derived name as the binding name and the caller's propertyBindName as the ident
     * number searched in the index; a newly created list receives both.
     */
    private ID_Property getProperties(Database db, String propertyBindName, boolean autocreate, BBoolean pppfound) throws RuntimeException {
		return getProperties(db, 
								getPropertyBindingName(),
								propertyBindName,
								autocreate,
								pppfound
							);
		
	}
    
   
    
    /**
     * Finds a property list in three steps: the named binding, then the IdentNrIdx index of the
     * extent, then, if autocreate is set, a new list bound under propertyBindName. The first two
     * steps are skipped when their key is empty, and pppfound reports whether the result is
     * reached through the binding.
     */
    public static ID_Property getProperties(Database db, String propertyBindName, String defaultPropIdentNr, boolean autocreate, BBoolean pppfound) throws RuntimeException {
    	if(!TextUtils.isEmpty(propertyBindName))
    	{
    		try {
    			// An unknown name throws ObjectNameNotFoundException, which only moves the search
    			// on to the index.
    			ID_Property foundProps =  (ID_Property) db.lookup(propertyBindName);
    			if(pppfound!=null) pppfound.setValue(true);
    			return foundProps;
    		} catch(ObjectNameNotFoundException oe) {} // else not found
    	}
    	
    	if(!TextUtils.isEmpty(defaultPropIdentNr))
    	{	
    		Extent propertyListExtent = new Extent(db, PROPERTY_EXTENT_CLASS);
    		propertyListExtent.setIndex(PROPERTY_INDEX_NAME);
    		
    		Iterator pit = propertyListExtent.selectKey(defaultPropIdentNr, true);
    		while(pit.hasNext()) {
				ID_Property actualProperties = (ID_Property) pit.next();
				// Index hits that DatabaseHolder reports as deleted, or whose identNr does not
				// equal the key exactly, are passed over; the first fitting one is returned with
				// pppfound false.
				if(actualProperties!=null && !DatabaseHolder.sharedInstance().isDeleted(actualProperties))
				{
					if(defaultPropIdentNr.equals(actualProperties.getIdentNr()))
					{
						if(pppfound!=null) pppfound.setValue(false);
						return actualProperties;
					}
				}
			}
    	}
    	
    	if(autocreate)
    	{
    		ID_Property propertyList = new ID_Property(propertyBindName, defaultPropIdentNr);
    		
    		try {
				// If the name is already bound, the bind fails and the failure is rethrown as a
				// RuntimeException rather than reusing the existing binding.
				db.bind(propertyList, propertyBindName);
			
				if(pppfound!=null) pppfound.setValue(true);
    		} catch (ObjectNameNotUniqueException onnu) {
    			if(pppfound!=null) pppfound.setValue(false);
    			throw new RuntimeException("Could not bind new PropertyList '"+propertyList+"' to name '"+propertyBindName+"'!", onnu);
    		}

    		return propertyList;
    	}
    	
    	// Nothing was found and autocreate is off, so the result is null with pppfound false.
    	if(pppfound!=null) pppfound.setValue(false);
		return null;
    } 
    
    //------------------------------------------------------------------------
    // +++ Property Textformation End +++
    //------------------------------------------------------------------------
    

	//------------------------------------------------------------------------
	// +++ Members of the enhanced form (JDO 1.0.1) +++
	//------------------------------------------------------------------------
	protected transient StateManager jdoStateManager;
	/**
	 * Getters ask the state manager only when this is positive and the field is not loaded;
	 * setters go through the manager whenever it is non-zero, and jdoNewInstance sets it to 1.
	 */
	protected transient byte jdoFlags;
	/**
	 * There is no persistence-capable superclass, so this class numbers its fields from 0.
	 */
	private static final int jdoInheritedFieldCount = 0;
	/**
	 * Field numbers follow this array, not declaration order. Every accessor index and switch
	 * case below must match it; subclasses number their fields after these.
	 */
	private static final String[] jdoFieldNames = new String[] {"blockingLevel", "controlComment",
		"controlDate", "controlUser", "creationDate", "creationUser", "externalLinks", "lfdNr",
		"modificationComment", "modificationDate", "modificationUser", "source", "status",
		"usrModiDate", "version"};
	/**
	 * Parallel to jdoFieldNames: entry i is the Java type of field i, so index 6, externalLinks,
	 * is ArrayOfObject.
	 */
	private static final Class[] jdoFieldTypes = new Class[] {Integer.TYPE, String.class, Long.TYPE,
		String.class, Long.TYPE, String.class, ArrayOfObject.class, Integer.TYPE, String.class,
		Long.TYPE, String.class, String.class, Long.TYPE, Long.TYPE, Integer.TYPE};
	private static final byte[] jdoFieldFlags = new byte[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	private static final Class jdoPersistenceCapableSuperclass = null;

	static {
		// Registers the field metadata with JDOImplHelper when the class loads, together with a
		// prototype built by the no-argument constructor; JDOImplHelper creates new instances
		// through that prototype's jdoNewInstance.
		JDOImplHelper.registerClass(ID_Object.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new ID_Object());
	}

	public final boolean jdoIsPersistent() {
		// Without a state manager the object counts as transient, so every state query here gives
		// false and every identity query gives null.
		return jdoStateManager == null ? false : jdoStateManager.isPersistent(this);
	}

	public final boolean jdoIsTransactional() {
		return jdoStateManager == null ? false : jdoStateManager.isTransactional(this);
	}

	public final boolean jdoIsNew() {
		return jdoStateManager == null ? false : jdoStateManager.isNew(this);
	}

	public final boolean jdoIsDirty() {
		return jdoStateManager == null ? false : jdoStateManager.isDirty(this);
	}

	public final boolean jdoIsDeleted() {
		return jdoStateManager == null ? false : jdoStateManager.isDeleted(this);
	}

	public final void jdoMakeDirty(String fieldName) {
		if(jdoStateManager != null)
			jdoStateManager.makeDirty(this, fieldName);
	}

	public final PersistenceManager jdoGetPersistenceManager() {
		return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
	}

	public final Object jdoGetObjectId() {
		return jdoStateManager == null ? null : jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId() {
		return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this);
	}

	/**
	 * The first manager is accepted only after JDOImplHelper.checkAuthorizedStateManager; later
	 * replacements are delegated to the current manager's replacingStateManager, which returns the
	 * manager to keep.
	 */
	public final synchronized void jdoReplaceStateManager(StateManager sm) throws SecurityException {
		if(jdoStateManager != null)
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		else {
			JDOImplHelper.checkAuthorizedStateManager(sm);
			jdoStateManager = sm;
		}
	}

	public final void jdoReplaceFlags() {
		if(jdoStateManager != null)
			jdoFlags = jdoStateManager.replacingFlags(this);
	}

	public final void jdoReplaceFields(int[] fieldNumbers) {
		// Applies jdoReplaceField to each number in order; a number outside 0..14 stops the loop
		// with JDOFatalInternalException.
		for(int i = 0; i < fieldNumbers.length; ++i)
			jdoReplaceField(fieldNumbers[i]);
	}

	public final void jdoProvideFields(int[] fieldNumbers) {
		for(int i = 0; i < fieldNumbers.length; ++i)
			jdoProvideField(fieldNumbers[i]);
	}

	/**
	 * Copies fields of this class only: the subclasses' jdoCopyField take their own type and are
	 * not reached from here, so a subclass's field number is refused.
	 */
	public final void jdoCopyFields(Object other, int[] fieldNumbers) {
		// The cast throws ClassCastException when other is not an ID_Object.
		for(int i = 0; i < fieldNumbers.length; ++i)
			jdoCopyField((ID_Object) other, fieldNumbers[i]);
	}


	/**
	 * Read accessor pattern shared by all 15 getters: the field index is jdoInheritedFieldCount
	 * plus the field's position in jdoFieldNames, with blockingLevel at 0.
	 */
	private static final int jdoGetblockingLevel(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 0))
			return x.jdoStateManager.getIntField(x, jdoInheritedFieldCount + 0, x.blockingLevel);
		return x.blockingLevel;
	}

	/**
	 * Write accessor pattern: with non-zero flags and a manager, the manager receives the old and
	 * new value and sets the field itself; otherwise the field is assigned directly, as in the
	 * constructor.
	 */
	private static final void jdoSetblockingLevel(ID_Object x, int newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setIntField(x, jdoInheritedFieldCount + 0, x.blockingLevel, newValue);
		else
			x.blockingLevel = newValue;
	}


	private static final String jdoGetcontrolComment(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 1))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 1, x.controlComment);
		return x.controlComment;
	}

	private static final void jdoSetcontrolComment(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 1, x.controlComment, newValue);
		else
			x.controlComment = newValue;
	}


	private static final long jdoGetcontrolDate(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 2))
			return x.jdoStateManager.getLongField(x, jdoInheritedFieldCount + 2, x.controlDate);
		return x.controlDate;
	}

	private static final void jdoSetcontrolDate(ID_Object x, long newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setLongField(x, jdoInheritedFieldCount + 2, x.controlDate, newValue);
		else
			x.controlDate = newValue;
	}


	private static final String jdoGetcontrolUser(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 3))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 3, x.controlUser);
		return x.controlUser;
	}

	private static final void jdoSetcontrolUser(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 3, x.controlUser, newValue);
		else
			x.controlUser = newValue;
	}


	private static final long jdoGetcreationDate(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 4))
			return x.jdoStateManager.getLongField(x, jdoInheritedFieldCount + 4, x.creationDate);
		return x.creationDate;
	}

	private static final void jdoSetcreationDate(ID_Object x, long newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setLongField(x, jdoInheritedFieldCount + 4, x.creationDate, newValue);
		else
			x.creationDate = newValue;
	}


	private static final String jdoGetcreationUser(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 5))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 5, x.creationUser);
		return x.creationUser;
	}

	private static final void jdoSetcreationUser(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 5, x.creationUser, newValue);
		else
			x.creationUser = newValue;
	}


	/**
	 * Index 6; the manager's Object result is cast back to ArrayOfObject.
	 */
	private static final ArrayOfObject jdoGetexternalLinks(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 6))
			return (ArrayOfObject) x.jdoStateManager.getObjectField(x, jdoInheritedFieldCount + 6, x.externalLinks);
		return x.externalLinks;
	}

	private static final void jdoSetexternalLinks(ID_Object x, ArrayOfObject newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setObjectField(x, jdoInheritedFieldCount + 6, x.externalLinks, newValue);
		else
			x.externalLinks = newValue;
	}


	/**
	 * Index 7; the -1 check in getLfdNr sees the value returned here, so an unloaded field is
	 * loaded before the test.
	 */
	private static final int jdoGetlfdNr(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 7))
			return x.jdoStateManager.getIntField(x, jdoInheritedFieldCount + 7, x.lfdNr);
		return x.lfdNr;
	}

	private static final void jdoSetlfdNr(ID_Object x, int newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setIntField(x, jdoInheritedFieldCount + 7, x.lfdNr, newValue);
		else
			x.lfdNr = newValue;
	}


	private static final String jdoGetmodificationComment(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 8))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 8, x.modificationComment);
		return x.modificationComment;
	}

	private static final void jdoSetmodificationComment(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 8, x.modificationComment, newValue);
		else
			x.modificationComment = newValue;
	}


	private static final long jdoGetmodificationDate(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 9))
			return x.jdoStateManager.getLongField(x, jdoInheritedFieldCount + 9, x.modificationDate);
		return x.modificationDate;
	}

	private static final void jdoSetmodificationDate(ID_Object x, long newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setLongField(x, jdoInheritedFieldCount + 9, x.modificationDate, newValue);
		else
			x.modificationDate = newValue;
	}


	private static final String jdoGetmodificationUser(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 10))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 10, x.modificationUser);
		return x.modificationUser;
	}

	private static final void jdoSetmodificationUser(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 10, x.modificationUser, newValue);
		else
			x.modificationUser = newValue;
	}


	private static final String jdoGetsource(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 11))
			return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 11, x.source);
		return x.source;
	}

	private static final void jdoSetsource(ID_Object x, String newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 11, x.source, newValue);
		else
			x.source = newValue;
	}


	/**
	 * Index 12; hasFlag, setFlag and delFlag all read status through this accessor.
	 */
	private static final long jdoGetstatus(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 12))
			return x.jdoStateManager.getLongField(x, jdoInheritedFieldCount + 12, x.status);
		return x.status;
	}

	private static final void jdoSetstatus(ID_Object x, long newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setLongField(x, jdoInheritedFieldCount + 12, x.status, newValue);
		else
			x.status = newValue;
	}


	private static final long jdoGetusrModiDate(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 13))
			return x.jdoStateManager.getLongField(x, jdoInheritedFieldCount + 13, x.usrModiDate);
		return x.usrModiDate;
	}

	private static final void jdoSetusrModiDate(ID_Object x, long newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setLongField(x, jdoInheritedFieldCount + 13, x.usrModiDate, newValue);
		else
			x.usrModiDate = newValue;
	}


	/**
	 * Index 14, the last entry of jdoFieldNames, which is why the managed field count is 15.
	 */
	private static final int jdoGetversion(ID_Object x) {
		if(x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 14))
			return x.jdoStateManager.getIntField(x, jdoInheritedFieldCount + 14, x.version);
		return x.version;
	}

	private static final void jdoSetversion(ID_Object x, int newValue) {
		if(x.jdoFlags != 0 && x.jdoStateManager != null)
			x.jdoStateManager.setIntField(x, jdoInheritedFieldCount + 14, x.version, newValue);
		else
			x.version = newValue;
	}


	public void jdoReplaceField(int fieldNumber) {
		// Subtracting jdoInheritedFieldCount, 0 here, turns an absolute field number into a
		// position in jdoFieldNames; the case values must follow that array.
		switch(fieldNumber - jdoInheritedFieldCount) {
		case 0:
			// Each case fetches the new value from the state manager with the typed replacing call
			// and stores it directly, bypassing the accessor checks.
			blockingLevel = jdoStateManager.replacingIntField(this, fieldNumber);
			break;
		case 1:
			controlComment = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 2:
			controlDate = jdoStateManager.replacingLongField(this, fieldNumber);
			break;
		case 3:
			controlUser = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 4:
			creationDate = jdoStateManager.replacingLongField(this, fieldNumber);
			break;
		case 5:
			creationUser = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 6:
			externalLinks = (ArrayOfObject) jdoStateManager.replacingObjectField(this, fieldNumber);
			break;
		case 7:
			lfdNr = jdoStateManager.replacingIntField(this, fieldNumber);
			break;
		case 8:
			modificationComment = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 9:
			modificationDate = jdoStateManager.replacingLongField(this, fieldNumber);
			break;
		case 10:
			modificationUser = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 11:
			source = jdoStateManager.replacingStringField(this, fieldNumber);
			break;
		case 12:
			status = jdoStateManager.replacingLongField(this, fieldNumber);
			break;
		case 13:
			usrModiDate = jdoStateManager.replacingLongField(this, fieldNumber);
			break;
		case 14:
			version = jdoStateManager.replacingIntField(this, fieldNumber);
			break;
		default:
			// Numbers outside 0..14 belong to no field of this class.
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	public void jdoProvideField(int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount) {
		case 0:
			// Each case hands the current field value to the state manager with the typed provided
			// call.
			jdoStateManager.providedIntField(this, fieldNumber, blockingLevel);
			break;
		case 1:
			jdoStateManager.providedStringField(this, fieldNumber, controlComment);
			break;
		case 2:
			jdoStateManager.providedLongField(this, fieldNumber, controlDate);
			break;
		case 3:
			jdoStateManager.providedStringField(this, fieldNumber, controlUser);
			break;
		case 4:
			jdoStateManager.providedLongField(this, fieldNumber, creationDate);
			break;
		case 5:
			jdoStateManager.providedStringField(this, fieldNumber, creationUser);
			break;
		case 6:
			jdoStateManager.providedObjectField(this, fieldNumber, externalLinks);
			break;
		case 7:
			jdoStateManager.providedIntField(this, fieldNumber, lfdNr);
			break;
		case 8:
			jdoStateManager.providedStringField(this, fieldNumber, modificationComment);
			break;
		case 9:
			jdoStateManager.providedLongField(this, fieldNumber, modificationDate);
			break;
		case 10:
			jdoStateManager.providedStringField(this, fieldNumber, modificationUser);
			break;
		case 11:
			jdoStateManager.providedStringField(this, fieldNumber, source);
			break;
		case 12:
			jdoStateManager.providedLongField(this, fieldNumber, status);
			break;
		case 13:
			jdoStateManager.providedLongField(this, fieldNumber, usrModiDate);
			break;
		case 14:
			jdoStateManager.providedIntField(this, fieldNumber, version);
			break;
		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	/**
	 * Copies each field directly from x without involving the state manager; externalLinks is
	 * copied by reference, so both objects then hold the same array.
	 */
	protected void jdoCopyField(ID_Object x, int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount) {
		case 0:
			blockingLevel = x.blockingLevel;
			break;
		case 1:
			controlComment = x.controlComment;
			break;
		case 2:
			controlDate = x.controlDate;
			break;
		case 3:
			controlUser = x.controlUser;
			break;
		case 4:
			creationDate = x.creationDate;
			break;
		case 5:
			creationUser = x.creationUser;
			break;
		case 6:
			externalLinks = x.externalLinks;
			break;
		case 7:
			lfdNr = x.lfdNr;
			break;
		case 8:
			modificationComment = x.modificationComment;
			break;
		case 9:
			modificationDate = x.modificationDate;
			break;
		case 10:
			modificationUser = x.modificationUser;
			break;
		case 11:
			source = x.source;
			break;
		case 12:
			status = x.status;
			break;
		case 13:
			usrModiDate = x.usrModiDate;
			break;
		case 14:
			version = x.version;
			break;
		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	protected static int jdoGetManagedFieldCount() {
		// 15 is the length of jdoFieldNames, added to the inherited count of 0.
		return 15 + jdoInheritedFieldCount;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm) {
		// The constructor runs first and writes lfdNr directly; the instance then gets flags 1, so
		// its getters consult the manager for unloaded fields, and the given manager is assigned
		// without the authorization check in jdoReplaceStateManager.
		ID_Object result = new ID_Object();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		// The oid is not used, since there are no key fields to fill from it.
		return jdoNewInstance(sm);
	}

	/**
	 * No key fields are declared, so there is no id instance and the key copy methods do nothing.
	 */
	public Object jdoNewObjectIdInstance() {
		return null;
	}

	public Object jdoNewObjectIdInstance(String key) {
		return null;
	}

	public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
	}

	public void jdoCopyKeyFieldsToObjectId(Object oid) {
	}

	public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
	}
}
