/*
 * Abstract base for the ODMG collections that plugs the query helpers into OQLQuery and registers
 * the class with the JDO helper as having no persistent fields of its own. It also gives Java
 * serialization a fixed layout: writeObject writes the item type, the element count, then each
 * element, and readObject reads them back in that same order. The collection is cleared and
 * refilled through add.
 */
package com.midaza.odmg.util;

import com.midaza.odmg.OQLQuery;
import com.midaza.odmg.Transaction;
import com.midaza.rt.db.tracked.TrackedCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DCollection;

/**
 * Superclass of DCollection so subclasses can easily supply attributes to the superclass.
 */
public abstract class CollectionOfObject extends TrackedCollection implements DCollection, Serializable {

  private static final String[] jdoFieldNames = new String[0];

  private static final Class[] jdoFieldTypes = new Class[0];
  private static final byte[] jdoFieldFlags = new byte[0];

  private static final Class jdoPersistenceCapableSuperclass = null;

  private static final int jdoInheritedFieldCount = 0;
  private static final boolean VERBOSE_TO_STRING=false;

  public CollectionOfObject() {
  }

  CollectionOfObject(StateManager sm) {

    super(sm);
  }

  public PersistenceCapable _pt_clone() throws CloneNotSupportedException {
    return (PersistenceCapable) clone();
  }

  abstract public Object clone();

  /**
   * Changes only the count inherited from TrackedCollection; no element storage is touched here.
   */
  final void decreceaseCount() {
    count--;
  }

  public boolean existsElement(String query) {

    // Runs the whole query and checks the size of the result, so an empty result gives false.
    return query(query).size()>0;
  }

  public String getItemType() {

    return(super.getItemType());
  }

  public void jdoCopyFields(Object obj, int[] fieldNumbers) {
  }

  /**
   * Query the collection within the given transaction.
   */
  public DCollection query(Transaction t, String cl) {

    return OQLQuery._pt_query(t, this, cl);
  }

  /**
   * Query the collection without using a transaction.
   */
  public DCollection query(String query) {

    return OQLQuery._pt_query(this, query);
  }

  private void readObject(ObjectInputStream out) throws IOException {

    try {
      // Reads must follow the order writeObject uses: the item type, then an int count, then that
      // many elements.
      setItemType((String) out.readObject());

      int size = out.readInt();
      // Clearing first drops any existing contents, and each element then goes through the
      // subclass's add, so its own rules on null or duplicates apply.
      clear();
      for(int i=0;i<size;i++) {
        add(out.readObject());
      }
    }
    catch (ClassNotFoundException cnf) {
      throw new java.io.IOException(cnf.toString());
    }
  }

  public Iterator select(String query) {

    return query(query).iterator();
  }

  public Object selectElement(String query) {

    DCollection ret = query(query);
    Iterator i = ret.iterator();
    // Gives the first element of the query result, or null when the result is empty.
    return i.hasNext()?i.next():null;
  }

  public void setItemType(String cl) {

    super.setItemType(cl);
  }

  public String toString() {
    // Adds the current size in brackets after the inherited text, for example "...[3]".
    return new StringBuffer(super.toString()).append ("[").append(size()).append("]").toString();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {

    out.writeObject(getItemType());
    // The count is written before the elements so readObject knows how many objects to read.
    out.writeInt(size());

    for(Iterator i=iterator();i.hasNext();) {

      out.writeObject(i.next());
    }
  }

  static Class collectionOfObjectClass;
  static {
    // Caches the Class object on first use and registers it with empty field arrays and null for
    // both the persistence-capable superclass and the sample instance.
    JDOImplHelper.registerClass((collectionOfObjectClass != null ? collectionOfObjectClass : (collectionOfObjectClass = classForName("com.midaza.odmg.util.CollectionOfObject"))), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, null);
  }

  static Class classForName(String name) {

    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnf) {
      // Turns the checked exception into an Error so that the static initializer can call this
      // method.
      throw new java.lang.NoClassDefFoundError(cnf.getMessage());
    }
  }

  static final long serialVersionUID = 0;
}
