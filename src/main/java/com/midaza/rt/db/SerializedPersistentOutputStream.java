package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.db.tracked.TrackedCollectionFactory;
import com.midaza.rt.db.tracked.TrackedDate;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class treats a persistent object embedded in an object
 * which is serialized. Instead of serializing the object, just its id is
 * used to identify the object.
 */

public class SerializedPersistentOutputStream extends ObjectOutputStream {

    /** array to keep references to persistent objects during serialization */
    private TrackedArrayList persRefs_;


    /**
     * When set, every PersistenceCapable written is first passed to makePersistent, so it gets a
     * state manager and is written as an id rather than in full.
     */
    private boolean implicitAssign;

    /**
     * Manager used to look up the state managers of persistent objects;
     * if implicitAssign is set, it also makes new objects persistent.
     */
    private LocalPersistenceManager pcManager;

    /**
     * This stream writes a serialized object to an output stream.
     * Persistent objects are not serialized, just their ids.
     */
    public SerializedPersistentOutputStream(OutputStream out_stream,
                                            LocalPersistenceManager pcMgr,
                                            boolean createReferenceArray,
                                            boolean assignUniqueNames)
            throws IOException {
        super(out_stream);
        try {
            // ObjectOutputStream calls replaceObject only after this is enabled; without it
            // persistent objects would be serialized whole. A refusal is turned into an unchecked
            // exception.
            enableReplaceObject(true);
        } catch (SecurityException se) {
            System.err.println(se);
            throw new RuntimeException("SerializedPersistentOutputStream constructor: cannot set replace object");
        }
        this.implicitAssign = assignUniqueNames;
        if (createReferenceArray) {
            persRefs_ = (TrackedArrayList)TrackedCollectionFactory.getInstance().createList(new ArrayList());
        } // else persRefs_ stays null
        pcManager = pcMgr;
    }

    /**
     * When writing an object, replace it with its id
     * if it is a persistent object.
     */
    protected Object replaceObject(Object obj) throws IOException {
        SerializedObjectId soid = null;
        // Only instances of exactly TrackedDate are written as they are here; subclasses go on to
        // the checks below.
        if ((obj != null) && (obj.getClass() == TrackedDate.class)) {
            return obj;
        }

        if (!(obj instanceof PersistenceCapable)) {
            return obj;
        }

        PersistenceCapable pcobj = (PersistenceCapable) obj;
        if (implicitAssign) {
            pcManager.makePersistent(pcobj);
        }

        LocalStateManager lsm = pcManager.getLocalStateManager(pcobj);
        // An object with no local state manager is serialized like any ordinary object.
        if (lsm != null) {
            soid = new SerializedObjectId(lsm.getId());
            if (persRefs_ != null) {
                persRefs_.add(pcobj);
            }
            return soid;
        } else {
            return obj;
        }
    }

    /**
     * Null unless the stream was built with createReferenceArray set.
     */
    public TrackedArrayList getPersRefsArray() {
        return persRefs_;
    }

}
