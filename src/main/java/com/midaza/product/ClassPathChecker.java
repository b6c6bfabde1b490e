package com.midaza.product;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Checks the classpath before a product is chosen: the runtime must be on it exactly once. Two
 * copies (for example two runtime jars of different versions) would mix their classes, so they
 * are refused with the places they were found.
 */
final class ClassPathChecker
{
    private ClassPathChecker()
    {
    }

    static void checkClasspath() throws Product.DetermineException
    {
	String resource = Product.class.getName().replace('.', '/') + ".class";
	List found = new ArrayList();
	try {
	    ClassLoader loader = Product.class.getClassLoader();
	    Enumeration urls = loader != null ? loader.getResources(resource)
		: ClassLoader.getSystemResources(resource);
	    while (urls.hasMoreElements()) {
		found.add(((URL) urls.nextElement()).toString());
	    }
	}
	catch (IOException e) {
	    throw new Product.DetermineException("Could not check CLASSPATH: " + e.getMessage());
	}
	if (found.size() > 1) {
	    throw new Product.DetermineException("The runtime is more than once in CLASSPATH: " + found);
	}
    }
}
