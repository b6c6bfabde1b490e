/*
 * Tags a Type as a Java primitive; the constructors only pass the parent Type and Class through to
 * Type.
 */
package com.midaza.rt.jdoql.types;

public class PrimitiveType extends Type {

	public PrimitiveType() {
	}

	public PrimitiveType(Type superType) {
		super(superType);
	}

	public PrimitiveType(Type superType, Class clazz) {
		super(superType, clazz);
	}

	// used for created unbalanced Type
	public PrimitiveType(Class clazz) {
		super(clazz);
	}

	/**
	 * Overrides Type's false; promote returns primitive results only when every operand answers
	 * true here.
	 */
	public boolean isPrimitive() {
		return true;
	}
}
