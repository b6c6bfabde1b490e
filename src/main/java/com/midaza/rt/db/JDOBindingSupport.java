/*
 * Adapts the runtime's binding hooks to JDO by building tracked collections, names, and blob and
 * storage wrappers, and by forwarding lifecycle and conversion callbacks to objects that implement
 * the matching interfaces. Most error methods build a Throwable and return it inside an
 * ExceptionWrapper instead of throwing it, and the caller throws through the wrapper, as
 * deleteBlob does with Throw(). Native error chains are turned into JDO-side NativeErrorInfo by
 * createJDONativeErrorInfo before being attached. Optimistic-verification and duplicate-key errors
 * also resolve the failing object from the native description through getObjectByOIDString. The
 * is... predicates classify a caught Throwable against the same exception types these factories
 * create.
 */
package com.midaza.rt.db;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.DatabaseNotFoundException;
import com.midaza.jdo.DisconnectedException;
import com.midaza.jdo.DuplicateKeyException;
import com.midaza.jdo.FatalUserException;
import com.midaza.jdo.LockNotGrantedException;
import com.midaza.jdo.NoAccessException;
import com.midaza.jdo.NoSuchObjectException;
import com.midaza.jdo.ObjectNameNotFoundException;
import com.midaza.jdo.ObjectNameNotUniqueException;
import com.midaza.jdo.ObjectNotPersistentException;
import com.midaza.jdo.QueryException;
import com.midaza.jdo.RuntimeParseException;
import com.midaza.jdo.Storage;
import com.midaza.jdo.TransactionConflictException;
import com.midaza.jdo.TransactionNotInProgressException;
import com.midaza.jdo.TypeMismatchException;
import com.midaza.jdo.UserException;
import com.midaza.jdo.cluster.ReplicationException;
import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;
import com.midaza.jdo.event.ConversionListener;
import com.midaza.jdo.event.ProgressCancel;
import com.midaza.odmg.adapter.poet.Name;
import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.db.tracked.TrackedCollectionFactory;
import com.midaza.rt.db.tracked.TrackedHashSet;
import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.spi.BlobAdapter;
import com.bralevo.spi.BoundToTransaction;
import com.bralevo.spi.ExtendedPersistenceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

public class JDOBindingSupport extends BindingSupport {


    /**
     * Builds the set by handing a plain HashSet to the tracked-collection factory and casting the
     * result to TrackedHashSet, so the factory must return that type for a HashSet or the cast
     * fails. The source array then goes to tempSet rather than through add calls.
     */
    @Override
    public Set makeSetOfObject(Object[] src) {
        TrackedCollectionFactory f = TrackedCollectionFactory.getInstance();
        TrackedHashSet htss = (TrackedHashSet) f.createSet(new HashSet());
        htss.tempSet(src);
        return htss;
    }

    /**
     * Lists and bags share one representation: both delegate to makeArrayOfObject, so each gets a
     * TrackedArrayList filled through tempSet.
     */
    @Override
    public List makeListOfObject(Object[] src) {
        return makeArrayOfObject(src);
    }

    @Override
    public Collection makeBagOfObject(Object[] src) {
        return makeArrayOfObject(src);
    }

    /**
     * Mirrors makeSetOfObject for lists: the factory wraps an empty ArrayList, the cast assumes it
     * yields a TrackedArrayList, and src is passed to tempSet.
     */
    @Override
    public List makeArrayOfObject(Object[] src) {
        TrackedCollectionFactory f = TrackedCollectionFactory.getInstance();
        TrackedArrayList list = (TrackedArrayList) f.createList(new ArrayList());
        list.tempSet(src);
        return list;
    }

    /**
     * Returns the same list it was given, never a copy. If the list is BoundToTransaction it is
     * first registered with the manager's current transaction, fetched by the no-assert accessor,
     * so it can take part in that transaction; any other list is returned untouched.
     */
    @Override
    public List makeLargeArrayOfObject(ExtendedPersistenceManager pm, List val) {
        if (val instanceof BoundToTransaction) {
            pm.getTransactionNoAssert().register((BoundToTransaction) val);
        }
        return val;
    }

    /**
     * Names are handled as opaque Objects by the caller and must be Name instances here, since
     * both accessors cast without checking and a different type throws ClassCastException.
     */
    @Override
    public String getNameOfName(Object n) {
        return ((Name) n).getName();
    }

    @Override
    public Object getRefOfName(Object n) {
        return ((Name) n).getRef();
    }

    @Override
    public Object makeName(PersistenceCapable ref, String name) {
        return new Name(ref, name);
    }

    /**
     * Each lifecycle hook calls the JDO callback only when the persistent object implements
     * InstanceCallbacks; any other object passes through silently, so classes need not implement
     * the interface to be stored, deleted, cleared or loaded.
     */
    @Override
    public void preStore(PersistenceCapable pc) throws ConstraintViolation {
        if (pc instanceof InstanceCallbacks) {
            ((InstanceCallbacks) pc).jdoPreStore();
        }
    }

    /**
     * Has an empty body, so the ODMG pre-delete step does nothing in this binding and deletion
     * goes on to preDelete's JDO callback path.
     */
    public void odmgPreDelete(PersistenceCapable pc) throws ConstraintViolation {
    }

    @Override
    public void preDelete(PersistenceCapable pc) throws ConstraintViolation {
        if (pc instanceof InstanceCallbacks) {
            ((InstanceCallbacks) pc).jdoPreDelete();
        }
    }

    @Override
    public void preClear(PersistenceCapable pc) {
        if (pc instanceof InstanceCallbacks) {
            ((InstanceCallbacks) pc).jdoPreClear();
        }
    }

    @Override
    public void postLoad(PersistenceCapable pc) throws ConstraintViolation {
        if (pc instanceof InstanceCallbacks) {
            ((InstanceCallbacks) pc).jdoPostLoad();
        }
    }

    /**
     * Forwards the conversion event to its destination object only when that object is a
     * ConversionListener. A ConversionException thrown by the listener propagates to the caller
     * unchanged.
     */
    @Override
    public void converted(ConversionEvent evt) throws ConversionException {
        Object dst = evt.getDestinationObject();
        if (dst instanceof ConversionListener) {
            ((ConversionListener) dst).converted(evt);
        }
    }

    /**
     * Reaches the blob's implementation through _pt_getImplementation and casts it to LocalBlob.
     * The argument must be an AbstractBlob, as isBlob checks.
     */
    @Override
    public LocalBlob getBlobImp(Object b) {
        return (LocalBlob) ((AbstractBlob) b)._pt_getImplementation();
    }

    /**
     * Copies in two steps: the implementation is duplicated against the given state manager with
     * the writable flag, then the blob wraps that duplicate in a new blob object of its own kind
     * with the same flag.
     */
    @Override
    public Object makeBlobCopy(Object b, boolean writable, LocalStateManager sm) {
        AbstractBlob blob = (AbstractBlob) b;
        return blob.makeCopy(blob._pt_getImplementation().duplicate(sm, writable), writable);
    }

    @Override
    public boolean isBlob(Object b) {
        return b instanceof AbstractBlob;
    }

    /**
     * Delete a blob or storage instance.
     */
    @Override
    public void deleteBlob(Object b) {
        AbstractBlob blob = (AbstractBlob) b;
        if (blob._pt_getImplementation() == null) {
            // Unlike the other factories, the wrapper is thrown here and not returned, so a
            // transient blob never reaches the flag check.
            throw runtime("Cannot delete Blob because it is " +
                    "transient").Throw();
        }
        if (blob._pt_getImplementation().getFlag() == 1) {
            blob.delete();
        }
    }

    /**
     * Array and instance factories for Blob and Storage are separate so callers get correctly
     * typed arrays, such as a Blob[] of the requested size, while the signature stays Object[].
     */
    @Override
    public Object[] makeBlobArray(int size) {
        return new Blob[size];
    }

    @Override
    public Object makeBlob(BlobAdapter adapter) {
        return Blob._pt_make(adapter);
    }

    @Override
    public Object[] makeStorageArray(int size) {
        return new Storage[size];
    }

    @Override
    public Object makeStorage(BlobAdapter adapter) {
        return Storage._pt_make(adapter);
    }

    /**
     * Both offline duplication hooks return null for every input, so this binding produces no
     * offline blob copies.
     */
    @Override
    public Object duplicateBlobToOffline(Object blob) {
        return null;
    }

    @Override
    public Object duplicateBlobFromOffline(Object bOn, Object bOff) {
        return null;
    }

    /**
     * Factories from here on build the Throwable, wrap it, and return it; nothing is thrown inside
     * them. Most messages start with the cp() prefix, but several JDO-side exception types are
     * given the bare text.
     */
    @Override
    public ExceptionWrapper argumentOutOfRange(String s) {
        Throwable x = new JDOUserException(cp() + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper canRetryRuntime(String s) {
        Throwable x = new JDOUserException(cp() + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper canRetryRuntime(String s, Object o) {
        Throwable x = new JDOUserException(cp() + s, o);
        return new ExceptionWrapper(x);
    }

    /**
     * A null cause takes the no-cause constructor. A non-null cause is passed through findCause
     * first, and the same null check is repeated in the other two-way factories below.
     */
    @Override
    public ExceptionWrapper canRetryRuntime(String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new JDOUserException(cp() + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new JDOUserException(cp() + s, findCause(cause));
        return new ExceptionWrapper(x);
    }

    /**
     * Uses the package's UserException rather than JDOUserException, because this variant also
     * attaches the converted native error chain.
     */
    @Override
    public ExceptionWrapper canRetryRuntime(String s, Throwable cause, NativeErrorInfo nativeError) {
        Throwable x = new UserException(cp() + s, findCause(cause),
                createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper databaseClosed(String s) {
        Throwable x = new JDOUserException(cp() + "Database closed: " + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper databaseNotFound(String s) {
        Throwable x = new DatabaseNotFoundException(s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper databaseNotFound(String s, NativeErrorInfo errorInfo) {
        Throwable x = new DatabaseNotFoundException(s, createJDONativeErrorInfo(errorInfo));
        return new ExceptionWrapper(x);
    }

    /**
     * Write protection and an existing database have no dedicated types: the first becomes a fatal
     * user error through runtime and the second a fatal datastore error through fatalDataStore.
     */
    @Override
    public ExceptionWrapper databaseWriteProtected(String s, Throwable cause) {
        return runtime(s, cause);
    }

    @Override
    public ExceptionWrapper dbAlreadyExists(String dbName, Throwable cause) {
        return fatalDataStore(dbName, cause);
    }

    /**
     * The persistence manager is accepted but not used. Both disconnected variants prefix the text
     * with "Disconnected: ", so s = "timeout" yields the message "Disconnected: timeout".
     */
    @Override
    public ExceptionWrapper disconnected(ExtendedPersistenceManager pm, String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new DisconnectedException("Disconnected: " + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new DisconnectedException("Disconnected: " + s,
                findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper disconnected(ExtendedPersistenceManager pm, String s,
                                         Throwable cause, NativeErrorInfo nativeError) {
        Throwable x = new DisconnectedException("Disconnected: " + s,
                findCause(cause), createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    /**
     * With no cause, the short constructor takes just the key and its description. With a cause,
     * the conflicting object slot is passed as null, because this overload has no native info from
     * which to find that object.
     */
    @Override
    public ExceptionWrapper duplicateKey(String s, Object conflictingKey, String conKeyDesc, Throwable cause) {
        if (cause == null) {
            Throwable x = new DuplicateKeyException("Duplicate keys: " + s,
                    conflictingKey, conKeyDesc);
            return new ExceptionWrapper(x);
        }
        Throwable x = new DuplicateKeyException("Duplicate keys: " + s, conflictingKey,
                null, conKeyDesc, findCause(cause));
        return new ExceptionWrapper(x);
    }

    /**
     * When native info is present, its description is treated as an object-ID string. The object
     * is looked up through pm, the ID is added to the message, and a missing key description falls
     * back to the index name taken from the native error. With nativeError null, both conflicting
     * object and ID stay null and the message carries only s.
     */
    @Override
    public ExceptionWrapper duplicateKey(ExtendedPersistenceManager pm, String s,
                                         Object conflictingKey, String conKeyDesc,
                                         Throwable cause, NativeErrorInfo nativeError) {
        String conObjDesc = null;
        Object conObj = null;
        if (nativeError != null) {
            conObjDesc = nativeError.getDesc();
            conObj = getObjectByOIDString(pm, conObjDesc);
            if (conKeyDesc == null) {
                conKeyDesc = getIndexName(nativeError);
            }
        }
        String msg = "Duplicate keys " +
                (conObjDesc != null ? " for Object with ID " + conObjDesc : "") + ": " + s;
        Throwable x = new DuplicateKeyException(msg,
                conflictingKey, conObj, conKeyDesc, findCause(cause), createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper fatalDataStore(String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new JDOFatalDataStoreException(cp() + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new JDOFatalDataStoreException(cp() + s, findCause(cause));
        return new ExceptionWrapper(x);
    }

    /**
     * The failed-object properties are appended to the message through string concatenation, so a
     * null value shows as the text "null" and does not throw.
     */
    @Override
    public ExceptionWrapper fatalErrorException(String s, Throwable cause,
                                                Properties failedObject) {
        Throwable x = new JDOFatalUserException(cp() + "Fatal error: " + s + " " + failedObject,
                findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper illegalPersistenceManager(Object pm) {
        Throwable x = new JDOUserException(cp() + "Wrong persistence manager", pm);
        return new ExceptionWrapper(x);
    }

    /**
     * The message joins cp(), "Illegal state: ", the object text for sm, and the transition string
     * directly, with no added separator between the last two.
     */
    @Override
    public ExceptionWrapper illegalStateChange(LocalStateManager sm, String transitionString) {
        Throwable x = new JDOUserException(cp() + "Illegal state: " + objText(sm) + transitionString);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper inactiveTransaction(String state, String parts) {
        Throwable x = new JDOUserException(cp() + state + ": " + parts);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper indexOutOfBounds(String s) {
        Throwable x = new IndexOutOfBoundsException(s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper internal(String msg, Throwable cause) {
        if (cause == null) {
            Throwable x = new JDOFatalInternalException(cp() + msg);
            return new ExceptionWrapper(x);
        }
        Throwable x = new JDOFatalInternalException(cp() + msg, findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper invalidOperation(String s) {
        Throwable x = new JDOUserException(cp() + "Invalid operation. " + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper lockNotGranted(String s1) {
        Throwable x = new LockNotGrantedException(s1);
        return new ExceptionWrapper(x);
    }

    /**
     * The native description is parsed as an object ID. If LookupObjectId.make throws for any
     * reason, oid stays null and the exception is still built, so a malformed description never
     * stops the lock error from being reported.
     */
    @Override
    public ExceptionWrapper lockNotGranted(ExtendedPersistenceManager pm, String msg,
                                           NativeErrorInfo nativeError) {
        LookupObjectId oid = null;
        if (nativeError != null) {
            String desc = nativeError.getDesc();
            try {
                oid = LookupObjectId.make(desc);
            } catch (Exception ex) {/* ignore */}
        }
        Throwable x = new LockNotGrantedException(msg, oid, createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noAccess(String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new NoAccessException(cp() + "No access: " + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new NoAccessException(cp() + "No access: " + s, findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noAccess(String s, Throwable cause, NativeErrorInfo nativeError) {
        Throwable x = new NoAccessException(cp() + "No access: " + s,
                findCause(cause), createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noActiveTransaction() {
        Throwable x = new TransactionNotInProgressException(cp()
                + "There is no active transaction running.");
        return new ExceptionWrapper(x);
    }

    /**
     * Names the object by passing it to LookupObjectId.toString, so the message identifies which
     * object needed a transaction.
     */
    @Override
    public ExceptionWrapper noActiveTransaction(Identifiable o) {
        Throwable x = new TransactionNotInProgressException(cp()
                + "There is no active transaction running for " + LookupObjectId.toString(o));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noConnection() {
        Throwable x = new JDOUserException(cp() + "No datastore connection opened");
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noSuchElement(String msg) {
        Throwable x = new NoSuchElementException(msg);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noSuchObject(Identifiable conflictingOid) {
        Throwable x = new NoSuchObjectException(cp() + "Object " + LookupObjectId.toString(conflictingOid) +
                " does not exist");
        return new ExceptionWrapper(x);
    }

    /**
     * NoSuchObjectException takes nested causes as an array here, so the single resolved cause
     * goes into a one-element array.
     */
    @Override
    public ExceptionWrapper noSuchObject(String msg, Throwable cause) {
        if (cause == null) {
            Throwable x = new NoSuchObjectException(cp() + "Object does not exist " + msg);
            return new ExceptionWrapper(x);
        }
        Throwable[] t = new Throwable[1];
        t[0] = findCause(cause);
        Throwable x = new NoSuchObjectException(cp() + "Object does not exist " + msg, t);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper noSuchObject(String msg, Throwable cause, NativeErrorInfo nativeError) {
        Throwable[] t = new Throwable[1];
        t[0] = findCause(cause);
        Throwable x = new NoSuchObjectException(cp() + "Object does not exist " + msg,
                t, createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper notApplicableStateChange(LocalStateManager sm, String s) {
        Throwable x = new JDOUserException(cp() + "Not applicable state: " +
                objText(sm) + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper notImplemented(String s) {
        Throwable x = new JDOUnsupportedOptionException(cp() + ": " + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper objectIsTransient(Object o) {
        Throwable x = new ObjectNotPersistentException(cp() + "Object is not persistent", o);
        return new ExceptionWrapper(x);
    }

    /**
     * A null value yields "Class of passed object is not declared persistent or not enhanced."; a
     * value of class a.B yields "Class a.B is not declared persistent or not enhanced."
     */
    @Override
    public ExceptionWrapper objectNotEnhanced(Object value) {
        String s = value == null ? "Class of passed object" : ("Class " + value.getClass().getName());
        s += " is not declared persistent or not enhanced.";
        Throwable x = new JDOFatalUserException(cp() + s);
        return new ExceptionWrapper(x);
    }


    @Override
    public ExceptionWrapper objectNameNotFound(String s) {
        Throwable x = new ObjectNameNotFoundException(s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper objectNameNotUnique(String s) {
        Throwable x = new ObjectNameNotUniqueException(s);
        return new ExceptionWrapper(x);
    }

    /**
     * The class name is appended only for a non-null value. The value itself is still stored on
     * the exception as the failed object, even when it is null.
     */
    @Override
    public ExceptionWrapper objectNotPersistent(Object value) {
        StringBuffer sb = new StringBuffer();
        sb.append("Object of non-persistence-capable class");
        if (value != null) {
            sb.append(" '" + value.getClass().getName() + "'.");
        }
        Throwable x = new ObjectNotPersistentException(cp() + sb, value);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper operationCancel(String s) {
        Throwable x = new ProgressCancel(s);
        return new ExceptionWrapper(x);
    }

    /**
     * Reports a single failed object directly only when allSame is false, the native chain has
     * exactly one entry, and that entry's error code is -2043. Every other case, including a null
     * chain, falls through to the list path.
     */
    @Override
    public ExceptionWrapper optimisticVerification(String msg, boolean allSame,
                                                   NativeErrorInfo nativeError,
                                                   ExtendedPersistenceManager pm) {
        if (!allSame && nativeError != null && nativeError.getNext() == null
                && nativeError.getError() == -2043) {
            // just one failed object: report it directly
            Object o = getObjectByOIDString(pm, nativeError.getDesc());
            return new ExceptionWrapper(new JDOOptimisticVerificationException(nativeError.getStatus(), o));
        }
        // otherwise make an array of failed objects to represent all the errors
        List l = new ArrayList();
        // Each native entry becomes one nested exception, whose message is its status, a space,
        // and its error code. For two entries, one object found and one not, the result holds two
        // nested exceptions: the first carries the object, and the second carries the raw
        // description string in its place. A null chain gives an empty list.
        for (NativeErrorInfo err = nativeError; err != null; err = err.getNext()) {
            Object o = getObjectByOIDString(pm, err.getDesc());
            // if obj not found - null
            l.add(new JDOOptimisticVerificationException(err.getStatus() + " "
                    + err.getError(), o == null ? err.getDesc() : o));
        }
        // The cast holds because l was created as an ArrayList just above.
        return optimisticVerification(msg, (ArrayList) l);
    }

    /**
     * Copies the list into a Throwable[] for the JDO constructor, so every element of
     * failedObjects must be a Throwable or toArray throws ArrayStoreException.
     */
    @Override
    public ExceptionWrapper optimisticVerification(String msg, ArrayList failedObjects) {
        Throwable x = new JDOOptimisticVerificationException(msg,
                (Throwable[]) failedObjects.toArray(new Throwable[failedObjects.size()]));
        return new ExceptionWrapper(x);
    }

    /**
     * The three poetException overloads add nothing of their own and map one-to-one onto the
     * canRetryRuntime overloads with the same parameters.
     */
    @Override
    public ExceptionWrapper poetException(String str) {
        return canRetryRuntime(str);
    }

    @Override
    public ExceptionWrapper poetException(String str, Throwable cause) {
        return canRetryRuntime(str, cause);
    }

    @Override
    public ExceptionWrapper poetException(String msg, Throwable cause, NativeErrorInfo nativeError) {
        return canRetryRuntime(msg, cause, nativeError);
    }

    @Override
    public ExceptionWrapper queryException(String str) {
        Throwable x = new QueryException(str);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper queryException(String str, Throwable cause) {
        Throwable x = new QueryException(str, findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper queryException(String str, NativeErrorInfo nativeError) {
        Throwable x = new QueryException(str, createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper replicationException(String s1) {
        Throwable x = new ReplicationException(s1);
        return new ExceptionWrapper(x);
    }

    /**
     * Every runtime variant produces a fatal user exception. The native-info variant uses the
     * package's FatalUserException so that it can carry the converted chain.
     */
    @Override
    public ExceptionWrapper runtime(String s) {
        Throwable x = new JDOFatalUserException(cp() + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper runtime(String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new JDOFatalUserException(cp() + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new JDOFatalUserException(cp() + s, findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper runtime(String s, Throwable cause, NativeErrorInfo nativeError) {
        Throwable x = new FatalUserException(cp() + s, findCause(cause),
                createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    /**
     * The query text and position go to RuntimeParseException without the cp() prefix, so callers
     * can locate the parse error in the query.
     */
    @Override
    public ExceptionWrapper runtimeParse(String msg,
                                         String query, int pos) {
        Throwable x = new RuntimeParseException(msg, query, pos);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper syncChangeNotAllowed() {
        Throwable x = new JDOUserException(cp() + ": Synchronization is not allowed to change now");
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper transactionAborted() {
        Throwable x = new JDOUserException(cp() + "Transaction is aborted");
        return new ExceptionWrapper(x);
    }

    /**
     * Delegates with a fixed message, so both overloads yield the same exception type with the
     * instance attached.
     */
    @Override
    public ExceptionWrapper transactionConflict(Object conflictingInstance) {
        return transactionConflict("Object conflicts with other PersistenceManager", conflictingInstance);
    }

    @Override
    public ExceptionWrapper transactionConflict(String message, Object instance) {
        Throwable x = new TransactionConflictException(cp() + message, instance);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper transactionNested() {
        Throwable x = new JDOUserException(cp() + "Transaction is already running and nested transactions are disabled");
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper typeMismatch(String s, Throwable cause) {
        if (cause == null) {
            Throwable x = new TypeMismatchException(cp() + "Type mismatch: " + s);
            return new ExceptionWrapper(x);
        }
        Throwable x = new TypeMismatchException(cp() + "Type mismatch: " + s, findCause(cause));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper typeMismatch(String str, Throwable cause, NativeErrorInfo nativeError) {
        Throwable x = new TypeMismatchException(cp() + "Type mismatch: " + str, findCause(cause),
                createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper unaccessibleObject(String str, Object instance) {
        Throwable x = new JDOUserException(cp() + "Unaccessible Object: " + str, instance);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper unsupported(String s) {
        Throwable x = new JDOUnsupportedOptionException(cp() + ": " + s);
        return new ExceptionWrapper(x);
    }

    /**
     * Delegates using the class's fully qualified name, so the message reads "unsupported type "
     * followed by that name.
     */
    @Override
    public ExceptionWrapper unsupportedType(Class cl) {
        return unsupportedType(cl.getName());
    }

    @Override
    public ExceptionWrapper unsupportedType(String s) {
        Throwable x = new JDOUnsupportedOptionException(cp() + "unsupported type " + s);
        return new ExceptionWrapper(x);
    }

    /**
     * Warnings are built as JDOUserException with no cp() prefix. A caller can only tell them from
     * other user exceptions by the "Warning: " text.
     */
    @Override
    public ExceptionWrapper warning(String s) {
        Throwable x = new JDOUserException("Warning: " + s);
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper warning(String s, NativeErrorInfo nativeError) {
        Throwable x = new JDOUserException("Warning: " + s, createJDONativeErrorInfo(nativeError));
        return new ExceptionWrapper(x);
    }

    @Override
    public ExceptionWrapper pmIsClosed() {
        Throwable x = new JDOFatalUserException(cp() + "PersistenceManager is closed");
        return new ExceptionWrapper(x);
    }

    /**
     * Has an empty body; this binding takes no action after a reconnect.
     */
    @Override
    public void reconnectSucceeded(LocalPersManagerFactory pmf) {

    }

    /**
     * Each predicate is a plain instanceof test, so it also returns true for subclasses and false
     * for null.
     */
    @Override
    public boolean isDisconnected(Throwable x) {
        return x instanceof DisconnectedException;
    }

    @Override
    public boolean isDuplicateKey(Throwable x) {
        return x instanceof DuplicateKeyException;
    }

    @Override
    public boolean isNoSuchObject(Throwable x) {
        return x instanceof NoSuchObjectException;
    }

    @Override
    public boolean isTransactionNotInProgress(Throwable x) {
        return x instanceof TransactionNotInProgressException;
    }

    @Override
    public boolean isTransactionConflict(Throwable x) {
        return x instanceof TransactionConflictException;
    }

    @Override
    public boolean isObjectNotPersistent(Throwable x) {
        return x instanceof ObjectNotPersistentException;
    }

    @Override
    public boolean isRuntimeParse(Throwable x) {
        return x instanceof RuntimeParseException;
    }

    @Override
    public boolean isLockNotGranted(Throwable x) {
        return x instanceof LockNotGrantedException;
    }

    @Override
    public boolean isProgressCancel(Throwable x) {
        return x instanceof ProgressCancel;
    }

    @Override
    public boolean isTypeMismatch(Throwable x) {
        return x instanceof TypeMismatchException;
    }

    @Override
    public boolean isNoAccess(Throwable x) {
        return x instanceof NoAccessException;
    }

    /**
     * Matches any JDOException, including the standard javax.jdo types created above, such as
     * JDOUserException and JDOFatalInternalException.
     */
    @Override
    public boolean isPoetException(Throwable x) {
        return x instanceof JDOException;
    }

    @Override
    public boolean isObjectNameNotUnique(Throwable x) {
        return x instanceof ObjectNameNotUniqueException;
    }

    @Override
    public boolean isObjectNameNotFound(Throwable x) {
        return x instanceof ObjectNameNotFoundException;
    }

    @Override
    public boolean isQueryException(Throwable x) {
        return x instanceof QueryException;
    }

    @Override
    public boolean isDatabaseNotFound(Throwable x) {
        return x instanceof DatabaseNotFoundException;
    }

    public boolean isInvocationTarget(Throwable x) {
        return x instanceof InvocationTargetException;
    }

    /**
     * Returns false for every call.
     */
    @Override
    public boolean isOdmg() {
        return false;
    }

    /**
     * Walks the native chain from poetError through getNext, builds one JDO-side entry per element
     * (error code, status, description), and returns the entry built for the first element. A null
     * poetError gives null, so callers can pass an absent native error straight into exception
     * constructors.
     */
    private static com.midaza.jdo.NativeErrorInfo createJDONativeErrorInfo(NativeErrorInfo poetError) {
        com.midaza.jdo.NativeErrorInfo res = null;
        com.midaza.jdo.NativeErrorInfo temp = null;
        for (NativeErrorInfo err = poetError; err != null; err = err.getNext()) {
            temp = new com.midaza.jdo.NativeErrorInfo(err.getError(), err.getStatus(),
                    err.getDesc(), temp);
            if (res == null) res = temp;
        }
        return res;
    }

    /**
     * Returns the Referencable itself, so the object and its ID are the same instance here.
     */
    @Override
    public Object makeObjectId(Referencable p) {
        return p;
    }
}
