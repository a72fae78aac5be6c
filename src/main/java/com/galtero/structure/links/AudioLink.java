/*
 * Models an audio link that turns into an AudioLinkAction carrying the link's url, and copies its
 * own iconUrl along with the base state.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.AudioLinkAction;

public class AudioLink extends Link {
	private String iconUrl;

	public AudioLink(int issueId, int pageId){
		super(issueId,pageId,5);
	}
	
	public void action(Context ct){
        //not in use
    }
	
	@Override
	public Link copy(){
		AudioLink ret = new AudioLink(-1,-1);
	    super.copyBaseFields(ret);
	    
	    // iconUrl is private to this subclass, so Link's copyBaseFields cannot reach it and it
	    // must be copied here.
	    ret.iconUrl = iconUrl;
	    return ret;
	}
	
	@Override
	public Action getDefaultAction(Context parent){
		AudioLinkAction ret = new AudioLinkAction(parent,this);
		ret.setUrl(url);
		return ret;
	}
	
	
}
