package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.galtero.IMediaDeckContainer;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.MediaDeck;

public abstract class Action {
	public static final int SMALL_SCREEN_MODE = 1;
	public static final int BIG_SCREEN_MODE = 3;

	public static final int VIDEO_ACTION = 11103;
	public static final int AUDIO_ACTION = 11102;
	public static final int WEB_ACTION = 11111;
	public static final int ARTICLE_ACTION = 11101;
	public static final int BRC_ACTION = 11104;
	public static final int EMAIL_ACTION = 11107;
	public static final int SWF_ACTION = 11110;
	public static final int HTML_ACTION= 11119;
	public static final int GO_TO_PAGE_ACTION_ACTION = 11108;
	public static final int CHILD_ACTIVITY_GO_TO_PAGE_ACTION_ACTION = 11106;
	public static final int CALLBACK_ACTION = 11105;
	public static final int ROLLOVER_ACTION = 11109;
	
	protected Context context;
	protected Link parentLink;
	//true - if we coming to this page from the right page, false - if we comming from the left page
	protected boolean rightPageAction = false; 

	protected int screenType;
	
	public Action(Context context, Link link){
		this.context = context;
		this.parentLink = link;
		//test screen size.
		if (context instanceof Activity){
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(dm.heightPixels <= 480 && dm.widthPixels <= 480)//todo: create strict size criteria
			{
				this.screenType = SMALL_SCREEN_MODE;
			}else{
				this.screenType = BIG_SCREEN_MODE;
			}	
		}else{
			this.screenType = SMALL_SCREEN_MODE;
		}		
	}
	
	//true - if we coming to this page from the right page, false - if we comming from the left page
	public void setRightPageActionFlag(boolean flag){
		rightPageAction =flag;
	}
	
	protected MediaDeck getParentMediaDeck() {
		MediaDeck md = null;
		if (context instanceof IMediaDeckContainer)
			md = ((IMediaDeckContainer)context).getDeck();
		return md;
	}
	
	abstract public void action();
}
