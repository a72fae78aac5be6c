/*
 * Builds a ContentServerPresentation for one issue from a SAX event stream. A "contents" element
 * creates the result and reads its type and width. Each "content" element becomes a Content built
 * from its attributes, plus the text between its tags, and is added to a shared list when it
 * closes. Closing "contents" hands that list to the result. Matching uses localName, which SAX
 * fills only when the parser is namespace-aware. Calling interrupt from another thread makes the
 * next callback throw SAXException, which aborts the parse.
 */
package com.galtero.downloader;

import com.galtero.origin.ContentServerPresentation;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentXMLHandler extends DefaultHandler {

	/**
	 * Stays null until a "contents" start tag arrives, so getContent returns null for a document
	 * without one.
	 */
	private ContentServerPresentation mResult = null;
	private ContentServerPresentation.Content mSingle = null;
	/**
	 * One list serves the whole parse, so entries from repeated "contents" elements accumulate in
	 * it.
	 */
	private ArrayList<ContentServerPresentation.Content> mContents = new ArrayList<ContentServerPresentation.Content>();
	private StringBuilder mTextBuffer = new StringBuilder();
	private boolean mInContentTag = false;

	private int mLoadIssueId;

	public ContentXMLHandler(int issueId) {
		mLoadIssueId = issueId;
	}

	/**
	 * Volatile so the parsing thread sees a flag set by another thread.
	 */
	private volatile boolean mIsInterrupt = false;

	public void interrupt() {
		mIsInterrupt = true;
	}

	public ContentServerPresentation getContent() {
		return mResult;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes)
			throws SAXException {
		if (mIsInterrupt) {
			throw new SAXException("Interrupted");
		}

		if (localName.equals("contents")) {
			mResult = new ContentServerPresentation(mLoadIssueId);
			String attrName;
			String attrValue;
			int i, j = attributes.getLength();
			for (i = 0; i < j; i++) {
				attrName = attributes.getLocalName(i);
				attrValue = attributes.getValue(i);
				if (attrName.equals("type")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, and that
					// ends the parse outside SAXException.
					mResult.setType(Integer.parseInt(attrValue));
				} else if (attrName.equals("width")) {
					mResult.setWidth(Integer.parseInt(attrValue));
				}
			}
		} else if (localName.equals("content")) {
			// The inner Content needs mResult, so a "content" before any "contents" throws
			// NullPointerException.
			mSingle = mResult.new Content();
			String attrName;
			String attrValue;
			int i, j = attributes.getLength();
			for (i = 0; i < j; i++) {
				attrName = attributes.getLocalName(i);
				attrValue = attributes.getValue(i);
				if (attrName.equals("title")) {
					mSingle.setTitle(attrValue);
				} else if (attrName.equals("page")) {
					mSingle.setPage(Integer.parseInt(attrValue));
				} else if (attrName.equals("author")) {
					mSingle.setAuthor(attrValue);
				} else if (attrName.equals("text_url")) {
					mSingle.setArticleTextUrl(attrValue);
				} else if (attrName.equals("link")) {
					mSingle.setArticleLinkUrl(attrValue);
				} else if (attrName.equals("pageName")) {
					mSingle.setPageName(attrValue);
				} else if (attrName.equals("article_id")) {
					mSingle.setArticleId(Integer.parseInt(attrValue));
				}
			}
			mInContentTag = true;
			// Clearing here keeps text from the previous entry out of this one.
			mTextBuffer.setLength(0);
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) throws SAXException {
		if (mIsInterrupt) {
			throw new SAXException("Interrupted");
		}
		if (localName.equals("content")) {
			// SAX may deliver text in several characters calls, and the buffer joins them, e.g.
			// "Intro" then "duction" gives "Introduction".
			mSingle.setText(mTextBuffer.toString());
			mContents.add(mSingle);
			mSingle = null;
			mInContentTag = false;
		} else if (localName.equals("contents")) {
			mResult.setContentArray(mContents);
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mIsInterrupt) {
			throw new SAXException("Interrupted");
		}
		super.characters(ch, start, length);
		String s = new String(ch, start, length);
		// Text outside a content element is ignored.
		if (mInContentTag) {
			mTextBuffer.append(s);
		}
	}

}
