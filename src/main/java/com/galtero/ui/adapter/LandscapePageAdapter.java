/*
 * Shows an issue two pages per screen in landscape, mapping screen position p to the pair of array
 * slots 2p and 2p+1 in pages. getView chooses a vertical-pages pager layout when either page has
 * vertical pages, and otherwise a PDF layer that it fills through setOne for a single cover or
 * last page, or through setBoth for a spread. Both fill methods load large bitmaps through bmt,
 * fall back to the empty bitmap, and pass names, bitmaps, PDF urls, link lists and a size to
 * PDFViewLayout.setSrc. getIssueIndex, getPosition and pageIndexFromIssue convert between issue
 * indexes, screen positions and array slots, with separate formulas for right-to-left order.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.directionalviewpager.DirectionalViewPager;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PDFViewLayout;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter used in landscape mode. It merges information from two pages to be
 * shown on one screen. Layout depends on left-to-right or right-to-left order.
 */
public class LandscapePageAdapter extends PageAdapter {
	private static final String LOG_TAG = LandscapePageAdapter.class
			.getSimpleName();

	/**
	 * Destination used to render left page
	 */
	Rect dstLeft = new Rect();
	/**
	 * Destination used to render right page
	 */
	Rect dstRight = new Rect();

	/**
	 * These scratch rectangles and this matrix are shared by every adjustLinkRectangles call, so
	 * their contents mean something only during one call.
	 */
	private RectF mPageRect = new RectF();
	private RectF mScreenPageRect = new RectF();
	private RectF mLinkOrigingRect = new RectF();
	private Matrix mLinkRectMatrix = new Matrix();

	/**
	 * Constructor. It creates main variables and initialize from parameters.
	 */
	public LandscapePageAdapter(Context context, int issueId, Page[] pages, boolean isLeft,
			boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	@Override
	public int getCount() {
		// Each screen holds two array slots, so 10 slots give 5 screens; with an odd length,
		// integer division leaves the last slot without a screen.
		return pages.length / 2;
	}

	@Override
	public Object getItem(int position) {
		// Returns only the first slot of the pair, for example pages[6] for position 3.
		return pages[position * 2];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Getting a view at some position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Slot index of this screen's first page; the right page is read at pagePosition + 1, so
		// pages must have at least 2 * position + 2 slots.
		int pagePosition = position * 2;
		PDFViewLayout pdfLayer = null;
		DirectionalViewPager vpGallery = null;
		Views vs = new Views();

		// left page - virtual position to show into pdf viewer
		Page left, right;
		
		if (isRightToLeft) {
			left = pages[pagePosition];
			right = pages[pagePosition + 1];
		} else {
			left = pages[pagePosition];
			right = pages[pagePosition + 1];
		}

        // If either page of the pair has vertical pages, the whole screen uses the pager layout
        // instead of the PDF layer.
        boolean hasVerticalPages = false;
        
		if( (left != null && left.getVerticalPages() != null && left.getVerticalPages().length > 0) ) 
            hasVerticalPages = true;
		
		if( (right != null && right.getVerticalPages() != null && 
             right.getVerticalPages().length > 0) )
            hasVerticalPages = true;


		// recreate tree only if convert view is null
		PageViewHolder holder;
		// The holder is stored as the view's tag so a recycled view reuses it, while the pager or
		// PDF layer is looked up again because which one is needed depends on this position's
		// pages.
		if (convertView == null) {
            if( hasVerticalPages ) {
                convertView = inflater.inflate(R.layout.pages_item_vp2, parent, false);
                vpGallery = (DirectionalViewPager) convertView.findViewById(R.id.page_layout_verticals);
            }
            else  {
                convertView = inflater.inflate(R.layout.pages_item_2, parent, false);
                pdfLayer = (PDFViewLayout) convertView.findViewById(R.id.page_layout);
                
            }
			holder = new PageViewHolder(context);
			convertView.setTag(holder);
		} else {
			holder = (PageViewHolder) convertView.getTag();
            if( hasVerticalPages )
                vpGallery = (DirectionalViewPager) convertView.findViewById(R.id.page_layout_verticals);
            else pdfLayer = (PDFViewLayout) convertView.findViewById(R.id.page_layout);
		}

        if( hasVerticalPages ) {
            // Each bind gives the pager a new adapter over both pages of this screen.
            VerticalPagesAdapter vpa = new VerticalPagesAdapter(new Page[]{left,right});
            vpGallery.setAdapter(vpa);
        }

		// set views
		vs.pageBackView = (ImageView) convertView
				.findViewById(R.id.page_back_two);
		vs.pageNameView = (TextView) convertView
				.findViewById(R.id.page_name_two);
		
		holder.setupPageName(vs.pageNameView);
		holder.setupPageBack(vs.pageBackView);

		holder.setupNewsName((TextView)convertView.findViewById(R.id.page_news_name_two));
		holder.setupNewsIcon((ImageView)convertView.findViewById(R.id.page_news_icon_two));

        // The PDF layer keeps a reference to this adapter in its tag.
        if( !hasVerticalPages )
            pdfLayer.setTag(this);

		// When the first page sits alone (not isLeft), position 0 shows only the right page and
		// the last position shows only the left page. With isLeft in right-to-left order, only
		// position 0 is single and it is placed in column 1. With isLeft in left-to-right order,
		// only the last position is single.
		if( !hasVerticalPages ) {
            if (!isLeft) {
                if (position == 0) {
                    // for first page now locate it in middle of empty left and
                    // right page
                    setOne(vs, pdfLayer, position, holder, right, 0);
                } else if (position == pages.length / 2 - 1) {
                    // if first page was shifted for cover
                    // for last single page show in left part of screen
                    setOne(vs, pdfLayer, position, holder, left, 0);
                } else {
                    setBoth(vs, pdfLayer, position, holder, left, right);
                }
            } else {
                if (isRightToLeft) {
                    // only single page for cover
                    if (position == 0) {
                        setOne(vs, pdfLayer, position, holder, right, 1);
                    } else {
                        setBoth(vs, pdfLayer, position, holder, left, right);
                    }
                } else {
                    // only single page is in last element of and should be
                    // shifted to left
                    // because there is empty page on right from it
                    if (position == pages.length / 2 - 1) {
                        setOne(vs, pdfLayer, position, holder, left, 0);
                    } else {
                        setBoth(vs, pdfLayer, position, holder, left, right);
                    }
                }
            }

            // Left-to-right position 2 (not a single cover) gives issue indexes {3, 4}.
            pdfLayer.setPageIndex(new int[] { getIssueIndex(position),
                    getIssueIndex(position) + 1 });
            // State 1 is set by setOne or setBoth only after a bitmap loaded, so favorite marks
            // appear only on pages that are actually shown; index 0 is the left mark, and 1 is the
            // right mark.
            if (left != null && left.getState() == 1) {
                FavoriteLayerView flv = pdfLayer.getFavoriteView();
                flv.setFavorite(0, left.isFavorite());
                Rect r = pdfLayer.getLinksLayer().getBounds();
                flv.setPageRect(r);
            }
            if (right != null && right.getState() == 1) {
                FavoriteLayerView flv = pdfLayer.getFavoriteView();
                flv.setFavorite(1, right.isFavorite());
                Rect r = pdfLayer.getLinksLayer().getBounds();
                flv.setPageRect(r);
            }
		}

		// Runs for both layouts, including the vertical-pages one.
		checkForBackgroundAudio(left,right,position);
		return convertView;
	}

	@Override
	public int getIssueIndex(int position) {
		int pageIndex;
		// Right-to-left counts from the end: with 10 slots, position 0 gives 8 and position 4
		// gives 0.
		if (isRightToLeft) {
			pageIndex = (pages.length - 2) - position * 2;
		} else {
			if (!isLeft && position == 0) {
				// so its a drop cap
				return 0;
			}
			// Left-to-right shifts by one slot: position 3 gives 5, and with isLeft position 0
			// gives -1.
			pageIndex = (position * 2) - 1;
		}
		return pageIndex;
	}

	@Override
	public int getPosition(int issueIndex) {
		int position;
		if (isRightToLeft) {
			// Inverse of getIssueIndex for right-to-left: with 10 slots, issue index 5 gives (8 -
			// 5) / 2 = 1.
			position = ((pages.length - 2) - issueIndex) / 2;
		} else {
			// Rounds half up, so issue 3 gives 2 and issues 4 and 5 both give 2 and 3
			// respectively.
			position = Math.round((float) issueIndex / 2);
		}
		return position;
	}

	@Override
	public Page getPage(int issueIndex) {
		return pages[pageIndexFromIssue(issueIndex)];
	}

	@Override
	public int setPage(Page page) {
		// The page number is used as its issue index to choose the slot that is overwritten.
		int ret = pageIndexFromIssue(page.getNumber());
		pages[ret] = page;
		return ret;
	}

	/**
	 * Returning page position that corresponds to issue index. It depends on
	 * <b>left-to-right</b> or <b>right-to-left</b> order.
	 */
	private int pageIndexFromIssue(int issueIndex) {
		int ret;
		if (isRightToLeft) {
			// With 10 slots, issue 3 maps to slot 5 in right-to-left order and to slot 4 in
			// left-to-right order, where slot 0 lies before issue 0.
			ret = pages.length - 2 - issueIndex;
		} else {
			ret = issueIndex + 1;
		}
		return ret;
	}

	@Override
	public void clear(int leftIssueIndex, int rightIssueIndex) {
		int begin;
		// In right-to-left order slots run opposite to issue indexes, so the right index gives the
		// lower slot.
		if (isRightToLeft) {
			begin = pageIndexFromIssue(rightIssueIndex);
		} else {
			begin = pageIndexFromIssue(leftIssueIndex);
		}
		int end;
		if (isRightToLeft) {
			end = pageIndexFromIssue(leftIssueIndex);
		} else {
			end = pageIndexFromIssue(rightIssueIndex);
		}

		// Arrays.fill excludes end, so left-to-right clear(2, 6) nulls slots 3, 4 and 5 only; if
		// either bound falls outside the array, nothing is cleared.
		if (begin >= 0 && begin < pages.length && end >= 0 && end < pages.length)
			Arrays.fill(pages, begin, end, null);
		System.gc();
	}

	private void setOne(Views vs, PDFViewLayout pageLayout, int position,
			PageViewHolder holder, Page left, int leftright) {
		Bitmap[] bmps;
		bmps = new Bitmap[1];
		String[] pdfUrls = null;
		int pageStatsId;
		int width, height;   // for visible page
		ArrayList<List<Link>> links = null;

		// The page counts as shown only when it has a large file name and its bitmap loads.
		// Otherwise the empty bitmap is used, links and urls stay null and the stats id is -1.
		if (left != null) {
			String largeImage;
			if ((largeImage = left.getLargeFileName()) != null
					&& (bmps[0] = bmt.getBitmap(largeImage)) != null) {
				left.setState((byte) 1);
				pageStatsId = left.getId();
				StatsCollector.getInstance().setCurrentPageId(pageStatsId);
				
				width = left.getLargeViewWidth();
				height = left.getLargeViewHeight();
				links = new ArrayList<List<Link>>();
				links.add(left.getLinksAsList());
				setLinksLayoutViewgroup(pageLayout, left, holder, 1, false, null);
				pageLayout.setPageIdForStats(pageStatsId);
				pdfUrls = new String[] { left.getPdfUrl() };
                // The two extra slots are excluded from the total, so 12 slots show, for example,
                // "5 / 10".
                int totalpgs = pages.length - 2;
				vs.pageNameView.setText(left.getName() + " / " + totalpgs);
				vs.pageBackView.setVisibility(View.VISIBLE);
			} else {
				bmps[0] = empty;
				width = empty.getWidth();
				height = empty.getHeight();
				pageLayout.setPageIdForStats(-1);
			}
		} else {
			bmps[0] = empty;
			width = empty.getWidth();
			height = empty.getHeight();
			pageLayout.setPageIdForStats(-1);
		}

		// A missing page is passed with the literal name "null".
		pageLayout.setSrc(new String[] { left == null ? "null" : left.getName() },
				bmps, pdfUrls, links, width, height);
	}

	private void adjustLinkRectangles(int position, Page p, int width,
			int height) {
		// Links are rescaled only when the page's own size differs from the target. Scaling is
		// uniform and centered: a 600x800 page in 800x800 keeps scale 1 and shifts right by 100,
		// so link (10,10,50,50) becomes (110,10,150,50).
		if (p.getLargeViewWidth() != width || p.getLargeViewHeight() != height) {
			mPageRect.set(0, 0, p.getLargeViewWidth(), p.getLargeViewHeight());
			mScreenPageRect.set(0, 0, width, height);
			mLinkRectMatrix.setRectToRect(mPageRect, mScreenPageRect,
					Matrix.ScaleToFit.CENTER);

			int n = p.getLinksSize();
			for (int i = 0; i < n; i++) {
				Link link = p.getLinkAt(i);
				// The adjusted flag stays on the link, so later binds never scale it twice.
				if (link.isRectangleAdjusted())
					continue;
				mLinkOrigingRect.set(link.getX1(), link.getY1(), link.getX2(),
						link.getY2());

				// A link whose right and bottom are both zero is given the target width and height
				// before mapping.
				if (Math.abs(mLinkOrigingRect.right) < Float.MIN_VALUE
						&& Math.abs(mLinkOrigingRect.bottom) < Float.MIN_VALUE) {
					mLinkOrigingRect.right = width;
					mLinkOrigingRect.bottom = height;
				}

				mLinkRectMatrix.mapRect(mLinkOrigingRect);
				link.setX1(mLinkOrigingRect.left);
				link.setY1(mLinkOrigingRect.top);
				link.setX2(mLinkOrigingRect.right);
				link.setY2(mLinkOrigingRect.bottom);
				link.setRectangleAdjustment(true);
			}
		}
	}

	private void setBoth(Views vs, PDFViewLayout pageLayout, int position,
			PageViewHolder holder, Page left, Page right) {
		Bitmap[] bmps;
		bmps = new Bitmap[2];
		ArrayList<List<Link>> links = null;
		String[] pdfUrls = null;
		int width, height;
		int pageStatsId;

		String largeImage1 = null;
		String largeImage2 = null;

		// Both pages must have names and both bitmaps must load; thanks to short-circuit
		// evaluation, the right bitmap is not requested when the left one fails.
		if (left != null && right != null) {
			largeImage1 = left.getLargeFileName();
			largeImage2 = right.getLargeFileName();
		}

		if (left != null
			&& right != null
			&& largeImage1 != null
			&& largeImage2 != null
			&& (bmps[0] = bmt.getBitmap(largeImage1)) != null
			&& (bmps[1] = bmt.getBitmap(largeImage2)) != null) 
			{
				left.setState((byte) 1);
				right.setState((byte) 1);
				pageStatsId = left.getId();
				StatsCollector.getInstance().setCurrentPageId(pageStatsId);
				pageLayout.setPageIdForStats(pageStatsId);
				links = new ArrayList<List<Link>>();
				links.add(left.getLinksAsList());
				pdfUrls = new String[] { left.getPdfUrl(), right.getPdfUrl() };

				int lw = left.getLargeViewWidth();
				int lh = left.getLargeViewHeight();
				int rw = right.getLargeViewWidth();
				int rh = right.getLargeViewHeight();
				// The spread uses the larger size of each side, so pages of 600x800 and 700x750
				// give 700x800.
				width = Math.max(lw, rw);
				height = Math.max(lh, rh);
				
				// Link rectangles need adjusting only if at least one page has links and the two
				// page sizes differ.
				if( (left.getLinksSize() > 0 || right.getLinksSize() > 0) &&
						(lw != rw || lh != rh) ) {
					adjustLinkRectangles(position, left, width, height);
					adjustLinkRectangles(position, right, width, height);
				}
				
				setLinksLayoutViewgroup(pageLayout, left, holder, 2, false, null);
				LinksLayerViewgroup llvg = pageLayout.getLinksLayer();
				
				// The link layer spans both pages, for example 1400x800 for a 700x800 spread.
				llvg.setBounds(2 * width, height);
					
				// Right-page links are added one by one as activators that carry the right page's
				// width, so their rectangles stay in page coordinates.
				if (right.getLinksSize() > 0) {
					GalteRoApplication.getInstance().setCurrentPageRight(right);
					links.add(right.getLinksAsList());
					//calculate right offset. We assume that width of left page is width of right page
					int n = right.getLinksSize();
					for (int i = 0; i < n; i++) {
						Link link = right.getLinkAt(i);
						RectF rf = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
						
						// A zero right and bottom is replaced with the left page's size here, not
						// the right page's.
						if(Math.abs(rf.right)<Float.MIN_VALUE && Math.abs(rf.bottom)<Float.MIN_VALUE) {
							rf.right = left.getLargeViewWidth();
							rf.bottom = left.getLargeViewHeight();
						}
						
						Action action;
						// Type 4 links are cast to PageLink to get the target page number; other
						// types use their default action, which may be null.
						if (link.getType() == 4) {
							action = new GotoPageAction(context, link);
							((GotoPageAction)action).setPageNumber(((PageLink) link).getPageNumber());
						} else {
							action = link.getDefaultAction(context);
						}

						if (action != null) {
							if (left != null) {
								llvg.setLeft(true);
								action.setRightPageActionFlag(true);
							}
						}
						LinkActivator la = new LinkActivator(action, link, rf, right.getLargeViewWidth());
						llvg.addLink(la);
					}
				}

				// Builds a label such as "3 - 4 / 10" from both names and the total minus two.
				StringBuffer sb = new StringBuffer();
				if (left != null) {
					sb.append(left.getName());
				}
				if (right != null) {
					if (left != null) {
						sb.append(" - ");
					}
					sb.append(right.getName());
				}
				if (left != null || right != null) {
					sb.append(" / ");
					sb.append(pages.length - 2);
					vs.pageNameView.setText(sb.toString());
				}
				vs.pageBackView.setVisibility(View.VISIBLE);
			} else {
				// On failure both halves show the empty bitmap, and links and urls stay null.
				bmps[0] = empty;
				bmps[1] = empty;
				width = empty.getWidth();
				height = empty.getHeight();
				pageLayout.setPageIdForStats(-1);
			}

		pageLayout.setSrc(new String[] { left == null ? "null" : left.getName(),
				right == null ? "null" : right.getName() }, bmps, pdfUrls, links,
				width, height);
	}

	private void checkForBackgroundAudio(Page left, Page right, int pos) {
		BackgroundAudioStarter basInst = BackgroundAudioStarter.getInstance();
		// The context must be a PageActivity or this cast fails; it is set even when both pages
		// are null.
		basInst.setContext((PageActivity)context);
		
		if(left == null && right == null)
			return;
	
		// The left page's autostart wins. For example, sequential page 4 and end 9 make audio run
		// to pos + 2.
		if(left != null && left.getMusicAutostart())  {
			basInst.startAudio(pos, pos + (left.getMusicSequentialPageEnd() - left.getSequentialPage()) / 2, left);
		}
		else if(right != null && right.getMusicAutostart()) {
			// The right page adds one before halving, so sequential page 5 and end 9 also give pos
			// + 2.
			basInst.startAudio(pos, pos + (right.getMusicSequentialPageEnd() - right.getSequentialPage() + 1) / 2, right);
		}
		else
			basInst.verifyPositionLandscape(pos);
	}

	/**
	 * Holds the views of one item of this adapter.
	 */
	private class Views {
		ImageView pageBackView;
		TextView pageNameView;
	}
}
