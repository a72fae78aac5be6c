package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.jalrevo.theactuary.R;

/**
 * The Class PageAdapter is an absctract class used as a adapter for gallery and
 * grid view.
 */
public abstract class PageAdapter extends BaseAdapter {
	
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = PageAdapter.class.getSimpleName();
	
	/** The Constant ORINTATION_PORTRAIT. */
	protected final int ORINTATION_PORTRAIT=1;
	
	/** The Constant ORIENTATION_LANDSCAPE. */
	protected final int ORIENTATION_LANDSCAPE=2;
	
	/** The Constant ORIENTATION_LANDSCAPE_FOR_ONE. */
	protected final int ORIENTATION_LANDSCAPE_FOR_ONE=ORINTATION_PORTRAIT;
	
	/** The Constant empty. */
	protected static Bitmap empty;
	
	/** The context. */
	protected Context context;
	
	/** The inflater. */
	protected LayoutInflater inflater;
	
	/** The pages. */
	protected Page pages[];
		
	/** The bmt. */
	protected GalleryBitmapTable bmt;
	
	/** The is left. */
	protected boolean isLeft;
	
	/** The is right to left. */
	protected boolean isRightToLeft;
	
	/** The clicked. */
	protected boolean clickOccured;
		
	/** The screen height. */
	protected static int screenHeight;
	
	/** The screen width. */
	protected static int screenWidth;
	
	/** The item selected. */
	protected boolean itemSelected;
	
	/** The issue id. */
	protected int issueId;
	
	/** The clicked x. */
	protected int clickX;
	
	/** The clicked y. */
	protected int clickY;
	
	/** The parent. */
	protected OnePageGallery mGalleryParent;
	
	protected int musicStartGalleryPosition=-1;
	
	/**
	 * Instantiates a new page adapter.
	 *
	 * @param context the context
	 * @param issueId the issue id
	 * @param pages the pages
	 * @param isLeft the is left
	 * @param isRightToLeft the is right to left
	 */
	public PageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super();
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.issueId=issueId;
		this.mGalleryParent=null;
		bmt=GalteRoApplication.getGalleryBitmapTable();
		clickOccured=false;
		
		// A null page array becomes an empty one, so pages is never null after construction.
		if (pages!=null)
			this.pages=pages;
		else
			this.pages=new Page[0];
		
		this.isLeft=isLeft;
		this.isRightToLeft=isRightToLeft;
		
		// The context must be an Activity, or this cast throws a ClassCastException.
		DisplayMetrics dm=new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// These fields are static, so every new adapter overwrites the screen size for all
		// instances.
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		
		// Each new adapter replaces the shared static placeholder with a square
		// screenWidth-by-screenWidth bitmap showing the wait message.
		empty=Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_4444);
		Canvas canvas=new Canvas(empty);
		String message=context.getString(R.string.msg_wait);
		Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setTextSize(24);
		Rect rect=new Rect();
		paint.getTextBounds(message, 0, message.length(), rect);
		paint.setColor(context.getResources().getColor(R.color.page_wait));
		// Centres the text horizontally, with its baseline at mid-height; e.g. width 720 and text
		// width 200 give x=260 and y=360.
		canvas.drawText(message, (screenWidth-rect.width())/2, screenWidth/2, paint);
	}
	
	/**
	 * Sets the one page gallery parent.
	 *
	 * @param parent the new one page gallery parent
	 */
	public void setOnePageGalleryParent(OnePageGallery parent) {
		mGalleryParent=parent;
	}
	
	/**
	 * Sets the last click point.
	 *
	 * @param x the x
	 * @param y the y
	 */
	public void setLastClickPoint(int x, int y) {
		clickX=x;
		clickY=y;
		// Nothing in this class sets the flag back to false after construction.
		clickOccured=true;
	}
	
	/**
	 * Checks if is click occured.
	 *
	 * @return true, if is click occured
	 */
	public boolean isClickOccured() {
		return clickOccured;
	}
	
	/**
	 * Gets the click x.
	 *
	 * @return the click x
	 */
	public int getClickX() {
		return clickX;
	}
	
	/**
	 * Gets the click y.
	 *
	 * @return the click y
	 */
	public int getClickY() {
		return clickY;
	}
	
	/**
	 * Sets the on item seleted.
	 *
	 * @param isSelected the new on item seleted
	 */
	public void setOnItemSeleted(boolean isSelected) {
		itemSelected=isSelected;
	}
	
	/**
	 * Fills the links layer of the given layout with activators for the page links.
	 *
	 * @param layut the layout
	 */
	public void setLinksLayoutViewgroup(PageViewLayout layut, 
												Page page, 
												PageViewHolder holder, 
												int orientation, 
												boolean isRightAction, 
												Page leftPage) {
		// A page without links leaves the layer untouched and does not become the current left
		// page.
		if (page.getLinksSize() <= 0)
			return;
		
		GalteRoApplication app=GalteRoApplication.getInstance();
		app.setCurrentPageLeft(page);
		
		LinksLayerViewgroup linkLayoutGroup =   layut.getLinksLayer();
		// In landscape (orientation 2) the layer spans two pages; e.g. a large view width of 600
		// gives bounds 1200 wide.
		linkLayoutGroup.setBounds(page.getLargeViewWidth()*orientation, page.getLargeViewHeight());
		
		int linksCount = page.getLinksSize();
		for (int i=0; i<linksCount; i++) {
			Link link = page.getLinkAt(i);
			RectF linkRect=new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
			
			if (isRightAction) {
				// Only zero or negative zero is smaller than Float.MIN_VALUE, so a link with right
				// and bottom both zero is stretched to cover the whole left page, and leftPage
				// must then be non-null.
				if (Math.abs(linkRect.right)<Float.MIN_VALUE && Math.abs(linkRect.bottom)<Float.MIN_VALUE) {
					linkRect.right=leftPage.getLargeViewWidth();
					linkRect.bottom=leftPage.getLargeViewHeight();
				}
			} else {
				// On a plain page, a link with zero right and bottom is stretched to cover the
				// whole page.
				if (Math.abs(linkRect.right)<Float.MIN_VALUE && Math.abs(linkRect.bottom)<Float.MIN_VALUE) {
					linkRect.right=page.getLargeViewWidth();
					linkRect.bottom=page.getLargeViewHeight();
				}
			}
			
			Action action=null;
			// link type 4 is a go-to-page link
			if (link.getType()==4) {
				action=new GotoPageAction(context, link);
				// The cast assumes a link of type 4 is always a PageLink.
				int count=((PageLink)link).getPageNumber();
				((GotoPageAction)action).setPageNumber(count);
			}
			else {
				action=link.getDefaultAction(context);
			}
			//TODO action could be null and action layer could has no associated layer
			
			if (action!=null ) {
				
				// Any non-null leftPage marks the layer as left and the action as belonging to the
				// right page.
				if (leftPage!=null) {
					linkLayoutGroup.setLeft(true);
					action.setRightPageActionFlag(true);
				}
			}
			
			// The activator is added even when the action is null.
			LinkActivator activator=new LinkActivator(action, link, linkRect);
			linkLayoutGroup.addLink(activator);
		}
	}
	
	/**
	 * Sets the up background audio.
	 *
	 * @param page the page
	 * @param position the position
	 */
	public void setUpBackgroundAudio(Page page, int position) {
		if (page!=null) {
				GalteRoApplication instance=GalteRoApplication.getInstance();
				
				if (page.getMusicAutostart()) {
					// This remembers the gallery position where the music started, so the range
					// checks below skip that position.
					musicStartGalleryPosition=position;
					instance.setBackgroundAudio(page.getMusicUrl(), page.getMusicSequentialPageEnd(), page.getNumber(), this.issueId);	
				}
				
				BackgroundAudio bkAudio = instance.getBackgroundAudio();
				if (bkAudio != null) {
					
					// An issue id of -1, or audio from another issue, releases the audio; context
					// must be a PageActivity here.
					if (issueId==-1 || issueId!=bkAudio.getIssueId()) {
						bkAudio.release();
						
						((PageActivity)context).getAudioControls().setVisibility(View.GONE);
						((PageActivity)context).hideAudioControlsView();
						return;
					}
					
					if (context instanceof PageActivity) {						
						((PageActivity)context).getAudioControls().setVisibility(View.VISIBLE);
						bkAudio.setControls(((PageActivity)context).getAudioControls());
					}
					
					int bkAudioSequentialPageEnd=bkAudio.getSequentialPageEnd();
					// A sequential page end of -5 skips the range checks.
					if ( bkAudioSequentialPageEnd!=-5 && 
							( (musicStartGalleryPosition!=position)
							|| 
							(musicStartGalleryPosition==-5)
							)
					   ){
						// Audio is released when the page lies before the start page or at or past
						// the end page; e.g. with start 3 and end 8, pages 2 and 8 both release
						// it.
						if (bkAudio.getStartPage() > page.getNumber()  ){
							//The viewed page is behind the music begin page
							instance.getBackgroundAudio().release();
							((PageActivity)context).getAudioControls().setVisibility(View.GONE);
						}
						
						if (bkAudioSequentialPageEnd <= page.getNumber()) {
							instance.getBackgroundAudio().release();
							((PageActivity)context).getAudioControls().setVisibility(View.GONE);
						}
					}
				}
			}
	}
	
	/**
	 * Clear.
	 *
	 * @param indexLeft the index left
	 * @param indexRight the index right
	 */
	public abstract void clear(int indexLeft, int indexRight);
	
	/**
	 * Gets the issue index.
	 *
	 * @param position the position
	 * @return the issue index
	 */
	public abstract int getIssueIndex(int position); //Returns the Page Number
	
	/**
	 * Gets the position.
	 *
	 * @param issueIndex the issue index
	 * @return the position
	 */
	public abstract int getPosition(int issueIndex);
	
	/**
	 * Gets the page.
	 *
	 * @param index the index
	 * @return the page
	 */
	public abstract Page getPage(int index);
	
	/**
	 * Sets the page.
	 *
	 * @param page the page
	 */
	public abstract int setPage(Page page);
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public abstract int getCount();

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public abstract Object getItem(int position);

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public abstract long getItemId(int position);

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
