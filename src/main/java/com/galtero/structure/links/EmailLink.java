/*
 * Represents an email link that carries only the base Link state and yields an EmailAction set to
 * its url.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.EmailAction;

public class EmailLink extends Link {
	public EmailLink(int issueId, int pageId){
		super(issueId,pageId,3);
	}
	
	public void action(Context ct){
		//not in use 
	}
	
	@Override
	public Link copy(){
	    // No subclass fields exist, so the copy is just a new EmailLink passed through
	    // copyBaseFields.
	    EmailLink ret = new EmailLink(-1,-1);
	    super.copyBaseFields(ret);
	    return ret;
	}
	
	@Override
	public Action getDefaultAction(Context ct){
		EmailAction ret = new EmailAction(ct, this);
		ret.setUrl(url);
		return ret;
	}
}
