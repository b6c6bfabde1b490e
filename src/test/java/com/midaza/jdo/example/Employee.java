/*
 * Adds one managed field, company, on top of Person's fields, in the same hand-written
 * persistence-capable form. Its field numbers continue after the count Person reports, so
 * company's index equals that count. Every lower index is passed up to Person's handlers.
 */
package com.midaza.jdo.example;

/**
 * A person with an employer, persistent in the enhanced form of Person.
 */
public class Employee extends Person {
	private static final int jdoInheritedFieldCount;
	private String company;

	private static final String[] jdoFieldNames = { "company" };
	private static final Class[] jdoFieldTypes = { String.class };
	private static final byte[] jdoFieldFlags = { 5 };
	private static final Class jdoPersistenceCapableSuperclass = Person.class;

	static {
		// Taken from Person when this class loads. Person reports 7 fields (indexes 0 to 6), so
		// company becomes index 7.
		jdoInheritedFieldCount = Person.jdoGetManagedFieldCount();
		javax.jdo.spi.JDOImplHelper.registerClass(Employee.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new Employee((javax.jdo.spi.StateManager) null));
	}

	public Employee() {
	}

	public Employee(javax.jdo.spi.StateManager sm) {
		super(sm);
	}

	public Employee(String name, int age, String company) {
		super(name, age);
		this.company = company;
	}

	public String getCompany() {
		preRead();
		return company;
	}

	protected static int jdoGetManagedFieldCount() {
		return jdoFieldNames.length + jdoInheritedFieldCount;
	}

	@Override
	public void jdoReplaceField(int index) {
		// index minus the inherited count is 0 only for company, for example 7 - 7. Every other
		// index is handled by Person.
		if (index - jdoInheritedFieldCount == 0) {
			company = jdoStateManager.replacingStringField(this, index);
		} else {
			super.jdoReplaceField(index);
		}
	}

	@Override
	public void jdoProvideField(int index) {
		if (index - jdoInheritedFieldCount == 0) {
			jdoStateManager.providedStringField(this, index, company);
		} else {
			super.jdoProvideField(index);
		}
	}

	@Override
	public void jdoCopyField(Object other, int index) {
		if (index - jdoInheritedFieldCount == 0) {
			company = ((Employee) other).company;
		} else {
			super.jdoCopyField(other, index);
		}
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
		Employee result = new Employee(sm);
		// Instances created for a state manager start with jdoFlags set to 1, the same as
		// Person's.
		result.jdoFlags = 1;
		return result;
	}
}
