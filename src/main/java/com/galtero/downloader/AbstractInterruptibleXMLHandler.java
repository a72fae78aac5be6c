package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// A SAX handler whose parse stops (SAXException) once the parsing thread has been interrupted.
// Subclasses call super.startElement/endElement/characters.
public abstract class AbstractInterruptibleXMLHandler extends DefaultHandler {

	private void checkInterrupted() throws SAXException {
		if (Thread.currentThread().isInterrupted()) {
			throw new SAXException("Interrupted");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		checkInterrupted();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		checkInterrupted();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		checkInterrupted();
	}
}
