/*
 * Parses a page's link XML from a stream with a SAX parser and returns the links that a
 * LinkHandler, built for the given issue, page and database, collects along the way. External
 * general and parameter entities are switched off before parsing wherever the parser supports
 * those features. Parser setup and parse errors propagate to the caller.
 */
package com.galtero.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.Link;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LinkFactory {

	private final String LOG_TAG = this.getClass().getName();
	
	public static List<Link> parse(Context caller,
			int issueId, int pageId, InputStream is, SQLiteDatabase db0)
	throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Turning off external entities stops the parser from loading files or URLs that the XML
		// refers to.
		disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
		disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
		LinkHandler linkHandler = new LinkHandler(caller, issueId, pageId, db0);
		xr.setContentHandler(linkHandler);
		// parse returns only after the whole stream has been read, so the handler's links are
		// complete when they are read. The stream is not closed here.
		xr.parse(new InputSource(is));

		return linkHandler.getLinks();
	}

	// parsers that do not know the feature keep their default behaviour
	private static void disableFeature(XMLReader xr, String feature)
	{
		try
		{
			xr.setFeature(feature, false);
		}
		catch (SAXException ignored)
		{
		}
	}
}
