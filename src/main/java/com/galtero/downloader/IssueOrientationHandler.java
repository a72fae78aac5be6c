/*
 * SAX handler that collects each orientation element's name and issue_id attributes into a map.
 * When orientations closes, it copies the "portrait" and "landscape" entries into the fields read
 * by the getters. Both entries start at 0, so a missing orientation yields 0. The getters also
 * return 0 until the closing orientations tag has been seen.
 */
package com.galtero.downloader;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IssueOrientationHandler extends DefaultHandler {
  
	/**
	 * Keyed by the name attribute. A later orientation with the same name overwrites the earlier
	 * id.
	 */
	private HashMap<String,Integer> results = new HashMap<String,Integer>();
	private int landscapeIssueId = 0;
	private int portraitIssueId = 0;
	
	  public IssueOrientationHandler(int magazineId, int issueId) {
	   
	      results.put("landscape", 0);
	      results.put("portrait", 0);
	  }
	  
	  @Override
	  public void endElement(String uri, String localName, String qName)
	      throws SAXException {
		
		super.endElement(uri, localName, qName);
	    
	    if (localName.equals("orientations")) {
	      if (results.containsKey("portrait")) {
	        portraitIssueId = results.get("portrait");
	      }
	      if (results.containsKey("landscape")) {
	    	landscapeIssueId = results.get("landscape");
	      }
	    }
	    else if (localName.equals("orientation")) {
	      
	    }
	  }

	  @Override
	  public void startElement(String uri, String localName, String qName,
	      Attributes attributes) throws SAXException {
	    super.startElement(uri, localName, qName, attributes);
	    if (localName.equals("orientation")) {
	      String name = attributes.getValue("name");
	  	  // parseInt throws NumberFormatException when issue_id is absent or not a number, which
	  	  // stops the parse.
	  	  int curIssueId = Integer.parseInt(attributes.getValue("issue_id"));	      
	      results.put(name, curIssueId);
	    }
	  }
	  
	  public int getPortraitIssueId() {	    
	  	return portraitIssueId;
	  }
	  
	  public int getLandscapeIssueId() {	    
	  	return landscapeIssueId;
	  }	  
}
