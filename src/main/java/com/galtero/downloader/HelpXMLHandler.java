/*
 * Collects help image entries during SAX parsing. Each recognised image element yields a URL and a
 * width-by-height Point, stored in two lists kept index-aligned. A help element starts fresh
 * lists, addImageData appends entries outside parsing, and the getters read both lists by the same
 * index.
 */
package com.galtero.downloader;

import android.graphics.Point;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class HelpXMLHandler extends DefaultHandler {

	/**
	 * Index i here and in imageSize describe the same image.
	 */
	private ArrayList<String> imageUrl;
	private ArrayList<Point> imageSize;

	public int getSize() {
		return (imageUrl == null) ? 0 : imageUrl.size();
	}
	
	public String getImageUrlAt(int index) {
		return imageUrl.get(index);
	}
	
	public Point getImageSizeAt(int index) {
		return imageSize.get(index);
	}

	/**
	 * Creates the lists only when both are absent, so entries appended earlier are kept.
	 */
	public void addImageData(String url, int width, int height) {
		if ((imageUrl == null) && (imageSize == null)) {
			imageUrl = new ArrayList<String>();
			imageSize = new ArrayList<Point>();
		}
		imageUrl.add(url);
		imageSize.add(new Point(width, height));
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Discards any entries collected before this element.
		if (localName.equals("help")) {
			imageUrl = new ArrayList<String>();
			imageSize = new ArrayList<Point>();
		} else if (
				localName.equals("iPhoneRetinaLandscape") ||
				localName.equals("iPhoneRetinaPortrait") ||
				localName.equals("iPhoneLandscape") ||
				localName.equals("iPhonePortrait") ||
				localName.equals("landscape") ||
				localName.equals("portrait")) {
			// Stays 0 by 0 for any missing width or height attribute.
			Point sz = new Point(0, 0);
			String url = parseAttributes(attributes, sz);
			imageUrl.add(url);
			imageSize.add(sz);
		}
		
		super.startElement(uri, localName, qName, attributes);
	}

	
	/**
	 * For url="a.png" width="320" it returns a.png and leaves outSize at 320 by 0. It returns null
	 * when there is no url attribute, and Integer.parseInt throws NumberFormatException on a
	 * non-numeric size.
	 */
	private String parseAttributes(Attributes attributes, Point outSize) {
		String ret = null;
		int j = attributes.getLength();
		for (int i = 0; i < j; i++) {
			String attrName = attributes.getLocalName(i);
			String attrValue  = attributes.getValue(i);
			if (attrName.equals("url")) {
				ret = new String(attrValue);
			} else if (attrName.equals("width")) {
				outSize.x = Integer.parseInt(attrValue);
			} else if (attrName.equals("height")) {
				outSize.y = Integer.parseInt(attrValue);
			}
		}
		return ret;
	}
	
}
