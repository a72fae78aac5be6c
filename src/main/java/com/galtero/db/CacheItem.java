/*
 * Holds a mid, issue id and page number as a value whose equality compares all three fields, while
 * only the page number can change after construction.
 */
package com.galtero.db;

/**
 * Datatype Current Page Cache item.
 * 
 *
 */
class CacheItem {
	private int mid = 0;
	private int issueId = 0;
	private int pageNumber = 0;
	
	public CacheItem(int mid, int issueId, int pageNumber){
		this.mid = mid;
		this.issueId = issueId;
		this.pageNumber = pageNumber;
	}

	public int getMid() {
		return mid;
	}

	public int getIssueId() {
		return issueId;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	@Override
	public boolean equals(Object o){
		boolean rc = false;
		if (o instanceof CacheItem){
			CacheItem ci = (CacheItem) o;
			if (ci.mid == this.mid && ci.issueId == this.issueId && ci.pageNumber == this.pageNumber){
				rc = true;
			}
		}
		
		return rc;
	}
	
	@Override
	public int hashCode(){
		// Leaves out pageNumber, so setPageNumber never changes the hash and items differing only
		// by page share one; for example, mid 2 and issueId 5 give 31*2+5 = 67.
		return 31 * mid + issueId;
	}
}
