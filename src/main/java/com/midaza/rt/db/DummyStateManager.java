/*
 * Lets a managed instance run its field-callback protocol against a placeholder state manager.
 * provideFields installs this manager on an instance, has the instance push the listed fields
 * through the providedXXX callbacks, and then puts back the local state manager of the given sm.
 * The providedXXX callbacks drop their values, and replacingStateManager accepts any swap. Apart
 * from that, most query, get, set and replacing callbacks throw the not-implemented exception
 * built by error(). The only state is the persistence manager passed to the package-private
 * constructor.
 */
package com.midaza.rt.db;

import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.spi.ExtendedPersistenceManager;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class DummyStateManager implements ExtendedStateManager {

	/**
	 * Answers both persistence-manager getters and supplies the binding support that error() and
	 * bindingSupport() use.
	 */
	private LocalPersistenceManager pm;

	DummyStateManager(LocalPersistenceManager pm) {
		this.pm = pm;
	}

	@Override
	public LocalPersistenceManager getLocalPersistenceManager() {
		return pm;
	}

	@Override
	public ExtendedPersistenceManager getPersistenceManager() {
		return pm;
	}

	/**
	 * Builds a not-implemented exception wrapper with an empty message. Callers write throw
	 * error().Throw(), so each such method ends abruptly and needs no return value.
	 */
	private ExceptionWrapper error() {
		return pm.bindingSupport().notImplemented("");
	}

	@Override
	public byte replacingFlags(PersistenceCapable pc) {
		throw error().Throw();
	}

	/**
	 * Hands back whatever sm is requested, so jdoReplaceStateManager can install this manager in
	 * provideFields and then swap the old one back in.
	 */
	@Override
	public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
		return sm;
	}

	@Override
	public boolean isDirty(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean isTransactional(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean isPersistent(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean isNew(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean isDeleted(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public void makeDirty(PersistenceCapable pc, String fieldName) {
		throw error().Throw();
	}

	@Override
	public final Object getObjectId(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public Object getTransactionalObjectId(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean isLoaded(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public void preSerialize(PersistenceCapable pc) {
		throw error().Throw();
	}

	@Override
	public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
		throw error().Throw();
	}

	@Override
	public char getCharField(PersistenceCapable pc, int field, char currentValue) {
		throw error().Throw();
	}

	@Override
	public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
		throw error().Throw();
	}

	@Override
	public short getShortField(PersistenceCapable pc, int field, short currentValue) {
		throw error().Throw();
	}

	@Override
	public int getIntField(PersistenceCapable pc, int field, int currentValue) {
		throw error().Throw();
	}

	@Override
	public long getLongField(PersistenceCapable pc, int field, long currentValue) {
		throw error().Throw();
	}

	@Override
	public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
		throw error().Throw();
	}

	@Override
	public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
		throw error().Throw();
	}

	@Override
	public String getStringField(PersistenceCapable pc, int field, String currentValue) {
		throw error().Throw();
	}

	@Override
	public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
		throw error().Throw();
	}

	@Override
	public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
		throw error().Throw();
	}

	@Override
	public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
		throw error().Throw();
	}

	@Override
	public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
		throw error().Throw();
	}

	@Override
	public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
		throw error().Throw();
	}

	@Override
	public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
		throw error().Throw();
	}

	@Override
	public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
		throw error().Throw();
	}

	@Override
	public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
		throw error().Throw();
	}

	@Override
	public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
		throw error().Throw();
	}

	@Override
	public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
		throw error().Throw();
	}

	@Override
	public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
		throw error().Throw();
	}

	/**
	 * Has no body, so each providedXXX callback below discards the value the instance hands over.
	 */
	private void verboseProvidedField(int field) {
	}

	@Override
	public void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedCharField(PersistenceCapable pc, int field, char currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedByteField(PersistenceCapable pc, int field, byte currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedShortField(PersistenceCapable pc, int field, short currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedIntField(PersistenceCapable pc, int field, int currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedLongField(PersistenceCapable pc, int field, long currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedFloatField(PersistenceCapable pc, int field, float currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedDoubleField(PersistenceCapable pc, int field, double currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedStringField(PersistenceCapable pc, int field, String currentValue) {
		verboseProvidedField(field);
	}

	@Override
	public void providedObjectField(PersistenceCapable pc, int field, Object currentValue) {
		verboseProvidedField(field);
	}

	/**
	 * The boolean and char replacing callbacks return false and 0. The byte, short, int, long,
	 * float, double, String and Object ones throw instead.
	 */
	@Override
	public boolean replacingBooleanField(PersistenceCapable pc, int field) {
		return false;
	}

	@Override
	public char replacingCharField(PersistenceCapable pc, int field) {
		return 0;
	}

	@Override
	public byte replacingByteField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public short replacingShortField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public int replacingIntField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public long replacingLongField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public float replacingFloatField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public double replacingDoubleField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public String replacingStringField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public Object replacingObjectField(PersistenceCapable pc, int field) {
		throw error().Throw();
	}

	@Override
	public PersistenceCapable getPersistenceCapable() {
		throw error().Throw();
	}

	/**
	 * Always reports the manager as not terminated. This is unlike most other state queries here,
	 * which throw.
	 */
	@Override
	public boolean isTerminated() {
		return false;
	}

	@Override
	public Identifiable getId() {
		throw error().Throw();
	}

	@Override
	public LocalTransaction getTransaction() {
		throw error().Throw();
	}

	/**
	 * The finally block reinstalls the old manager even when a provided callback or
	 * jdoProvideFields throws, so the instance never stays bound to this placeholder. Passing a
	 * DummyStateManager as sm fails at once, because its getLocalStateManager throws.
	 */
	public final void provideFields(PersistenceCapable pc, ExtendedStateManager sm, int[] fields) {
		// Read before the swap, so the finally block has the original manager to restore.
		LocalStateManager oldSm = sm.getLocalStateManager();
		try {
			pc.jdoReplaceStateManager(this);
			// Each field number in fields triggers a providedXXX call on this manager for that
			// field's type, and each such call does nothing.
			pc.jdoProvideFields(fields);
		} finally {
			pc.jdoReplaceStateManager(oldSm);
		}
	}

	/**
	 * Goes through getLocalPersistenceManager(), so it returns the same binding support that
	 * error() uses.
	 */
	@Override
	public BindingSupport bindingSupport() {
		return getLocalPersistenceManager().bindingSupport();
	}

	@Override
	public LocalStateManager getLocalStateManager() {
		throw error().Throw();
	}

	/**
	 * Not marked as an override. It throws like the other unsupported queries.
	 */
	public int getTxnNestingLevel() {
		throw error().Throw();
	}

	/**
	 * The seal is always 0 for this manager.
	 */
	@Override
	public long getSeal() {
		return 0L;
	}

	@Override
	public short getState() {
		throw error().Throw();
	}

	@Override
	public Object getObjectId() {
		throw error().Throw();
	}
}
