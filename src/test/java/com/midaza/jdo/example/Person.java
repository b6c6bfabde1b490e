/*
 * A persistent person with seven managed fields, kept in the form a JDO state manager calls into.
 * Static tables of field names, types and flags are registered with JDOImplHelper when the class
 * loads. Per-index handlers then read, set or copy one field at a time. Indexes are positions in
 * jdoFieldNames offset by jdoInheritedFieldCount, which is 0 here, and Employee numbers its own
 * field after these. Every getter calls preRead and every setter calls preWrite before touching
 * its field.
 */
package com.midaza.jdo.example;

import com.midaza.jdo.Blob;
import com.midaza.jdo.Storage;
import com.midaza.rt.db.PersistentObject;

import java.util.List;
import java.util.Map;

/**
 * A person, persistent: written in the form the enhancer gives a class (field tables, registration
 * with JDOImplHelper, jdoReplaceField and jdoProvideField), with preRead and preWrite in every
 * accessor. Its metadata is package.jdo beside it.
 */
public class Person extends PersistentObject {
	private static final int jdoInheritedFieldCount;
	private int age;
	private Map attributes;
	private Person friend;
	private String name;
	private Storage notes;
	private Blob photo;
	private List tags;

	/**
	 * The three tables are parallel and ordered by name: position i in each describes the same
	 * field. The switch cases below use the same positions, so adding or reordering a field means
	 * changing all of them together.
	 */
	private static final String[] jdoFieldNames = { "age", "attributes", "friend", "name", "notes", "photo",
			"tags" };
	private static final Class[] jdoFieldTypes = { int.class, Map.class, Person.class, String.class,
			Storage.class, Blob.class, List.class };
	private static final byte[] jdoFieldFlags = { 5, 5, 5, 5, 5, 5, 5 };
	private static final Class jdoPersistenceCapableSuperclass = PersistentObject.class;

	static {
		// Zero because no managed fields are inherited, so Person's fields start at index 0.
		jdoInheritedFieldCount = 0;
		javax.jdo.spi.JDOImplHelper.registerClass(Person.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new Person((javax.jdo.spi.StateManager) null));
	}

	public Person() {
	}

	public Person(javax.jdo.spi.StateManager sm) {
		super(sm);
	}

	/**
	 * Assigns the fields directly without preWrite, unlike the setters.
	 */
	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		preRead();
		return name;
	}

	public void setName(String name) {
		preWrite();
		this.name = name;
	}

	public int getAge() {
		preRead();
		return age;
	}

	public void setAge(int age) {
		preWrite();
		this.age = age;
	}

	public Person getFriend() {
		preRead();
		return friend;
	}

	public void setFriend(Person friend) {
		preWrite();
		this.friend = friend;
	}

	public List getTags() {
		preRead();
		return tags;
	}

	public void setTags(List tags) {
		preWrite();
		this.tags = tags;
	}

	public Map getAttributes() {
		preRead();
		return attributes;
	}

	public void setAttributes(Map attributes) {
		preWrite();
		this.attributes = attributes;
	}

	public Storage getNotes() {
		preRead();
		return notes;
	}

	public void setNotes(Storage notes) {
		preWrite();
		this.notes = notes;
	}

	public Blob getPhoto() {
		preRead();
		return photo;
	}

	public void setPhoto(Blob photo) {
		preWrite();
		this.photo = photo;
	}

	/**
	 * Goes through getName, so printing a person also calls preRead; a person without a name gives
	 * null.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Own fields plus inherited ones: 7 + 0 = 7. Employee reads this value to place its field
	 * after these.
	 */
	protected static int jdoGetManagedFieldCount() {
		return jdoFieldNames.length + jdoInheritedFieldCount;
	}

	@Override
	public void jdoReplaceField(int index) {
		// Each case asks the state manager for the new value of one field. int and String fields
		// use the typed calls; the rest use the object call with a cast. Indexes outside 0 to 6 go
		// to illArg.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			age = jdoStateManager.replacingIntField(this, index);
			break;
		case 1:
			attributes = (Map) jdoStateManager.replacingObjectField(this, index);
			break;
		case 2:
			friend = (Person) jdoStateManager.replacingObjectField(this, index);
			break;
		case 3:
			name = jdoStateManager.replacingStringField(this, index);
			break;
		case 4:
			notes = (Storage) jdoStateManager.replacingObjectField(this, index);
			break;
		case 5:
			photo = (Blob) jdoStateManager.replacingObjectField(this, index);
			break;
		case 6:
			tags = (List) jdoStateManager.replacingObjectField(this, index);
			break;
		default:
			illArg(index);
		}
	}

	@Override
	public void jdoProvideField(int index) {
		// Mirror of jdoReplaceField: hands the current value of the field at this index to the
		// state manager, using the same index mapping.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			jdoStateManager.providedIntField(this, index, age);
			break;
		case 1:
			jdoStateManager.providedObjectField(this, index, attributes);
			break;
		case 2:
			jdoStateManager.providedObjectField(this, index, friend);
			break;
		case 3:
			jdoStateManager.providedStringField(this, index, name);
			break;
		case 4:
			jdoStateManager.providedObjectField(this, index, notes);
			break;
		case 5:
			jdoStateManager.providedObjectField(this, index, photo);
			break;
		case 6:
			jdoStateManager.providedObjectField(this, index, tags);
			break;
		default:
			illArg(index);
		}
	}

	@Override
	public void jdoCopyField(Object other, int index) {
		// The cast fails with ClassCastException when other is not a Person. Reference fields such
		// as friend and tags are copied as references, so both objects share the same values.
		Person org = (Person) other;
		switch (index - jdoInheritedFieldCount) {
		case 0:
			age = org.age;
			break;
		case 1:
			attributes = org.attributes;
			break;
		case 2:
			friend = org.friend;
			break;
		case 3:
			name = org.name;
			break;
		case 4:
			notes = org.notes;
			break;
		case 5:
			photo = org.photo;
			break;
		case 6:
			tags = org.tags;
			break;
		default:
			illArg(index);
		}
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
		Person result = new Person(sm);
		result.jdoFlags = 1;
		return result;
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm, Object oid) {
		return null;
	}
}
