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

import org.apache.log4j.Logger;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;

/**
 * Base for persisted objects. status is a bit set: 1 initialized on first write, 2 written again,
 * 4 auto-assign lfdNr, 8 valid, 16 active, 32 record the OS user, 256 watched modification.
 */
@SuppressWarnings("rawtypes")
public class ID_Object<L extends Enum> implements Constraints
{	
	// Static Variables
	public static final long serialVersionUID = 2333767932942433379L;
	private static Logger logger = Logger.getLogger(ID_Object.class);
	
	public static transient Class PROPERTY_EXTENT_CLASS = ID_Property.class;
	private static final transient String PROPERTY_INDEX_NAME = "IdentNrIdx";
	
	public static final transient int MAX_MODIFICATION_USERS = 5;
	private static final transient char MODIFICATION_USERS_SEPARATOR = ',';
	
	
	// Instance Variables
	private int version;
	private long status;
	private long creationDate;
	private String creationUser;
	private long modificationDate;
	private String modificationUser;
	private int lfdNr;
	private int blockingLevel;
	private long usrModiDate;	
	private long controlDate;
	private String controlUser;
	private String source;
	private String modificationComment;
	private String controlComment;
	private transient String className;

	private ArrayOfObject externalLinks;
	private transient String transientOID;
	private transient long   transientOIDLong;
	
	public ID_Object() {
		// -1 means not yet set; getLfdNr generates a number only from this state.
		lfdNr = -1;			// -1 bedeutet noch nicht gesetzt
		externalLinks = null;
		transientOID = null;
		transientOIDLong = 0;
	}
	
	public void postRead(){
	}

	
	public void preWrite()
	{
		// The first write fills the creation data and reserves lfdNr before flag 1 is set. Every
		// later write only updates the modification data and sets flag 2.
		if(!hasFlag(1)) {
			if(logger.isDebugEnabled()) {
				logger.debug("class: ID_Object, method: preWrite()");
				logger.debug("  -> Initializing...");
			}
			creationDate = Calendar.getInstance().getTime().getTime();

			if(hasFlag(32))
				creationUser = System.getProperty("user.name");
			
			// reserves the lfdNr if auto creation is flagged
			getLfdNr();
				
			setFlag(1);
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("class: ID_Object, method: preWrite()");
				logger.debug("  -> Initializing...");
			}
			setModificationDate();
			if(hasFlag(32))
				setModificationUser();
				
			setFlag(2);
		}
	}
	public void preDelete() {
		
		// clears and deletes the cascaded ExternalLinks
		setExternalLinks(null);		
		
	}
	

	public int maintain(int updateMode, Vector toDelete, PrintWriter logOut)
	{
		return 0;
	}
	public long getStatus()
	{
		return status;
	}
	public void setStatus(long status)
	{
		this.status = status;
	}
	public int getVersion()
	{
		return version;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}
	public boolean isValid()
	{
		return hasFlag(8);
	}
	public boolean isActive()
	{
		return hasFlag(16);
	}
	public void setActive(boolean isActive)
	{
		status = isActive ? (status | 0x10L) : (status & ~(0x10L));
	}
	public void setValid(boolean isValid)
	{
		status = isValid ? (status | 8L) : (status & ~(8L));
	}
	public boolean isInitialized() {
		return hasFlag(1);
	}
	
	public boolean isWatchedModified()
	{
		return hasFlag(256);
	}
	public void setWatchedModified(boolean isModified)
	{
		if(isWatchedModified() == isModified)
			return;
		
		if(isModified)
			setFlag(256);
		else
			delFlag(256);
	}
	
	public void setFlag(long flag)
	{
		status = status | flag;
	}
	public void delFlag(long flag)
	{
		status = status & ~(flag);
	}
	/**
	 * True only if every bit of the mask is set, so hasFlag(0) is always true.
	 */
	public boolean hasFlag(long flag)
	{
		return (status & flag) == flag;
	}
	public Date getCreationDate()
	{
		return new Date(creationDate);
	}
	public String getCreationUser()
	{
		return creationUser;
	}
	public void setCreationUser(String user)
	{
		this.creationUser=user;
	}
	public Date getModificationDate()
	{
		return new Date(modificationDate);
	}
	public void setModificationDate()
	{
		modificationDate = Calendar.getInstance().getTime().getTime();
	}
	public void setModificationDate(long modificationDate)
	{
		this.modificationDate = modificationDate;
	}
	public String getModificationUser()
	{
		return modificationUser;
	}
	
	/**
	 * ID_Object.setModificationUser(String): 
	 * sets a new Modification-User to the list of known Modification-Users
	 * The list is kept as limited lifo-queue (MAX_MODIFICATION_USERS users are preserved per Object)
	 * @param modificationUser-String
	 */
	public void setModificationUser(String modificationUser)
	{
		if(modificationUser==null || modificationUser.trim().length()<1) {
			setModificationUser();
			return;
		}	
		// The name is not added again when the stored list already starts with it.
		if(this.modificationUser!=null && this.modificationUser.startsWith(modificationUser))
			return; //user already set
				
		StringBuilder tempModificationUser = new StringBuilder(modificationUser);
		if(this.modificationUser!=null) {
			tempModificationUser.append(MODIFICATION_USERS_SEPARATOR);
			tempModificationUser.append(this.modificationUser);		
		}
		// A positive index becomes the new length, so the oldest entries from there on are
		// dropped. Zero or a negative result keeps the whole list.
		int firstIndexToRemove = TextUtils.countedFirstIndexOf(tempModificationUser, MODIFICATION_USERS_SEPARATOR, MAX_MODIFICATION_USERS);
		if(firstIndexToRemove>0)
			tempModificationUser.setLength(firstIndexToRemove);
		this.modificationUser = tempModificationUser.toString();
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
		this.lfdNr = lfdNr;
	}
	/**
	 * Only an unset number (-1) with flag 4 is generated. If the generator fails, -1 is returned
	 * and the next call tries again.
	 */
	public int getLfdNr()
	{
		if(lfdNr == -1 && hasFlag(4)) {
			aquireLfdNr();
			return lfdNr;
		}
		else
			return lfdNr;
	}
	public int getBlockingLevel()
	{
		return blockingLevel;
	}
	public void setBlockingLevel(int blockingLevel)
	{
		this.blockingLevel = blockingLevel;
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
		// The generator receives this object, so the class name must be set before it is built.
		if(className == null)
			setClassName(getClass().getName());
			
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
		return new Date(usrModiDate);
	}
	public void setUsrModiDate(long usrModiDate) {
		this.usrModiDate = usrModiDate;
	}
	public void setUsrModiDate() {
		this.usrModiDate = Calendar.getInstance().getTime().getTime();
	}
	public Date getControlDate()
	{
		return new Date(controlDate);
	}
	public void setControlDate(long controlDate)
	{
		this.controlDate = controlDate;
	}
	public void setControlDate()
	{
		controlDate = Calendar.getInstance().getTime().getTime();
	}
	public String getControlUser()
	{
		return controlUser;
	}
	public void setControlUser(String controlUser)
	{
		this.controlUser = controlUser;
	}
	public void setSource(String source)
	{
		this.source = source;
	}
	public String getSource()
	{
		return source;
	}
	public void setModificationComment(String mComment)
	{
		modificationComment = mComment;
	}
	public String getModificationComment()
	{
		return modificationComment;
	}
	public void setControlComment(String cComment)
	{
		controlComment = cComment;
	}
	public String getControlComment()
	{
		return controlComment;
	}
	public ObjectId getOID()
	{
		return DatabaseHolder.sharedInstance().getObjectId(this);
	}
	
	public String getOIDStr()
	{
		// The transient values override the database OID when set. null and 0 mean unset.
		if(transientOID!=null) return transientOID;
		return DatabaseHolder.sharedInstance().getObjectId(this).toString();
	}
	
	public long getOIDLong()
	{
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
		return (object instanceof ID_Object) && isSimilar((ID_Object)object);
	}
	public boolean isSimilar(ID_Object tIDObject)
	{
		return equals(tIDObject);
	}
	
	/**
	 * Adds the link unless a similar link is already contained
	 * @param link
	 */
	public void addExternalLink(ExternalLink link) {
		// Null links are ignored and links similar to one already present are not added. The array
		// is created on first use.
		if(link == null) return;
			
		if(externalLinks == null)
			externalLinks = new ArrayOfObject();
			
		Iterator i = externalLinks.iterator();
		while(i.hasNext()) {
			if(link.isSimilar(i.next()))
				return;
		}
			
		externalLinks.add(link);
	}
	public ExternalLink getExternalLink(int index) {
		// Out-of-range indexes and a missing array give null instead of throwing.
		if(index >= 0 && externalLinks != null && index <= (externalLinks.size()-1))
			return (ExternalLink)externalLinks.get(index);
		else
			return null;
	}
	public ExternalLink setExternalLink(int index, ExternalLink link) {
		if(index >= 0 && externalLinks != null && link != null && index <= (externalLinks.size()-1))
			return (ExternalLink)externalLinks.set(index, link);
		else
			return null;
	}
	public int getExternalLinkCount() {
		if(externalLinks == null) {
			if(logger.isDebugEnabled())
				logger.debug("ID_Object.getExternalLinkCount(): LinkArray is NULL");
			return 0;
		}
		else
			return externalLinks.size();
	}
	public void removeExternalLink(ExternalLink tLink) {
		if(tLink == null || externalLinks == null) return;
		
		int index = -1;
		for(int i=0; index < 0 && i < externalLinks.size(); i++) {
			if(tLink.isSimilar((ID_Object)externalLinks.get(i)))
				index = i;
		}		
		// A matching entry is deleted through its stored element, not through tLink. A link not in
		// the list is deleted directly, and a failure there is only logged.
		if(index >= 0)
			removeExternalLink(index);
		else {
			try {
				DatabaseHolder.sharedInstance().delete(tLink);
			} catch(POETRuntimeException ex) {
				logger.warn("ID_Object.removeExternalLink(ExternalLink): could not delete a non-persistent Object!");
			}
		}
	}
	public void removeExternalLink(int index) {
		if(index >= 0 && externalLinks != null && index <= (externalLinks.size()-1)) {
			Object link = externalLinks.remove(index);
			DatabaseHolder.sharedInstance().delete(link);
			// An emptied list goes back to null. At that point the count is 0, so setExternalLinks
			// deletes nothing further.
			if(externalLinks.isEmpty())
				setExternalLinks(null);
		}
	}
	
	public ArrayOfObject getExternalLinks() {
		return externalLinks;
	}
	
	/**
	 * ID_Object.setExternalLinks(ArrayOfObject): to store more than one external reference (non-ODBMS object)
	 * The previously stored links are deleted.
	 * @param externalLinks -> data of type ExternalLink (own or subclass) 
	 */
	protected void setExternalLinks(ArrayOfObject externalLinks) 
	{
		// Every link currently held is deleted from the database before the array is replaced.
		// preDelete relies on this with null.
		if(getExternalLinkCount()>0)
		{
			Database db = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
			DatabaseHolder.sharedInstance().deleteAll(getExternalLinks().iterator(), db);
		}
		this.externalLinks = externalLinks;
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
	    	// are used. propertyDB is kept in the field once set, and later calls in either mode
	    	// reuse it.
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return results;
	    	}
	    	else if(propertyDB == null)
	    		propertyDB = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    
	    
	    	//Delivery Processing
	    	ID_Property property = getProperties(propertyDB, propertyBindName, false, null);
	    	
	    	
	    	if(property!=null)
	    		results = property.getPropertyList(results, languages);
	    	
	    	// The transaction is closed on both the normal and the error path. Without it,
	    	// propertyTxn would stay open on the shared PropertyDB.
	    	if(!transactionResistent)
	    		finalizeTXN();
    	} catch(final Throwable tt) {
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
    	// A null value is not stored and null is returned. Errors are logged, not thrown, and give
    	// null after an abort.
    	if(propertyValue == null)
    		return null;
    	
    	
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
						
			// Autocreate is on, so the first property creates and binds the object's list.
			result = getProperties(db, propertyBindName, true, null).put(propertyKey, propertyValue);
			
			if(!transactionResistent)
				txn.commit();
    	} catch(final Exception tt) {
    		result = null;
    		logger.error(String.format("adding %sproperty '%s' failed for object: %s", 
        			transactionResistent?"internal ":"", propertyKey, getOIDStr()), tt);
    		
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
						
			// A failure in any entry aborts the whole own transaction, so no partial set is
			// committed.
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
    
    
    
    /**
     * Null or empty input means "remove everything" and returns null. Otherwise the result lists
     * the keys whose values had to be converted by StringProperty.getDBConformValue, or is null
     * when none were.
     */
    public List updateAllProperty(Properties properties, String propertyBindName, boolean transactionResistent, Properties removeBuffer) {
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
				
				// Only non-empty previous values are recorded, so the buffer can be replayed to
				// restore the old state.
				if(isStoreRemoved && oldValue != null && oldValue.toString().length() != 0)
					removeBuffer.put(pk, oldValue);
			}
			
			// A list left empty is torn down completely: entries cleared, the name unbound if it
			// was reached by name, and the list deleted.
			if(currentProperties.size() == 0) {
				currentProperties.removeAll(db, removeBuffer);
					
				final boolean newInThisTransaction = DatabaseHolder.sharedInstance().getObjectServices(db).isNewlyBound( currentProperties );
				
				if(ppfound.getValue())
					db.unbind( currentProperties.getConnectedPropertyBindingName() );
				
				// A list bound in this same transaction is not deleted with deletePersistent.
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
    private transient Database propertyDB = null;
    private transient volatile boolean embeddedTXN = false;
    
    /**
     * Reads reuse an already open transaction on propertyDB. embeddedTXN marks that case so
     * finalizeTXN leaves the transaction to whoever opened it. Any exception yields false with
     * propertyTxn cleared.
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
     * Reading paths only ever abort, never commit. Anything a read creates or changes is
     * discarded. An embedded transaction is not touched and false is returned.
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
    	// Returns "" when there is no transaction, no list, or an error.
    	String delivery = "";
    	
    	
    	try {
	    	//Processing
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    	} else if(propertyDB == null)
	    		propertyDB = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	
	    	ID_Property list = getProperties(propertyDB, propertyBindName, false, null );
	    	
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
    
    
    public String getProperties(String rootCommonKeyPattern, String pattern, String patternSeparator, boolean transactionResistent, L... languages) { 
    	String delivery = "";
    	
    	
    	try {
	    	//Processing
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    	} else if(propertyDB == null)
	    		propertyDB = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	ID_Property list = getProperties(propertyDB, rootCommonKeyPattern, false, null);
	    	
	    	if(list != null) {
	    		delivery = list.getProperties(pattern, patternSeparator, languages);
	    	} else {
	    		// no properties: only the separators between the empty values
	    		StringBuilder buffer = new StringBuilder();
	    		// With no properties the result still has one separator per gap, e.g. pattern
	    		// "a;b;c" with ";" gives ";;". String.split drops trailing empty parts, so "a;b;"
	    		// yields ";" only.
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
    	// The caller's map is filled and returned when given. Otherwise a new map is used, and it
    	// stays empty on failure.
    	Map<String, String> delivery = properties != null ? properties : new HashMap();
    	try {
	    	//Processing
	    	if(!transactionResistent) {
	    		if( !prepareTXN() )
	    			return delivery;
	    	} else if(propertyDB == null)
	    		propertyDB = DatabaseHolder.sharedInstance().getDatabaseForObject(this);
	    	
	    	
	    	ID_Property list = getProperties(propertyDB, rootCommonKeyPattern, false, null);
	    	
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
			
			// No autocreate here, so removing from an object without properties is a no-op
			// returning null. Emptying the last key removes the whole list, as in
			// updateAllProperty.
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
    		
    		// The own transaction is committed only if a list was actually removed. An empty
    		// result aborts, so nothing is written.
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
     * Returns true only if the found list refers back to this object and the named binding matches
     * the OID-derived name. Changes are committed only with tryCorrections and a correct result.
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
			ID_Property foundProps = getProperties(db, propertyBindName, false, boundRelationExists);
			if(foundProps!=null)
			{
				String oldPropBindName = foundProps.getConnectedPropertyBindingName();
				boolean selfRelationExists = foundProps.checkPropertyBindingName(this, tryCorrections, messagePrinter);
				String newPropBindName = getPropertyBindingName();
				
				boolean correctRelation = false;
		
				// Correct means the list was reached by the OID-derived name. A list found only
				// through its ident number has a stale or missing binding.
				if(boundRelationExists.getValue() && oldPropBindName.equals(newPropBindName)) {
					correctRelation = true;
				}
				else
				{
					if(messagePrinter!=null) messagePrinter.append("named binding to '").append(boundRelationExists.getValue() ? newPropBindName : oldPropBindName).append("' ").append(boundRelationExists.getValue() ? "don't exists" : "is obsolete");
					if(!selfRelationExists || !tryCorrections)
					{
						if(messagePrinter!=null) messagePrinter.append("\n");
					}else
					{
						boolean theSameOne = true;
						// The old binding is removed only if it points to this same list, so
						// another object's binding is never unbound.
						if(!boundRelationExists.getValue())
							theSameOne = foundProps.isSimilar(getProperties(db, oldPropBindName, null, false, null));
						
						if(theSameOne) // the old binding belongs to the found properties
						{
							try{ db.unbind(oldPropBindName); } catch(ObjectNameNotFoundException oe) {}
						}
						try{
							db.bind(foundProps, newPropBindName);
							correctRelation = true;
							if(messagePrinter!=null) messagePrinter.append(" and was ").append(boundRelationExists.getValue() ? "created" : "updated to '"+newPropBindName+"'").append("\n");
						}catch(ObjectNameNotUniqueException one){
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
    				
			// An IOException can only come from messagePrinter. The check is retried once without
			// a printer, so that second run cannot hit this branch again.
			if(!transactionResistent && txn!=null && txn.isOpen())
				txn.abort();
			txn=null;
		
    		// retry without message output
    		if(messagePrinter!=null)
    			isCorrect = checkPropertyBindingName(propertyBindName, transactionResistent, tryCorrections, null);
    		else throw new RuntimeException(ioe.getClass().getSimpleName()+" occured while checking PropertyBindingName!", ioe);
    		
    	}finally
    	{
    		// Any own transaction still open at this point, including after a RuntimeException, is
    		// aborted.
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
    		// Takes the text between the first ':' and the first '#', e.g. "x:42#y" gives "42".
    		// Without a ':' it starts at index 0. Without a '#', or with '#' before ':', substring
    		// throws.
    		return oidStr.substring(oidStr.indexOf(':')+1, oidStr.indexOf('#'));
    	}
    	// A missing or null OID is an error here, so every property access needs a persisted
    	// object unless a bound name is found first.
    	throw new UnsupportedOperationException("no property name for database binding defined!");
    }
    
    /**
     * The OID-derived name goes in as the binding name that is looked up first, and the caller's
     * propertyBindName goes in as the ident number searched in the extent. The argument order is
     * intentional, so don't swap it. getPropertyBindingName runs first and throws for an object
     * without an OID, before any lookup.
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
     * Lookup order is bound name, then ident-number index, then creation. pppfound ends true only
     * when the result is reachable by bound name (found or newly bound). It ends false when the
     * list came from the index or nothing was found, and callers use it to decide whether to
     * unbind.
     */
    public static ID_Property getProperties(Database db, String propertyBindName, String defaultPropIdentNr, boolean autocreate, BBoolean pppfound) throws RuntimeException {
    	if(!TextUtils.isEmpty(propertyBindName))
    	{
    		try {
    			ID_Property foundProps =  (ID_Property) db.lookup(propertyBindName);
    			if(pppfound!=null) pppfound.setValue(true);
    			return foundProps;
    		} catch(ObjectNameNotFoundException oe) {} // else not found
    	}
    	
    	if(!TextUtils.isEmpty(defaultPropIdentNr))
    	{	
    		Extent propertyListExtent = new Extent(db, PROPERTY_EXTENT_CLASS);
    		propertyListExtent.setIndex(PROPERTY_INDEX_NAME);
    		
    		// The index lookup can return entries deleted in this transaction or with another
    		// ident number. Both are skipped, and the first live exact match wins.
    		Iterator pit = propertyListExtent.selectKey(defaultPropIdentNr, true);
    		while(pit.hasNext()) {
				ID_Property actualProperties = (ID_Property) pit.next();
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
    	
    	// A new list is bound under propertyBindName. If that name is already taken, pppfound is
    	// reset and the failure surfaces as a RuntimeException rather than a null.
    	if(autocreate)
    	{
    		ID_Property propertyList = new ID_Property(propertyBindName, defaultPropIdentNr);
    		
    		try {
				db.bind(propertyList, propertyBindName);
			
				if(pppfound!=null) pppfound.setValue(true);
    		} catch (ObjectNameNotUniqueException onnu) {
    			if(pppfound!=null) pppfound.setValue(false);
    			throw new RuntimeException("Could not bind new PropertyList '"+propertyList+"' to name '"+propertyBindName+"'!", onnu);
    		}

    		return propertyList;
    	}
    	
    	if(pppfound!=null) pppfound.setValue(false);
		return null;
    } 
    
    //------------------------------------------------------------------------
    // +++ Property Textformation End +++
    //------------------------------------------------------------------------
    
}
