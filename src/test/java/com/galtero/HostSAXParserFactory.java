/*
 * A SAXParserFactory for the host JVM that hands out namespace-aware parsers, so SAX handlers get
 * local element names as they do on Android.
 */
package com.galtero;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** Host factory (set in surefire's argLine): SAXParserFactory.newInstance() reports local names, as on Android. */
public class HostSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance ignores the factory system property, so it does not create this class
	 * again, which newInstance would.
	 */
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public HostSAXParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	/**
	 * Features are passed to the wrapped factory, so the parsers it builds carry them.
	 */
	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
