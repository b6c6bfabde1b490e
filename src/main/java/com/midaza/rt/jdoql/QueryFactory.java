package com.midaza.rt.jdoql;

import com.midaza.rt.db.BindingSupport;

import java.lang.reflect.InvocationTargetException;

/**
 * This class creates a new JDOQLQuery using Java Reflection.
 * This provides a way to use, or not use the Product.defaultQuery.
 * The runtime property "poet.query" may be set to dictate which
 * class is returned from this factory.  This property may be set
 * as a -D on the command line.
 */
public class QueryFactory
{

	public static String PACKAGE_NAME
	= "com.midaza.rt.jdoql";
	public static String CMD_FLAG = "poet.query";
	/**
	 * Every query class must have a public constructor taking (PersistenceManager, Object).
	 */
	private static final Class[] params = {javax.jdo.PersistenceManager.class, Object.class};
	private static final String JDOQL_USUPPORTED_MSG
	= "JDOQL engine not found in classpath.";

	public static javax.jdo.Query makeQuery(javax.jdo.PersistenceManager pm)
	{
		// The query class receives null as the compile location.
		return makeQuery(pm, null);
	}

	public static javax.jdo.Query makeQuery(
	javax.jdo.PersistenceManager pm,
	Object compileLocation)
	{

		//get the class to use
		String classSfx = System.getProperty(CMD_FLAG, com.midaza.product.Product.get().getDefaultQuery());
		// The property or product default is a simple class name inside this package, e.g. "X"
		// gives "com.midaza.rt.jdoql.X".
		String classname = PACKAGE_NAME + "." + classSfx;
		return createQuery(classname, pm, compileLocation);

	}




	private static javax.jdo.Query createQuery(
	String classname,
	javax.jdo.PersistenceManager pm,
	Object compileLocation)
	{
		Class cls = null;
		javax.jdo.Query retval = null;
		// Each reflection failure is wrapped as a poet exception carrying its cause.
		try
		{
			cls = Class.forName(classname);
			retval = (javax.jdo.Query)cls.getConstructor(params).newInstance(pm, compileLocation);
			return retval;
		}
		catch(NoSuchMethodException me)
		{
			throw BindingSupport.getBindingSupport().poetException("Could not create query: ", me).Throw();
		}
		catch(SecurityException se)
		{
			throw BindingSupport.getBindingSupport().poetException("Could not create query: ", se).Throw();
		}
		catch(InstantiationException ie)
		{
			throw BindingSupport.getBindingSupport().poetException("Could not create query: ", ie).Throw();
		}
		catch(IllegalAccessException iae)
		{
			throw BindingSupport.getBindingSupport().poetException("Could not create query: ", iae).Throw();
		}
		catch(InvocationTargetException ite)
		{
			throw BindingSupport.getBindingSupport().poetException("Could not create query: ", ite).Throw();
		}
		catch(ClassNotFoundException cnf)
		{
			// A missing class means the configured engine is absent from the classpath, so it is
			// reported as unsupported.
			throw BindingSupport.getBindingSupport().unsupported(JDOQL_USUPPORTED_MSG).Throw();
		}
	}

}
