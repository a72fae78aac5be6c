/*
 * Shows a popup dialog describing one rollover link on a magazine page. It does not dim the screen
 * behind it and lets touches outside it reach the page. It shows a title, an upper-case super
 * title, a price, an HTML description and footer, a carousel of the page's other rollovers, a
 * zoomable large image and a column of action buttons. Callers set the link with setRolloverLink,
 * optionally call setPatentAction and setOnRightPageFlag, and then call renderDialog, which fills
 * the views, restyles the button column and shows the dialog on first use. The button handlers
 * open web pages, a SKU dialog or wishlist dialogs. The wishlist toggle writes the wishlist,
 * wishlist_checkbox and rollovers tables and keeps the heart icon, the wishlist icon, the button
 * label and the activity's wishlist visibility in step with those rows.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.ManagedActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.downloader.LinkDB;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.BigImageCarousel;
import com.galtero.ui.ImagesCarousel;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RolloverDialog extends Dialog {

	/**
	 * Called by WishlistDialog when an entry is removed there; the id lets this dialog tell
	 * whether the removed item is the rollover it is showing.
	 */
	public static interface OnWishlistItemDeletedListener {
		public void onWishlistItemDeleted(int rolloverID);
	}

	private RelativeLayout main_panel;

	private TextView title, superTitle, price, description, footer;
	private Button addToWishListButton;
	private Button findNearbyButton;
	private Button viewDetails;
	private Button additionalItemsButton;
	private RelativeLayout additionalItemsPanel;

	private RelativeLayout imagesPanel;
	private RelativeLayout textPanel;
	private RelativeLayout big_image_panel;

	private BigImageCarousel bigImageCarousel, zoomCarousel;
	private ImagesCarousel carousel;

	private PopupWindow window;

	private ImageView im;
	private ImageView email;

	private ImageView heart;

	private ImageView invokeWishlist;

	private final int MARGINS_COLORS_FOR_IMAGES = -7302506;

	private final int SUPERTITLE_TEXT_COLOR = -9340800;

	private LinearLayout buttonsLayout;
	private ImageView back_button;
	private ImageView closeButton;
	private RolloverLink rollover;
	private Context mContext;
	private int marginsColorForPanels = -12434878;
	/**
	 * Starts as a resource string but renderDialog replaces it with the rollover's own label;
	 * wishlistListener compares the button text with this field to choose add or remove, so the
	 * label and the field must stay equal.
	 */
	private String addToWishlistText;
	private String removeFromWishlistText;
	private int middleButtonsBackgroundColor;
	private String mBaseUrl;
	private String mPublicationUrl;
	private WishlistDialog wdlg;
	private GalteRoApplication mApp;
	/**
	 * Passed to the WebAction that the footer opens.
	 */
	private boolean mOnRightPageActionFlag;

	/**
	 * Clearing FLAG_DIM_BEHIND and adding FLAG_NOT_TOUCH_MODAL keeps the page visible and lets
	 * touches outside the dialog's window go to the views underneath.
	 */
	public RolloverDialog(Context context) {
		super(context);

		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		mContext = context;
		init();
	}

	private void init() {
		mApp = GalteRoApplication.getInstance();
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Resources rc = mContext.getResources();
		middleButtonsBackgroundColor = rc.getColor(R.color.rollover_middlebuttons_bkgnd);
		addToWishlistText = rc.getString(R.string.rollover_addtowishlist);
		removeFromWishlistText = rc.getString(R.string.rollover_removefromwishlist);
		mBaseUrl = rc.getString(R.string.BASE_URL);
		mPublicationUrl = rc.getString(R.string.PUBLICATION_URL);
		// Every findViewById lookup below depends on this layout being inflated first.
		setContentView(R.layout.rollover_dialog);
		additionalItemsButton = (Button) findViewById(R.id.rolloveradditionalitems);
		additionalItemsButton.setOnClickListener(additionalButtonListener);
		additionalItemsPanel = (RelativeLayout) findViewById(R.id.additional_button_layout);
		main_panel = (RelativeLayout) findViewById(R.id.rollover_layout_root);
		title = (TextView) findViewById(R.id.rollover_title);
		superTitle = (TextView) findViewById(R.id.rollover_super_title);
		price = (TextView) findViewById(R.id.rollover_price);
		description = (TextView) findViewById(R.id.rollover_description);
		footer = (TextView) findViewById(R.id.rollover_footer);
		footer.setOnClickListener(footerListener);

		carousel = (ImagesCarousel) findViewById(R.id.rollovercarousel);

		imagesPanel = (RelativeLayout) findViewById(R.id.rollover_images_panel);
		textPanel = (RelativeLayout) findViewById(R.id.rollover_text_panel);
		big_image_panel = (RelativeLayout) findViewById(R.id.rollover_big_image_panel);

		zoomCarousel = (BigImageCarousel) findViewById(R.id.rollover_big_image);
		zoomCarousel.setScale(2.0f);
		zoomCarousel.useLargeImages(true);
		// An empty listener still makes the zoomed image clickable, so taps on it are consumed and
		// do nothing.
		zoomCarousel.getImage().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		zoomCarousel.setZoomEnabled(false);

		heart = (ImageView) findViewById(R.id.wishlist_heart);
		invokeWishlist = (ImageView) findViewById(R.id.invoke_wishlist);
		invokeWishlist.setOnClickListener(invokeWishlistListener);

		buttonsLayout = (LinearLayout) findViewById(R.id.rollover_buttons_layout);
		back_button = (ImageView) findViewById(R.id._rollover_back);
		back_button.setOnClickListener(backListener);

		bigImageCarousel = (BigImageCarousel) findViewById(R.id.rollover_image);
		bigImageCarousel.useLargeImages(false);

		im = bigImageCarousel.getImage();
		im.setOnClickListener(imageListener);

		closeButton = (ImageView) findViewById(R.id.rollover_close_image);
		closeButton.setOnClickListener(closeListener);

		addToWishListButton = (Button) findViewById(R.id.rollover_add_to_wishlist);
		addToWishListButton.setOnClickListener(wishlistListener);

		findNearbyButton = (Button) findViewById(R.id.rollover_find_nearby);
		findNearbyButton.setOnClickListener(findNearbyListener);

		viewDetails = (Button) findViewById(R.id.rollover_buy_now);
		viewDetails.setOnClickListener(viewDetailsListener);

		email = (ImageView) findViewById(R.id.rollover_popup_email_image);
		email.setOnClickListener(emailListener);
		mOnRightPageActionFlag = false;
	}

	public void setOnRightPageFlag(boolean flag) {
		mOnRightPageActionFlag = flag;
	}

	/**
	 * Requires setRolloverLink to have been called first, since every field read here comes from
	 * rollover. It can be called again while the dialog is showing to refresh the views; in that
	 * case the link reload and the show step are skipped.
	 */
	public void renderDialog() {
		GalteRoApplication.IssueWishlistFlags IWFlags = mApp
				.getIssueWishlistFlags();
		int boxFillColor = rollover.getBoxfillColor();
		main_panel.setBackgroundColor(marginsColorForPanels);
		imagesPanel.setBackgroundColor(boxFillColor);
		textPanel.setBackgroundColor(boxFillColor);
		big_image_panel.setBackgroundColor(boxFillColor);

		carousel.setImagesMarginsColor(MARGINS_COLORS_FOR_IMAGES);

		// Only before the first show: the page's links are reloaded from LinkDB, every
		// rollover-type link goes to the carousel, and rollover is swapped for the loaded instance
		// whose rollover id and page id both match. From that point the fields come from the
		// stored copy, although the panel colors above were already taken from the caller's
		// instance.
		if (this.isShowing() == false) {
			List<Link> allLinks = LinkDB.checkLinkDB(rollover.getPageId());
			Iterator<Link> allIt = allLinks.iterator();
			ArrayList<RolloverLink> dst = new ArrayList<RolloverLink>();
			while (allIt.hasNext()) {
				Link nextLink = allIt.next();
				// 12 is the rollover link type
				if (nextLink.getType() == 12) {
					dst.add((RolloverLink) nextLink);
					if (rollover.getRolloverId() == nextLink.getRolloverId()
							&& rollover.getPageId() == nextLink.getPageId()) {
						rollover = (RolloverLink) nextLink;
					}
				}
			}
			carousel.setLinks(dst);
		}
		RelativeLayout buynowFrame = ((RelativeLayout) findViewById(R.id.rollover_buynow_frame));
		String url = rollover.getUrl();
		if (url == null || url.equals("")|| url.startsWith("/html_helpers")  || url.startsWith("javascript:void()") ) {
			buynowFrame.setVisibility(View.GONE);
		} else {
			buynowFrame.setVisibility(View.VISIBLE);
		}
		//title
		String titleText = rollover.getTitle();
		if (titleText != null && !titleText.equals("")) {
			title.setText(titleText);
			title.setTextColor(rollover.getTitleColor());
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
		// rightTitle
		superTitle.setText(titleText != null ? titleText.toUpperCase() : "");
		superTitle.setTextColor(SUPERTITLE_TEXT_COLOR);

		//price text
		String priceText = rollover.getPrice();
		if ( priceText != null && !priceText.equals("")) {
			price.setText("Price: " + rollover.getPrice());
			price.setTextColor(rollover.getPriceColor());
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.GONE);
		}
		// desccription
		String rolloverDescription = rollover.getRolloverDescription();
		String footerDescription = rollover.getFooter();
		// Only null hides these views; an empty string still leaves them visible with no text.
		if (rolloverDescription != null) {
			description.setText(Html.fromHtml(rolloverDescription));
			description.setTextColor(rollover.getDescriptionColor());
			description.setVisibility(View.VISIBLE);
		} else {
			description.setVisibility(View.GONE);
		}
		//footer text
		if (footerDescription != null) {
			footer.setText(Html.fromHtml(footerDescription));
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.setVisibility(View.GONE);
		}
		//wishlist
		if (IWFlags.getFlag(rollover.getIssueId())) {
			addToWishlistText = rollover.getWishList();
			if (rollover.isAddedToWishlist()) {
				addToWishListButton.setText(removeFromWishlistText);
				heart.setVisibility(View.VISIBLE);
			} else {
				addToWishListButton.setText(addToWishlistText);
				heart.setVisibility(View.GONE);
			}
			if (checkWishlistPresence() == false) {
				invokeWishlist.setVisibility(View.GONE);
			} else {
				invokeWishlist.setVisibility(View.VISIBLE);
			}
		} else {
			heart.setVisibility(View.GONE);
			invokeWishlist.setVisibility(View.GONE);
			ViewGroup addToWishlistLayout = (ViewGroup) findViewById(R.id.wishlist_button_layout);
			addToWishlistLayout.setVisibility(View.GONE);
		}
		// view details text
		viewDetails.setText(rollover.getViewDetailsText());
		if (rollover.getSkuListSize() == 0) {
			additionalItemsButton.setVisibility(View.GONE);
		} else {
			additionalItemsButton.setVisibility(View.VISIBLE);
		}
		// Must run after all visibility changes above, because it styles only the button layouts
		// that are still visible.
		alignRolloverButtonLayoutBackground();
		if (this.isShowing() == false) {
			this.show();
			// The resize is posted so it runs after the first layout pass, when getWidth and
			// getHeight return measured sizes instead of zero.
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rollover_layout_root);
			mainLayout.post(new RolloverDialogResize());
		}
	}

	/**
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		// Clears RolloverAction's on-screen flag on every stop, including a dismiss from any
		// handler below.
		RolloverAction.setRolloverDialogOnScreen(false);
		super.onStop();

	}

	/**
	 * Collects visible RelativeLayout children that hold exactly two views and restyles the first
	 * view of each by its position. With one layout, it gets the single drawable. With three,
	 * index 0 gets the upper drawable, index 2 the lower drawable and index 1 the plain middle
	 * color. With two, the middle loop does nothing and only the upper and lower drawables are
	 * set.
	 */
	private void alignRolloverButtonLayoutBackground() {
		LinearLayout rolloverButtonLayout = (LinearLayout) findViewById(R.id.rollover_buttons_layout);
		int count = rolloverButtonLayout.getChildCount();
		RelativeLayout nextButtonLayout;
		View rolloverButtonLayoutChild;
		Vector<RelativeLayout> buttonLayouts = new Vector<RelativeLayout>();
		for (int i = 0; i < count; i++) {
			rolloverButtonLayoutChild = rolloverButtonLayout.getChildAt(i);
			if ((rolloverButtonLayoutChild instanceof RelativeLayout) == false)
				continue;
			nextButtonLayout = (RelativeLayout) rolloverButtonLayoutChild;
			if (nextButtonLayout.getVisibility() == View.GONE)
				continue;
			if (nextButtonLayout.getChildCount() == 2) {
				buttonLayouts.add(nextButtonLayout);
			}
		}
		count = buttonLayouts.size();
		if (count > 0) {
			for (int i = 1; i < (count - 1); i++) {
				nextButtonLayout = (RelativeLayout) buttonLayouts.elementAt(i);
				nextButtonLayout.getChildAt(0).setBackgroundColor(
						middleButtonsBackgroundColor);
			}
			RelativeLayout topButtonLayout = buttonLayouts.elementAt(0);
			if (count == 1) {
				topButtonLayout.getChildAt(0).setBackgroundResource(
						R.drawable.single_rollover_button);
			} else {
				RelativeLayout bottomButtonLayout = buttonLayouts
						.elementAt(count - 1);
				topButtonLayout.getChildAt(0).setBackgroundResource(
						R.drawable.upper_rollover_button);
				bottomButtonLayout.getChildAt(0).setBackgroundResource(
						R.drawable.lower_rollover_button);
			}
		}
	}

	/**
	 * Uses the same filter as alignRolloverButtonLayoutBackground and returns true only when the
	 * wishlist layout passes the filter and is the only layout that does. For example, if the
	 * wishlist and buy-now layouts are both visible, count2 is 2 and the result is false.
	 */
	private boolean isAddToWishListButtonSingleInLayout() {
		boolean ret = false;
		RelativeLayout wishListLayout = (RelativeLayout) findViewById(R.id.wishlist_button_layout);
		RelativeLayout nextButtonLayout;
		View rolloverButtonLayoutChild;
		LinearLayout rolloverButtonLayout = (LinearLayout) findViewById(R.id.rollover_buttons_layout);
		int count = rolloverButtonLayout.getChildCount(), count2 = 0;
		for (int i = 0; i < count; i++) {
			rolloverButtonLayoutChild = rolloverButtonLayout.getChildAt(i);
			if ((rolloverButtonLayoutChild instanceof RelativeLayout) == false)
				continue;
			nextButtonLayout = (RelativeLayout) rolloverButtonLayoutChild;

			if (nextButtonLayout.getVisibility() == View.GONE)
				continue;
			if (nextButtonLayout.getChildCount() == 2) {
				if (wishListLayout == nextButtonLayout) {
					ret = true;
				}
				count2++;
			}
		}
		if (ret == true && count2 == 1) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Hands the action to both carousels so that taps in them can reach it.
	 */
	public void setPatentAction(RolloverAction action) {
		carousel.setParentAction(action);
		bigImageCarousel.setParentAction(action);
	}

	/**
	 * Besides storing the link, it gives the link to the small image carousel and shows the
	 * additional-items panel only when the link has SKUs.
	 */
	public void setRolloverLink(RolloverLink link) {
		rollover = link;
		bigImageCarousel.setParentRollover(rollover);
		if (rollover.getSkuListSize() == 0) {
			additionalItemsPanel.setVisibility(View.GONE);
		} else {
			additionalItemsPanel.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Appends a slash only when the publication URL lacks one. Math.abs turns a negative issue id
	 * positive: rolloverId 42 and issueId -7 give
	 * "<publication>/html_helpers/product.php?rid=42&i=7&ver=flex&p=1".
	 */
	private String generateRolloverDetailsLink(int rolloverId, int issueId) {
		StringBuilder ret = new StringBuilder(mPublicationUrl);
		if (ret.charAt(ret.length() - 1) != '/')
			ret.append('/');
		ret.append("html_helpers/product.php?rid=");
		ret.append(rolloverId);
		ret.append("&i=");
		ret.append(Math.abs(issueId));
		ret.append("&ver=flex&p=1");
		return ret.toString();
	}

	/**
	 * Writes to the separate rollover database, outside any wishlist transaction, and sets
	 * roll_addedtowishlist to 1 or 0 on the row whose roll_id matches.
	 */
	private void updateWishListFlagInRolloverDB(int rolloverId,
			boolean isInWishList) {
		SQLiteDatabase db = mApp.getDatabaseHelper().getRolloverWritableDB();
		ContentValues cv = new ContentValues();
		cv.put("roll_addedtowishlist", (isInWishList ? 1 : 0));
		db.update("rollovers", cv, "roll_id=" + rolloverId, null);
	}
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RolloverDialog.this.dismiss();
		}

	};
	private View.OnClickListener footerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A null or blank footer URL falls back to the generated product page. The dialog is
			// dismissed before the WebAction starts, so it does not stay above the opened page.
			String url = rollover.getFooterUrl();
			if(url == null || url.trim().equals("")){
				url = generateRolloverDetailsLink(rollover.getRolloverId(), rollover.getIssueId());
			}
			if(url != null){
				dismiss();
				WebAction deckOpenAction = new WebAction(mContext,null);
				deckOpenAction.setUrl(url);
				deckOpenAction.setRightPageActionFlag(mOnRightPageActionFlag);
				deckOpenAction.action();
			}
		}
	};


	private View.OnClickListener additionalButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The SKU dialog receives this dialog so it can call changeImageDataForSku when a SKU
			// is picked.
			SkuDialog dialog = new SkuDialog(mContext, rollover, RolloverDialog.this);
			dialog.show();
		}
	};

	private View.OnClickListener findNearbyListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// This WishlistDialog is given the rollover's page and no delete callback. This dialog
			// is hidden rather than dismissed, so its state survives, and it reappears only on
			// cancel; other ways of closing the wishlist dialog do not show it again.
			wdlg = new WishlistDialog(mContext, rollover.getIssueId(),
					rollover.getPageId(), null);
							
			RolloverDialog.this.hide(); 
			wdlg.show(); 
			wdlg.setOnCancelListener(new OnCancelListener() { 
			   public void onCancel(DialogInterface dialog) { 
				   RolloverDialog.this.show(); 
			    } 
			});
		}
	};

	private View.OnClickListener wishlistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			buttonsLayout.bringToFront();
			
			// The current label decides the branch: a label equal to addToWishlistText means the
			// item is not yet stored.
			if (addToWishListButton.getText().equals(addToWishlistText)) {

				invokeWishlist.setVisibility(View.VISIBLE);
				heart.setVisibility(View.VISIBLE);
				if (isAddToWishListButtonSingleInLayout() == false) {
					addToWishListButton.setBackgroundResource(R.drawable.lower_rollover_button_dark);
				} else {
					addToWishListButton.setBackgroundResource(R.drawable.single_rollover_button_dark);
				}

				// Add path. The in-memory flag is set, then the wishlist row and the checkbox row
				// are inserted in one transaction on the main database. Insert failures such as
				// duplicates are printed and skipped, and the transaction is still committed.
				rollover.setAddedToWishlist(true);
				SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				ContentValues cv = new ContentValues();
				cv.clear();
				cv.put("wiid", rollover.getIssueId());
				cv.put("wpid", rollover.getPageId());
				cv.put("wrolloverid", rollover.getRolloverId());

				try {
					db.insertOrThrow("wishlist", null, cv);
				} catch (Exception e) {
					e.printStackTrace();
				}

				cv.clear();
				cv.put("w_checkbox_rid", rollover.getRolloverId());
				cv.put("w_checkbox_presence", "true");
				updateWishListFlagInRolloverDB(rollover.getRolloverId(), true);
				float result = 0;
				try {
					result = db.insertOrThrow("wishlist_checkbox", null, cv);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A failed insertOrThrow throws instead of returning -1, so result stays 0 and the
				// activity's wishlist is still made visible.
				if (result != -1 && mContext instanceof ManagedActivity) {
					((ManagedActivity) mContext).setWishListVisibility(true);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				addToWishListButton.setText(removeFromWishlistText);
			} else {
				// Remove path. Every wishlist row with this rollover id is deleted, whatever its
				// issue or page. The remaining rows are counted inside the same transaction, and
				// that count decides whether the activity hides its wishlist entry.
				heart.setVisibility(View.GONE);
				rollover.setAddedToWishlist(false);
				if (isAddToWishListButtonSingleInLayout() == false) {
					addToWishListButton.setBackgroundResource(R.drawable.lower_rollover_button);
				} else {
					addToWishListButton.setBackgroundResource(R.drawable.single_rollover_button);
				}
				final int rolloverId = rollover.getRolloverId();
				SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				db.delete("wishlist", "wrolloverid=" + rolloverId, null);
				SQLiteStatement statement;
				String sql = "SELECT COUNT(*) " + "FROM wishlist";
				statement = db.compileStatement(sql);
				final long count = statement.simpleQueryForLong();
				db.delete("wishlist_checkbox", "w_checkbox_rid=" + rolloverId,
						null);
				db.setTransactionSuccessful();
				db.endTransaction();
				// The rollover flag is cleared only after the main transaction has ended, so it is
				// kept out of that transaction.
				updateWishListFlagInRolloverDB(rolloverId, false);
				if (count == 0 && mContext instanceof ManagedActivity) {
					((ManagedActivity) mContext).setWishListVisibility(false);
				}
				if (checkWishlistPresence() == false) {
					invokeWishlist.setVisibility(View.GONE);
				}
				addToWishListButton.setText(addToWishlistText);
			}
		}
	};

	private View.OnClickListener viewDetailsListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			RegularLink link = new RegularLink(rollover.getIssueId(),
					rollover.getPageId());

			String endUrl = rollover.getUrl();
			// Absolute http(s) URLs pass unchanged. A relative URL that contains '-' loses its
			// first '-' and is prefixed with the publication URL without its trailing slash:
			// "-/catalog/item" becomes "<publication>/catalog/item". A relative URL without '-' is
			// passed as is.
			if (endUrl.startsWith("http://") == false && endUrl.startsWith("https://") == false) {
				if (endUrl.contains("-")) {
					int index = endUrl.indexOf('-');
					StringBuilder sb = new StringBuilder(endUrl);
					sb.deleteCharAt(index);
					endUrl = (mPublicationUrl.endsWith("/") ? mPublicationUrl.substring(0, mPublicationUrl.length()-1) : mPublicationUrl) + sb.toString();
				}				
			}

			link.setUrl(endUrl);
			Action action = link.getDefaultAction(mContext);
			// The dialog is dismissed before the link's default action runs, so the dialog does
			// not cover what that action opens.
			RolloverDialog.this.dismiss();
			action.action();

		}

	};

	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap toggles the email popup: if it is showing it is closed, otherwise a new one
			// is created.
			if (window != null && window.isShowing())
				window.dismiss();
			else {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = inflater.inflate(R.layout.rollover_popup, null,
						false);

				// A daemon Timer fires once after 3000 ms. Its task runs on the timer thread, so
				// the dismiss is posted to the UI thread through closeButton, and timer.cancel
				// then ends that thread.
				final Timer timer = new Timer(true);

				// the popup closes itself after three seconds
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						closeButton.post(new Runnable() {
							public void run() {
								window.dismiss();
							}
						});
						timer.cancel();
					}
				}, 3000);

				// The size is 160 by 40 pixels. The popup is not focusable, so the dialog keeps
				// input focus, and touching outside the popup can close it. It is anchored below
				// the email icon.
				window = new PopupWindow(layout, 160, 40, true);
				window.setFocusable(false);

				window.setOutsideTouchable(true);
				window.showAsDropDown(email);

				layout.findViewById(R.id.rollover_popup_email).setOnTouchListener(
						new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Opens a chooser for a mailto: SENDTO intent with no recipient.
								// Returning false leaves the touch unconsumed.
								final Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SENDTO);
								emailIntent.setType("text/html");
								String data = "mailto:";
								emailIntent.setData(Uri.parse(data));
								mContext.startActivity(Intent.createChooser(emailIntent,"Send email"));

								return false;
							}
						});
			}
		}
	};

	private View.OnClickListener imageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The dialog switches to the zoomed view only when the carousel allows zoom. It hands
			// the current rollover to the zoom carousel and swaps the text and image panels for
			// the big image panel. backListener reverses each of these visibility changes.
			if (bigImageCarousel.canZoom()) {
				superTitle.setVisibility(View.INVISIBLE);
				zoomCarousel.setParentRollover(rollover);
				textPanel.setVisibility((View.GONE));
				imagesPanel.setVisibility(View.GONE);
				big_image_panel.setVisibility(View.VISIBLE);
				back_button.setVisibility(View.VISIBLE);
			}
		}

	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			superTitle.setVisibility(View.VISIBLE);
			big_image_panel.setVisibility(View.GONE);
			textPanel.setVisibility((View.VISIBLE));
			imagesPanel.setVisibility(View.VISIBLE);
			back_button.setVisibility(View.GONE);
		}
	};

	private View.OnClickListener invokeWishlistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mContext must be a PageActivity here or the cast throws. In the callback, the
			// rollovers flag is cleared for any deleted id. The heart icon, the in-memory flag,
			// the button background and the label are reset, as in the remove path, only when the
			// deleted id is the one this dialog shows.
			WishlistDialog dlg = new WishlistDialog(
					(PageActivity) mContext, rollover.getIssueId(), 10, new OnWishlistItemDeletedListener() {

						@Override
						public void onWishlistItemDeleted(int rolloverID) {
							updateWishListFlagInRolloverDB(rolloverID, false);
							if(rolloverID == rollover.getRolloverId()){
								if (checkWishlistPresence() == false) {
									invokeWishlist.setVisibility(View.GONE);
								}
								heart.setVisibility(View.GONE);
								rollover.setAddedToWishlist(false);
								if (isAddToWishListButtonSingleInLayout() == false) {
									addToWishListButton.setBackgroundResource(R.drawable.lower_rollover_button);
								} else {
									addToWishListButton.setBackgroundResource(R.drawable.single_rollover_button);
								}

								if (checkWishlistPresence() == false && mContext instanceof ManagedActivity) 
									((ManagedActivity) mContext).setWishListVisibility(false);
								addToWishListButton.setText(addToWishlistText);
							}
						}
					});
			// After the wishlist dialog closes, an empty wishlist table hides both this dialog's
			// icon and the activity's wishlist entry.
			dlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (checkWishlistPresence() == false) {
						invokeWishlist.setVisibility(View.GONE);
						if (mContext instanceof ManagedActivity) {
							((ManagedActivity) mContext).setWishListVisibility(false);
						}
					}
				}
			});
			dlg.show();
		}
	};

	/**
	 * Called by SkuDialog; passes the chosen SKU position to the small image carousel.
	 */
	public void changeImageDataForSku(int position) {
		bigImageCarousel.changeImageDada(position);
	}

	/**
	 * Counts every row of the wishlist table, across all issues; the count() query always returns
	 * exactly one row, so reading column 0 after moveToFirst is valid.
	 */
	private boolean checkWishlistPresence() {
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("wishlist", new String[] { "count()" }, null,
				null, null, null, null);
		cr.moveToFirst();
		int count = cr.getInt(0);
		cr.close();
		return count > 0;
	}

	/**
	 * Keeps the dialog inside its parent window. For example, a parent 1000 px wide and a root
	 * 1200 px wide give a root of 900 px and an images panel of 450 px. A root taller than the
	 * parent is capped at the parent's height, and the layout params are applied only when
	 * something changed, so no extra layout pass is triggered otherwise.
	 */
	private class RolloverDialogResize implements Runnable{

		@Override
		public void run() {
			RolloverDialog thisObject = RolloverDialog.this;
			RelativeLayout mainLayout = (RelativeLayout) thisObject.findViewById(R.id.rollover_layout_root);
			RelativeLayout imagesLayout = (RelativeLayout) thisObject.findViewById(R.id.rollover_images_panel);
			int mainWidth = mainLayout.getWidth();
			int mainHeight = mainLayout.getHeight();
			boolean isLayoutParamsChanged = false;
			ViewParent parentView = mainLayout.getParent();
			ViewGroup.LayoutParams mainParams = (ViewGroup.LayoutParams) mainLayout.getLayoutParams();
			ViewGroup.LayoutParams imagesParams = (ViewGroup.LayoutParams) imagesLayout.getLayoutParams();
			if(parentView instanceof ViewGroup){
				ViewGroup parent = (ViewGroup) parentView;
				if(mainWidth > parent.getWidth()){
					mainParams.width = parent.getWidth()*9/10;
					imagesParams.width = mainParams.width / 2;
					isLayoutParamsChanged = true;
				}
				if(mainHeight > parent.getHeight()){
					mainParams.height = parent.getHeight();
					isLayoutParamsChanged = true;
				}
			}
			if(isLayoutParamsChanged){
				mainLayout.setLayoutParams(mainParams);
				imagesLayout.setLayoutParams(imagesParams);
			}

		}
	}


}
