/*
 * A navigation toolbar with issues, pages, thumbnails, menu, contents and advertisers buttons that
 * switch between the app's screens. Most button listeners read issue and page values from the
 * inherited state and start the matching activity with them, usually finishing the current one.
 * When animation is on, setVisibility slides the bar in and out and arms a main-thread timer that
 * hides it again after a delay that depends on orientation. cancelTimers, and hiding the bar, drop
 * that timer. reInitButton shows or removes the contents and advertisers buttons from state flags.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.galtero.AdvertisersActivity;
import com.galtero.ContentsActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.ThumbPageActivity;
import com.galtero.db.LocalPreferences;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBar;
import com.galtero.ui.toolbar.ToolBarState;
import com.galtero.ui.toolbar.ToolButton;
import com.jalrevo.theactuary.R;

public class PageNavigator extends ToolBar {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "PageNavigator";

	private ToolButton issuesButton;
	private ToolButton pagesButton;
	private ToolButton thumbsButton;
	private ToolButton menuButton;
	private ToolButton contentsButton;
	private ToolButton advertiserssButton;
	private TextView pageName;
	
	private Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);
	private Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
	/**
	 * When false, setVisibility changes visibility directly, with no animation, no change to
	 * clickability and no auto-hide timer.
	 */
	private boolean isAnimated = true;
	/**
	 * Tracks the last animated show or hide; the pages, thumbs, menu, contents and advertisers
	 * listeners ignore clicks while it is false.
	 */
	private boolean isShown = true;
	
	/**
	 * Orientation passed to setAnimated; setTimers uses it to choose the landscape or portrait
	 * auto-hide delay.
	 */
	private int orientation;
	private Handler uiHandler;

	/* 
	 * Hide menu runnable task  (auto hide)
	 */
	private final Runnable mMenuHideEvent = new Runnable() {
		public void run() {
			// Goes through the overridden setVisibility, so an auto-hide plays the slide-out
			// animation and disables the contents and menu buttons.
			setVisibility(View.GONE);
		}
	};

	
	public PageNavigator(Context context) {
		super(context);
		uiHandler = new Handler(Looper.getMainLooper());
	}

	public PageNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void setVisibility(final int visibility) {
		// Without animation the bar only changes visibility; isShown and the timer are left as
		// they are.
		if (!isAnimated) {
			super.setVisibility(visibility);
			return;
		}

		// Requests that keep the bar hidden or keep it shown are ignored, so a repeated hide does
		// not replay the animation or touch the timer.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
				// already hidden 
			} else {
				super.setVisibility(visibility);
				startAnimation(hideAnimation);
				isShown = false;
				
				contentsButton.setClickable(false);
				menuButton.setClickable(false);
				
				cancelTimers();
				
			}
		}

		if (visibility == View.VISIBLE) {
			if (getVisibility() == View.VISIBLE) {
				// already shown 
			} else {
				contentsButton.setClickable(true);
				menuButton.setClickable(true);
				
				super.setVisibility(visibility);
				bringToFront();
				requestFocus();
				
				startAnimation(showAnimation);
				isShown = true;
				
				// Every show restarts the auto-hide countdown.
				setTimers();
			}
		}		
	}
	
	public void setPageNameView(TextView pageName) {
		this.pageName = pageName;
	}
	
	public void setAnimated(int newOrientation, boolean animated) {
		isAnimated = animated;
		orientation = newOrientation;
		// Enabling animation arms the auto-hide at once, so the delay counts from this call even
		// if the bar is already visible.
		if (animated) {
			setTimers();
		}
	}
	
	public void cancelTimers(){
		uiHandler.removeCallbacks(mMenuHideEvent);
	}

	private void setTimers() {
		long timer;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			timer = getResources().getInteger(R.integer.landscape_menu_autohide);
		} else {
			timer = getResources().getInteger(R.integer.portrait_menu_autohide);
		}

		// Delays of 100 ms or less turn auto-hide off; e.g. a landscape value of 5000 hides the
		// bar five seconds after it is shown.
		if (timer > 100) {
			uiHandler.postDelayed(mMenuHideEvent,  timer);
		}
	}
	
	protected void init() {
		super.init();

		Context context = getContext();
		
		// The issues and pages listeners act on this activity, captured at init time, not on the
		// context the click happens in.
		final Activity a = GalteRoApplication.getInstance().getLastActivityOnStack();
		
		issuesButton = addButton(context.getString(R.string.issues),
				R.drawable.issues_e, R.drawable.issues);
		
		issuesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToolButton button = (ToolButton)v;
				// Finishing the captured activity returns to whatever is below it on the stack;
				// this listener does not check isShown.
				if(!button.isCurrent()) {
					a.finish();
				}
			}
		});

		pagesButton = addButton(context.getString(R.string.pages),
				R.drawable.pages_e, R.drawable.pages);
		pagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isShown) return;
				ToolButton button = (ToolButton)v;
				if(!button.isCurrent()) {
					// Requests a page-jump report tagged with the source "menu".
					PageNavigator.backToPages(a, state, true, "menu");
				}
			}
		});

		thumbsButton = addButton(context.getString(R.string.thumbs),
				R.drawable.thumbs_e, R.drawable.thumbs);
		thumbsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isShown) return;
				ToolButton button = (ToolButton)v;
				if(!button.isCurrent()) {
					startActivity(ThumbPageActivity.class);
				}
			}
		});

		
		menuButton = addButton(context.getString(R.string.menu),
				R.drawable.menu_e, R.drawable.menu);				
		// Click the menu button
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {				
				final GalteRoApplication inst = GalteRoApplication.getInstance();
				// The application-wide flag is set before the post, so rapid taps cannot queue a
				// second open while the options menu is opening or open.
				if (!inst.isOptionsMenuOpens() && isShown == true) {
					inst.setOptionMenuOpens(true);
					uiHandler.post(new OpenMenuRunnable((Activity) v.getContext()));
				}
			}			
		});

		contentsButton = addButton(context.getString(R.string.contents),
				R.drawable.contents_e, R.drawable.contents);
		contentsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isShown) return;
				ToolButton button = (ToolButton)v;
				if(!button.isCurrent()) {
					startActivity(ContentsActivity.class);
				}
			}
		});
		
		advertiserssButton = addButton(context.getString(R.string.advertisers),
				R.drawable.advertisers_e, R.drawable.advertisers);
		advertiserssButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isShown) return;
				ToolButton button = (ToolButton)v;
				if(!button.isCurrent()) {
					startActivity(AdvertisersActivity.class);
				}
			}
		});

		
		// set background
		setDownBackground(R.drawable.tool_down);
		
		// set default currently opened , depending where is visible
		if (a instanceof MagazineActivity) {
			// At most one button is marked current, chosen by the captured activity's type; other
			// activity types mark none.
			issuesButton.setCurrent(true);
		} else if (a instanceof PageActivity) { 
			pagesButton.setCurrent(true);
		} else if (a instanceof ThumbPageActivity) { 
			thumbsButton.setCurrent(true);
		} else if (a instanceof ContentsActivity) { 
			contentsButton.setCurrent(true); 
		} else if (a instanceof AdvertisersActivity) {
			advertiserssButton.setCurrent(true); 
		}
		
		// Applies the contents and advertisers visibility from state; call it again when those
		// flags change.
		reInitButton();

	}
	
	public void reInitButton() {
		
		int isVisible = View.GONE;
		
		// A missing or false flag removes the button with GONE, so it takes no room in the bar.
		if(state.get("isContentsPresent") != null && (Boolean)state.get("isContentsPresent"))
			isVisible = View.VISIBLE;
		
		contentsButton.setVisibility(isVisible);
		
		
		isVisible = View.GONE;
		if(state.get("isAdvertisersPresent") != null && (Boolean)state.get("isAdvertisersPresent"))
			isVisible = View.VISIBLE;
		advertiserssButton.setVisibility(isVisible);

		refreshDrawableState();
	}
	
	
	private void startActivity(Class<?> clazz) {		
		final Object oIssueIndex = state.get("issueId");
		final Object oPageId = state.get("pageId");
		final Object oPageNum = state.get("pageNum");
		// Nothing happens unless the state holds an issue id and at least one of page id or page
		// number.
		if(oIssueIndex != null && ( oPageId != null || oPageNum != null) ) {
			final Activity a = (Activity)getContext();
			int issueId = ((Integer)oIssueIndex).intValue();
			
			Intent intent = new Intent(a, clazz);
			int pageId;
			
			// An explicit page id wins; otherwise the page number is converted to an id for that
			// issue.
			if(oPageId != null) {
				pageId = ((Integer)oPageId).intValue();
			} else {
				int pageNum = ((Integer)oPageNum).intValue();		
				pageId = IssueDownload.getIdByIndex(issueId, pageNum);
			}
			
			intent.putExtra("pageId", pageId); 
			intent.putExtra("issueId", issueId);
			a.startActivity(intent);
			// MagazineActivity stays on the back stack; any other screen is replaced by the new
			// one.
			if(!(a instanceof MagazineActivity)) {
				a.finish();
			}
		}
	}
	
	public static void backToPages(Activity activity, ToolBarState state, boolean reportPageJump, String source) {
		final Object oIssueIndex = state.get("issueId");
		final Object oPageIndex = state.get("pageNum");
		// Only the page number is checked here; with none in state the call does nothing.
		if(oPageIndex != null) {
			int issueId = ((Integer)oIssueIndex).intValue();
			int pageIndex = ((Integer)oPageIndex).intValue();
			final boolean isBackFromMagazineActivity = (activity instanceof MagazineActivity);
			
			Intent intent = new Intent(activity, PageActivity.class);
			intent.putExtra("issueId", issueId);
			intent.putExtra("pageNum", pageIndex);
		
			if(reportPageJump){
				// A report is requested only when asked for and not leaving MagazineActivity; e.g.
				// reportPageJump true from PageActivity sends true plus the source, and from
				// MagazineActivity sends false.
				if(!isBackFromMagazineActivity){					
					intent.putExtra("isPageJumpReportSent", true);
					intent.putExtra("PageJumpSource", source);
				}else{
					intent.putExtra("isPageJumpReportSent", false);
				}
			}else{
				intent.putExtra("isPageJumpReportSent", false);
			}
			
			activity.startActivity(intent);
			// Leaving MagazineActivity keeps it open underneath and records in preferences that
			// the gallery was opened from the issue list.
			if(!isBackFromMagazineActivity) {
				activity.finish();
			}else{				
				final LocalPreferences pfs = LocalPreferences.getInstance();
				pfs.setGalleryOpenFromIssueList(true);
			}
		}
	}
	
	public ToolButton getIssuesButton() {
		return issuesButton;
	}

	public ToolButton getPagesButton() {
		return pagesButton;
	}

	public ToolButton getThumbsButton() {
		return thumbsButton;
	}

	public ToolButton getMenuButton() {
		return menuButton;
	}
	
	public ToolButton getContentsButton() {
		return contentsButton;
	}
	
	public ToolButton getAdvertiserssButton() {
		return advertiserssButton;
	}
	
	/**
	 * This is usecases, when we need repaint button in nav toolbar
	 */
	public void invalidateChildren() {
		// The null checks let this run before init has created the buttons; the contents and
		// advertisers buttons are not repainted here.
		if(issuesButton != null) {
			issuesButton.invalidate();
		}
		if(pagesButton != null) {
			pagesButton.invalidate();
		}
		if(thumbsButton != null) {
			thumbsButton.invalidate();
		}
		if(menuButton != null) {
			menuButton.invalidate();
		}
		
	}
	
	
	
	
	/**
	 * Opens the options menu; posted to the UI handler from the menu button click.
	 */
	private class OpenMenuRunnable implements Runnable {
		
		private Activity mMenuActivity;
		
		public OpenMenuRunnable(Activity toOpenMenuIn) {
			mMenuActivity = toOpenMenuIn;
		}
		
		public void run() {
			if (mMenuActivity != null) {
				mMenuActivity.openOptionsMenu();
			}
		}
	}
}
