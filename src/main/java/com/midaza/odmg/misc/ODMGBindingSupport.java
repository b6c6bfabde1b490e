/*
 * Adapts the shared BindingSupport to the ODMG API. enable() passes one static instance to
 * BindingSupport.setBindingSupportGlobal, and current() returns that same instance. The class
 * wraps arrays and lists in ODMG collection classes and forwards store, delete, clear, load and
 * conversion hooks to JDO InstanceCallbacks, ODMG Constraints and ConversionListener objects,
 * translating their ODMG-side exceptions into the runtime's types. It also handles Blob values
 * through AbstractBlob and builds error objects inside ExceptionWrapper. DatabaseNotFound, Query
 * and ObjectName exceptions are wrapped in WrappedODMGException, so their is* tests unwrap before
 * checking, while the other tests check the throwable directly.
 */
package com.midaza.odmg.misc;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;
import com.midaza.odmg.Blob;
import com.midaza.odmg.Database;
import com.midaza.odmg.DatabaseWriteProtectedException;
import com.midaza.odmg.DisconnectException;
import com.midaza.odmg.DuplicateKeyException;
import com.midaza.odmg.NoAccessException;
import com.midaza.odmg.NoSuchObjectException;
import com.midaza.odmg.ODMGWarning;
import com.midaza.odmg.ObjectId;
import com.midaza.odmg.ObjectNotPersistentException;
import com.midaza.odmg.POETDatabaseNotFoundException;
import com.midaza.odmg.POETException;
import com.midaza.odmg.POETFatalErrorException;
import com.midaza.odmg.POETLockNotGrantedException;
import com.midaza.odmg.POETOptimisticVerificationException;
import com.midaza.odmg.POETQueryException;
import com.midaza.odmg.POETRuntimeException;
import com.midaza.odmg.TransactionConflictException;
import com.midaza.odmg.TypeMismatchException;
import com.midaza.odmg.adapter.poet.Name;
import com.midaza.odmg.event.ConversionListener;
import com.midaza.odmg.event.ProgressCancel;
import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.LargeArrayOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.SetOfObject;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.ConstraintViolation;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.NativeErrorInfo;
import com.midaza.rt.db.Referencable;
import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.spi.BoundToTransaction;
import com.bralevo.spi.ExtendedPersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import org.odmg.DatabaseClosedException;
import org.odmg.DatabaseNotFoundException;
import org.odmg.LockNotGrantedException;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;
import org.odmg.QueryException;
import org.odmg.TransactionNotInProgressException;

public class ODMGBindingSupport extends BindingSupport {
  /**
   * Created once when the class loads; enable() and current() both use this object, so there is
   * only one ODMGBindingSupport in play.
   */
  private static final ODMGBindingSupport odmgSup = new ODMGBindingSupport();

  public static void enable() {
    // Repeated calls pass the same instance again.
    BindingSupport.setBindingSupportGlobal(odmgSup);
  }

  public static ODMGBindingSupport current() {
    // Returns the shared instance whether or not enable() has been called.
    return odmgSup;
  }

  // specialized methods

  public Set makeSetOfObject(Object[] a) {
    // Each of these factory methods wraps the given array in the matching ODMG collection class;
    // how order and duplicates are treated is left to that class.
    return new SetOfObject(a);
  }

  public List makeListOfObject(Object[] a) {
    return new ListOfObject(a);
  }

  public Collection makeBagOfObject(Object[] a) {
    return new BagOfObject(a);
  }

  public List makeArrayOfObject(Object[] a) {
    return new ArrayOfObject(a);
  }

  public List makeLargeArrayOfObject(ExtendedPersistenceManager pm, List a) {
    // A list that is bound to a transaction is registered with the manager's transaction before it
    // is wrapped; any other list is wrapped without registration.
    if (a instanceof BoundToTransaction) pm.getTransactionNoAssert().register((BoundToTransaction) a);
    return new LargeArrayOfObject(a);
  }

  public String getNameOfName(Object nameObject) {
    // The argument must be a Name: any other type throws ClassCastException and null throws
    // NullPointerException, as in getRefOfName.
    return ((Name) nameObject).getName();
  }

  public Object getRefOfName(Object nameObject) {
    return ((Name) nameObject).getRef();
  }

  public Object makeName(PersistenceCapable pc, String name) {
    // The Name holds both the persistent object and its name, which getRefOfName and getNameOfName
    // read back.
    return new Name(pc, name);
  }

  public void preStore(PersistenceCapable pc) throws ConstraintViolation {
    // jdoPreStore runs before preWrite, so an object implementing both interfaces gets both calls
    // in that order; an exception from jdoPreStore propagates unchanged and preWrite is skipped.
    if (pc instanceof InstanceCallbacks) ((InstanceCallbacks) pc).jdoPreStore();
    if (pc instanceof com.midaza.odmg.Constraints) {
      try {
        ((com.midaza.odmg.Constraints) pc).preWrite();
      }
      catch (com.midaza.odmg.ConstraintViolation e) {
        // Only the reason text of the ODMG violation is carried over; the original exception is
        // not attached.
        throw new ConstraintViolation(e.getReason());
      }
    }
  }

  public void odmgPreDelete(PersistenceCapable pc) throws ConstraintViolation {
  }

  public void preDelete(PersistenceCapable pc) throws ConstraintViolation {
    // Same order as preStore: the JDO callback first, then the ODMG constraint check, whose
    // violation is translated the same way.
    if (pc instanceof InstanceCallbacks) ((InstanceCallbacks) pc).jdoPreDelete();
    if (pc instanceof com.midaza.odmg.Constraints) {
      try {
        ((com.midaza.odmg.Constraints) pc).preDelete();
      }
      catch (com.midaza.odmg.ConstraintViolation e) {
        throw new ConstraintViolation(e.getReason());
      }
    }
  }

  public void preClear(PersistenceCapable pc) {
    // Clearing has only the JDO callback; Constraints has no hook called here.
    if (pc instanceof InstanceCallbacks) ((InstanceCallbacks) pc).jdoPreClear();
  }

  public void postLoad(PersistenceCapable pc) throws ConstraintViolation {
    if (pc instanceof InstanceCallbacks) ((InstanceCallbacks) pc).jdoPostLoad();
    // postRead is called after jdoPostLoad and, unlike preWrite and preDelete, without a try
    // block, so nothing it throws is translated here.
    if (pc instanceof com.midaza.odmg.Constraints) ((com.midaza.odmg.Constraints) pc).postRead();
  }

  public void converted(ConversionEvent evt) throws ConversionException {
    Object dobj = evt.getDestinationObject();
    // Only destination objects that implement ConversionListener are notified; for any other
    // object the event is ignored.
    if (dobj instanceof ConversionListener) {
      try {
        // The ODMG event is built from a new Database object plus the destination object, source
        // fields and implicit conversion failures of the incoming event.
        com.midaza.odmg.event.ConversionEvent e2 =
            new com.midaza.odmg.event.ConversionEvent(
                new com.midaza.odmg.Database(),
                evt.getDestinationObject(), evt.getSourceFields(),
                evt.getImplicitConversionFailures());
        ((ConversionListener) dobj).converted(e2);
      }
      catch (com.midaza.odmg.event.ConversionException e) {
        // Only the message survives the translation to the runtime's ConversionException.
        throw new ConversionException(e.getMessage());
      }
    }
  }

  public Object makeBlobCopy(Object blob, boolean deep, LocalStateManager ownerSM) {
    AbstractBlob abstractBlob = (AbstractBlob) blob;
    // The blob's implementation is duplicated for the new owning state manager, deep or shallow
    // per the flag, and the original blob then wraps that duplicate in a new blob object.
    return abstractBlob.makeCopy(abstractBlob._pt_getImplementation().duplicate(ownerSM, deep), deep);
  }

  public boolean isBlob(Object obj) {
    // Tests for AbstractBlob, the type the other blob methods cast to.
    return obj instanceof AbstractBlob;
  }

  public void deleteBlob(Object value) {
    AbstractBlob blob = (AbstractBlob) value;
    // A blob with no implementation cannot be deleted, so the runtime exception built below is
    // thrown through Throw().
    if (blob._pt_getImplementation() == null)
      throw runtime("Cannot delete Blob because it is transient").Throw();
    // delete() is called only when the implementation's flag equals 1; for any other flag the
    // method returns without doing anything.
    if (blob._pt_getImplementation().getFlag() == 1) blob.delete();
  }

  public LocalBlob getBlobImp(Object value) {
    return (LocalBlob) ((AbstractBlob) value)._pt_getImplementation();
  }

  public Object[] makeBlobArray(int length) {
    // Both array factories use Blob as the element type.
    return new Blob[length];
  }

  public Object makeBlob(com.bralevo.spi.BlobAdapter blobImp) {
    return Blob._pt_makeblob(blobImp);
  }

  public Object[] makeStorageArray(int length) {
    return new Blob[length];
  }

  public Object makeStorage(com.bralevo.spi.BlobAdapter blobImp) {
    return Blob._pt_makestorage(blobImp);
  }

  public ExceptionWrapper argumentOutOfRange(String mesg) {
    // Thrown as a POETRuntimeException directly, not inside WrappedODMGException; the message is
    // cp() followed by "Argument out of Range: " and mesg.
    return new ExceptionWrapper(new POETRuntimeException(cp() + "Argument out of Range: " + mesg));
  }

  public ExceptionWrapper databaseNotFound(String mesg) {
    // Wrapped in WrappedODMGException, the form isDatabaseNotFound unwraps before testing the
    // type.
    return new ExceptionWrapper(new WrappedODMGException(new DatabaseNotFoundException(mesg)));
  }

  public ExceptionWrapper databaseNotFound(String mesg,
                                           NativeErrorInfo nativerr) {
    // The native error chain is copied into ODMG form first; a null nativerr gives null native
    // info.
    return new ExceptionWrapper(new WrappedODMGException(new POETDatabaseNotFoundException(mesg,
        createODMGNativeErrorInfo(nativerr))));
  }

  public ExceptionWrapper indexOutOfBounds(String msg) {
    // A plain JDK exception; unlike most builders here, the message has no cp() prefix.
    return new ExceptionWrapper(new IndexOutOfBoundsException(msg));
  }



  public ExceptionWrapper queryException(String mesg) {
    // Wrapped so that isQueryException, which looks inside WrappedODMGException, matches it.
    return new ExceptionWrapper(new WrappedODMGException(new QueryException(mesg)));
  }

  public ExceptionWrapper queryException(String mesg, Throwable nestedException) {
    // The nested exception contributes only its message, appended directly after mesg; it is not
    // attached as a cause, and a null nestedException throws NullPointerException.
    return new ExceptionWrapper(new WrappedODMGException(new
        QueryException(mesg + nestedException.getMessage())));
  }

  public ExceptionWrapper queryException(String mesg, NativeErrorInfo nativerr) {
    return new ExceptionWrapper(new WrappedODMGException(new POETQueryException(mesg, createODMGNativeErrorInfo(nativerr))));
  }

  public ExceptionWrapper databaseWriteProtected(String mesg, Throwable rootException) {
    // The root exception goes through findCause before it becomes the cause.
    return new ExceptionWrapper(new WrappedODMGException(new DatabaseWriteProtectedException(mesg, findCause(rootException))));
  }

  public ExceptionWrapper poetException(String mesg) {
    // The poetException overloads add no cp() prefix and differ only in whether a cause and
    // converted native info are attached.
    return new ExceptionWrapper(new WrappedODMGException(new POETException(mesg)));
  }

  public ExceptionWrapper poetException(String mesg, Throwable rootException) {
    return new ExceptionWrapper(new WrappedODMGException(new POETException(mesg,
        findCause(rootException))));
  }

  public ExceptionWrapper poetException(String mesg, Throwable rootException,
                                        NativeErrorInfo nativerr) {
    return new ExceptionWrapper(new WrappedODMGException(new POETException(mesg,
        findCause(rootException), createODMGNativeErrorInfo(nativerr))));
  }

  public ExceptionWrapper objectNameNotFound(String mesg) {
    // Wrapped so that isObjectNameNotFound matches it; objectNameNotUnique below follows the same
    // pattern for its own test.
    return new ExceptionWrapper(new WrappedODMGException(new ObjectNameNotFoundException(mesg)));
  }

  public ExceptionWrapper objectNameNotUnique(String mesg) {
    return new ExceptionWrapper(new WrappedODMGException(new ObjectNameNotUniqueException(mesg)));
  }

  public ExceptionWrapper notImplemented(String msg) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + ": not implemented: " + msg));
  }

  public ExceptionWrapper unsupported(String msg) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + ": not supported: " + msg));
  }

  public ExceptionWrapper unsupportedType(Class cls) {
    // Delegates using the class name, so a null class throws NullPointerException.
    return unsupportedType(cls.getName());
  }

  public ExceptionWrapper unsupportedType(String typeName) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + ": unsupported type: " + typeName));
  }


  public ExceptionWrapper noActiveTransaction() {
    // Built as a bare TransactionNotInProgressException, so isTransactionNotInProgress matches it
    // with a direct instanceof.
    return new ExceptionWrapper(
        new org.odmg.TransactionNotInProgressException(
            cp() + "There is no active transaction running."));
  }

  public ExceptionWrapper noActiveTransaction(Identifiable id) {
    // The identity is rendered into the message by LookupObjectId.toString.
    return new ExceptionWrapper(
        new org.odmg.TransactionNotInProgressException(
            cp() + "There is no active transaction running for " +
                LookupObjectId.toString(id)));
  }

  public ExceptionWrapper inactiveTransaction(String op, String extra) {
    // The message is cp() + op + ": " + extra; for op "commit" and extra "closed" it ends in
    // "commit: closed".
    return new ExceptionWrapper(
        new org.odmg.TransactionNotInProgressException(cp() + op + ": " + extra));
  }

  public ExceptionWrapper noConnection() {
    return new
        ExceptionWrapper(new POETRuntimeException(cp() + "No datastore connection opened"));
  }

  public ExceptionWrapper pmIsClosed() {
    // Same exception type as noActiveTransaction, but the message has no cp() prefix.
    return new
        ExceptionWrapper(
            new org.odmg.TransactionNotInProgressException(
                "PersistenceManager is closed"));
  }

  public ExceptionWrapper notApplicableStateChange(LocalStateManager op, String msg) {
    // objText(op) is placed between the fixed text and msg with no separator added here;
    // illegalStateChange builds its message the same way.
    return new
        ExceptionWrapper(
            new POETRuntimeException(
                cp() + "Not applicable state: " + objText(op) + msg));
  }

  public ExceptionWrapper illegalStateChange(LocalStateManager op, String detail) {
    return new
        ExceptionWrapper(
            new POETRuntimeException(
                cp() + "Illegal state: " + objText(op) + detail));
  }

  public ExceptionWrapper transactionConflict(Object obj) {
    // Supplies a default message; the object is appended through string concatenation, which gives
    // "null" for a null object.
    return transactionConflict("Object conflicts with other PersistenceManager: ", obj);
  }

  public ExceptionWrapper transactionConflict(String mesg, Object obj) {
    return new
        ExceptionWrapper(new TransactionConflictException(cp() + mesg + obj));
  }

  public ExceptionWrapper objectNotEnhanced(Object obj) {
    // Handles a null object: for null the text starts "Class of passed object"; for a String it
    // reads "Class java.lang.String is not declared persistent or not enhanced."
    String msg = ((obj == null) ? "Class of passed object" : "Class " +
        obj.getClass().getName()) +
        " is not declared persistent or not enhanced.";
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
  }

  public ExceptionWrapper invalidOperation(String msg) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + "Invalid operation. " + msg));
  }

  public ExceptionWrapper internal(String msg, Throwable cause) {
    // With no cause the exception is built without a cause argument; otherwise the cause first
    // goes through findCause. The other builders with a nullable Throwable branch the same way.
    if (cause == null) {
      return new ExceptionWrapper(new POETRuntimeException(cp() + ": internal error: " + msg));
    }
    else {
      return new ExceptionWrapper(new POETRuntimeException(cp() + ": internal error: " + msg,
          findCause(cause)));
    }
  }

  public ExceptionWrapper dbAlreadyExists(String mesg, Throwable ex) {
    // Uses the general POETException type, wrapped like the other POETException results, rather
    // than a dedicated exception class.
    if (ex == null) return new ExceptionWrapper(new WrappedODMGException(new POETException(mesg)));
    return new ExceptionWrapper(new WrappedODMGException(
        new POETException(mesg, findCause(ex))));
  }


  public ExceptionWrapper fatalDataStore(String mesg, Throwable ex) {
    if (ex == null) {
      return new
          ExceptionWrapper(new POETRuntimeException(cp() + ": datastore error: " + mesg));
    }
    else {
      return new
          ExceptionWrapper(new POETRuntimeException(cp() + ": datastore error: "
              + mesg, findCause(ex)));
    }
  }

  public ExceptionWrapper runtime(String msg) {
    // The basic form that replicationException and several other builders reuse.
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
  }

  public ExceptionWrapper canRetryRuntime(String msg) {
    // Same construction as runtime(msg); the other canRetryRuntime overloads likewise mirror the
    // matching runtime overloads.
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
  }

  public ExceptionWrapper unaccessibleObject(String s, Object obj) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + "Unaccessible Object: "
        + s));
  }

  public ExceptionWrapper canRetryRuntime(String msg, Object obj) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
  }


  public ExceptionWrapper runtime(String msg, Throwable cause) {
    if (cause == null) {
      return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
    }
    else {
      return new ExceptionWrapper(new POETRuntimeException(cp() + msg,
          findCause(cause)));
    }
  }

  public ExceptionWrapper runtime(String msg, Throwable cause, NativeErrorInfo nei) {
    // Unlike runtime(msg, cause) there is no null check here; the cause always goes through
    // findCause, and the native chain is converted.
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg, findCause(cause), createODMGNativeErrorInfo(nei)));
  }


  public ExceptionWrapper canRetryRuntime(String msg, Throwable cause) {
    if (cause == null) {
      return new ExceptionWrapper(new POETRuntimeException(cp() + msg));
    }
    else {
      return new ExceptionWrapper(new POETRuntimeException(cp() + msg,
          findCause(cause)));
    }
  }


  public ExceptionWrapper canRetryRuntime(String msg, Throwable cause, NativeErrorInfo nei) {
    return new ExceptionWrapper(new POETRuntimeException(cp() + msg, findCause(cause), createODMGNativeErrorInfo(nei)));
  }

  public ExceptionWrapper objectNotPersistent(Object obj) {
    StringBuffer sb = new StringBuffer();
    sb.append("Object of non-persistence-capable class");
    // The class name is added only for a non-null object: an Integer gives "Object of
    // non-persistence-capable class 'java.lang.Integer'."; the object itself is also passed to the
    // exception.
    if (obj != null) sb.append(" '" + obj.getClass().getName() + "'.");
    return new ExceptionWrapper(new ObjectNotPersistentException(cp() + sb, obj));
  }

  public ExceptionWrapper objectIsTransient(Object obj) {
    return new
        ExceptionWrapper(new POETRuntimeException(cp() +
            "Object is not persistent:" + obj));
  }

  public ExceptionWrapper syncChangeNotAllowed() {
    return new
        ExceptionWrapper(new POETRuntimeException(cp() +
            ": Synchronization is not allowed to change now"));
  }

  public ExceptionWrapper illegalPersistenceManager(Object obj) {
    return new
        ExceptionWrapper(new POETRuntimeException(cp() +
            "Wrong persistence manager for " + obj));
  }

  public ExceptionWrapper transactionNested() {
    return new
        ExceptionWrapper(new POETRuntimeException(cp() +
            "Transaction is already running and nested transactions are disabled"));
  }

  public ExceptionWrapper noSuchElement(String mesg) {
    return new ExceptionWrapper(new java.util.NoSuchElementException(mesg));
  }

  public ExceptionWrapper noSuchObject(Identifiable id) {
    // The identity is converted to an ObjectId, the same conversion makeObjectId uses; cp() goes
    // in as a separate argument instead of a message prefix.
    return new ExceptionWrapper(new NoSuchObjectException(ObjectId._pt_fromId(id), cp()));
  }

  public ExceptionWrapper noSuchObject(String mesg, Throwable rootException) {
    return new
        ExceptionWrapper(new NoSuchObjectException(cp() + "Object does not exist " + mesg,
        findCause(rootException)));
  }

  public ExceptionWrapper noSuchObject(String mesg, Throwable rootException,
                                       NativeErrorInfo nativerr) {
    return new ExceptionWrapper(new NoSuchObjectException(cp() + "Object does not exist " + mesg,
        findCause(rootException), createODMGNativeErrorInfo(nativerr)));
  }

  public ExceptionWrapper fatalErrorException(String mesg, Throwable rootException, Properties location) {
    // The location properties are passed on to the fatal-error exception as given.
    return new ExceptionWrapper(new POETFatalErrorException(cp() + mesg,
        findCause(rootException), location));
  }

  public ExceptionWrapper warning(String mesg) {
    return new ExceptionWrapper(new ODMGWarning(cp() + mesg));
  }

  public ExceptionWrapper warning(String mesg, NativeErrorInfo nativerr) {
    return new ExceptionWrapper(new ODMGWarning(cp() + mesg, createODMGNativeErrorInfo(nativerr)));
  }

  public ExceptionWrapper databaseClosed(String mesg) {
    return new ExceptionWrapper(new DatabaseClosedException(cp() + mesg));
  }



  public ExceptionWrapper optimisticVerification(String mesg, boolean throwException,
                                                 NativeErrorInfo nativeErrorInfo,
                                                 ExtendedPersistenceManager pm) {
    // The exception gets only mesg and the converted native info, with no cp() prefix.
    return new ExceptionWrapper(new POETOptimisticVerificationException(mesg, createODMGNativeErrorInfo(nativeErrorInfo)));
  }


  public ExceptionWrapper optimisticVerification(String mesg, ArrayList problemObjects) {
    return new ExceptionWrapper(new POETOptimisticVerificationException(mesg));
  }




  public ExceptionWrapper lockNotGranted(String mesg) {
    // The one-argument form uses the standard ODMG exception; the overload below uses
    // POETLockNotGrantedException with converted native info.
    return new ExceptionWrapper(new LockNotGrantedException(mesg));
  }

  public ExceptionWrapper lockNotGranted(ExtendedPersistenceManager pm, String mesg,
                                         NativeErrorInfo nativeErrorInfo) {
    return new ExceptionWrapper(new POETLockNotGrantedException(mesg,
        createODMGNativeErrorInfo(nativeErrorInfo)));
  }


  public ExceptionWrapper transactionAborted() {
    // The message is cp() alone.
    return new ExceptionWrapper(new org.odmg.TransactionAbortedException(cp()));
  }


  public ExceptionWrapper operationCancel(String mesg) {
    // ProgressCancel is what isProgressCancel tests for.
    return new ExceptionWrapper(new ProgressCancel(mesg));
  }


  public ExceptionWrapper duplicateKey(String mesg, Object obj,
                                       String indexName, Throwable ex) {
    if (ex == null) {
      return new ExceptionWrapper(new DuplicateKeyException(cp() + mesg));
    }
    return new ExceptionWrapper(new DuplicateKeyException(cp() + mesg,
        findCause(ex)));
  }

  public ExceptionWrapper duplicateKey(ExtendedPersistenceManager pm, String mesg,
                                       Object obj,
                                       String indexName,
                                       Throwable rootExcp,
                                       NativeErrorInfo nativeErrorInfo) {
    // The index name is taken from the native error info only when the caller gave none and native
    // info is present; an explicit indexName always wins.
    if (indexName == null &&
        nativeErrorInfo != null) {
      indexName = getIndexName(nativeErrorInfo);
    }
    return new ExceptionWrapper(new DuplicateKeyException(cp() + mesg, findCause(rootExcp),
        indexName,
        createODMGNativeErrorInfo(nativeErrorInfo)));
  }

  public void reconnectSucceeded(LocalPersManagerFactory oldPmf) {
    if (oldPmf != null) {
      // After a reconnect, the Database tied to the old factory, if there is one, has its URL
      // rewired from the old factory's connection URL; a null factory or no Database means nothing
      // happens.
      Database db = Database._pt_get(oldPmf);
      if (db != null) {
        db._pt_rewireURLafterReconnect(oldPmf.getConnectionURL());
      }
    }
  }


  public ExceptionWrapper disconnected(ExtendedPersistenceManager pmImpl,
                                       String mesg, Throwable nestedException) {
    if (nestedException == null) {
      // Without a nested exception the DisconnectException carries only the prefixed message;
      // noAccess and typeMismatch below use the same two-way pattern.
      return new ExceptionWrapper(new DisconnectException(cp() + mesg));
    }
    else {
      return new
          ExceptionWrapper(new DisconnectException(cp() + mesg,
          findCause(nestedException)));
    }
  }


  public ExceptionWrapper disconnected(ExtendedPersistenceManager pmImpl,
                                       String mesg, Throwable nestedException,
                                       NativeErrorInfo nativeErrInfo) {
    return new ExceptionWrapper(new DisconnectException(cp() + mesg,
        findCause(nestedException), createODMGNativeErrorInfo(nativeErrInfo)));
  }

  public ExceptionWrapper noAccess(String mesg, Throwable nestedException) {
    if (nestedException == null) {
      return new ExceptionWrapper(new NoAccessException(cp() + mesg));
    }
    else {
      return new
          ExceptionWrapper(new NoAccessException(cp() + mesg,
          findCause(nestedException)));
    }
  }


  public ExceptionWrapper noAccess(String mesg, Throwable nestedException,
                                   NativeErrorInfo nativeErrInfo) {
    return new ExceptionWrapper(new NoAccessException(cp() + mesg,
        findCause(nestedException), createODMGNativeErrorInfo(nativeErrInfo)));
  }



  public ExceptionWrapper typeMismatch(String mesg, Throwable nestedException) {
    if (nestedException == null) {
      return new ExceptionWrapper(new TypeMismatchException(cp() + mesg));
    }
    else {
      return new
          ExceptionWrapper(new TypeMismatchException(cp() + mesg,
          findCause(nestedException)));
    }
  }


  public ExceptionWrapper typeMismatch(String mesg, Throwable nestedException,
                                       NativeErrorInfo nativeErrInfo) {
    return new ExceptionWrapper(new TypeMismatchException(cp() + mesg,
        findCause(nestedException), createODMGNativeErrorInfo(nativeErrInfo)));
  }


  public ExceptionWrapper runtimeParse(String query, String where, int offset) {
    // query, where and offset go to ODMGRuntimeParseException, the type isRuntimeParse tests for.
    return new
        ExceptionWrapper(new ODMGRuntimeParseException(query, where, offset));
  }

  public ExceptionWrapper replicationException(String msg) {
    // The final message is cp() + "Replication Error: " + msg, built through runtime(String).
    return runtime("Replication Error: " + msg);
  }

  //---------------------------------------------------
  // Test exceptions
  //---------------------------------------------------

  public boolean isDisconnected(Throwable t) {
    // These tests use instanceof on the throwable passed in, so subclasses match; an exception
    // held inside a WrappedODMGException does not match these direct tests.
    return t instanceof DisconnectException;
  }

  public boolean isNoSuchObject(Throwable ex) {
    return ex instanceof NoSuchObjectException;
  }

  public boolean isDuplicateKey(Throwable e) {
    return e instanceof DuplicateKeyException;
  }

  public boolean isTransactionNotInProgress(Throwable ex) {
    return ex instanceof TransactionNotInProgressException;
  }

  public boolean isTransactionConflict(Throwable ex) {
    return ex instanceof TransactionConflictException;
  }

  public boolean isObjectNotPersistent(Throwable ex) {
    return ex instanceof ObjectNotPersistentException;
  }

  public boolean isRuntimeParse(Throwable ex) {
    return ex instanceof ODMGRuntimeParseException;
  }

  public boolean isLockNotGranted(Throwable cause) {
    return cause instanceof LockNotGrantedException;
  }


  public boolean isProgressCancel(Throwable cause) {
    return cause instanceof ProgressCancel;
  }



  public boolean isTypeMismatch(Throwable e) {
    return e instanceof TypeMismatchException;
  }


  public boolean isNoAccess(Throwable e) {
    return e instanceof NoAccessException;
  }

  public boolean isInvocationTarget(Throwable e) {
    // Delegates the check to ExceptionWrapper's own static test.
    return ExceptionWrapper.isInvocationTarget(e);
  }

  public boolean isPoetException(Throwable e) {
    // Matches any ODMGRuntimeException, including all its subclasses.
    return e instanceof org.odmg.ODMGRuntimeException;
  }

  public boolean isObjectNameNotFound(Throwable e) {
    if (e instanceof WrappedODMGException) {
      // Only a WrappedODMGException is examined; a bare ObjectNameNotFoundException passed
      // directly returns false. The three tests below work the same way for their types.
      return (((WrappedODMGException) e).getWrappedException() instanceof ObjectNameNotFoundException);
    }
    return false;
  }

  public boolean isObjectNameNotUnique(Throwable e) {
    if (e instanceof WrappedODMGException) {
      return (((WrappedODMGException) e).getWrappedException() instanceof ObjectNameNotUniqueException);
    }
    return false;
  }

  public boolean isQueryException(Throwable e) {
    if (e instanceof WrappedODMGException) {
      return (((WrappedODMGException) e).getWrappedException() instanceof QueryException);
    }
    return false;
  }


  public boolean isDatabaseNotFound(Throwable e) {
    if (e instanceof WrappedODMGException) {
      return (((WrappedODMGException) e).getWrappedException() instanceof
          DatabaseNotFoundException);
    }
    return false;
  }

  public boolean isOdmg() {
    // Always true for this binding.
    return true;
  }

  /**
   * Walks the native chain from its head and builds one ODMG node per entry, passing the
   * previously built node as the fourth constructor argument, then returns the node built from the
   * head. For input A, B, C: a gets null, b gets a, c gets b, and a is returned. Null input
   * returns null.
   */
  com.midaza.odmg.NativeErrorInfo createODMGNativeErrorInfo(NativeErrorInfo nativeErrorInfo) {
    com.midaza.odmg.NativeErrorInfo ei = null;
    com.midaza.odmg.NativeErrorInfo last = null;
    while (nativeErrorInfo != null) {
      last = new com.midaza.odmg.NativeErrorInfo(nativeErrorInfo.getError(),
          nativeErrorInfo.getStatus(),
          nativeErrorInfo.getDesc(), last);
      if (ei == null) ei = last;
      nativeErrorInfo = nativeErrorInfo.getNext();
    }
    return ei;
  }

  public Object makeObjectId(Referencable ref) {
    // Same identity conversion that noSuchObject(Identifiable) uses.
    return ObjectId._pt_fromId(ref);
  }

  public Object duplicateBlobToOffline(Object oldPmfBlobImp) {
    return null;
  }

  public Object duplicateBlobFromOffline(Object oldPmfBlobImp, Object newInternalBlob) {
    return null;
  }

}
