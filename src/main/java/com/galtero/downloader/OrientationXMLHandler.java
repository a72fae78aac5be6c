/*
 * Reads portrait and landscape issue ids from "orientation" elements and applies them to the given
 * issue when the enclosing "orientations" element closes. startElement fills the id fields and
 * their set flags, and endElement then uses them to decide dual orientation and which id is the
 * main issue id.
 */
package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrientationXMLHandler extends DefaultHandler {

	public int mPortraitIssueId;
	public int mLandscapeIssueId;
	/**
	 * The flags tell an unseen orientation apart from one whose parsed id happens to be zero.
	 */
	public boolean mIsPortraitIdSet = false;
	public boolean mIsLandscapeIdSet = false;
	public IssueListPartialDownloader.Magazine.Issue mIssue;
	
	public OrientationXMLHandler(IssueListPartialDownloader.Magazine.Issue issue) {
		super();
		mIssue = issue;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if(localName.equals("orientations")){
			if (mIsPortraitIdSet && mIsLandscapeIdSet) {
				mIssue.setDualOrientation(mPortraitIssueId != mLandscapeIssueId);
				// For example, with portrait 5, landscape 7 and issue id 7, the issue becomes
				// dual, takes id 5 and keeps 7 as landscape.
				if (mIssue.getIssueId() == mLandscapeIssueId) {
					mIssue.setIssueId(mPortraitIssueId);	
				}
				mIssue.setLandscapeIssueId(mLandscapeIssueId);
			} else if(mIsLandscapeIdSet){
				mIssue.setDualOrientation(mLandscapeIssueId != mIssue.getIssueId() );
				mIssue.setLandscapeIssueId(mLandscapeIssueId);
			}else if(mIsPortraitIdSet){
				mIssue.setDualOrientation(mPortraitIssueId != mIssue.getIssueId());
				// With only a portrait id that differs, the issue's current id is taken as the
				// landscape one.
				if(mIssue.hasDualOrientation()){
					mIssue.setLandscapeIssueId(mIssue.getIssueId());
					mIssue.setIssueId(mPortraitIssueId);					
				}
			} else {
				mIssue.setDualOrientation(false);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals("orientation")) {
			String name = attributes.getValue("name");
			// Negative ids are kept as their absolute value.
			int curIssueId = Integer.parseInt(attributes.getValue("issue_id"));

			if (curIssueId < 0) {
				curIssueId = -curIssueId;
			}

			if (name.equalsIgnoreCase("portrait")) {
				mPortraitIssueId = curIssueId;
				mIsPortraitIdSet = true;
			} else if (name.equalsIgnoreCase("landscape")) {
				mLandscapeIssueId = curIssueId;
				mIsLandscapeIdSet = true;
			} else {
				// Any other orientation name aborts the parse.
				throw new IllegalArgumentException();
			}
		}
	}
}
