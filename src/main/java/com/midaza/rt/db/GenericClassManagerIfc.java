/*
 * Declares a class manager with an init and deinit lifecycle, a lookup of class name by object id,
 * and creation of instances from class metadata.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public interface GenericClassManagerIfc {

	public boolean init(ClassManager cm, String suggestedName);

	public void deinit();

	public String getClassName(Object oid);

	public PersistenceCapable newInstance(ClassMetaData cmd, StateManager sm, ClassManager cm);

	public String factoryName();


}
