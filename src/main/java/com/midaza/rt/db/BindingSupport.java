/*
 * Defines the abstract binding layer that backend code calls for anything depending on the active
 * API binding. It covers collection and name objects, lifecycle callbacks, blob handling, typed
 * exception wrappers and predicates that classify a thrown exception. One process-wide instance is
 * reached through getBindingSupport(); it starts as a JDOBindingSupport, and subclasses may
 * replace it through the protected static setter. The concrete static helpers build message
 * prefixes, look up objects by OID string, extract index names from native error status text, and
 * produce a stack-dump text whose reference ID is a hash of the internal call path.
 */
package com.midaza.rt.db;

import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;
import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.spi.BlobAdapter;
import com.bralevo.spi.ExtendedPersistenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;

public abstract class BindingSupport {

    /**
     * Shared by all callers that do not hold their own binding support. Replacing it affects every
     * later getBindingSupport() call.
     */
    private static BindingSupport globalBindingSupport = new JDOBindingSupport();
    private static final String cp1 = "\n/**\n * Stack Dump \n * Copyright (c) 1990-2017 Sample Vendor Inc";

    public static final BindingSupport getBindingSupport() {return globalBindingSupport;}

    /**
     * Plain static assignment with no locking, so a replacement should happen before other threads
     * read the global.
     */
    protected static final void setBindingSupportGlobal(BindingSupport bindingSupport) {
        globalBindingSupport = bindingSupport;
    }

    /**
     * Each factory turns an element array into the binding's own set, list, bag or array container
     * type.
     */
    public abstract Set makeSetOfObject(Object[] elements);
    public abstract List makeListOfObject(Object[] elements);
    public abstract Collection makeBagOfObject(Object[] elements);
    public abstract List makeArrayOfObject(Object[] elements);
    public abstract List makeLargeArrayOfObject(ExtendedPersistenceManager pm, List elements);

    public abstract String getNameOfName(Object name);
    public abstract Object getRefOfName(Object name);
    public abstract Object makeName(PersistenceCapable pc, String name);

    /**
     * The pre and post hooks may reject the operation by throwing ConstraintViolation. preClear
     * has no such throws clause.
     */
    public abstract void preStore(PersistenceCapable pc) throws ConstraintViolation;
    public abstract void preDelete(PersistenceCapable pc) throws ConstraintViolation;
    public abstract void preClear(PersistenceCapable pc);
    public abstract void postLoad(PersistenceCapable pc) throws ConstraintViolation;
    public abstract void converted(ConversionEvent e) throws ConversionException;

    // Support for Blobs and variants
    public abstract LocalBlob getBlobImp(Object blob);
    public abstract Object makeBlobCopy(Object oldBlob, boolean copyValues, LocalStateManager sm);
    public abstract boolean isBlob(Object obj);
    public abstract void deleteBlob(Object blob);
    public abstract Object[] makeBlobArray(int i);
    public abstract Object makeBlob(BlobAdapter blobAdapter);
    public abstract Object[] makeStorageArray(int i);
    public abstract Object makeStorage(BlobAdapter blobAdapter);

    /**
     * These two methods form a pair that moves a blob into and back out of an offline form. The
     * cvt argument is passed through to the implementation.
     */
    public abstract Object duplicateBlobToOffline(Object blob);

    public abstract Object duplicateBlobFromOffline(Object blob, Object cvt);

    /**
     * Each method returns a wrapper that callers throw as "throw x.Throw()", so the binding
     * chooses the concrete exception class. Overloads taking NativeErrorInfo carry the backend's
     * native status along.
     */
    public abstract ExceptionWrapper argumentOutOfRange(String msg);
    public abstract ExceptionWrapper dbAlreadyExists(String msg, Throwable t);
    public abstract ExceptionWrapper canRetryRuntime(String s, Object failedObject);
    public abstract ExceptionWrapper canRetryRuntime(String s);
    public abstract ExceptionWrapper canRetryRuntime(String msg, Throwable t);
    public abstract ExceptionWrapper canRetryRuntime(String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper databaseClosed(String msg);
    public abstract ExceptionWrapper databaseNotFound(String msg);
    public abstract ExceptionWrapper databaseNotFound(String msg, NativeErrorInfo nei);
    public abstract ExceptionWrapper databaseWriteProtected(String msg, Throwable t);
    public abstract ExceptionWrapper disconnected(ExtendedPersistenceManager pm, String msg, Throwable t);
    public abstract ExceptionWrapper disconnected(ExtendedPersistenceManager pm, String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper duplicateKey(String msg, Object pc, String msg2, Throwable t);
    public abstract ExceptionWrapper duplicateKey(ExtendedPersistenceManager pm, String msg, Object pc, String msg2, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper fatalDataStore(String msg, Throwable t);
    public abstract ExceptionWrapper fatalErrorException(String msg, Throwable t, Properties st);
    public abstract ExceptionWrapper illegalPersistenceManager(Object obj);
    public abstract ExceptionWrapper illegalStateChange(LocalStateManager sm, String msg);
    public abstract ExceptionWrapper inactiveTransaction(String msg1, String msg2);
    public abstract ExceptionWrapper indexOutOfBounds(String msg);
    public abstract ExceptionWrapper internal(String msg, Throwable t);
    public abstract ExceptionWrapper invalidOperation(String msg);
    public abstract ExceptionWrapper lockNotGranted(String msg);
    public abstract ExceptionWrapper lockNotGranted(ExtendedPersistenceManager pm, String msg, NativeErrorInfo nei);
    public abstract ExceptionWrapper noAccess(String msg, Throwable t);
    public abstract ExceptionWrapper noAccess(String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper noActiveTransaction();
    public abstract ExceptionWrapper noActiveTransaction(Identifiable idf);
    public abstract ExceptionWrapper notApplicableStateChange(LocalStateManager sm, String msg);
    public abstract ExceptionWrapper noConnection();
    public abstract ExceptionWrapper noSuchElement(String msg);
    public abstract ExceptionWrapper noSuchObject(Identifiable idf);
    public abstract ExceptionWrapper noSuchObject(String msg, Throwable t);
    public abstract ExceptionWrapper noSuchObject(String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper notImplemented(String msg);
    public abstract ExceptionWrapper objectIsTransient(Object obj);
    public abstract ExceptionWrapper objectNameNotFound(String name);
    public abstract ExceptionWrapper objectNameNotUnique(String name);
    public abstract ExceptionWrapper objectNotEnhanced(Object pc);
    public abstract ExceptionWrapper objectNotPersistent(Object pc);
    public abstract ExceptionWrapper operationCancel(String msg);
    public abstract ExceptionWrapper optimisticVerification(String msg, ArrayList notVerified);
    public abstract ExceptionWrapper optimisticVerification(String msg, boolean isSystemError, NativeErrorInfo nei, ExtendedPersistenceManager pm);
    public abstract ExceptionWrapper poetException(String msg);
    public abstract ExceptionWrapper poetException(String msg, Throwable t);
    public abstract ExceptionWrapper poetException(String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper queryException(String msg);
    public abstract ExceptionWrapper queryException(String msg, Throwable t);
    public abstract ExceptionWrapper queryException(String msg, NativeErrorInfo nei);
    public abstract ExceptionWrapper replicationException(String msg);
    public abstract ExceptionWrapper runtime(String msg);
    public abstract ExceptionWrapper runtime(String msg, Throwable t);
    public abstract ExceptionWrapper runtime(String msg, Throwable t, NativeErrorInfo nei);
    public abstract ExceptionWrapper runtimeParse(String msg, String errorElement, int errorOffset);
    public abstract ExceptionWrapper syncChangeNotAllowed();
    public abstract ExceptionWrapper transactionAborted();
    public abstract ExceptionWrapper transactionConflict(Object failedObject);
    public abstract ExceptionWrapper transactionConflict(String msg, Object failedObject);
    /**
     * By default a read-only transaction error is reported as a plain runtime wrapper. A binding
     * may override this to give it a distinct type.
     */
    public ExceptionWrapper transactionIsReadonly(String msg) {return runtime(msg);}
    public abstract ExceptionWrapper transactionNested();
    public abstract ExceptionWrapper typeMismatch(String moreText, Throwable rootCause);
    public abstract ExceptionWrapper typeMismatch(String moreText, Throwable rootCause, NativeErrorInfo nei);
    public abstract ExceptionWrapper unaccessibleObject(String msg, Object failedObject);
    public abstract ExceptionWrapper unsupported(String msg);
    public abstract ExceptionWrapper unsupportedType(Class type);
    public abstract ExceptionWrapper unsupportedType(String fullyQualifiedClassName);
    public abstract ExceptionWrapper warning(String msg);
    public abstract ExceptionWrapper warning(String msg, NativeErrorInfo nei);
    public abstract ExceptionWrapper pmIsClosed();
    public abstract void reconnectSucceeded(LocalPersManagerFactory pmf);
    
    /**
     * These predicates let backend code test an exception's category without depending on the
     * binding's concrete exception classes.
     */
    public abstract boolean isDisconnected(Throwable t);
    public abstract boolean isDuplicateKey(Throwable t);
    public abstract boolean isProgressCancel(Throwable t);
    public abstract boolean isNoSuchObject(Throwable t);
    public abstract boolean isTransactionNotInProgress(Throwable t);
    public abstract boolean isTransactionConflict(Throwable t);
    public abstract boolean isObjectNotPersistent(Throwable t);
    public abstract boolean isRuntimeParse(Throwable t);
    public abstract boolean isLockNotGranted(Throwable t);
    public abstract boolean isTypeMismatch(Throwable t);
    public abstract boolean isNoAccess(Throwable t);
    public abstract boolean isPoetException(Throwable t);
    public abstract boolean isObjectNameNotUnique(Throwable t);
    public abstract boolean isObjectNameNotFound(Throwable t);
    public abstract boolean isQueryException(Throwable t);
    public abstract boolean isDatabaseNotFound(Throwable t);
    
    public abstract boolean isOdmg();
    public abstract Object makeObjectId(Referencable referencable);

    /**
     * Helper for wrapped exceptions
     * @return the root cause
     */
    public Throwable findCause(Throwable t) {
        // Both helpers delegate to ExceptionWrapper, so subclasses share its cause unwrapping and
        // message extraction.
        return ExceptionWrapper.findCause(t);
    }

    public String getMessage(Throwable t) {
        return ExceptionWrapper.getMessage(t);
    }

    /**
     * Returns a "stack dump" text whose reference ID is a hash of the current
     * stack trace up to the last leading com.midaza frame.
     */
    protected static String cp() {
        String sd = "";
        StringWriter stringWriter = new StringWriter();
        // Created only to capture the current stack and never thrown. Its first printed frame is
        // cp() itself.
        RuntimeException x = new RuntimeException("");
        PrintWriter printWriter = new PrintWriter(stringWriter);
        x.printStackTrace(printWriter);
        printWriter.close();
        String fullDump = stringWriter.toString();
        int startPos = 0;
        int lastPos = 0;
        // Get the catcher
        for (; ;) {
            // Each "at " match is the start of one stack frame line in the printed trace.
            startPos = fullDump.indexOf("at ", startPos);
            if (startPos < 0) {
                break;
            }
            int subPos = fullDump.indexOf("com.midaza", startPos);
            // The first frame that does not start with com.midaza ends the walk. Later com.midaza
            // frames do not count.
            if (subPos < 0 || subPos != startPos + 3) {
                break;
            }
            // lastPos moves to the end of the latest frame that still qualifies, so it marks where
            // the internal part of the trace ends.
            int endPos = fullDump.indexOf("\n", startPos);
            lastPos = endPos;
            // Moving one character past this match makes the next search find the following frame.
            startPos++;
        }
        // If no frame qualified, lastPos stays 0 and the whole trace is hashed. Otherwise the text
        // is cut at one character before that frame's newline.
        if (lastPos > 0) {
            fullDump = fullDump.substring(0, lastPos - 1);
        }
        // The hash covers the exception line plus the leading internal frames only. The same
        // internal call path therefore gives the same reference ID whatever outside code called
        // it.
        int fullHashCode = fullDump.hashCode();
        // The sign is dropped for display, so a hash of -4711 becomes reference "SD-4711".
        if (fullHashCode < 0) {
            fullHashCode = -fullHashCode;
        }
        String v = new _pt_VersionInfo().getVersionNumberAsString();
        String hcs = Integer.toString(fullHashCode);
        // The returned text carries only the version and the reference ID, not the frames
        // themselves.
        String dumpText = "\n/**\n * Stack Dump \n * " +
                "Copyright (c) 1990-2017 Sample Vendor Inc" +
                "\n * Version: " + v +
                "\n * Reference-ID: [SD-" + hcs + "]" +
                "\n * see http://www.vendor.example/developer for details" +
                "\n */\n";
        return dumpText;
    }

    /**
     * Describes the object of the given state manager, for use as a message prefix.
     */
    protected static String objText(LocalStateManager sm) {
        // A null state manager yields a fixed prefix instead of failing.
        if (sm == null) {
            return "Object not associated with persistence manager: ";
        }
        short smState = sm.getState();
        String objId = sm.getLocalStateManager().getRef().toString();
        // Example output: "Object <ref text> [<state name>]: ", ready to have the actual message
        // appended.
        return "Object " + objId + " [" + LocalStateManager.stateName(smState) +
                "]: ";
    }

    /**
     * Convert the given oid to an object ref and try and look up the pc.
     *
     * @param pm  persistence manager
     * @param oid oid string
     * @return the pc or null if not found
     * @poet.exclude
     */
    protected static Object getObjectByOIDString(ExtendedPersistenceManager pm, String oid) {
        // A null or empty OID returns null without building an id.
        if (oid == null || oid.length() == 0) {
            return null;
        }
        LookupObjectId id = LookupObjectId.make(oid);
        // A null pm, or an id the pm does not know, also gives null. The caller therefore cannot
        // tell "not found" from "no pm".
        com.bralevo.spi.ExtendedStateManager sm = pm == null ? null : pm.getStateManagerById(id);
        return sm == null ? null : sm.getPersistenceCapable();
    }

    private final static String OP_INSERT_INDEX = " InsertIndex";


    /**
     * If this is an InsertIndex exception, extract the index name.
     * @param nei the native error info
     * @return the index name or null
     */
    protected static String getIndexName(NativeErrorInfo nei) {
        String indexname = null;
        // nei must be non-null here. Only a status ending in " InsertIndex" is parsed; any other
        // status gives null.
        String msg = nei.getStatus();
        if ( msg != null && msg.endsWith (OP_INSERT_INDEX)) { // true if InsertIndex operation
            // Example: "Person:idx:name InsertIndex" loses its suffix to become "Person:idx:name".
            // The class is the text before the first colon, "Person", and the field is the text
            // after the last colon, "name".
            String indexOp = msg.substring(0, msg.length()-OP_INSERT_INDEX.length());
            int firstPart = indexOp.indexOf(":");
            String className = indexOp.substring(0, firstPart);
            String indexField = indexOp.substring(indexOp.lastIndexOf(":")+1, indexOp.length());
            // The two parts are joined as "Person.name", the form callers receive as the index
            // name.
            indexname = className+"."+indexField;
        }
        return indexname;
    }
}
