/*
 * Describes a lifecycle step of a persistent object (activation, read, write, delete or modify)
 * together with the reason for it, packing both into one int. The object is both the event source
 * and the persistent object. toString names the step, the object's class and, for some reasons,
 * the cause.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

public class PersistentObjectEvent
    extends EventObject
{
    final static short         REASON_SHIFT = 16;
    /**
     * The low 16 bits hold the event type and the high 16 bits hold the reason; every reason
     * constant is a multiple of 0x10000, so it never overlaps a type.
     */
    final static int           MASK_EVENT_TYPE = 0x0000FFFF;
    final static int           MASK_REASON     = 0xFFFF0000;
    
    public final static int    ACTIVATED       = 0x0001;
    public final static int    DEACTIVATED     = 0x0002;
    public final static int    PRE_READ        = 0x0003;
    public final static int    POST_READ       = 0x0004;
    public final static int    PRE_WRITE       = 0x0005;
    public final static int    POST_WRITE      = 0x0006;
    public final static int    PRE_DELETE      = 0x0007;
    public final static int    POST_DELETE     = 0x0008;
    public final static int    PRE_MODIFY      = 0x0009;
    
    public final static int    FROM_TRANSIENT_MEMORY = 0x10000;
    public final static int    FROM_DATABASE         = 0x20000; 
    public final static int    OBJECT_DROPPED        = 0x30000;
    public final static int    TRANSACTION_COMMIT    = 0x40000;
    public final static int    TRANSACTION_ABORT     = 0x50000;
    public final static int    INSERT                = 0x60000;
    public final static int    UPDATE                = 0x70000;
    
    private Object     persistentObject;
    private int        flags;

    public PersistentObjectEvent(Object source,
                                 int eventType,
                                 int reason)
    {
        super(source);
        this.persistentObject = source;
        // OR keeps the two parts apart as long as eventType fits in the low half; for example,
        // PRE_WRITE | TRANSACTION_COMMIT is 0x5 | 0x40000 = 0x40005.
        flags =  eventType | reason;
    }

    public Object getPersistentObject()
    {
        return persistentObject;
    }

    public int getEventType()
    {
        // Masks away the reason: 0x40005 & 0xFFFF gives 0x5, which is PRE_WRITE.
        return flags & MASK_EVENT_TYPE;
    }
    
    public int getReason()
    {
        // Leaves the reason bits in place without shifting them, so the result compares directly
        // with constants such as TRANSACTION_COMMIT (0x40000).
        return flags & MASK_REASON;
    }
    
    public String toString()
    {
        String          des   = "";

        switch (this.getEventType())
        {
        case PersistentObjectEvent.ACTIVATED:
            des = "activate ";
            break;
        case PersistentObjectEvent.DEACTIVATED:
            des = "deactivate ";
            break;
        case PersistentObjectEvent.PRE_READ:
            des = "before read ";
            break;            
        case PersistentObjectEvent.POST_READ:
            des = "after read ";
            break;
        case PersistentObjectEvent.PRE_WRITE:
            des = "before write ";
            break;
        case PersistentObjectEvent.POST_WRITE:
            des = "after write ";
            break;
        case PersistentObjectEvent.PRE_DELETE:
            des = "before delete ";
            break;
        case PersistentObjectEvent.POST_DELETE:
            des = "after delete ";
            break;
        case PersistentObjectEvent.PRE_MODIFY:
            des = "before modify ";
            break;            
        }
        // The persistent object cannot be null here, because it is also the source and EventObject
        // rejects a null source.
        des += "object of "+this.getPersistentObject().getClass().toString();
	// Only five reasons add a suffix; INSERT, UPDATE or a zero reason leave the text ending with
	// the class name.
	switch (this.getReason())
	{
	case PersistentObjectEvent.FROM_TRANSIENT_MEMORY:
	    des += " (from transient memory)";
            break;
	case PersistentObjectEvent.FROM_DATABASE:
	    des += " (from database)";
            break;
	case PersistentObjectEvent.OBJECT_DROPPED:
	    des += " (object dropped)";
            break;
	case PersistentObjectEvent.TRANSACTION_COMMIT:
	    des += " (transaction committed)";
            break;
	case PersistentObjectEvent.TRANSACTION_ABORT:
	    des += " (transaction aborted)";
            break;
	}
        return des; 
    }
}
