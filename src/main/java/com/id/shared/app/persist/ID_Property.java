/*
 * Keeps a persistent, keyed list of property values, similar to java.util.Properties, that is tied
 * to a binding name and a primary key. Each key maps to a PropertyInterface held in a lazily
 * created MapOfStringToObject, and values are read back as strings, optionally filtered through
 * language enums. Every read and write of the three persistent fields goes through the static
 * jdoGet/jdoSet accessors, which consult the JDO StateManager once one is attached. A cached
 * toString text is reset by each method that changes the key, the binding name or the map
 * contents, so changes made through this class are reflected the next time it is printed.
 */
package com.id.shared.app.persist;

import com.id.shared.app.util.EmptyStringTokenizer;
import com.id.shared.app.util.TextUtils;
import com.midaza.odmg.Database;
import com.midaza.odmg.util.MapOfStringToObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Der ID_Property ist eine Property Liste wie java.util.Properties
 * @see java.util.Properties
 */
public class ID_Property extends ID_Object {
	public static final long serialVersionUID = 5261364590895814188L;
	/**
	 * Joins key and value in getAll and in toString, giving entries such as "color=red".
	 */
	private static final transient String KEY_VALUE_SEPARATOR = "=";
	private String objID;
	private String identNr; //primary Key
	/**
	 * Created only on the first set call with a non-null property; until then size is 0 and every
	 * lookup yields null or an empty result.
	 */
	private com.midaza.odmg.util.MapOfStringToObject properties;
	/**
	 * Cached result of toString; transient, so a deserialized instance rebuilds it on first use.
	 */
	private transient String toString;
	/**
	 * Offset of this class's managed fields after those of ID_Object: if ID_Object managed 4
	 * fields, identNr would be field 4, objID 5 and properties 6.
	 */
	private static final int jdoInheritedFieldCount = ID_Object.jdoGetManagedFieldCount();

	public ID_Property() {this(null);}

	public ID_Property(String connectedPropertyBindingName) {this(connectedPropertyBindingName, null);}

	public ID_Property(String connectedPropertyBindingName, String identNr) {
		// All three fields are cleared through the accessors first, then the setters normalize the
		// arguments, so an empty name or a blank key ends up stored as null.
		jdoSetobjID(this, null);
		jdoSetidentNr(this, null);
		jdoSetproperties(this, null);
		toString = null;

		setConnectedPropertyBindingName(connectedPropertyBindingName);
		setIdentNr(identNr);
	}

	public int size() {return jdoGetproperties(this) == null ? 0 : jdoGetproperties(this).size();}

	/**
	 * Setzt neuen Value bzw. ersetzt und liefert den alten Value
	 * @param key - in Java-like
	 * @param value - in Java-like
	 * @return null wenn kein alter Value vorhanden war; wenn value null ist, wird die Property gelöscht
	 */
	public Object put(String key, Object value) {
		// A null value means deletion, so put(key, null) behaves exactly like remove(key) and
		// returns the removed value.
		if(value == null) return remove(key);
		Object result = null;
		PropertyInterface property = get(key);
		if(property == null) {
			// A missing key gets a new StringProperty; an existing one is updated in place and
			// keeps its PropertyInterface, so its old value is returned, e.g. put("a", 2) after
			// put("a", 1) returns 1.
			property = new StringProperty();
			property.putAsObject(value);
			set(key, property);
		} else {
			result = property.getAsObject();
			property.putAsObject(value);
			toString = null;
		}
		return result;
	}

	/**
	 * The String variant uses the same replace-or-create logic but passes the value to the
	 * StringProperty constructor and always resets the cached text.
	 */
	public Object put(String key, String value) {
		if(value == null) return remove(key);
		Object result = null;
		PropertyInterface property = get(key);
		if(property == null) {
			property = new StringProperty(value);
			set(key, property);
		} else {
			result = property.getAsObject();
			property.putAsObject(value);
		}
		toString = null;
		return result;
	}

	protected PropertyInterface get(String key) {return jdoGetproperties(this) == null ? null : (PropertyInterface) jdoGetproperties(this).get(key);}

	protected PropertyInterface set(String key, PropertyInterface property) {
		PropertyInterface result;
		// A null property removes the key and returns the removed PropertyInterface, which is how
		// remove(key, db) detaches an entry before optionally deleting it from the database.
		if(property == null) return jdoGetproperties(this) == null ? null : (PropertyInterface) jdoGetproperties(this).remove(key);
		if(jdoGetproperties(this) == null) jdoSetproperties(this, new com.midaza.odmg.util.MapOfStringToObject());
		result = (PropertyInterface) jdoGetproperties(this).put(key, property);
		toString = null;
		return result;
	}

	/**
	 * Missing keys and null values both come back as "", so callers never receive null; the
	 * language enums are passed on unchanged to PropertyInterface.get.
	 */
	public <L extends Enum> String getAsString(String key, L... languages) {
		PropertyInterface property = get(key);
		if(property == null) return "";
		Object value = property.get(languages);
		return value == null ? "" : value.toString();
	}

	/**
	 * Returns one "key=value" string per entry in the map's iteration order; with a->"1" and b
	 * missing a value the result is {"a=1", "b="}.
	 */
	public <L extends Enum> String[] getAll(L... languages) {
		if(jdoGetproperties(this) == null || jdoGetproperties(this).isEmpty()) return new String[0];
		String[] result = new String[jdoGetproperties(this).size()];
		String key;
		int index = 0;
		Iterator it = jdoGetproperties(this).keySet().iterator();
		StringBuilder sb = new StringBuilder();
		while(it.hasNext()) {
			sb.setLength(0);
			key = (String) it.next();
			String value = getAsString(key, languages);
			sb.append(key).append(KEY_VALUE_SEPARATOR).append(value);
			result[index] = sb.toString();
			index++;
		}
		return result;
	}

	/**
	 * Importiert alle Attributs/Properties
	 * @param property
	 */
	public void putAll(Properties property) {putAll(property, null);}
	/** Importiert alle Atributs/Properties.
	 * Schreibt alte, nicht leere Attribute/Property nach oldAttribute
	 * @param property
	 * @param oldAttribute
	 */
	public void putAll(Properties property, Properties oldAttribute) {
		// Properties.getProperty yields null for non-String values, and put then removes that key
		// instead of storing it.
		if(property == null || property.isEmpty()) return;
		Iterator it = property.keySet().iterator();
		Object value;
		String key;
		boolean stillOld = oldAttribute != null;
		while(it.hasNext()) {
			key = (String) it.next();
			value = put(key, property.getProperty(key));
			// Only replaced values that were neither null nor "" are copied into oldAttribute;
			// newly added keys leave no trace there.
			if(stillOld && value != null && !"".equals(value)) oldAttribute.put(key, value);
		}
	}

	public Object remove(String key) {return remove(key, null);}
	/** Löscht Eigenschaft(PropertyInterface)
	 * @param key
	 * @param db
	 * @return Null, oder alter Wert
	 */
	public Object remove(String key, Database db) {
		if(jdoGetproperties(this) == null) return null;
		// Removal goes through set(key, null), so the map entry is gone before the
		// PropertyInterface is handed to deletePersistent.
		PropertyInterface property = set(key, null);
		Object result = (property == null) ? null : property.getAsObject();
		if(db != null && property != null) db.deletePersistent(property);
		this.toString = null;
		return result;
	}

	public void removeAll() {removeAll(null);}
	public void removeAll(Database db) {removeAll(db, null);}
	/** Löscht Liste aller Eigenschaften(PropertysInterface)
	 * @param db Wenn angeben, löscht auch die Properties aus der DB
	 * @param oldProperties Gibt hier Properties an, um alte Values abzufragen
	 */
	public void removeAll(Database db, Properties oldProperties) {
		if(jdoGetproperties(this) == null) return;
		boolean withDB = db != null;
		boolean withOld = oldProperties != null;
		String key;
		PropertyInterface property;
		// Keys are only walked when old values must be saved or database objects deleted;
		// otherwise the map is just cleared.
		if(withDB || withOld) {
			for(Object keyO : jdoGetproperties(this).keySet()) {
				key = (String) keyO;
				if((property = get(key)) != null) {
					// Stores the raw getAsObject value, not the language-filtered string that
					// getPropertyList would produce.
					if(withOld && property.getAsObject() != null) oldProperties.put(key, property.getAsObject());
					if(withDB) db.deletePersistent(property);
				}
			}
		}
		jdoGetproperties(this).clear();
		this.toString = null;
	}

	public <L extends Enum> Properties getPropertyList(L... languages) {return getPropertyList(null, languages);}
	/** Fügt alle Properties/Attributes einer Properties-Liste hinzu
	 * @return Properties Falls N/A, wird ein neuer erzeugt und returniert
	 */
	public <L extends Enum> Properties getPropertyList(Properties result, L... languages) {
		if(result == null) result = new Properties();
		if(jdoGetproperties(this) == null || jdoGetproperties(this).isEmpty()) return result;
		Map.Entry entry;
		String key;
		Object value;
		for(Object obj : jdoGetproperties(this).entrySet()) {
			entry = (Map.Entry) obj;
			key = (String) entry.getKey();
			value = entry.getValue() == null ? null : ((PropertyInterface) entry.getValue()).get(languages);
			result.setProperty(key, value == null ? "" : value.toString());
		}
		return result;
	}

	/**
	 * Each token from EmptyStringTokenizer is looked up with getAsString and the results are
	 * joined with the same delimiter, so with a->"1" and tokens a and b on ";" the result is "1;".
	 */
	public <L extends Enum> String getProperties(String propertyKeys, String delimiter, L... languages) {
		Iterator<String> tokenizer = new EmptyStringTokenizer(propertyKeys, delimiter, true);
		StringBuilder result = new StringBuilder();
		if(tokenizer.hasNext()) {
			result.append(getAsString(tokenizer.next(), languages));
			while(tokenizer.hasNext()) result.append(delimiter).append(getAsString(tokenizer.next(), languages));
		}
		return result.toString();
	}

	/**
	 * @param propertyKeys - Keys der zu liefernden Properties
	 * @param properties - Map, die die Properties in String-Form liefert
	 * @param languages - Sprachen der zu liefernden Properties
	 * @return die Map aller gelieferten Properties in String-Formatierung
	 */
	public <L extends Enum> Map<String, String> getProperties(Set<String> propertyKeys, Map<String, String> properties, L... languages){
		// Fills the given map, or a new HashMap, with one string per requested key; a null key set
		// returns the map unchanged.
		if(properties == null) properties = new HashMap<String, String>();
		if(propertyKeys == null) return properties;
		for(String key : propertyKeys) properties.put(key, getAsString(key, languages));
		return properties;
	}

	//----- ConnectedProperty --------------------------------------------------
	public String getConnectedPropertyBindingName() { return jdoGetobjID(this) == null ? "" : jdoGetobjID(this); }

	/**
	 * Empty names are stored as null, and getConnectedPropertyBindingName maps null back to "", so
	 * both read the same.
	 */
	private void setConnectedPropertyBindingName(String connectedPropertyBindingName) {
		if(TextUtils.isEmpty(connectedPropertyBindingName)) connectedPropertyBindingName = null;
		jdoSetobjID(this, connectedPropertyBindingName);
		toString = null;
	}

	/**
	 *
	 * @param linkingPropertyOwner
	 * @param repair
	 * @param sup
	 * <BR/> 1. Wenn null wird nur i.O. geliefert
	 * <BR/> 2. Wenn existiert, wird der Dateninhalt abgefragt
	 * @throws java.lang.RuntimeException
	 */
	boolean checkPropertyBindingName(ID_Object linkingPropertyOwner, boolean repair, Appendable sup)
	throws RuntimeException {
		// Name and primary key are formatted into the report text only when an Appendable is
		// supplied.
		boolean sb = sup != null;
		String name = getConnectedPropertyBindingName();
		String merker = sb ? "'" + name + "'(" + getIdentNr() + ")" : null;
		try {
			if(linkingPropertyOwner == null) {
				if(sb) sup.append("Instance of linking property owner is null for ").append(merker).append("\n");
				return false;
			}
			String connectedPropertyBindingName = linkingPropertyOwner.getPropertyBindingName();
			// Empty on both sides counts as a match, so a null stored name and an empty owner name
			// pass without repair.
			if(TextUtils.isEmpty(name) ? TextUtils.isEmpty(connectedPropertyBindingName) : name.equals(connectedPropertyBindingName)) return true;

			if(sb) sup.append("Linking PropertyOwner delivers another PropertyBindingName(").append(connectedPropertyBindingName).append(") for ").append(merker);
			// With repair the owner's name is copied in and the check reports success; without it
			// the mismatch returns false.
			if(repair) {
				setConnectedPropertyBindingName(connectedPropertyBindingName);
				if(sb) sup.append(" and was repaired\n");
				return true;
			}
			if(sb) sup.append("\n");
			return false;
		} catch(IOException ex) {
			// An IOException from writing the report causes a retry without the Appendable, so the
			// check still decides; only a failure with no Appendable becomes a RuntimeException.
			if(sb) return checkPropertyBindingName(linkingPropertyOwner, repair, null);
			throw new RuntimeException(ex.getClass().getSimpleName() + " occured while checking PropertyBindingName of " + merker + "!", ex);
		}
	}

	//----- Primary Key --------------------------------------------------------
	/** Read Primary Key
	 * @return PrimaryKey
	 */
	public String getIdentNr() {return jdoGetidentNr(this) == null ? "" : jdoGetidentNr(this);}

	private void setIdentNr(String value) {
		// A whitespace-only key such as "  " is stored as null and later read back as "" by
		// getIdentNr.
		if(value != null && value.trim().length() < 1) value = null;
		jdoSetidentNr(this, value);
		toString = null;
	}

	//----- DefaultOperative ---------------------------------------------------
	/**
	 * Liefert eine zwischengespeicherte Darstellung, die bei Änderungen neu erzeugt wird
	 */
	@Override
	public String toString() {
		// Built only when the cache is null; each mutator above resets it so the next call
		// rebuilds it from the current key, name and property list.
		if(this.toString == null) {
			StringBuilder result = new StringBuilder(ID_Property.class.getSimpleName());
			result.append(":");
			result.append(" IdentNr").append(KEY_VALUE_SEPARATOR).append(getIdentNr());
			result.append(" ConnectedPropertyBindingName").append(KEY_VALUE_SEPARATOR).append(getConnectedPropertyBindingName());
			result.append(" Properties").append(KEY_VALUE_SEPARATOR).append(getPropertyList());
			this.toString = result.toString();
		}
		return this.toString;
	}

	@Override
	public boolean isSimilar(ID_Object alienObject) {
		// Compares only binding name and primary key, null-safely on each side; the property maps
		// are not compared.
		if(!(alienObject instanceof ID_Property)) return false;
		ID_Property alienProperty = (ID_Property) alienObject;
		if(jdoGetobjID(this) != null ? !jdoGetobjID(this).equals(jdoGetobjID(alienProperty)) : jdoGetobjID(alienProperty) != null) {
			return false;
		}
		if(jdoGetidentNr(this) != null ? !jdoGetidentNr(this).equals(jdoGetidentNr(alienProperty)) : jdoGetidentNr(alienProperty) != null) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the field directly while no StateManager is involved or the field is already loaded;
	 * otherwise asks the StateManager for the value at this class's field offset 0.
	 */
	private static final String jdoGetidentNr(ID_Property x) {
		if(x.jdoFlags <= 0) {
			return x.identNr;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			return x.identNr;
		}
		if(jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 0)) {
			return x.identNr;
		}
		return jdoStateManager.getStringField(x, jdoInheritedFieldCount + 0, x.identNr);
	}

	/**
	 * Writes directly while the flags are 0 or no StateManager is set; otherwise the StateManager
	 * receives old and new value so it can track the change.
	 */
	private static final void jdoSetidentNr(ID_Property x, String newvalue) {
		if(x.jdoFlags == 0) {
			x.identNr = newvalue;
			return;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			x.identNr = newvalue;
			return;
		}
		jdoStateManager.setStringField(x, jdoInheritedFieldCount + 0, x.identNr, newvalue);
	}

	/**
	 * Same pattern as for identNr, using field offset 1 for the binding name.
	 */
	private static final String jdoGetobjID(ID_Property x) {
		if(x.jdoFlags <= 0) {
			return x.objID;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			return x.objID;
		}
		if(jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 1)) {
			return x.objID;
		}
		return jdoStateManager.getStringField(x, jdoInheritedFieldCount + 1, x.objID);
	}

	private static final void jdoSetobjID(ID_Property x, String newvalue) {
		if(x.jdoFlags == 0) {
			x.objID = newvalue;
			return;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			x.objID = newvalue;
			return;
		}
		jdoStateManager.setStringField(x, jdoInheritedFieldCount + 1, x.objID, newvalue);
	}

	/**
	 * Same pattern, offset 2; the StateManager may supply the map lazily, so callers must re-read
	 * it through this accessor rather than the field.
	 */
	private static final MapOfStringToObject jdoGetproperties(ID_Property x) {
		if(x.jdoFlags <= 0) {
			return x.properties;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			return x.properties;
		}
		if(jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 2)) {
			return x.properties;
		}
		return (MapOfStringToObject) jdoStateManager.getObjectField(x, jdoInheritedFieldCount + 2, x.properties);
	}

	private static final void jdoSetproperties(ID_Property x, MapOfStringToObject newvalue) {
		if(x.jdoFlags == 0) {
			x.properties = newvalue;
			return;
		}
		StateManager jdoStateManager = x.jdoStateManager;
		if(jdoStateManager == null) {
			x.properties = newvalue;
			return;
		}
		jdoStateManager.setObjectField(x, jdoInheritedFieldCount + 2, x.properties, newvalue);
	}

	/**
	 * Reports this class's three fields plus the inherited ones, so a subclass would place its
	 * fields after these.
	 */
	protected static int jdoGetManagedFieldCount() {
		return 3 + jdoInheritedFieldCount;
	}

	/**
	 * The StateManager pushes a value into a field; offsets 0 to 2 must match the order of
	 * jdoFieldNames, and any other number belongs to ID_Object.
	 */
	public void jdoReplaceField(int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount) {
			case 0:
				identNr = jdoStateManager.replacingStringField(this, fieldNumber);
				break;
			case 1:
				objID = jdoStateManager.replacingStringField(this, fieldNumber);
				break;
			case 2:
				properties = (MapOfStringToObject) jdoStateManager.replacingObjectField(this, fieldNumber);
				break;
			default:
				super.jdoReplaceField(fieldNumber);
		}
	}

	/**
	 * The StateManager pulls a field value out, using the same offset mapping as jdoReplaceField.
	 */
	public void jdoProvideField(int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount) {
			case 0:
				jdoStateManager.providedStringField(this, fieldNumber, identNr);
				break;
			case 1:
				jdoStateManager.providedStringField(this, fieldNumber, objID);
				break;
			case 2:
				jdoStateManager.providedObjectField(this, fieldNumber, properties);
				break;
			default:
				super.jdoProvideField(fieldNumber);
		}
	}

	/**
	 * Copies one field from another instance by the same offset mapping; the map reference is
	 * shared, not duplicated.
	 */
	protected void jdoCopyField(ID_Property x, int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount) {
			case 0:
				identNr = x.identNr;
				break;
			case 1:
				objID = x.objID;
				break;
			case 2:
				properties = x.properties;
				break;
			default:
				super.jdoCopyField(x, fieldNumber);
		}
	}

	/**
	 * Resolves a class by name and rethrows any failure unchecked, so static initialization stops
	 * if a type is missing.
	 */
	private static Class jdoClass$(String s) {
		try {
			return Class.forName(s);
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * The clone starts with flags 0 and no StateManager, so its accessors read and write its
	 * fields directly.
	 */
	private Object jdoSuperClone() {
		try {
			ID_Property o = (ID_Property) super.clone();
			o.jdoFlags = 0;
			o.jdoStateManager = null;
			return o;
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier _jdo_fm, Object _jdo_oid) {
	}

	public void jdoCopyKeyFieldsToObjectId(Object _jdo_oid) {
	}

	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer _jdo_fm, Object _jdo_oid) {
	}

	public void jdoCopyKeyFieldsFromObjectId(Object _jdo_oid) {
	}

	/**
	 * New instances created for the StateManager get flags 1 and the given manager, so their
	 * getters ask the manager for fields not yet loaded.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		ID_Property that = new ID_Property();
		that.jdoFlags = 1;
		that.jdoStateManager = sm;
		return that;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm) {
		ID_Property that = new ID_Property();
		that.jdoFlags = 1;
		that.jdoStateManager = sm;
		return that;
	}

	public Object jdoNewObjectIdInstance() {
		return null;
	}

	public Object jdoNewObjectIdInstance(String oid) {
		return null;
	}

	/** Wirft die übergebene Exception weiter, ohne sie deklarieren zu müssen */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Field order defines the offsets used throughout: identNr 0, objID 1, properties 2.
	 */
	private static final String jdoFieldNames[] = {
		"identNr",
		"objID",
		"properties"
	};
	private static Class jdo$class$java$lang$String;
	private static Class jdo$class$com$midaza$odmg$util$MapOfStringToObject;
	private static Class jdo$class$com$id$shared$app$persist$ID_Object;
	private static Class jdo$class$com$id$shared$app$persist$ID_Property;
	private static final Class jdoFieldTypes[] = {
		(jdo$class$java$lang$String != null) ? jdo$class$java$lang$String : (jdo$class$java$lang$String = jdoClass$("java.lang.String")),
		(jdo$class$java$lang$String != null) ? jdo$class$java$lang$String : (jdo$class$java$lang$String = jdoClass$("java.lang.String")),
		(jdo$class$com$midaza$odmg$util$MapOfStringToObject != null) ? jdo$class$com$midaza$odmg$util$MapOfStringToObject : (jdo$class$com$midaza$odmg$util$MapOfStringToObject = jdoClass$("com.midaza.odmg.util.MapOfStringToObject"))
	};
	private static final byte jdoFieldFlags[] = {
		5,
		5,
		5
	};
	private static final Class jdoPersistenceCapableSuperclass = (jdo$class$com$id$shared$app$persist$ID_Object != null) ? jdo$class$com$id$shared$app$persist$ID_Object : (jdo$class$com$id$shared$app$persist$ID_Object = jdoClass$("com.id.shared.app.persist.ID_Object"));

	static {
		// Registers field names, types, flags, the persistent superclass and a prototype instance
		// with JDOImplHelper when the class loads, before any instance is managed.
		JDOImplHelper.registerClass(
				(jdo$class$com$id$shared$app$persist$ID_Property != null) ? jdo$class$com$id$shared$app$persist$ID_Property : (jdo$class$com$id$shared$app$persist$ID_Property = jdoClass$("com.id.shared.app.persist.ID_Property")),
				jdoFieldNames,
				jdoFieldTypes,
				jdoFieldFlags,
				jdoPersistenceCapableSuperclass,
				new ID_Property());
	}

	public static final long _pt_persistentClassUID = -8148137284596172367L;
}
