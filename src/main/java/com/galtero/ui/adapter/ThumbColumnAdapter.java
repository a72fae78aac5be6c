/*
 * Feeds a horizontal strip of page thumbnails for one issue. Each adapter position is a row
 * holding one of three things: the first page with an optional left add-on, a block of middle
 * pages, or the last page with an optional right add-on. getItem maps a position to a PageArray of
 * slots, and getView inflates a two- or four-thumb layout for it. setBitmapForImageView fills each
 * slot from the app-wide bitmap cache, a decoded local file, or a "wait" placeholder. Callers
 * register downloaded thumbnails with setItem and find their row with getPositionByUrl; clicks are
 * recorded so getClickedItemPage can report the last tapped page.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.Issue;
import com.galtero.ui.MyImageView;
import com.jalrevo.theactuary.R;

import java.util.HashMap;

public class ThumbColumnAdapter extends BaseAdapter implements MyImageView.OnSubItemClickListener{

	private Context ctx;
	private AdapterView<ThumbColumnAdapter> parentView = null;
	private Issue issue;
	private static final int EMPTYWIDTH = 113;
	private static final int EMPTYHEIGHT = 135;
	
	/**
	 * Scratch buffer handed to every BitmapHelper.loadFromFile call in setBitmapForImageView.
	 */
	private byte[] mTempImageBuffer = new byte[24576];
	private MyImageView lastClickedView = null;
	/**
	 * Shared application bitmap cache, keyed by local file path rather than by URL.
	 */
	private LruCache<String, BitmapDebugContainer> sbCache;
	
	/**
	 * True selects four thumbnails per middle row, false two; the same 4 or 2 is the divisor in
	 * getCount, getItem and getPositionByUrl.
	 */
	private boolean twoOrFourThumbs;
	private Bitmap wait;
	private int elementResId;
	/**
	 * Thumbnail URL to local file path, filled through setItem; a page whose URL is absent here
	 * shows the wait bitmap.
	 */
	private HashMap<String, String> mapUrlToFile;
	/**
	 * Same value as numOfPages; only read by the log line in getClickedItemPage.
	 */
	private int pageNum;
	private int thumbWidth;
	private int thumbHeight;
	
	private boolean hasLeft;
	private boolean hasRight;
	private int numOfPages;
	private LayoutInflater inflater;
	
	/**
	 * Picks the row layout from the display size, where more than 480 pixels in either dimension
	 * gives four thumbs. Records which add-ons exist and paints a 113x135 placeholder with the
	 * wait message horizontally centred at baseline 56.
	 */
	public ThumbColumnAdapter(Context ct,AdapterView<ThumbColumnAdapter> parentV, Issue issue) {
		ctx = ct;
		this.issue = issue;
		this.pageNum = issue.getPagesSize();
		sbCache = GalteRoApplication.getInstance().getBitmapCache();
		
		this.parentView = parentV;
		
		inflater = LayoutInflater.from(ctx);
		
		//check we deal with 2 horizontal thumbs or 4
		
		DisplayHelper dh = DisplayHelper.getInstance();
		int dispWidth = dh.getDisplayWidth();
		boolean bigScreen = dh.getDisplayHeight() > 480 || 
				dispWidth > 480;
	
	    if (!bigScreen){
	        twoOrFourThumbs = false;
	        elementResId = R.layout.thumbs2;
	    }
	    else{
	        twoOrFourThumbs = true;
	        elementResId = R.layout.thumbs4;
	    }
	    hasLeft = issue.getLeftAddon() != null;
	    hasRight = issue.getRightAddon() != null;
	   
	    numOfPages = issue.getPagesSize();
	    
	    wait = Bitmap.createBitmap(EMPTYWIDTH, EMPTYHEIGHT, Bitmap.Config.ARGB_4444);
	    int fillColor = ctx.getResources().getColor(R.color.bg_default);
	    wait.eraseColor(fillColor);
	    
	    Canvas canvas = new Canvas(wait);
	    //draw "wait" in the middle of empty bitmap
	    String text = ctx.getString(R.string.msg_wait);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(10);					
		
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(ctx.getResources().getColor(R.color.page_wait));
		
		canvas.drawText(text, (EMPTYWIDTH - bounds.width()) / 2, 56, paint);
	    
	    // Capacity hint: one map entry per page plus each add-on that exists.
	    int num = (hasLeft ? 1 : 0) + (numOfPages) + (hasRight ? 1 : 0);
	   
	    mapUrlToFile = new HashMap<String, String>(num);
		
	}
	
	/**
	 * Target size for scaled thumbnails; call it with positive sizes before any registered
	 * thumbnail is drawn, because the scaled bitmap is created at exactly this size.
	 */
	public void setThumbSize(int w, int h){
		thumbWidth = w;
		thumbHeight = h;
	}

	public void shutdown(){
	}
	
	
	 /**
	  * One row for the first page, one for the last, and the remaining pages split into full or
	  * partial rows. With 10 pages and four per row that gives 2 + ceil(8 / 4) = 4 positions; with
	  * two per row it gives 2 + 4 = 6.
	  */
	 @Override
	 public int getCount() {
		
		 int rt = 2; //left and right
		 
		 rt +=  FloatMath.ceil((float)(numOfPages - 2) / 
				 (twoOrFourThumbs ? 4 : 2));

		 return rt;
	 }
	
	 /**
	  * Row 0 puts the first page in the last slot and the left add-on just before it, so in
	  * four-slot mode slots 0 and 1 stay null. The last row puts the last page in slot 0 and the
	  * right add-on in slot 1. A middle row starts at page (position - 1) * size + 1, e.g.
	  * position 2 with four slots covers pages 5 to 8.
	  */
	 @Override
	 public Object getItem(int position) {
		int nElems = getCount();
		
		int size = twoOrFourThumbs ? 4 : 2; 
		
		PageArray ret;
		if (position == 0){

			ret = new PageArray(size);
			ret.setPageAt( issue.getPageAt(0), size - 1 );
			if (hasLeft)
				ret.setPageAt(issue.getLeftAddon(), size - 2);
			
		}
		else if (position == nElems - 1){
			
			ret = new PageArray(size);
			ret.setPageAt( issue.getPageAt(numOfPages - 1), 0 );
			if (hasRight)
				ret.setPageAt(issue.getRightAddon(), 1);
			
			
		}
		else{
			
			int start = (position - 1) * size + 1;			
						
			ret = new PageArray(size);
			ret.setPages(this.issue, start);
		}
		return ret;
	}
	 
	/**
	 * Registers a downloaded thumbnail; a row only picks it up on its next getView, since nothing
	 * is refreshed here.
	 */
	public void setItem(String url, String fileName){
		mapUrlToFile.put(url, fileName);
	}
	
	/**
	 * Inverse of getItem: add-on URLs, page 0 and the last page map to the first or last row, and
	 * any other page index idx maps to 1 + (idx - 1) / size. For example, idx 5 with four slots
	 * gives 1 + 4 / 4 = 2. Unknown URLs give INVALID_POSITION.
	 */
	public int getPositionByUrl(String url){
		int size = twoOrFourThumbs ? 4 : 2;
		
		int rt;
		if (hasLeft && url.equals(issue.getLeftAddon().getPageThumbUrl())){
			rt = 0;
		}
		else if (hasRight && url.equals(issue.getRightAddon().getPageThumbUrl())){
			rt = getCount() - 1;
		}
		else{
			
			int idx = -1;
			for (int i = 0; i < numOfPages; i++){
				if (issue.getPageAt(i).getPageThumbUrl().equals(url)){
					idx = i;
					break;
				}
			}
			
			if (idx < 0)
				rt = AdapterView.INVALID_POSITION;
			else if (idx == 0)
				rt = 0;
			else if (idx == numOfPages - 1)
				rt = getCount() - 1;
			else
				rt = 1 + (idx - 1) / size;			
		
		}
		
		return rt;
	}
	
	
	@Override
	public long getItemId(int position) {
	    // Issue id times row count plus position, so the rows of one issue get consecutive,
	    // distinct ids.
	    long rt = issue.getIssueId() * getCount();
		rt += position;
		return rt;
	}

	
	/**
	 * Inflates a fresh row on every call and ignores convertView. Middle rows use the two- or
	 * four-thumb layout. The first and last rows use the single-thumb layout when their add-on
	 * slot is empty, and a two-thumb layout otherwise.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int nPositions = getCount();
	
		PageArray item = (PageArray)getItem(position);
	
		Issue.Page[] pages = item.getPages();
		
		ThumbViewHolder pvh = new ThumbViewHolder();
		
		if ( position >= 1 && position < nPositions - 1){
			
			convertView = inflater.inflate(elementResId, parent, false);
	        
			pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
	        pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
	        
	        setBitmapForImageView(position, pages[0], pvh.v1);
	        setBitmapForImageView(position, pages[1], pvh.v2);
	       
	        if (twoOrFourThumbs){        	
	        	pvh.v3 = (MyImageView) convertView.findViewById(R.id.thumb3);
		        pvh.v4 = (MyImageView) convertView.findViewById(R.id.thumb4);			       
		        setBitmapForImageView(position, pages[2], pvh.v3);
		        setBitmapForImageView(position, pages[3], pvh.v4);
	        }       
		}
		else if (position == 0){
			
			if (!twoOrFourThumbs){
				
				// In two-slot mode pages.length - 2 is slot 0, so this tests for the left add-on.
				if (pages[pages.length - 2] == null){
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
			          
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            setBitmapForImageView(position, pages[pages.length - 1], pvh.v1);
				}
				else{
									
					convertView = inflater.inflate(elementResId, parent, false);
			        
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
			        pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
			        
			        setBitmapForImageView(position, pages[0], pvh.v1);
			        setBitmapForImageView(position, pages[1], pvh.v2);
			          		
				}
			}
			else{
				// Same test in four-slot mode, where the add-on sits in slot 2 and the first page
				// in slot 3.
				if (pages[pages.length - 2] == null){
					
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
			          
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            setBitmapForImageView(position, pages[pages.length - 1], pvh.v1);
				}
				else{
										
					convertView = inflater.inflate(R.layout.thumbs2, parent, false);
		            
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
		            
					setBitmapForImageView(position, pages[pages.length - 2], pvh.v1);
		            setBitmapForImageView(position, pages[pages.length - 1], pvh.v2);
				}
				
			}
			
		}
		else if (position == nPositions - 1){
			if (!twoOrFourThumbs){
				// Slot 1 holds the right add-on; without it only the last page is shown.
				if (pages[1] == null){
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
				
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            setBitmapForImageView(position, pages[0], pvh.v1);
				}
				else{
										
					convertView = inflater.inflate(elementResId, parent, false);	            
					
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
			        pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
			        
			        setBitmapForImageView(position, pages[0], pvh.v1);
			        setBitmapForImageView(position, pages[1], pvh.v2);
				}
			}
			else{
				if (pages[1] == null){
					
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
					
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            setBitmapForImageView(position, pages[0], pvh.v1);
				}
				else{
										
					convertView = inflater.inflate(R.layout.thumbs2, parent, false);
		            
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
		            pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
		            
		            setBitmapForImageView(position, pages[0], pvh.v1);
		            setBitmapForImageView(position, pages[1], pvh.v2);
				}
			
			}
			
		}
		
		convertView.setTag(pvh);
		
		return convertView;
	}
	
	/**
	 * Chooses the bitmap for one slot: null for an empty slot, the wait placeholder until the URL
	 * is registered, then the cached bitmap for its local file, decoded and cached on a miss.
	 */
	private void setBitmapForImageView(int position, Issue.Page page, MyImageView view){
		
		Bitmap ret = null;
		
		if (page != null){
			
			String thumbUrl = page.getPageThumbUrl();
			ret = wait;
			
			if (mapUrlToFile.containsKey(thumbUrl)){
				
				String local = mapUrlToFile.get(thumbUrl);
				
				BitmapDebugContainer retContainer = sbCache.get(local);				
				ret = (retContainer != null) ? retContainer.getBitmap() : null;
				
				
				if (ret == null){
					
					ret = BitmapHelper.loadFromFile(local, mTempImageBuffer);
										
					// Fits the image inside the thumb box, keeping its aspect ratio and only ever
					// shrinking it. A 200x300 file fitted into 100x120 becomes 100x150, then
					// 80x120, and is drawn at (10,0)-(90,120) on black. Smaller images are centred
					// at their own size.
					int sourceWidth = ret.getWidth(), sourceHeight = ret.getHeight();					
					if (sourceWidth != this.thumbWidth || sourceHeight != this.thumbHeight){
						if (sourceWidth > this.thumbWidth){
							sourceHeight = (sourceHeight * this.thumbWidth) / sourceWidth;
							sourceWidth = this.thumbWidth;
						}
						
						if (sourceHeight > this.thumbHeight){
							sourceWidth = (sourceWidth * this.thumbHeight) / sourceHeight;
							sourceHeight = this.thumbHeight;
						}
						
						Bitmap scaled = Bitmap.createBitmap(this.thumbWidth, this.thumbHeight, Bitmap.Config.ARGB_4444);
						scaled.eraseColor(Color.BLACK);
						Canvas canvas = new Canvas(scaled);						
						canvas.drawBitmap(ret, null, new Rect((this.thumbWidth - sourceWidth)/2, (this.thumbHeight - sourceHeight)/2, (this.thumbWidth + sourceWidth)/2, (this.thumbHeight + sourceHeight)/2),null);
						// The decoded original is no longer needed once it has been drawn into the
						// scaled copy.
						ret.recycle();
						ret = scaled;
					}
				
					// Cached under the local path, so later rows reuse the already scaled bitmap.
					sbCache.put(local, new BitmapDebugContainer(ret));
				}
				
					
			}

			
		}

		view.setImageBitmap(ret);

		// Empty slots are removed from layout, so a partial middle row shows fewer thumbs.
		if (page == null){
			view.setVisibility(View.GONE);
		}
		else{
			view.setVisibility(View.VISIBLE);
		}
		
		// This page tag is what getClickedItemPage reads back after a click.
		view.setTag(page);
		view.setOnSubItemClickListener(this);
		
	}

	/**
	 * Only remembers the view; its page is read later in getClickedItemPage.
	 */
	@Override
	public void onSubItemClickListener(MyImageView item) {
		lastClickedView = item;
	}
	
	/**
	 * Returns the page of the most recently clicked thumbnail, or null when none has been clicked;
	 * the same view stays the answer until another click.
	 */
	public Issue.Page getClickedItemPage(){
		Issue.Page rt = null;
		
		if (lastClickedView != null){
			Issue.Page page = (Issue.Page) lastClickedView.getTag();
			Log.v("ThumbColumnAdapter", "issue.getIndexByPageId( page.getId() = "+issue.getIndexByPageId( page.getId() )+"  pageNum = "+pageNum);
			
			rt = (Issue.Page) lastClickedView.getTag();
		}
		
		return rt;
	}

	
	private static class ThumbViewHolder{
	
		private MyImageView v1;
		private MyImageView v2;
		private MyImageView v3;
		private MyImageView v4;
		
	}
	
	/**
	 * Fixed-size row of page slots, where null marks an empty slot.
	 */
	private static class PageArray{
		
		private Issue.Page[] pages;
		
		public Issue.Page[] getPages(){
			return pages;
		}
		
		/**
		 * Copies pages from fromIndex onward and leaves null for indices at or past the last page,
		 * since the last page always belongs to the final row.
		 */
		public void setPages(Issue issue, int fromIndex){
			for (int i = fromIndex; i < pages.length + fromIndex; i++){
				if (i < issue.getPagesSize() - 1)
					pages[i - fromIndex] = issue.getPageAt(i);
				else
					pages[i - fromIndex] = null;
			}
		}
		
		public void setPageAt(Issue.Page p, int index){
			pages[index] = p;
		}
		
		public PageArray(int size){
			pages = new Issue.Page[size];
		}
	}
	
	

}
