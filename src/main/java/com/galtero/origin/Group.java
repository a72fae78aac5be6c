/*
 * Holds a FIFO queue of URLs together with per-group download flags, a caller-supplied issue id
 * and a random group id. A caller builds it from a URL list, adjusts flags through the setters,
 * then drains URLs with getNextUrl until it returns null. setMemoryLoadMode clears both cache
 * flags that the other setters control.
 */
package com.galtero.origin;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class Group {
	private int gid;
	private LinkedList<String> urls;
	private boolean cacheable;
	private boolean temporaryCache;
	private boolean loadToMemory;
	private boolean uuid;
	private boolean changeUserAgentHeader;
	private boolean changeUserAgentHeaderForAmazonAuth;
	private int issueId;
	private Object userObject;
	private String cookieString;
	private String localPathFragment;

	public Group(List<String> url, Random mRandomizer, int issueId) {
		gid = -1;
		urls = null;
		cacheable = true;
		temporaryCache = true;
		loadToMemory = false;
		uuid = true;
		changeUserAgentHeader = false;
		changeUserAgentHeaderForAmazonAuth = false;
		this.issueId = 0;
		userObject = null;
		cookieString = null;
		localPathFragment = "";

		// The list is copied into a new LinkedList, so later changes to the caller's list do not
		// reach this queue; a null list throws NullPointerException here.
		urls = new LinkedList<String>(url);
		gid = generateGroupId(mRandomizer);
		this.issueId = issueId;
	}

	private int generateGroupId(Random mRandomizer) {
		// nextInt(bound) yields 0 to Integer.MAX_VALUE - 2, so a generated id is never negative
		// and never equals the -1 default, though two groups can share an id.
		int ret = mRandomizer.nextInt(Integer.MAX_VALUE - 1);
		return ret;
	}

	public int getListSize() {
		return urls.size();
	}

	public void setUserObject(Object u) {
		userObject = u;
	}

	public Object getUserObject() {
		return userObject;
	}

	public int getId() {
		return gid;
	}

	/**
	 * Synchronized so that concurrent callers each remove a different URL from the head; once the
	 * queue is empty every call returns null.
	 */
	public synchronized String getNextUrl() {
		String rt = null;
		return (urls.size() > 0) ? urls.remove() : rt;
	}

	public void setCacheable(boolean c) {
		cacheable = c;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public int getIssueId() {
		return issueId;
	}

	public boolean isTemporaryCached() {
		return temporaryCache;
	}

	public void setTemporaryCached(boolean temporaryCache) {
		this.temporaryCache = temporaryCache;
	}

	public void setCookieString(String cookieString) {
		this.cookieString = cookieString;
	}

	public String getCookieString() {
		return cookieString;
	}

	/**
	 * Clearing both cache flags here means a later setCacheable or setTemporaryCached call can
	 * turn caching back on while loadToMemory stays true.
	 */
	public void setMemoryLoadMode() {
		loadToMemory = true;
		temporaryCache = false;
		cacheable = false;
	}

	public boolean isLoadToMemory() {
		return loadToMemory;
	}

	public void setLocalPathFragment(String fragment) {
		localPathFragment = fragment;
	}

	public String getLocalPathFragment() {
		return localPathFragment;
	}

	public void setUUID(boolean uuid) {
		this.uuid = uuid;
	}

	public boolean isUUID() {
		return uuid;
	}

	public void setUserAgentChangeRequired() {
		changeUserAgentHeader = true;
	}

	public boolean isUserAgentChangeRequired() {
		return changeUserAgentHeader;
	}

	public boolean isChangeOfUserAgentRequiredForAuthorization() {
		return changeUserAgentHeaderForAmazonAuth;
	}

	public void setChangeOfUserAgentRequiredForAuthorization(boolean value) {
		changeUserAgentHeaderForAmazonAuth = value;
	}
}
