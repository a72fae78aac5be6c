/*
 * Represents a link to a page number, copied along with the base state; it produces no default
 * action.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

public class PageLink extends Link {

    /**
     * Stays -1 until setPageNumber is called, and a copy keeps whatever value is set at the time
     * of copying.
     */
    private int pageNumber = -1;
    
	public PageLink(int issueId, int pageId){
		super(issueId,pageId,4);
	}
	
	public void action(Context ct){
	    //not in use
	}

	public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
	
	@Override
	public Link copy(){
	    PageLink ret = new PageLink(-1,-1);
		super.copyBaseFields(ret);

		ret.pageNumber = pageNumber;
		return ret;
	}
	
	public Action getDefaultAction(Context ct){
		return null;
	}
}
