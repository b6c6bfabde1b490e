package com.midaza.rt.db;

import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.xml.sax.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * this class finds the package.jdo files and jdo files using classloading
 * instead of using file io.
 *
 * It implements a safe way of reading the user options using lazy loading
 * of meta-data files by exploiting the semantics of what a metadata override
 * means:  only attributes can be overriden not elements.
 *
 */

public class JdoLazyUserOptionsRetriever extends UserOptionsRetriever {

	// switch to enable debug output
	public static final boolean DEBUG = false;

	/**
	 * set containing all jdo file resource names that have been accessed
	*/
	private Collection accessedResources = new HashSet();

	/**
	 * lpmf used to load user resources and classes
	 */
	private LocalPersManagerFactory localPersManagerFactory;

	/**
	 * creates a retriever that loads resources and classes through the
	 * given factory
	 */
	public JdoLazyUserOptionsRetriever(LocalPersManagerFactory localPersManagerFactory,
									   BindingSupport bindingSupport
	) {
		super(bindingSupport);
		this.localPersManagerFactory = localPersManagerFactory;
	}

	/**
	 * load a class
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 *
	 */
	@Override
	public Class loadUserClass(String className)
			throws ClassNotFoundException {
		// call load user class on the factory
		return localPersManagerFactory.loadUserClass(className);
	}


	/**
	 * load a resource
	 * @param resource
	 * @return
	 * @throws IOException
	 *
	 */
	private InputStream loadFromClasspath(String resource)
			throws IOException {
		// The name is recorded even when the stream is null, so ensureIsRead() never looks up a
		// missing file twice.
		InputStream stream =  localPersManagerFactory.loadUserResource(resource);
		// remember that we read this resource
		accessedResources.add(resource);
		return stream;
	}

	/**
	 * attempt to paser user options in this resource if it's found
	 * @param resource
	 * @return true if it was present (though may be empty), false if it was
	 * not found
	 * @throws IOException
	 */
	private boolean parseUserOptions(String resource)
			throws IOException {
		InputStream stream =  loadFromClasspath( resource );
		// if the file wasn't found return false immediately
		if ( stream == null )  return false;
		
		// Reentrant with the lock readUserOptionsForClass already holds; the handler writes into
		// the shared global metadata.
		synchronized( getGlobalMetaData() ) {
			// create documenthandler and parser, set their locations
			MetaDataDocumentHandler handler = new MetaDataDocumentHandler( resource );
			handler.setGlobalData(getGlobalMetaData());

			Parser parser = new Parser();

			InputSource source = new InputSource( stream );
			// The parser serves as the locator so the handler can report positions within this
			// resource.
			handler.setDocumentLocator(parser);
			parser.setDocumentHandler(handler);

			try
			{
				parser.parse( source );
			}
			catch (SAXParseException exception)
			{
				// Only SAXParseException carries a line number; other SAX errors are reported with
				// -1.
				throw getGlobalMetaData().bindingSupport().runtimeParse(exception.getMessage(),
					   resource, exception.getLineNumber()).Throw();
			}
			catch ( SAXException exception)
			{
				throw getGlobalMetaData().bindingSupport().runtimeParse(
					   exception.getMessage(),
					   resource,
					   -1).Throw();
			}
			finally
			{
				stream.close();
			}
		}
		return true;
	}

	/**
	 * ensure that the passed in jdo resource has been parsed
	 * @param resource
	 */
	private void ensureIsRead( String resource ) throws IOException {
		// do nothing if it's been read already
		if ( accessedResources.contains( resource ) )  {
			return;
		}
		// if it hasn't been read then run it
		parseUserOptions( resource );
	}

	/**
	 * convert a dot name into a resource name for a jdo file
	 * @param dotName
	 * @return
	 */
	private String dotNameToResourceName(String dotName) {
		// "a.b.C" becomes "a/b/C.jdo"; "a.b.package" becomes "a/b/package.jdo".
		return dotName.replace('.', '/') + ".jdo";
	}


	/**
	 * This returns the package name of a classname
	 */
	private static final String getPackageName(String className) {
		int index = className.lastIndexOf('.');
		// A name without a dot lies in the default package: "C" gives "", "a.b.C" gives "a.b".
		return (index >= 0) ? className.substring(0, index) : "";
	}

	/**
	 * The workhorse.  It navigates the overrides heirarchy and calls
	 * ensureIsRead on each candidate to avoid duplicate parsing of these
	 * files.
	 *
	 * top down             |   bottom up            | jar locater
	 * ------------------------------------------------------------------------
	 * META-INF/package.jdo |  package.jdo           |  META-INF/package.jdo
	 * WEB-INF/package.jdo |  including the classname's|  WEB-INF/package.jdo
	 * package.jdo         |  package name also.  e.g | for each package (one at
	 * java/package.jdo    | java/lang/Object.jdo    | a time starting at the
	 * java/lang/package.jdo | both date and string | front of the classes
	 * java/lang/Date.jdo   | have stuff in common   | name) check resName
	 * java/lang/String.jdo |                        | + "/package" + ".jdo"
	 * The above logic is a bit more complex than this
	 *
	 */
	@Override
	public ClassMetaData readUserOptionsForClass(String className )
			throws IOException {

		// it is also possible to just specify a filename so we start
		// with the default package
		String packageName = getPackageName( className );
		if ( packageName.equals("")) packageName = "";

		// The whole search runs under this lock, which also guards the unsynchronized
		// accessedResources set.
		synchronized(getGlobalMetaData()) {
			ClassMetaData globalClass = getGlobalMetaData().getClassMetaData( className );
			// we must have read it if the class is loaded and complete, else just return it
			if ( globalClass!=null && globalClass.isLoaded() ) {
				return globalClass;
			}

			// parse top level file
			ensureIsRead( "META-INF/package.jdo" );
			globalClass = getGlobalMetaData().getClassMetaData( className );
			// we must have read it if the class is loaded and complete, else just return it
			if ( globalClass!=null && globalClass.isLoaded() ) {
				return globalClass;
			}

			ensureIsRead( "WEB-INF/package.jdo" );
			// For package "a.b.c" the loop reads package.jdo, a/package.jdo and a/b/package.jdo.
			// It stops when curName equals "a.b.c", so a/b/c/package.jdo is read later.
			String curName = "";
			/**
			 * read the package.jdos down the path for the classname
			 * e.g.  parse java/package.jdo, java/lang/package.jdo
			 */
			while ( !curName.equals( packageName ) )
			{
				// if we find this class then return it
				globalClass = getGlobalMetaData().getClassMetaData( className );
				if ( globalClass!=null && globalClass.isLoaded() ) {
					return globalClass;
				}
				ensureIsRead( dotNameToResourceName( curName.length() > 0 ?  curName + ".package" : "package") );
				// now get the next element
				int start = packageName.indexOf(".", curName.length()+1);
				if (start >= 0)
				{
					// Get the next package
					curName = packageName.substring(0, start);
				}
				else
				{
					// Done - add the final package
					curName = packageName;
				}
			}

			// now try the file for the package
			globalClass=getGlobalMetaData().getClassMetaData( className );
			// we must have read it if the class is loaded and complete, else just return it
			if ( globalClass!=null && globalClass.isLoaded() ) {
				return globalClass;
			}
			ensureIsRead( dotNameToResourceName( packageName));

			// try package.jdo for the packagename
			globalClass=getGlobalMetaData().getClassMetaData( className );
			// we must have read it if the class is loaded and complete, else just return it
			if ( globalClass!=null && globalClass.isLoaded() ) {
				return globalClass;
			}
			ensureIsRead( dotNameToResourceName( packageName.length() > 0 ? packageName + ".package" : "package"));

			// try the classfile itself
			globalClass=getGlobalMetaData().getClassMetaData( className );
			// we must have read it if the class is loaded and complete, else just return it
			if ( globalClass!=null && globalClass.isLoaded() ) {
				return globalClass;
			}
			ensureIsRead( dotNameToResourceName( className) );

			// now we must have read all  so just return what was read
			globalClass=getGlobalMetaData().getClassMetaData( className );
			// Can be null, or not loaded, if no searched file defined the class.
			return globalClass;
		}
	}


	public static void main(String argv[]) throws Exception {

	}
}
