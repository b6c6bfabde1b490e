/*
 * Provides the class helper operations through the standard reflection and thread APIs, returning
 * null when a field or method lookup fails, while class loading still throws
 * ClassNotFoundException.
 */
package com.midaza.rt.classhelper.jdk12;

import com.midaza.rt.classhelper.ClassHelperAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClassHelperImpl extends ClassHelperAdapter {

	public ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public Method getSetAccessibleMethod() {
		try {
			// setAccessible(boolean) is public and inherited from AccessibleObject, so getMethod
			// on Field finds it.
			return Class.forName("java.lang.reflect.Field").getMethod(
					"setAccessible", new Class[] { boolean.class });
		} catch (Throwable t) {
			return null;
		}
	}

	public Field getField(Class clazz, String name) {
		try {
			// getField sees only public fields, including inherited ones, so a missing or
			// non-public field gives null.
			return clazz.getField(name);
		} catch (Throwable t) {
			return null;
		}
	}

	public Class loadClass(String name, ClassLoader loader)
			throws ClassNotFoundException {
		// Passing true makes the class initialize, running its static initializers, before it is
		// returned.
		return Class.forName(name, true, loader);
	}
}
