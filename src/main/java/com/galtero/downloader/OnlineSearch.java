/*
 * Runs one keyword search on the server for an issue and delivers the parsed results to a
 * listener. The constructor registers with the shared ParallelDownloader and starts a download
 * whose URL is the configured base plus urlPart and the issue id, mode and encoded keywords; mgid
 * keeps its group id. When that download completes, OnlineSearchResultsHandler parses the XML
 * synchronously inside the completion callback, and the listener gets the results or a failure
 * call. A download error also gives the failure call, and in every case the object then
 * unregisters.
 */
package com.galtero.downloader;

import android.content.Context;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OnlineSearch implements IOnDownloadToMemoryCompleteListener {

	private final String LOG_TAG = getClass().getName();
	
	/**
	 * Values for the constructor's mode argument, which is sent unencoded as the mode parameter.
	 */
	public static final String SEARCH_MODE_ALL = "all";
	public static final String SEARCH_MODE_ANY = "any";
	public static final String SEARCH_MODE_PHRASE = "phrase";
	
	private int mgid = -1;
	private IOnOnlineSearchDataLoadCompleted mListener;
	private ParallelDownloader mLD; 
	private OnlineSearchResultsPresentation mResults;
	
	/**
	 * The parameters added below start with &, so the ? has to come from the base URL or urlPart.
	 * E.g. issue 12, mode all and keywords "red car" add &id_issue=12&mode=all&keyword=red+car.
	 */
	public OnlineSearch(int issueId, String urlPart, String mode, String searchKeywords, Context parent, IOnOnlineSearchDataLoadCompleted handler) {
		mListener = handler;
		mLD = ParallelDownloader.getInstance();
		mLD.addMemoryDownloadListener(this);
		
		StringBuilder urlBuilder = new StringBuilder(Config.getBaseUrl(parent));
		urlBuilder.append(urlPart);
		urlBuilder.append("&id_issue=");
		urlBuilder.append(issueId);
		urlBuilder.append("&mode=");
		urlBuilder.append(mode);
		urlBuilder.append("&keyword=");
		// The one-argument encode uses the platform default charset.
		urlBuilder.append(URLEncoder.encode(searchKeywords));
		
		mgid = mLD.downloadToMemoryWithCookies(urlBuilder.toString(), null, GalteRoApplication.getInstance().getCookieString());
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (mgid == dmi.groupId) {
			// Resetting to -1 makes any later callback for the same group be ignored.
			mgid = -1;
			boolean succ = true;
			
			try {
				ByteArrayInputStream xmlIs = new ByteArrayInputStream(dmi.data);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				OnlineSearchResultsHandler h = new OnlineSearchResultsHandler();

				xr.setContentHandler(h);
				// external entities are never fetched
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.parse(new InputSource(xmlIs));
				// With no searches element the result is null and is still reported as completed.
				mResults = h.getResult();

				xmlIs.close();
			}catch( Exception e ){
				// Any parse error, such as a non-numeric page or coordinate, is reported as a
				// failure.
				e.printStackTrace();
				succ = false;
			}
			
			if(succ){
				mListener.OnlineSearchDataLoadCompleted(mResults);							
			} else {
				mListener.OnlineSearchDataLoadFails();
			}
			mLD.removeMemoryDownloadListener(this);
		}		
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (mgid == dmi.groupId) {
			mgid = -1;
			mListener.OnlineSearchDataLoadFails();	
			mLD.removeMemoryDownloadListener(this);
		}
	}
	
	/**
	 * Builds an OnlineSearchResultsPresentation from a searches root holding search entries, each
	 * with word children carrying a page and a box given by x, y, x2 and y2. mOpenTag is the
	 * innermost open element and mOpenTags holds its ancestors, so characters can route text to
	 * the current search or word.
	 */
	private class OnlineSearchResultsHandler extends DefaultHandler {
		private OnlineSearchResultsPresentation mResult;
		private ArrayList<OnlineSearchResultsPresentation.Search> mSearchRes;
		private ArrayList<OnlineSearchResultsPresentation.Search.Word> mSearchWords;
		
		private String mOpenTag = null;
		private Stack<String> mOpenTags = new Stack<String>();
		private OnlineSearchResultsPresentation.Search mSearchEl = null;
		private OnlineSearchResultsPresentation.Search.Word mWordEl = null;
		private StringBuilder mSearchText = new StringBuilder();
		private StringBuilder mWordText = new StringBuilder();
		
		public OnlineSearchResultsPresentation getResult(){
			return mResult;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if(localName.equals("searches")){
				mResult = new OnlineSearchResultsPresentation();
				mSearchRes = new ArrayList<OnlineSearchResultsPresentation.Search>();
				mSearchWords = new ArrayList<OnlineSearchResultsPresentation.Search.Word>();
			}else if(localName.equals("search")){
				// Missing attributes keep these defaults: -1 for numbers, empty strings for text.
				int issueId = -1;
				int pageIndex = -1;
				String urlMag = "";
				String title = "";
				String picUrl = "";
				String issueName = "";
				String pubName = "";
				
				final int j = attributes.getLength();
				for(int i = 0; i < j; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					
					if(attrName.equals("issueid")){
						issueId = Integer.parseInt(attrValue);
					}else if(attrName.equals("page")){
						pageIndex = Integer.parseInt(attrValue);
					}else if(attrName.equals("url_mag")){
						urlMag = attrValue;
					}else if(attrName.equals("title")){
						title = attrValue;
					}else if(attrName.equals("pic_url")){
						picUrl = attrValue;
					}else if(attrName.equals("issue_name")){
						issueName = attrValue;
					}else if(attrName.equals("publication_name")){
						pubName = attrValue;
					}
				}
				
				mSearchEl = mResult.new Search(issueId, pageIndex, urlMag, title, picUrl, issueName, pubName);
				// Reset per entry so text from the previous search is not carried over.
				mSearchText.setLength(0);
			}else if(localName.equals("word")){
				int pageIdx = -1;
				float x1 = (float) 0.0;
				float y1 = (float) 0.0;
				float x2 = (float) 0.0;
				float y2 = (float) 0.0;				
				
				final int j = attributes.getLength();
				for(int i = 0; i < j; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					
					if(attrName.equals("page")){
						pageIdx = Integer.parseInt(attrValue);
					}else if(attrName.equals("x")){
						x1 = Float.parseFloat(attrValue);
					}else if(attrName.equals("y")){
						y1 = Float.parseFloat(attrValue);
					}else if(attrName.equals("x2")){
						x2 = Float.parseFloat(attrValue);
					}else if(attrName.equals("y2")){
						y2 = Float.parseFloat(attrValue);
					}
				}
				
				mWordEl = mSearchEl.new Word(pageIdx, x1, y1, x2, y2);
				// Reset per word for the same reason.
				mWordText.setLength(0);
			}
			
			// The current tag is pushed before being replaced, and endElement pops it back; e.g.
			// inside searches, search, word, mOpenTag is word and the stack holds searches and
			// search.
			if(mOpenTag != null){
				mOpenTags.push(mOpenTag);
			}
			mOpenTag = localName;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			
			if(localName.equals("searches")){
				mResult.setResultArray(mSearchRes);
				mSearchRes.clear();
				mSearchRes = null;
			}else if(localName.equals("search")){
				// Search text holds only characters directly under search, not those of its word
				// children, because characters routes by the innermost tag.
				mSearchEl.setText(mSearchText.toString());
				mSearchEl.setWords(mSearchWords);
				mSearchWords.clear();
				
				mSearchRes.add(mSearchEl);
				mSearchEl = null;
			}else if(localName.equals("word")){
				mWordEl.setWord(mWordText.toString());

				mSearchWords.add(mWordEl);
				mWordEl = null;
			}
			
			// An empty stack means the root has closed, leaving no open tag.
			if(mOpenTags.size() > 0){
				mOpenTag = mOpenTags.pop();
			}else{
				mOpenTag = null;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			
			// Text directly inside searches or any other element is ignored.
			if(mOpenTag.equals("search")){
				mSearchText.append(ch, start, length);
			}else if(mOpenTag.equals("word")){
				mWordText.append(ch, start, length);
			}			
		}		
		
	}
}
