package com.midaza.rt.classhelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Encapsulate those methods of class <code>Class</code> that are different between 
 * Java Version 1.2 or higher and Personal Java (this class is existing to support
 * Java ME CDCPP).
 * Additionally, this class comes with some <code>static</code> methods for performing
 * common class related tasks.
 */
public abstract class ClassHelperAdapter {
	/**
	 * Returns the Methods <code>setAccessible(boolean)</code> on the class
	 * <code>java.lang.reflect.AccessibleObject</code>. If reflection is not 
	 * supported in the current environment, it returns <code>null</code>.
	 * 
	 * @return the method, or null
	 */
	public abstract Method getSetAccessibleMethod();

	/**
	 * Returns a public field in the context of a given class. The returned field 
	 * may belong to an ancestor of the given class.
	 * @param clazz the class to get the field from
	 * @param name the name of the field
	 * @return the field or null, if no such field could be found
	 */
	public abstract Field getField(Class clazz, String name);

	/**
	 * Gets the <code>ClassLoader</code> of the current <code>Thread</code>.
	 * 
	 * @return the thread's <code>ClassLoader</code>
	 */
	public abstract ClassLoader getContextClassLoader();

	/**
	 * Returns the instance of the <code>ClassHelperAdapter</code> for the 
	 * current environment.
	 * 
	 * @return the adapter for the current environment or <code>null</code> if
	 *   no adapter could be instantiated.
	 */
	public static ClassHelperAdapter getClassHelper() {
		// Candidates are tried in this order and the first one that loads and instantiates wins,
		// so jdk12 takes priority over jdk11 and pj when several are present.
		final String _implSuffix[] = { "jdk12", "jdk11", "pj" };

		for (int i = 0; i < _implSuffix.length; ++i) {
			ClassHelperAdapter curImpl = _findAdapter(_implSuffix[i]);
			if (curImpl != null)
				return curImpl;
		}

		// Reached only when none of the three could be created; callers get null rather than an
		// exception.
		return null;
	}

	private static ClassHelperAdapter _findAdapter(String implSuffix) {
		// The suffix is a package segment, so "jdk12" gives
		// com.midaza.rt.classhelper.jdk12.ClassHelperImpl, which needs a public no-argument
		// constructor for newInstance.
		String name = "com.midaza.rt.classhelper." + implSuffix
				+ ".ClassHelperImpl";
		try {
			return (ClassHelperAdapter) Class.forName(name).newInstance();
		} catch (Throwable ex) {
			/*
			 * Class.forName may not find the class because the real reason (it's
			 * not being there), but for some other reason. The exception (and
			 * stacktrace) is transient and ignored anyway, so no harm is done.
			 */
			return null;
		}
	}

	/**
	 * Loads the class with the given name using the given <code>ClassLoader</code>.
	 * 
	 * @param name the full qualified class name
	 * @param classLoader
	 * 	classLoader of the thread calling the method
	 * @return the class
	 * @throws ClassNotFoundException
	 * 	thrown if class loading fails
	 */
	abstract public Class loadClass(String name, ClassLoader classLoader)
			throws ClassNotFoundException;

	/**
	 * Loads the class with the given name.
	 */
	final public static Class ClassForName(final String classname)
			throws ClassNotFoundException {
		// Uses the class loader of ClassHelperAdapter itself, unlike loadClass, which is told the
		// loader to use.
		return Class.forName(classname);
	}
}
