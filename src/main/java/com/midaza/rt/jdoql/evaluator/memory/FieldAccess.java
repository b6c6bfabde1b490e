package com.midaza.rt.jdoql.evaluator.memory;

import com.midaza.rt.db.DelegatingStateManager;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.jdoql.evaluator.QueryEvalutionException;
import com.midaza.rt.metadata.FieldMetaData;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * StateManager for aid in getting field values from in-memory objects.
 *
 */
public final class FieldAccess extends DelegatingStateManager
{
	/* Storage for the provided field value.  */
	private Object value;

    /**
     * Caches the Class object for FieldAccess; the static initializer fills it on first use and
     * reuses it after that.
     */
    static Class fieldAccessClass;

    /* store the value provided by the persistence capable object */
	private void _compare(Object value)
   {
       // Keeps only the most recent value handed back by a provided*Field callback. Each getField
       // call overwrites it.
       this.value=value;
   }

	static
	{
		// Registers this class with JDOImplHelper as an authorized state manager class. This lets
		// it be installed through jdoReplaceStateManager in getField.
		JDOImplHelper.registerAuthorizedStateManagerClass((fieldAccessClass != null) ? fieldAccessClass : (fieldAccessClass = classForName("com.midaza.rt.jdoql.evaluator.memory.FieldAccess")));
	}
	
	/* Loads a class by name; a missing class is rethrown as NoClassDefFoundError.  */
    static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException d)
		{
			// The checked exception is turned into an Error so that the static initializer can
			// call this method without a try block.
			throw new NoClassDefFoundError(d.getMessage());
		}
	}
	
	/**
	 * Return number of field named by name.
	 */
	private static int fieldNumber(LocalPersistenceManager pm, PersistenceCapable pc, String name)
	{
		// Looks the field up by name in the class metadata of the object. An unknown name fails
		// here, before any state manager is swapped.
		FieldMetaData fmd = pm.getClassMetaData(pc).getFieldMetaData(name);
		if (fmd == null)
		{
            throw new QueryEvalutionException("Class : "+pc.getClass()+" has no field "+name);
        }
		// The metadata index is the field number that jdoProvideField expects.
		return fmd.getFieldIndex();
	}
	
	/**
	 * Trigger reading of a field.
	 * 
	 * @param  pm  persistence manager used to look up the object's state manager.
	 */
	public synchronized Object getField(LocalPersistenceManager pm, Object pc, int fieldNumber)
	{
		PersistenceCapable pc2 = (PersistenceCapable)pc;
		// The object's own state manager is saved so that it can be put back in the finally block.
		// A transient object yields null, and then nothing is retrieved.
		LocalStateManager su = pm.getLocalStateManager(pc2);
		if (su != null) pm.retrieve(pc);
		try
        {
            // The original state manager becomes the delegee before this instance takes its place
            // on the object.
            setDelegee(su);
            pc2.jdoReplaceStateManager(this);
            // By the JDO contract, jdoProvideField calls back the matching provided*Field method
            // on the current state manager, which is this instance. That callback stores the
            // value.
            pc2.jdoProvideField(fieldNumber);
		}
		finally
		{
			// Runs even if providing throws, so the object is never left bound to this helper. The
			// delegee is cleared so no reference to it outlives the call.
			pc2.jdoReplaceStateManager(su);
			setDelegee(null);
		}
		// The methods are synchronized, so two threads sharing one instance cannot overwrite each
		// other's value before it is returned.
		return this.value;
	}
	
	/**
	 * Trigger reading of a field.
	 */
	public synchronized Object getField(Object pc, String filedName)
	{
		PersistenceCapable pc2 = (PersistenceCapable)pc;
		LocalPersistenceManager pm = (LocalPersistenceManager)pc2.jdoGetPersistenceManager();		
		// The name is resolved first. An unknown field throws QueryEvalutionException and the
		// object is never touched.
		int fieldNumber=fieldNumber(pm, pc2, filedName);
		
		LocalStateManager su = pm.getLocalStateManager(pc2);
		if (su != null) pm.retrieve(pc);
		try
		{
			setDelegee(su);
			pc2.jdoReplaceStateManager(this);
			pc2.jdoProvideField(fieldNumber);
		}
		finally
		{
			pc2.jdoReplaceStateManager(su);
			setDelegee(null);
		}
		return this.value;
	}
	
	/**
	 * Tells whether the class of the object has a field with the given name.
	 */
	public static boolean hasField(Object pc,String name)
	{
		PersistenceCapable pc2 = (PersistenceCapable)pc;
		LocalPersistenceManager pm = (LocalPersistenceManager)pc2.jdoGetPersistenceManager();		
		// Unlike fieldNumber, an unknown name returns false here instead of throwing.
		if(pm.getClassMetaData(pc2).getFieldMetaData(name) == null)
			return false;
		else return true;
	}
	
	/**
	 * Save value
	 */
	public void providedBooleanField(PersistenceCapable pc, int fieldNumber, boolean value)
	{
		_compare(new Boolean(value));
	}
	
	/**
	 * Save value
	 */
	public void providedByteField(PersistenceCapable pc, int fieldNumber, byte value)
	{
		// Bytes are boxed as Integer, so byte 5 comes back as Integer 5. Comparisons then see the
		// same type as int fields.
		_compare(new Integer(value));
	}
	
	/**
	 * Save value
	 */
	public void providedCharField(PersistenceCapable pc, int fieldNumber, char value)
	{
		_compare(new Character(value));
	}
	
	/**
	 * Save value
	 */
	public void providedDoubleField(PersistenceCapable pc, int fieldNumber, double value)
	{
		_compare(new Double(value));
	}
	
	/**
	 * Save value
	 */
	public void providedFloatField(PersistenceCapable pc, int fieldNumber, float value)
	{
		_compare(new Float(value));
	}
	
	/**
	 * Save value
	 */
	public void providedIntField(PersistenceCapable pc, int fieldNumber, int value)
	{
		_compare(new Integer(value));
	}
	
	/**
	 * Save value
	 */
	public void providedLongField(PersistenceCapable pc, int fieldNumber, long value)
	{
		_compare(new Long(value));
	}
	
	/**
	 * Save value
	 */
	public void providedObjectField(PersistenceCapable pc, int fieldNumber, Object value)
	{
		_compare(value);
	}
	
	/**
	 * Save value
	 */
	public void providedShortField(PersistenceCapable pc, int fieldNumber, short value)
	{
		// Shorts are boxed as Integer as well, for the same reason as bytes.
		_compare(new Integer(value));
	}
	
	/**
	 * Save value
	 */
	public void providedStringField(PersistenceCapable pc, int fieldNumber, String value)
	{
		_compare(value);
	}
	
}
