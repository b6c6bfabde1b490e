/*
 * A DocumentHandler that writes the events it receives back out as indented XML to either a
 * PrintStream or a PrintWriter. nTabs follows element depth, and tab() starts a new indented line
 * before markup unless the last output was character data, so text stays inline with its tags.
 * Text and attribute values pass through cleanUp, which escapes markup characters and collapses
 * whitespace. endDocument ends the last line and closes the stream it was given.
 */
package com.midaza.rt.xml.sax;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.xml.sax.AttributeList;

/**
 * An implementation of DocumentHandler that returns contents of a
 * document as correctly formatted XML.
 */
public
class Printer extends DocumentHandlerAdapter {
	/**
	 * Each '\n' in printed text is replaced by the platform line separator.
	 */
	static final String EOL = System.getProperty("line.separator");

	static
	final boolean ELIMINATE_WHITE_SPACE = true;

	private final
	PrintStream out1;
	private final
	PrintWriter out2;
	private
	int nTabs;
	/**
	 * Starts true so the first markup gets no leading blank line or indentation.
	 */
	private
	boolean lastOutputWasContent = true;
	/**
	 * Reused by every cleanUp call, so its contents are valid only until the next call.
	 */
	private
	StringBuffer cleanedUp = new StringBuffer();

	// destructive to out...
	public Printer(PrintStream out)
	{
		this.out1 = out;
		out2 = null;
	}

	public Printer(PrintWriter out)
	{
		out1 = null;
		out2 = out;
	}

	public
	void comment(String data)
	{
		tab();
		print("<!--" + data + "-->");
		lastOutputWasContent = false;
	}

	public
	void processingInstruction(String target, String data)
	{
		tab();
		print("<?" + target + " " + data + "?>");
		lastOutputWasContent = false;
	}

	public
	void startElement(String name, AttributeList atts)
	{
		tab();
		print("<" + name);
		if (atts != null)
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
				String attrName = atts.getName(i);
				String attrVale = atts.getValue(i);
				print(" " + attrName + "=\"" + cleanUp(attrVale) + "\"");
			}
		}
		print(">");
		// Children are indented one tab deeper; endElement decrements before tab() so the end tag
		// lines up with its start tag.
		nTabs++;
		lastOutputWasContent = false;
	}

	public
	void startEndElement(String name, AttributeList atts)
	{
		tab();
		print("<" + name);
		if (atts != null)
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
				String attrName = atts.getName(i);
				String attrVale = atts.getValue(i);
				print(" " + attrName + "=\"" + cleanUp(attrVale) + "\"");
			}
		}
		// Writes the empty-element form and leaves the depth unchanged, since nothing will be
		// nested inside.
		print("/>");
		lastOutputWasContent = false;
	}

	public
	void characters(char[] ch, int start, int length)
	{
		print(cleanUp(new String(ch, start, length)));
		lastOutputWasContent = true;
	}

	public
	void endElement(String name)
	{
		nTabs--;
		tab();
		print("</" + name + ">");
		lastOutputWasContent = false;
	}

	public
	void endDocument()
	{
		println("");
		if (out1 != null) out1.close();
		if (out2 != null) out2.close();
	}

	private
	StringBuffer cleanUp(String val)
	{
		// A whitespace character is dropped when the previous character was whitespace or it comes
		// first, so runs shrink to one character: "  a  b" becomes "a b".
		boolean previousWasWhiteSpace = true; // strip leading white spaces
		cleanedUp.setLength(0);
		for (int i = 0; i < val.length(); i++)
		{
			char ch = val.charAt(i);
			if (!(previousWasWhiteSpace && ELIMINATE_WHITE_SPACE && Parser.isWhiteSpace(ch)))
			{
				switch (ch)
				{
					case '<':
						cleanedUp.append("&lt;");
						break;
					case '>':
						cleanedUp.append("&gt;");
						break;
					case '\"':
						cleanedUp.append("&quot;");
						break;
					case '\'':
						cleanedUp.append("&apos;");
						break;
					case '&':
						cleanedUp.append("&amp;");
						break;
					case '\n':
						cleanedUp.append(EOL);
						break;
					default:
						cleanedUp.append(ch);
				}
			}
			previousWasWhiteSpace = Parser.isWhiteSpace(ch);
		}
		return cleanedUp;
	}

	private
	void print(Object o)
	{
		if (out1 == null)
			out2.print(o);
		else
			out1.print(o);
	}

	private
	void println(Object o)
	{
		if (out1 == null)
			out2.println(o);
		else
			out1.println(o);
	}

	private
	void tab()
	{
		// After character data no newline or indentation is added, so a closing tag follows its
		// text directly.
		if (lastOutputWasContent) return;
		println("");
		for (int i = 0; i < nTabs; i++)
		{
			print("\t");
		}
	}

}
