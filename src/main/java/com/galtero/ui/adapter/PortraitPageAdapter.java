/*
 * Supplies one view per page for a portrait pager, and maps between adapter positions and issue
 * page indexes. The order may run right to left, and isLeft adds one slot that is not an issue
 * page. getView inflates either a single-page layout or a vertical pager layout. A single page is
 * filled with its bitmap, links, stats id and favourite mark, and then background audio is
 * checked. getIssueIndex and getPosition invert each other, and getPage, setPage and clear use
 * getPosition, so callers work in issue indexes while the pages array stays in position order.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.directionalviewpager.DirectionalViewPager;
import com.galtero.PageActivity;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.PDFViewLayout;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class PortraitPageAdapter is used for showing the portrait screen orientation.
 */
public class PortraitPageAdapter extends PageAdapter {
	
	/** The Constant DEBUG. */
	private static final boolean DEBUG=false;
	
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = PortraitPageAdapter.class.getSimpleName();
	
	/**
	 * Instantiates a new portrait page adapter.
	 *
	 * @param context the context
	 * @param issueId the issue id
	 * @param pages the pages
	 * @param isLeft the is left
	 * @param isRightToLeft the is right to left
	 */
	public PortraitPageAdapter(Context context, int issueId, 
								Page[] pages, 
								boolean isLeft, 
								boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return pages.length;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return pages[position];
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int id) {
		return id;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PDFViewLayout pdfViewLayout=null;
		DirectionalViewPager mPager=null;
		PageViewHolder holder=null;
		final Page page=pages[position];
		// Vertical pages exist only for a non-null page with a non-empty vertical array, and this
		// choice picks the layout both on inflation and on reuse.
		final boolean hasVerticalPages=page != null && page.getVerticalPages() != null && page.getVerticalPages().length > 0;
		
		if (convertView == null) {
			
			if (!hasVerticalPages) {
				convertView = (View)inflater.inflate(R.layout.pages_item, parent, false);
				pdfViewLayout = (PDFViewLayout)convertView.findViewById(R.id.page_layout);
				
			} else {
				convertView = (View)inflater.inflate(R.layout.pages_item_vp, parent, false);
				mPager = (DirectionalViewPager)convertView.findViewById(R.id.page_layout_verticals);
				if (page != null) {
					// The vertical pager gets an adapter over a one-element array that holds only
					// this page.
					mPager.setAdapter(new VerticalPagesAdapter(new Page[]{page}));
				}
			}
			
			holder=new PageViewHolder(context);
			convertView.setTag(holder);
			
			TextView pageName=(TextView)convertView.findViewById(R.id.page_name);
			ImageView pageBack=(ImageView)convertView.findViewById(R.id.page_back);
			TextView newsName=(TextView)convertView.findViewById(R.id.page_news_name);
			ImageView newsIcon=(ImageView)convertView.findViewById(R.id.page_news_icon);
			
			holder.setupPageName(pageName);
			holder.setupPageBack(pageBack);
			holder.setupNewsName(newsName);
			holder.setupNewsIcon(newsIcon);
			
			if (!hasVerticalPages) {
				pdfViewLayout.setTag(this);
				int width, height;
				String src[]=null;
				String pdfUrl[]=null;
				ArrayList<List<Link> > links=null;
							
				Bitmap bmp=null;
				
				if (page!=null) {
					src=new String[]{page.getName()};
					
					String filename = page.getLargeFileName();
					// bmp is assigned inside the condition, so it is set only when a file name
					// exists; a null bitmap falls through to the placeholder branch.
					if (filename != null && (bmp=bmt.getBitmap(filename))!=null) {
						// State 1 marks the page as shown with its bitmap, and the favourite mark
						// further down is drawn only in that state.
						page.setState((byte) 1);
						int pageNumber=page.getId();
						StatsCollector.getInstance().setCurrentPageId(pageNumber);
						setLinksLayoutViewgroup(pdfViewLayout, page, holder, 1, false, null);
						
						pdfViewLayout.setPageIdForStats(pageNumber);
						
						int pagesCount=0;
						
						pagesCount=pages.length;
						// With isLeft one slot is not an issue page, so the total drops by one: 11
						// entries show "name / 10".
						if (isLeft)
							pagesCount--;
						
						pageName.setText(page.getName()+" / "+pagesCount);
						pageBack.setVisibility(View.VISIBLE);
						
						links=new ArrayList<List<Link> >();
						links.add(page.getLinksAsList());
						
						pdfUrl=new String[]{page.getPdfUrl()}; 
						width=page.getLargeViewWidth();
						height=page.getLargeViewHeight();
						
					} else {
						// Without a bitmap, the shared placeholder and its size are used, and -1
						// marks no page for stats; pdfUrl and links stay null.
						bmp=PageAdapter.empty;
						width=PageAdapter.empty.getWidth();
						height=PageAdapter.empty.getHeight();
						pdfViewLayout.setPageIdForStats(-1);
					}
					
				} else {
					src=new String[]{"null"};
					bmp=PageAdapter.empty;
					
					width=PageAdapter.empty.getWidth();
					height=PageAdapter.empty.getHeight();
					pdfViewLayout.setPageIdForStats(-1);
				}
				
				// The layout receives the issue index, not the adapter position.
				pdfViewLayout.setPageIndex(new int[]{getIssueIndex(position)});			
				pdfViewLayout.setSrc(src, new Bitmap[]{bmp}, pdfUrl, links, width, height);
				
				////////Set Favourite Mark//////////
				if (page!=null && page.getState()==1) {
					FavoriteLayerView favoriteView=pdfViewLayout.getFavoriteView();
					
					favoriteView.setFavorite(page.isFavorite());
					favoriteView.setPageRect(pdfViewLayout.getLinksLayer().getBounds());
				}
								
				checkForBackgroundAudio(page, position);
				
			}
		} else {
			// A recycled view is returned as it was built; its content is not filled again here.
			PageViewHolder viewHolder=(PageViewHolder)convertView.getTag();
			if ( !hasVerticalPages) {
				pdfViewLayout=(PDFViewLayout)convertView.findViewById(R.id.page_layout);
			} else {
				mPager=(DirectionalViewPager)convertView.findViewById(R.id.page_layout_verticals);
				
			}
		}
		
		return convertView;
	}

	/* (non-Javadoc)
	 * @see com.galtero.ui.adapter.PageAdapter#getIssueIndex(int)
	 */
	@Override
	public int getIssueIndex(int position) {
		int number=0;
		
		// Example with 10 pages and isLeft: right to left, position 0 gives 8 and position 9 gives
		// -1; left to right, position 0 gives -1 and position 1 gives 0, so -1 is the extra slot.
		if (isRightToLeft) {
			number=pages.length-1;
			if (isLeft)
				number--;

			number-=position;			
		}
		else {
			number=position;
			if (isLeft)
				number--;
		}
		return number;
	}
	
	@Override
	public int getPosition(int issueIndex) {
		// Inverse of getIssueIndex: with 10 pages and isLeft, issue index 0 maps to position 8
		// right to left and to position 1 left to right.
		int position=0;
		
		if (isRightToLeft) {
			position=pages.length-1;
			if (isLeft)
				position--;

			position-=issueIndex;			
		}
		else {
			position=issueIndex;
			if (isLeft)
				position++;
		}
		
		return position;
	}

	@Override
	public Page getPage(int index) {
		// An index that maps outside the array throws ArrayIndexOutOfBoundsException.
		return pages[getPosition(index)];
	}
	
	@Override
	public int setPage(Page page) {
		// The page number is used as its issue index, so it must map inside the array or the store
		// throws.
		int retPosition=getPosition(page.getNumber());
		
		pages[retPosition] = page;
		
		return retPosition;
	}
	
	/* (non-Javadoc)
	 * @see com.galtero.ui.adapter.PageAdapter#clear(int, int)
	 */
	@Override
	public void clear(int indexLeft, int indexRight) {
		int left=0, right=pages.length;
		
		// Right to left, positions fall as indexes rise, so the right index gives the lower
		// position.
		if (isRightToLeft) {
			left=getPosition(indexRight);	
		}
		else {
			left=getPosition(indexLeft);
		}
		
		// If either end maps outside the array, nothing is cleared.
		if (left<0 || left>=pages.length) {
		}
		else {
			if (isRightToLeft) {
				right=getPosition(indexLeft);
			}
			else {
				right=getPosition(indexRight);
			}
				
			if (right<0 || right>=pages.length) {
			}
			else {
				// The end position is exclusive: left to right without isLeft, indexes 2 and 5
				// clear positions 2, 3 and 4.
				Arrays.fill(pages, left, right, null);
			}
		}
		
		// A collection is requested whether or not anything was cleared.
		System.gc();
	}



	private void checkForBackgroundAudio(Page portraitPage, int pos) {
		BackgroundAudioStarter basInst = BackgroundAudioStarter.getInstance();
		// The context must be a PageActivity or the cast throws ClassCastException, and it is set
		// even for a null page.
		basInst.setContext((PageActivity)context);
		if (portraitPage != null) {	
			if (portraitPage != null) {
				
				if (portraitPage.getMusicAutostart()) {
					// The end position adds the page's sequential span to pos: pos 4, sequential
					// page 3 and music end 6 give positions 4 to 7.
					basInst.startAudio(pos, pos + (portraitPage.getMusicSequentialPageEnd() - portraitPage.getSequentialPage()), portraitPage);
				} else {
					// Without autostart, only the position is passed to the starter.
					basInst.verifyPositionLandscape(pos);
				}
			}
		}
	}

}
