package com.midaza.rt.util.context;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;
import com.midaza.rt.util.misc.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * a poet context used to configure.
 * Values are stored as key=value pairs inside (nested) sections and
 * are accessed by a section path and a key, e.g.
 * <code>
 * context.get(new String[]{"my-section"}, "my-value", null)
 * </code>
 */

public abstract class Context {

	static final String KEY_AND_SECTION_MARKER = "#";
	
	private static volatile Context globalContext;

	protected Context(){
	}

	/**
	 * Return the application's global context singleton instance.
	 * If global context has not yet been created, it will be 
	 * created upon first call to this method.
	 */
	 public static Context get(){
		// The second null check inside the lock stops two threads that both saw null from each
		// creating a context.
		if(globalContext == null)
			synchronized (ContextUtilities.class) {
				if(globalContext == null)
					globalContext = create();
			}
		return globalContext;
	}
	
	/**
	 * create a new, empty in-memory context
	 */
	public static Context create(){
		return new ContextImpl();
	}
	

	/**
 	* create a new context
 	* from an external tree store definition (URI)
 	*/
	public static Context create(String uri) throws ContextException, MalformedURLException {

		// add default protocol "file://LOCAL/"
		// if none has been specified
		if (uri.indexOf(":/") == -1)
			uri = "file://LOCAL/" + uri;

		URL url = new URL(uri);

		String factoryPackage =
		"com.midaza.rt.util.context." + url.getProtocol();

		try {

			Class factoryClass = Class.forName(factoryPackage + ".ContextFactory");

			ContextFactory factory = (ContextFactory) factoryClass.newInstance();

			return factory.open(
				url.getHost(),
				url.getPath(),
				url.getPort(),
				url.getUserName(),
				url.getPassword());

		} catch (ClassNotFoundException e) {
			// No factory class exists for this protocol.
			throw new ContextException("unknown context protocol '" + url.getProtocol() + "'");
		} catch (Exception e) {
			// Every other failure is reported with this message and the cause is dropped,
			// including a ContextException thrown by open.
			throw new ContextException("corrupt context factory in " + factoryPackage);
		}
	}

	/** ***** primitive access methods ****** */
	public abstract String get(String[] section, String key, String defaultValue) throws ContextException;
	/**
	 * fileLocation may be null; the three-argument overload passes null.
	 */
	public abstract void set(String[] section, String key, String value, FileLocation fileLocation) throws ContextException;
	public void set(String[] section, String key, String value) throws ContextException {
		set(section, key, value, null);
	}
	public abstract void delete(String[] section) throws ContextException;
	public abstract Properties getSection(String[] section) throws ContextException;
	public abstract Properties getKeyValuePairs(String[] section) throws ContextException;
	public abstract Set getSubsectionNames(String[] section) throws ContextException;
	public abstract void close() throws ContextException;
	public abstract URL getURL();
	public abstract FileLocation getFileLocation(String[] section, String key) throws ContextException; 


	/* ****** convenience methods ****** */
	/**
	 * @return the boolean value associated with the key, specified by "section search path" and "key",
	 *				or defaultValue if no value associated.
	 */
	public boolean getBoolean(String[] section, String key, boolean defaultValue) throws ContextException {
		String value = get(section, key, null);
		if(value == null)
			return defaultValue;
		// Only "true" or "false", in any case, are accepted. Any other stored text, even an empty
		// one, raises a ParseException; only a missing key yields defaultValue.
		if(value.equalsIgnoreCase("true"))
			return true;
		if(value.equalsIgnoreCase("false"))
			return false;
		throw new ParseException("\"" + value + "\" not a boolean value",
			getFileLocation(section, key));
	}
	
	/**
	 * @return the integer value associated with the key, specified by "section search path" and "key",
	 *				or defaultValue if no value associated.
	 */
	public int getInteger(String[] section, String key, int defaultValue) throws ContextException {
		String value = get(section, key, null);
		if(value == null)
			return defaultValue;
		try {
			// Plain decimal with an optional sign; text such as " 5" or "0x10" raises a
			// ParseException.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ParseException("\"" + value + "\" not a number",
					getFileLocation(section, key));
		}
	}
    
    private static String[] VAR_SECTION = {"variables"};
    
    /**
     * Replaces the leftmost $(NAME) with NAME's value from section [variables], then recurses on
     * the result. With home=/opt, "$(home)/bin" gives "/opt/bin". An unknown name expands to
     * itself, so "$(x)y" gives "xy".
     */
    protected String evaluate(String aString) throws ContextException{
        int pos = aString.indexOf("$(");
        if(pos == -1)
            return aString;
        int end = aString.indexOf(")", pos);
        if(end == -1)
            return aString;
        String variableName = aString.substring(pos + 2, end);
        return evaluate(aString.substring(0, pos)
                + get(VAR_SECTION, variableName, variableName)
                + aString.substring(end + 1));
    }

    /** automatically expands variables in any substring of the key's value in $(VARIABLE-NAME) format. Expansion depth is unbounded. */
    public String getEvaluate(String[] section, String key, String defaultValue) throws ContextException {
        // The default value is expanded too.
        String value = get(section, key, defaultValue);
        return value == null ? null : evaluate(value);
    }
	
	/**
	* @return an array of string values associated with a key. 
	* Values are assumed to be separated by spaces or commas. 
	* Returns defaultValue if no value is associated with the key.
	*/
	public String[] getStrings(String[] section, String key, String[] defaultValue) throws ContextException {
		String value = get(section, key, null);
		if(value == null)
			return defaultValue;
		
		// Runs of separators give no empty entries: "a, b,,c" gives {"a","b","c"}. A value of
		// separators only gives an empty array, not defaultValue.
		StringTokenizer tokenizer = new StringTokenizer(value, " ,\t\n\r");
		String[] result = new String[tokenizer.countTokens()];
		for(int i = 0; i < result.length; i++)
			result[i] = tokenizer.nextToken();
		return result;
	}

	
	/** Helper for visit */
	private void pushSection(Stack stack, String[] sectionPath, String subSection) {
		int len = sectionPath.length;
		// A fresh array per child keeps paths already on the stack unchanged.
		String[] newPath = new String[len+1];
		System.arraycopy(sectionPath, 0, newPath, 0, len);
		newPath[len] = subSection;
		stack.push(newPath);
	}

	/**
	 * Visit every value stored by this Context by calling
	 * visitor.beginSection and visitor.endSection
	 * for each section and visitor.entry (key, value) for
	 * each stored value.
	 */
	public void visit(ContextVisitor visitor) throws ContextException {
			String[] root = new String[0];
		
		//Traverse the tree depth-first. Need a stack for that.
		Stack preOrderStack = new Stack();
		preOrderStack.push(root);
		
		while (!preOrderStack.isEmpty()) {
			String[] section = (String[]) preOrderStack.pop();

			// Children are pushed before this section's entries are reported. Because the stack is
			// LIFO, children are visited in reverse order of the name set's iteration order.
			Iterator subSectionIter = getSubsectionNames(section).iterator();
			while (subSectionIter.hasNext()) {
				String subSectionName = (String) subSectionIter.next();
				pushSection(preOrderStack, section, subSectionName);
			}

			Properties keyValuePairs = getKeyValuePairs(section);
			Enumeration enumeration = keyValuePairs.keys();
			// A section without keys gets no beginSection or endSection call, but its subsections
			// are still visited.
			if (enumeration.hasMoreElements()) {
				// A null key asks for the section's own location.
				visitor.beginSection(section, getFileLocation(section, null));
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					String value = keyValuePairs.getProperty(key);
					visitor.entry(key, value, getFileLocation(section, key));
				}
				visitor.endSection(section);
			}

		}
	}

	/**
	 * @return a context subtree, i.e. a context that operates only on the given 'section' of the receiver.
	 */
	public Context getSubContext(String[] section){
		// A null or empty path returns this context itself.
		if (section==null || section.length==0)
			return this;
		
		URL sectionURL = getURL();
		String sectionPath = sectionURL.getPath();
		
		// "?section=" is added only once, then each segment gets a backslash prefix. Path "ctx"
		// with {"a","b"} gives "ctx?section=\a\b", and a sub-context of a sub-context extends the
		// same query.
		if(sectionPath.indexOf("?section=")==-1)
			sectionPath += "?section=";
		for(int i=0; i<section.length; i++)
			sectionPath+="\\"+section[i];
		URL subCtxURL = new URL(
			sectionURL.getProtocol(),
			sectionURL.getHost(),
			sectionPath,
			sectionURL.getUserName(),
			sectionURL.getPassword(),
			sectionURL.getPort());

		return new SectionContext(this, subCtxURL, section);	
	}
	// ------------------------------------------------------------------------
	// Context Utilities
	// ------------------------------------------------------------------------

	/** Helper class for print and printParsable */
	private abstract static class ContextPrintVisitor implements ContextVisitor {
		private PrintStream out;
		
		ContextPrintVisitor(PrintStream out) {
			this.out = out;
		}

		public void beginSection(String[] sectionPath, FileLocation layout) {
			out.println("["+ ContextUtilities.collate(sectionPath, null) +"]");
		}

		public void endSection(String[] sectionPath) {
			out.println();
		}
	}


	/**
	 * print this context to the given stream
	 */
	public void print(final PrintStream out) throws ContextException {
		// Values are written as stored, without quoting; use printParsable for output that _read
		// can parse back.
		visit(new ContextPrintVisitor(out) {
			public void entry(String key, String value, FileLocation params) {
				out.println(key + "=" + value);
			}
		});
	}


	/* Characters which require to value to be enclosed in quotes.
	*/
	private static final char[] needQuoteChars = { ' ', '\t', '~', ';', '#', '='};
	/*
	 * print this context to the given stream in the following
	 * format:
	 *
	 * [SECTION1]
	 * key1=value1
	 * key2=value2
	 *
	 * [SECTION2]
	 * key3=value3
	 */
	public void printParsable(final PrintStream out) throws ContextException {
		visit(new ContextPrintVisitor(out) {
			public void entry(String key, String value, FileLocation params) {
				// Quoting is needed because space and tab separate tokens, a leading '~' marks a
				// weak assignment, and a trailing backslash would join the following token into
				// the value.
				if (value.endsWith("\\")
					|| StringHelper.containsChar(value, needQuoteChars))
					value = StringHelper.encloseInQuotes(value, needQuoteChars);
				out.println(key + "=" + value);
			}
		});
	}
	
	

	public String printToString() throws ContextException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PrintStream and toString use the platform default encoding.
		print(new PrintStream(out));
		return out.toString();
	}

	/**
	 * Sentinel that ChainedContext compares by reference, and the starting value in
	 * readValue.
	 */
	private static final String _none_ = "";

	/**
	 * create a 'high level' context which maps onto (chains) 
	 * two given lower level contexts (here: "parent" is prevalent before "sub")
	 */
	public static Context chain(Context parent, Context sub) {
		// A null argument is skipped; with both null, a fresh empty context is returned.
		if(parent==null && sub==null)
			return create();
		else if(parent==null)
			return sub;
		else if(sub==null)
			return parent;
		else
			return parent.chain_(parent, sub);
	}

	
	/*
	* Hook to provide delegation to another package-private subclass of Context.
	*/
	Context chain_(Context parent, Context sub) {
		// Package-private hook, so a subclass in this package can supply its own chaining.
		if(parent==null && sub==null)
			return create();
		else if(parent==null)
			return sub;
		else if(sub==null)
			return parent;
		else
			return new ChainedContext(parent, sub);
	}

	class ChainedContext extends FilteredContext{
		private Context secondCtx;
		
		public ChainedContext(Context ctx1, Context ctx2){
			super(ctx1);
			secondCtx=ctx2;
		}
		/**
		 * Returns from delegate if exists
		 * returns secondCtx 's if <code>ctx.get()</code> returned  
		 * "our own "_none_" value,that indicates not available 
		 */
		public String get(String[] section, String key, String defaultValue) throws ContextException {
			String value = ctx.get(section, key, _none_);
			// This is a reference comparison. It falls through to secondCtx only when the delegate
			// handed back the very sentinel object, which ContextTree does for a missing key. A
			// stored value with equal content counts as found.
			return value==_none_ ? secondCtx.get(section,key,defaultValue) : value;	
		}
		/**
		 * merges the key/value pairs of secondCtx into those
		 * of the delegate
		 */
		public Properties getKeyValuePairs(String[] section) throws ContextException{
			Properties pairs=super.getKeyValuePairs(section);
			Properties newPairs=secondCtx.getKeyValuePairs(section);
			Enumeration keys=newPairs.keys();
			while(keys.hasMoreElements()){
				Object nk=keys.nextElement();
				String newValue=(String) newPairs.get(nk);
				pairs.put(nk,newValue);
			}
			return pairs;
		}
		
		public Set getSubsectionNames(String[] section) throws ContextException{
			Set s=super.getSubsectionNames(section);
			s.addAll( secondCtx.getSubsectionNames(section) );
			return s;
		}
		public Properties getSection(String[] section) throws ContextException{
			Properties p=super.getSection(section);
			Properties p2=secondCtx.getSection(section);
			Enumeration keys=p2.keys();
			Enumeration values=p2.elements();
			for(int i=0;i<p2.size();i++){
				p.put(keys.nextElement(),values.nextElement());
			}
			return p;
		}
		public void close() throws ContextException{
			// The delegate closes first; if it throws, secondCtx is not closed.
			super.close();
			secondCtx.close();
		}
	}

	/** **** parser ***** */

	/**
	 * read section for setting values in this context
	 * @param inputStream
	 * @param sourceFile
	 * @throws IOException
	 */
	public void read(InputStream inputStream, File sourceFile)
		throws IOException, ContextException {

		_read(new ContextStreamTokenizer(inputStream, sourceFile));
	}


	/**
	 * read section for setting values in this context
	 * @param inputStream
	 * @param source (descriptive name of stream source)
	 * @throws IOException
	 */
	public void read(InputStream inputStream, String source)
		throws IOException, ContextException {

		_read(new ContextStreamTokenizer(inputStream, source));
	}

	
	/* Actual context parser. */
	private final void _read(ContextStreamTokenizer in)
		throws IOException, ContextException {

		// Set parser syntax.
		in.resetSyntax();
		 in.wordChars('_','_');
		in.wordChars('a', 'z');
		in.wordChars('A', 'Z');
		// The byte-based StreamTokenizer constructor yields one character per byte, so 160-255
		// covers the upper Latin-1 range.
		in.wordChars(160, 255);
		in.wordChars('$', '$'); // often used as variable name identifier
		// '(' to '+' covers ( ) * +.
		in.wordChars('(', '+'); // so you can specify file names 
		// Covers '-' and '.'. Since no parseNumbers call follows resetSyntax, digits stay part of
		// words.
		in.wordChars('-', '.'); // and path names with dots, +$1 etc and hyphens as identifiers 
		in.wordChars('0', '9');
		in.wordChars(':', ':');
		// Control characters and space separate tokens. Newlines are not significant, so values
		// and keys may span lines.
		in.whitespaceChars(0, ' ');
		// Quoted text arrives as a '"' token with sval set, so it may hold spaces, ';', '#', '=',
		// '/' or '~'.
		in.quoteChar('\"');
		// ';' and '#' start line comments, so unquoted values cannot contain them.
		in.commentChar(';');
		in.commentChar('#');
		in.slashStarComments(true);

		int nextToken;
		while ((nextToken = in.nextToken())!=StreamTokenizer.TT_EOF) {
			switch (nextToken) {

				case '[' :
					readSectionHeader(this, in);
					break;

				case StreamTokenizer.TT_WORD:
				// Keys before any header go into the root section; pushBack lets readSection read
				// the key again.
				case '\"':
					// key found outside of section. 
					in.pushBack();

					// return to readSection
					readSection(this, new String[0], in);	
					break;
				default :
					throw new SyntaxException("expected '['", in);
			}
		}
	}

	
	/*
	* read a section and its subsection headers
	*/
	private static void readSectionHeader(Context context, ContextStreamTokenizer in)
		throws IOException, ContextException {
	
		// ignore topmost section "[]"
		List sectionPathList = new ArrayList();
		// "[a/b]" and "[a\b]" both give {"a","b"}, and "[]" gives the root section. A trailing
		// separator, as in "[a/]", is accepted.
		int nextToken;

		sectionloop : while (true) {

			switch (nextToken = in.nextToken()) {
				case '\"' :
				case StreamTokenizer.TT_WORD :
					// add segment to section search path
					sectionPathList.add(in.sval.trim());

					// look for '\', '/' ']' indicating more or end of section search path
					switch (nextToken = in.nextToken()) {
						case '\\' :
						case '/' :
							break;
						case ']' :
							// ']' is pushed back so the outer switch reads it and leaves the loop.
							in.pushBack();
							break;
						default :
							throw new SyntaxException("expected '\\', '/' or ']'", in);
					}
					break;
				case ']' :
					break sectionloop;
				default :
					throw new SyntaxException("expected identifier", in);
			}
		} // sectionLoop

		// store section search path
		String[] sectionPath =
			(String[]) sectionPathList.toArray(
				new String[sectionPathList.size()]);

		// proceed with actual section
		readSection(context, sectionPath, in);
	}

	/*
	* issue a parse warning if the key already has a value in the section
	*/
	private static void check4Double(
			Context context, 
			String[] sectionPath, 
			String key, 
			FileLocation currentFile) throws ContextException {
		
		// Only a warning is issued; the caller still overwrites the value.
		String oldValue = context.get(sectionPath, key, null);
		if (oldValue != null) {
			String warningMessage = 
					"Value of '" + key + "' in section '[" 
					+ ContextUtilities.collate(sectionPath, null) 
					+ "]' has already been set to '" + oldValue + "'";
			FileLocation oldFileLocation = context.getFileLocation(sectionPath, key);	
			if (oldFileLocation != null) {
				File oldFile = oldFileLocation.getFile();
				// The same file adds only the line (if positive); another or unknown file adds the
				// whole location.
				if (oldFile != null && oldFile.equals(currentFile.getFile())) {
					int nline = oldFileLocation.getLineNumber();
					if (nline > 0)
						warningMessage += " in line " + nline;		
				} else {
					warningMessage += " in " + oldFileLocation;
				}
			}
			warningMessage += ".";
			context.issueParseWarning(new Message(warningMessage, currentFile));
		}
	}
	
	//-------------------------------------
	// weakly-assigned key methods
	//-------------------------------------
	protected abstract void markWeaklyAssigned(String[] sectionPath, String key, boolean weakAssignment) 
			throws ContextException;
	
	protected abstract boolean isWeaklyAssigned(String[] sectionPath, String key)
			throws ContextException;
	
	//-------------------------------------
	// parse warning handling
	//-------------------------------------
	protected abstract void issueParseWarning(Message message);
	
	/**
	 * @return A list of poet Message objects describing what went wrong during parsing.
	 * <p/>
	 * The list may be empty if no warnings occurred or the <code>Context</code> does not support this 
	 * functionality.
	 */
	public abstract List/*<Message>*/ getParseWarnings();
	
	/*
	* read the key=value pairs in the current section 
	*/
	private static void readSection(
			Context context, 
			String[] sectionPath, 
			ContextStreamTokenizer in) throws IOException, ContextException {

		while (true) {
			String key;
			String value;
			int nextToken;

			switch (nextToken = in.nextToken()) {
				case StreamTokenizer.TT_WORD :
				case '\"' :
					key = in.sval;
					FileLocation fileLoc = in.getFileLocation();
					
					// looking for "=""
					if (in.nextToken() != '=')
						throw new SyntaxException("expected '='", fileLoc);
					
					// Check for possible duplicates unless the key
					// is currently weakly assigned
					if (!context.isWeaklyAssigned(sectionPath, key)) {
						// The check runs before the weak flag is updated. A value set as key=~v
						// may therefore be replaced without warning, and the new assignment clears
						// the flag unless it also uses '~'.
						check4Double(context, sectionPath, key, fileLoc);
					}

					// Do we have a weak value assignment (key=~value)
					nextToken = in.nextToken();
					if (nextToken == '~') { // weak assignment found.
						context.markWeaklyAssigned(sectionPath, key, true);
					} else {
						context.markWeaklyAssigned(sectionPath, key, false);
						// Not '~', so the token belongs to the value.
						in.pushBack();
					}
					
					// now get the value 			
					value = readValue(in);
					context.set(sectionPath, key, value, fileLoc);
					break;
					
				case StreamTokenizer.TT_EOF :
				// Pushed back so _read sees EOF or the next header.
				case '[' :
					// key=value pairs in current section finished
					in.pushBack();
					return;
				default :
					throw new SyntaxException("expected identifier", in);
			}
		}
	}

		
	/*
	* read a value, i.e. segments joined by '\\', '/' or ','
	*/
	private static String readValue(ContextStreamTokenizer in)
		throws IOException, SyntaxException {

		// Join characters are kept literally: a/b,c gives "a/b,c". A leading '/' or '\' gives an
		// empty first segment, so /usr gives "/usr". A join at line end pulls in the next token,
		// even from the following line.
		String value = _none_;
		int nextToken;

		// get value segments
		do {
			switch (in.nextToken()) {
				case StreamTokenizer.TT_WORD :
				case '\"' :
					// got new segment
					value += in.sval;
					break;
					
				case '/' :
				case '\\' :
					// empty segment
					in.pushBack();
					break;
					
				default :
					throw new SyntaxException("expected value", in);
			}

			// get segment joins
			switch (nextToken = in.nextToken()) {
				case '\\' :
					value += "\\";
					break;
				case '/' :
					value += "/"; // concatenate element(s) by '/'
					break;
				case ',' :
					value += ",";
					break;
				default :
					// value concatenation finished (no single '\\', '/', ',' after segment)
					break;
			}

			// look either for next segment, or for end of current value
		} while (nextToken == '\\' || nextToken == '/' || nextToken == ',');
		
		// The non-join token belongs to what follows the value.
		in.pushBack(); // the last token read does not belong to the value

		return value;
	}
	
}
