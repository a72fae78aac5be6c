/*
 * A SAX content handler that writes one html_link row for each html element, holding the issue,
 * page and link ids plus the trimmed URL, and sets that URL on the link. It also collects the text
 * of every html and resource element into a list. Unlike the inner handler of HTMLLinkDownloader,
 * it neither rewrites URLs to local files nor starts downloads; the caller reads getResourceURList
 * after parsing.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.structure.links.HTMLLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the resource URLs of an HTML link and stores the
 * link in the database.
 */
public class HTMLLinkHandler extends DefaultHandler {

    
    private boolean buffering;
    private ContentValues cv;
    /**
     * Reused for every element and emptied with setLength(0) whenever an html or resource element
     * starts.
     */
    private StringBuffer buff;
    private HTMLLink link;
    private int pageId;
    private int issueId;
    private int linkId;
    private SQLiteDatabase db;
    private ArrayList<String> mResourceURLs;

    public HTMLLinkHandler(final HTMLLink htmlLink, final int issueId, final int pageId, final SQLiteDatabase db) {
        super();
        this.cv = new ContentValues();
        this.buff = new StringBuffer();
        this.pageId = pageId;
        this.issueId = issueId;
        this.link = htmlLink;
        this.db = db;
        this.mResourceURLs = new ArrayList<String>();
    }

    /**
     * Returns parsed HTMLLink ResourceURLs
     */
    public List<String> getResourceURList() {
        // Returns the live list, not a copy, so entries added by any later parse show up in it.
        return mResourceURLs;
    }

    public void characters(char ch[], int start, int length) {
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // The root element and any element other than html or resource only pass through to the
        // superclass.
        if (!localName.equals("HTML5Overlays")) {
            if (localName.equals("html")) {
                buff.setLength(0);
                buffering = true;
                linkId = link.getId();
                cv.clear();
                cv.put("hiid", issueId);
                cv.put("hpid", pageId);
                cv.put("hlink_id", linkId);
            } else if (localName.equals("resource")) {
                buff.setLength(0);
                buffering = true;
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // Any closing tag stops buffering, so text after a nested element inside html or resource
        // is dropped.
        buffering = false;
        if (localName.equals("html")) {
            // The URL is trimmed here, so a URL written on its own indented line is stored without
            // the surrounding whitespace.
            String url = buff.toString().trim();
            mResourceURLs.add(url);
            link.setResourseUrl(url);
            cv.put("html_resourse", url);

            try {
                // A failed insert is logged and parsing continues, so the URL is still listed and
                // set on the link.
                db.insert("html_link", null, cv);
            } catch (Exception e) {
                Log.e("HTMLLinkHandler", "Error inserting link into database; issueId " + issueId + "  pageId "
                        + pageId);
            }
        } else if (localName.equals("resource")) {
           
            // Resource text is not trimmed, so any whitespace around it stays in the list.
            String content = buff.toString();
            mResourceURLs.add(content);
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

    }
}
