/*
 * A hand-written single-pass SAX 1 parser that reads the input one character at a time from a byte
 * stream, a character stream, or a file named by the system id. read() loops over top-level
 * characters and sends '<' to readTag and '&' to readReference. Text is buffered in content until
 * flush() passes it on as characters or ignorable whitespace. Every event goes through the inner
 * Checker, which keeps a stack of open element names to enforce nesting and a single root before
 * forwarding to the user's DocumentHandler. A one-character push-back slot gives lookahead, and
 * the parser is its own Locator, reporting the line count kept by rawReadChar.
 */
package com.midaza.rt.xml.sax;

import com.midaza.rt.net.URL;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * SAX 1.0 parser implementation that provides the following features:<ul>
 *
 * <li> supports only locations of documents in the file system (no URLs)
 * <li> cannot handle external entities
 * <li> DTD is not validated (DTD not expanded)
 * <li> external DTD is not checked at all (even existence of DTD not checked)
 * <li> CDATA and PCDATA only
 * <li> DTD not parsed
 * <li> strict mode: no DOS EOL brain damage tolerated
 * <li> tags checked, but other stuff not checked (beware!)
 *
 * </ul>
 */
final
public class Parser implements org.xml.sax.Parser, Locator {
	// defines the SAX type to use for parsing attributes
	final static
	String DEFAULT_SAX_TYPE = "CDATA";

	/**
	 * Initial value of strict: rawReadChar then folds "\r\n" and "\n\r" into one '\n' and turns a
	 * lone '\r' into '\n', and readTag reports '</>' as invalid.
	 */
	final static
	boolean STRICT = true;

	final static
	boolean PARSE_DOC_TYPE_DECL = false;


	/**
	 * Entity name to replacement text, consulted by readReference; only the five predefined
	 * entities are put here, in the constructor.
	 */
	private final Map entities = new HashMap();

	/**
	 * rawReadChar reads from charIn when it is non-null, otherwise from byteIn; bytes are cast
	 * straight to char without any charset decoding.
	 */
	private InputStream byteIn;
	private Reader charIn;

	private Checker checker;
	private
	EntityResolver entityResolver;
	private
	DTDHandler dtdHandler;
	private
	ErrorHandler errorHandler;

	private
	String systemId;
	private
	String publicId;

	private
	boolean strict;

	// we track all characters parsed, but we determine whether the current
	// data are to be interpreted as ignorable whitespace, with this flag
	private final
	StringBuffer content;

	/**
	 * True while every character buffered in content since the last flush is whitespace; CDATA
	 * sections and references clear it.
	 */
	private
	boolean ignorable;

	/**
	 * The line-end character rawReadChar last returned, or 0 after any other character; it lets
	 * the second half of a two-character line break be recognised and not counted again.
	 */
	private
	char lastEOLMarker;
	private
	int lineNo;
	/**
	 * One-character push-back slot; 0 means empty, so at most one character can be pending.
	 */
	private
	char currentChar;

	/**
	 * Decides which characters may appear inside names.
	 */
	private static
	ParserHelper myHelper;

	/**
	 * Probes once whether Character.isUnicodeIdentifierPart is available and falls back to a
	 * letter-or-digit test if calling it throws anything.
	 */
	static
	{
		try
		{
			Character.isUnicodeIdentifierPart('a');            // probe availability
			myHelper = new DefaultHelper();
		}
		catch (Throwable t)
		{
			myHelper = new MicroEditionHelper();
		}
	}


	/* Descriptions of sections being parsed, for error reporting: */

	private static final
	String SECTION_DEFAULT = "document";         // default
	private static final
	String SECTION_REFERENCE = "reference";        // '&'
	private static final
	String SECTION_CHAR_REF = "character reference";
	private static final
	String SECTION_ENTITY_REF = "entity reference";
	private static final
	String SECTION_DOC_TYPE_DECL = "DOCTYPE declaration";  // '<!DOCTYPE'
	private static final
	String SECTION_COMMENT = "comment";          // '<!-'
	private static final
	String SECTION_PI = "processing instruction";  // '<?'
	private static final
	String SECTION_ATTRIBUTE = "attribute";        // between tag name and '='
	private static final
	String SECTION_ATTR_VALUE = "attribute value";   // inside quotes
	private static final
	String SECTION_TAG = "tag";              // '<'
	private static final
	String SECTION_START_TAG = "start-tag";        // '<tagname'
	private static final
	String SECTION_END_TAG = "end-tag";          // '</'
	private static final
	String SECTION_CDATA = "CDATA section";       // '<![CDATA['

	/**
	 * Set by section() as parsing proceeds and quoted in the messages of readName, invalid and the
	 * end-of-file report in readChar.
	 */
	private
	String currentSection;

	/**
	 * Creates a new, default-configured XMLParser.  By default, the
	 * parser is not validating and is in strict mode.
	 */
	public Parser()
	{
		entities.put("lt", "<");
		entities.put("gt", ">");
		entities.put("amp", "&");
		entities.put("apos", "'");
		entities.put("quot", "\"");

		checker = new Checker();
		strict = STRICT;
		content = new StringBuffer();
		ignorable = true;
		currentSection = SECTION_DEFAULT;
	}

	/* Implementation of org.xml.sax.Parser */

	public
	void setLocale(Locale locale) throws SAXException
	{
		throw new SAXException("locale not supported");
	}

	public
	void setEntityResolver(EntityResolver entityResolver)
	{
		this.entityResolver = entityResolver;
	}

	public
	void setDTDHandler(DTDHandler dtdHandler)
	{
		this.dtdHandler = dtdHandler;
	}

	public
	void setDocumentHandler(DocumentHandler handler)
	{
		// The handler is kept by the Checker, which validates each event before forwarding it.
		this.checker.setDocumentHandler(handler);
	}

	public
	void setErrorHandler(ErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public
	void parse(InputSource source) throws SAXException, IOException
	{
		// open input source
		byteIn = (source.getByteStream() == null)
				? null : new BufferedInputStream(source.getByteStream());
		charIn = (source.getCharacterStream() == null)
				? null : new BufferedReader(source.getCharacterStream());
		systemId = source.getSystemId();
		publicId = source.getPublicId();
		boolean ownStream = false;
		// With neither stream supplied, the file at the path part of the system id is opened;
		// ownStream makes sure only that stream is closed in the finally block, never a caller's.
		if (byteIn == null && charIn == null)
		{
			byteIn = new FileInputStream(new URL(systemId).getPath());
			ownStream = true;
		}

		// initialize
		currentChar = 0;
		lineNo = 1;
		// The locator reaches the handler before startDocument.
		checker.setDocumentLocator(this);
		try
		{
			read();
		}
		finally
		{
			if (ownStream)
			{
				byteIn.close();
			}
		}
	}

	/* convenience: allows to parse a string */

	public
	void parse(String systemIdentifier) throws SAXException, IOException
	{
		parse(new InputSource(systemIdentifier));
	}

	/* Parsing methods - top-level */

	private
	void read() throws IOException, SAXException
	{
		checker.startDocument();
		loop:
		while (true)
		{
			// readCharOrEOF rather than readChar, because end of input is a legitimate end here.
			char ch = readCharOrEOF();
			switch (ch)
			{
				case '<':
					readTag();
					break;
				case '&':
					content.append(readReference());
					ignorable = false;
					break;
				case (char) -1:
					// Trailing whitespace after the root is dropped without a flush; any other
					// trailing text is reported.
					if (!ignorable)
					{
						eof("character data");
					}
					break loop;
				default:
					content.append(ch);
					ignorable &= isWhiteSpace(ch);
					break;
			}
		}
		checker.endDocument();
	}

	/**
	 * Called just after '<'; the next character picks start-tag, markup declaration, end-tag or
	 * processing instruction.
	 */
	private
	void readTag() throws SAXException, IOException
	{
		section(SECTION_TAG);
		char ch = readChar();
		if (isNameFirstChar(ch))
		{
			section(SECTION_START_TAG);
			// Pushed back because readName peeks at the first character itself.
			pushBack(ch);
			String name = readName().toString();
			// Pending text is flushed before the start event so events stay in document order.
			flush();
			checker.startElement(name, readAttributes());
			eatWhiteSpace();
			// A '/' after the attributes makes an empty element, so "<a/>" yields startElement
			// then endElement before the '>' is checked.
			if (peekChar() == '/')
			{
				readChar();
				checker.endElement(name);
			}
			expect('>');
		}
		else
			switch (ch)
			{
				case '!':
					switch (readChar())
					{
						case '-':
						{
							section(SECTION_COMMENT);
							// "<!-" has been read; the second '-' is required, and readUntil
							// consumes through "-->" and returns only the text between.
							expect('-');
							String data = readUntil("-->").toString();
							flush();
							checker.comment(data);
							break;
						}
						case 'D':
							expect("OCTYPE");
							readDocTypeDecl();
							break;
						case '[':
							section(SECTION_CDATA);
							// CDATA text goes into content as-is, with no reference expansion, and
							// counts as non-whitespace so flush reports it as characters.
							expect("CDATA[");
							content.append(readUntil("]]>"));
							ignorable = false;
							break;
						default:
							invalid();
					}
					break;
				case '/':
					section(SECTION_END_TAG);
					flush();
					char ch2 = readChar();
					if (ch2 == '>') // '</>' closes the innermost open element
					{
						// If the error handler returns without throwing, parsing goes on and the
						// innermost element is closed anyway.
						if (strict) invalid();
						checker.endElement(null);
					}
					else
					{
						pushBack(ch2);
						checker.endElement(readName().toString());
						eatWhiteSpace();
						expect('>');
					}
					break;
				case '?':
				{
					section(SECTION_PI);
					flush();
					// An XML declaration "<?xml ...?>" also lands here and is reported as a
					// processing instruction with target "xml".
					String target = readName().toString();
					eatWhiteSpace();
					checker.processingInstruction
							(
									target,
									readUntil("?>").toString()
							);
					break;
				}
				default:
					invalid();
			}
	}

	// skips the declaration, balancing nested '<' and '>'
	private
	void readDocTypeDecl() throws SAXException, IOException
	{
		// Depth starts at 1 for the '<' already read. For "<!DOCTYPE a [<!ELEMENT a ANY>]>" the
		// inner '<' raises it to 2, its '>' lowers it to 1, and the final '>' ends the loop at 0.
		section(SECTION_DOC_TYPE_DECL);
		int depth = 1;
		do
		{
			char ch = readChar();
			if (ch == '>') depth--;
			if (ch == '<') depth++;
		}
		while (depth > 0);
	}

	/**
	 * Called just after '&'; returns the replacement text, and the closing ';' is consumed by the
	 * expect at the end.
	 */
	private
	String readReference() throws SAXException, IOException
	{
		String result = null;
		section(SECTION_REFERENCE);
		char ch = readChar();
		if (ch == '#')
		{
			section(SECTION_CHAR_REF);
			ch = readChar();
			StringBuffer val = new StringBuffer();
			// Only a lowercase 'x' selects hexadecimal. "&#X41;" falls to the decimal branch,
			// finds no digits, and decode("") fails, so it is reported invalid.
			if (ch == 'x')
			{
				// hexadecimal value:
				// add a '0' and a 'x' so that "Integer.decode()" works correctly
				val.append('0');
				val.append(ch);
				ch = readChar();
				while ((ch >= '0' && ch <= '9')
						|| (ch >= 'A' && ch <= 'F')
						|| (ch >= 'a' && ch <= 'f'))
				{
					val.append(ch);
					ch = readChar();
				}
			}
			else
			{
				// decimal value
				while (ch >= '0' && ch <= '9')
				{
					val.append(ch);
					ch = readChar();
				}
			}
			// The character that ended the digits is pushed back so that expect(';') checks it.
			pushBack(ch);
			try
			{
				// For example, "&#x41;" gives "0x41" and "&#65;" gives "65". Both decode to 65,
				// which is 'A'.
				int i = val.toString().startsWith("0x")
						? Integer.decode(val.toString()).intValue()
						: Integer.parseInt(val.toString());
				result = String.valueOf((char) i);
			}
			catch (NumberFormatException e)
			{
				invalid();
				result = "";
			}
		}
		else
		{
			section(SECTION_ENTITY_REF);
			// Pushed back before the check so readName sees the whole name.
			pushBack(ch);
			if (!isNameFirstChar(ch))
			{
				error("invalid entity reference (always use &amp; for the data character &)");
			}
			String name = readName().toString();
			result = (String) entities.get(name);
			// Unknown names are reported and expand to the empty string if the error handler lets
			// parsing continue.
			if (result == null)
			{
				error("unknown entity '" + name + "'");
				result = "";
			}
		}
		expect(';');
		return result;
	}

	private
	AttributeList readAttributes() throws SAXException, IOException
	{
		AttributeListImpl result = new AttributeListImpl();
		while (true)
		{
			section(SECTION_ATTRIBUTE);
			eatWhiteSpace();
			// Stops at the first non-whitespace character that cannot start a name, leaving it
			// ('/' or '>') pushed back for readTag.
			if (!isNameFirstChar(peekChar()))
			{
				break;
			}
			String attrName = readName().toString();
			eatWhiteSpace();
			expect('=');
			section(SECTION_ATTR_VALUE);
			eatWhiteSpace();
			String attrValue = readValue().toString();
			result.addAttribute(attrName, DEFAULT_SAX_TYPE, attrValue);
		}
		return result;
	}

	private
	StringBuffer readValue() throws SAXException, IOException
	{
		final
		char quote = readChar();
		if (!isQuote(quote))
		{
			error("attribute value must be enclosed with quotes");
		}
		StringBuffer result = new StringBuffer();
		while (true)
		{
			char ch = readChar();
			// Only the quote character that opened the value closes it, so value="it's" keeps its
			// apostrophe.
			if (ch == quote)
			{
				break;
			}
			switch (ch)
			{
				case '&':
					result.append(readReference());
					break;
				case '<':
					// this is disallowed by the XML spec
					error("'<' not allowed in attribute result (use &lt; instead)");
					break;
				default:
					result.append(ch);
			}
		}
		return result;
	}

	private
	StringBuffer readName() throws SAXException, IOException
	{
		if (!isNameFirstChar(peekChar()))
		{
			error("encountered invalid name while reading " + currentSection);
		}
		// readToken takes characters while isNameChar holds and pushes back the first one that
		// fails.
		return readToken();
	}

	private
	StringBuffer readToken() throws SAXException, IOException
	{
		StringBuffer result = new StringBuffer();
		while (true)
		{
			char ch = readChar();
			if (!isNameChar(ch))
			{
				pushBack(ch);
				break;
			}
			result.append(ch);
		}
		return result;
	}

	private
	StringBuffer readUntil(String terminator) throws SAXException, IOException
	{
		StringBuffer result = new StringBuffer();
		// i counts how many leading characters of terminator have matched so far.
		int i = 0;
		do
		{
			char ch = readChar();
			if (ch == terminator.charAt(i))
			{
				i++;
			}
			else
			{
				// On a mismatch, the smallest k is found for which pending from k on is still a
				// prefix of terminator; pending up to k becomes data and the rest stays a partial
				// match. For "-->" and input "--->", pending is "---", k is 1, "-" is emitted and
				// i becomes 2, so the final '>' ends the loop. At worst k reaches pending's
				// length, whose empty suffix always matches.
				String pending = terminator.substring(0, i) + ch;
				int k = 1;
				while (!terminator.startsWith(pending.substring(k)))
				{
					k++;
				}
				result.append(pending.substring(0, k));
				i = pending.length() - k;
			}
		}
		while (i < terminator.length());
		return result;
	}

	/**
	 * Passes all buffered text as one event, whitespace-only text as ignorableWhitespace, and
	 * resets the buffer and flag for the next run.
	 */
	private
	void flush() throws SAXException
	{
		int length = content.length();
		if (length == 0)
		{
			return;
		}
		char[] data = new char[length];
		content.getChars(0, length, data, 0);
		if (ignorable)
			checker.ignorableWhitespace(data, 0, length);
		else
			checker.characters(data, 0, length);
		ignorable = true;
		content.setLength(0);
	}


	/* Methods from Locator */

	public
	String getPublicId()
	{
		return publicId;
	}

	public
	String getSystemId()
	{
		return systemId;
	}

	public
	int getLineNumber()
	{
		return lineNo;
	}

	public
	int getColumnNumber()
	{
		// Columns are not tracked.
		return -1; // unknown
	}

	/* Character reading methods */

	// filters out EOLs - note we are in "strict" mode, so "\r\n" is translated
	// into the N/L char "\n", instead of the sequence of two EOLs (do not
	// tolerate DOS-EOLs brain-damage :)

	private
	char rawReadChar() throws IOException
	{
		// At end of stream read() returns -1, which the cast makes (char) -1, the value readChar
		// and read() test for.
		char ch = (charIn == null)
				? (char) byteIn.read()
				: (char) charIn.read();
		// end-of-line-handling
		if (ch == '\n')
		{
			if (lastEOLMarker == '\r') // discard the NL in "\r\n"
			{
				lastEOLMarker = 0;
				if (strict)
				{
					return rawReadChar(); // we are already at new line!
				}
			}
			else                      // normal NL - count lines
			{
				// The line count rises as the line end is read, so getLineNumber already names the
				// following line.
				lineNo++;
				lastEOLMarker = ch;
			}
		}
		if (ch == '\r')
		{
			if (lastEOLMarker == '\n') // discard the CR in "\n\r"
			{
				lastEOLMarker = 0; // might not be REALLY correct
				if (strict)
				{
					return rawReadChar(); // we are already at new line!
				}
			}
			else                      // normal NL - count lines
			{
				lineNo++;
				lastEOLMarker = ch;
				if (strict)
				{
					ch = '\n';      // translate CR to N/L
				}
			}
		}
		if (ch != '\n' && ch != '\r')
		{
			lastEOLMarker = 0;
		}
		return ch;
	}

	private
	void pushBack(char ch) throws SAXException
	{
		// Only one character can be pending; a second push-back is reported to the error handler
		// and thrown whether or not the handler returns.
		if (currentChar != 0)
		{
			SAXParseException spe = new SAXParseException("internal parser error: multiple push-back", this);
			if (errorHandler != null)
			{
				errorHandler.fatalError(spe);
			}
			throw spe;
		}
		else
		{
			currentChar = ch;
		}
	}

	private
	char readCharOrEOF() throws IOException
	{
		if (currentChar == 0)
		{
			return rawReadChar();
		}
		else
		{
			// A pushed-back character is served before reading the stream again.
			char temp = currentChar;
			currentChar = 0;
			return temp;
		}
	}


	/* Parsing Utility methods */

	private
	char peekChar() throws SAXException, IOException
	{
		char ch = readChar();
		pushBack(ch);
		return ch;
	}

	private
	char readChar() throws SAXException, IOException
	{
		char result = readCharOrEOF();
		if (result == (char) -1)
		{
			// End of input inside a construct is reported with the current section; if the error
			// handler returns, (char) -1 is passed on to the caller.
			eof(currentSection);
		}
		return result;
	}

	static
	boolean isWhiteSpace(char ch)
	{
		// Package-visible so Printer can share the same whitespace set.
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}

	private
	void eatWhiteSpace() throws SAXException, IOException
	{
		char ch;
		while (isWhiteSpace(ch = readChar()))
		{
		}
		pushBack(ch);
	}

	private static
	boolean isQuote(char ch)
	{
		return ch == '"' || ch == '\'';
	}

	private
	static boolean isNameChar(char ch)
	{
		// Characters after the first may also be '.', '-', digits and whatever the chosen helper
		// accepts.
		return ch == '.'
				|| ch == '-'
				|| ch == '_'
				|| ch == ':'
				|| myHelper.isUnicodeIdentifierPart(ch);

	}

	private
	static boolean isNameFirstChar(char ch)
	{
		// A name must start with a letter, '_' or ':'.
		return Character.isLetter(ch)
				|| ch == '_'
				|| ch == ':';
	}

	/* Error description methods */

	private
	void section(String section)
	{
		currentSection = section;
	}

	private
	void error(String description) throws SAXException
	{
		// With an error handler, fatalError is called and this method returns, so parsing
		// continues unless the handler throws; without one, the exception is thrown.
		SAXParseException spe = new SAXParseException(description, this);
		if (errorHandler != null)
		{
			errorHandler.fatalError(spe);
		}
		else
		{
			throw spe;
		}
	}

	private
	void eof(String section) throws EOFException, SAXException
	{
		EOFException eof = new EOFException
				("end-of-file encountered while reading " + section);
		SAXParseException spe = new SAXParseException(eof.getMessage(), this, eof);
		if (errorHandler != null)
		{
			errorHandler.fatalError(spe);
		}
		else
		{
			// Without an error handler, the EOFException itself is thrown, reaching callers as an
			// IOException rather than a SAXException.
			throw eof;
		}
	}

	private
	void invalid() throws SAXException
	{
		error("invalid " + currentSection);
	}

	private
	void expect(char ch) throws SAXException, IOException
	{
		final
		char found = readChar();
		if (found == -1)
		{
			error("end-of-file while expecting '" + ch + "'");
		}
		if (found != ch)
		{
			error("expected '" + ch + "'");
		}
	}

	private
	void expect(String token) throws SAXException, IOException
	{
		for (int i = 0; i < token.length(); i++)
		{
			// Each character must match in order; the first mismatch is reported as invalid for
			// the current section, e.g. "<!DOCTYPX".
			if (readChar() != token.charAt(i))
			{
				invalid();
			}
		}
	}

	/**
	 * Simple main program: opens file, parses it, and dumps its contents
	 * into System.out.
	 */
	public static
	void main(String[] args) throws Exception
	{
		// Parses the file named by the first argument and prints it through a Printer on standard
		// output.
		FileInputStream fis = new FileInputStream(args[0]);
		org.xml.sax.Parser parser = new Parser();
		InputSource is = new InputSource(fis);
		parser.setDocumentHandler(new Printer(System.out));
		parser.parse(is);
	}


	/**
	 * Sits between the parser and the user's handler: it checks element nesting against a stack of
	 * open names and forwards each event to delegate when one is set.
	 */
	private final
	class Checker extends DocumentHandlerAdapter {
		/**
		 * Becomes true once the root element closes; after that any element or non-whitespace text
		 * is reported as "expected end-of-file".
		 */
		boolean done = false;
		private
		DocumentHandler delegate;
		private
		final Stack stack = new Stack();

		void setDocumentHandler(DocumentHandler delegate)
		{
			this.delegate = delegate;
		}

		private void assertNotDone() throws SAXException
		{
			if (done) Parser.this.error("expected end-of-file");
		}

		public void setDocumentLocator(Locator locator)
		{
			if (delegate != null)
			{
				delegate.setDocumentLocator(locator);
			}
		}

		public void startDocument() throws SAXException
		{
			done = false;
			stack.removeAllElements();
			if (delegate != null)
			{
				delegate.startDocument();
			}
		}

		public void comment(String s) throws SAXException
		{
			// SAX 1 DocumentHandler has no comment callback, so comments are forwarded only to
			// delegates that extend DocumentHandlerAdapter.
			if (delegate != null && delegate instanceof DocumentHandlerAdapter)
				((DocumentHandlerAdapter) delegate).comment(s);
		}

		public void processingInstruction(String target, String data) throws SAXException
		{
			if (delegate != null)
			{
				delegate.processingInstruction(target, data);
			}
		}

		public void startElement(String name, AttributeList atts) throws SAXException
		{
			assertNotDone();
			stack.push(name);
			if (delegate != null)
			{
				delegate.startElement(name, atts);
			}
		}

		public void characters(char[] data, int offset, int length) throws SAXException
		{
			assertNotDone();
			// Non-whitespace text before the root element is rejected here.
			if (stack.isEmpty()) Parser.this.error("expected element tag");
			if (delegate != null)
			{
				delegate.characters(data, offset, length);
			}
		}

		public void ignorableWhitespace(char[] data, int offset, int length) throws SAXException
		{
			if (delegate != null)
			{
				delegate.ignorableWhitespace(data, offset, length);
			}
		}

		public void endElement(String name) throws SAXException
		{
			assertNotDone();
			if (stack.isEmpty())
			{
				Parser.this.error("unexpected end-tag");
				return;
			}
			final
			String start = (String) stack.pop();
			// A null name comes from '</>' and closes whatever element is innermost.
			if (name == null) name = start;
			if (!start.equals(name))
				Parser.this.error("found '</" + name + ">', but expected '</" + start + ">'");
			if (delegate != null)
			{
				delegate.endElement(name);
			}
			// Closing the last open element marks the document complete.
			done = stack.isEmpty();
		}

		public void endDocument() throws SAXException
		{
			// An empty document or unclosed elements leave done false and are reported here.
			if (!done) Parser.this.error("unexpected end-of-file");
			if (delegate != null)
			{
				delegate.endDocument();
			}
		}

	}


	private static
	class MicroEditionHelper implements ParserHelper
	{
		public final
		boolean isUnicodeIdentifierPart(char ch)
		{
			// Fallback name test: only digits and letters count.
			return Character.isDigit(ch) || Character.isLetter(ch);
		}
	}


	private static
	class DefaultHelper implements ParserHelper
	{
		public final
		boolean isUnicodeIdentifierPart(char ch)
		{
			return Character.isUnicodeIdentifierPart(ch);
		}
	}


	private
	interface ParserHelper
	{
		boolean isUnicodeIdentifierPart(char ch);
	}
}
