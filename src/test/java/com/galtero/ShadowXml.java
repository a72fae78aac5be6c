/*
 * Each public overload wraps its input (a string, a reader, or a byte stream with an encoding) in
 * an InputSource and passes it to the private parse. That method builds a fresh namespace-aware
 * SAX reader for each call and streams the parse events into the caller's handler.
 */
package com.galtero;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host shadow: android.util.Xml.parse runs on the JDK's SAX parser, since Robolectric lacks Android's native Expat.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		parse(new InputSource(new StringReader(xml)), contentHandler);
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws SAXException {
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.toString());
		parse(source, contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without this, the JDK parser passes an empty local name and no namespace URI to
			// startElement.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (SAXException e) {
			// Parse errors pass through unchanged; configuration and I/O failures are wrapped,
			// because the overloads declare only SAXException.
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
