/*
 * Implements the SAX DocumentHandler callbacks as no-ops so that a subclass overrides only the
 * events it needs. It also adds startEndElement, comment and a String form of characters.
 */
package com.midaza.rt.xml.sax;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DocumentHandlerAdapter implements DocumentHandler {

    public void setDocumentLocator (Locator locator) {
    }

    public void startDocument () throws SAXException {
    }

    public void endDocument () throws SAXException {
    }

    public void startElement (String name, AttributeList atts) throws SAXException {
    }

    public void startEndElement (String name, AttributeList atts) throws SAXException {
    }

    public void endElement (String name) throws SAXException {
    }

    public void characters (char ch[], int start, int length) throws SAXException {
    }

    /**
     * Passes the whole string on as a char array, so overriding the array form also handles
     * strings; a null string throws.
     */
    public void characters (String s) throws SAXException {
        char ch[] = s.toCharArray();
        characters(ch, 0, s.length());
    }

    public void ignorableWhitespace (char ch[], int start, int length) throws SAXException {
    }

    public void processingInstruction (String target, String data) throws SAXException {
    }

    public void comment(String data) throws SAXException {
    }
}
