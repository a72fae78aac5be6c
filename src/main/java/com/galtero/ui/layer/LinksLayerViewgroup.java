/*
 * Overlays interactive link regions on a page, with child 0 an IconLayout holding one ImageView
 * per link icon and each later child a view built for one LinkActivator and tagged with its
 * LinkviewData. Layout maps each link rectangle from bounds space to screen pixels through the
 * inherited scaler, which is built lazily on the first layout after setBounds supplies a non-empty
 * rectangle. While visible is false, every draw schedules restartAnimations, whose background
 * thread posts show/fade or single-video animations and video auto-start to the main thread and
 * waits until they end. hit maps touches back to link space and asks each activator in turn.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtero.InterstitialActivity;
import com.galtero.PageActivity;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.mediadeck.VideoSurfaceView;
import com.jalrevo.theactuary.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class LinksLayerViewgroup extends LayerView {

	private static final String LOG_TAG = LinksLayerViewgroup.class.getSimpleName();
	
	/**
	 * Link-space rectangle from setBounds; until it is set and non-empty, onLayout places no
	 * children.
	 */
	protected Rect bounds;
	protected List<LinkActivator> links;
	protected boolean visible;
	private boolean initialized = false;

	/**
	 * View.setRight(int) found by reflection in init; when found, onLayout calls it on the icon
	 * layout instead of remeasuring it.
	 */
	private Method mSetRightMethod;
	private boolean mIsIconLayoutHasRightMethod = false;

	/**
	 * Size of the last layout pass, recorded even when bounds are missing and layout returns
	 * early.
	 */
	private int usefulHeight;
	private int usefulWidth;
	/**
	 * Passed to each HtmlOverlayView that addLink creates, so it must be set before the links are
	 * added.
	 */
	private boolean isLeft;
	
	public LinksLayerViewgroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LinksLayerViewgroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LinksLayerViewgroup(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Places the icon layout over the whole area, then places each tagged child at its link
	 * rectangle, converted to screen pixels and shifted by the activator's horizontal offset in
	 * link units.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int cnt = getChildCount();
		usefulHeight = bottom - top;
		usefulWidth = right - left;
		if ((bounds == null) || bounds.isEmpty()) {
			return;
		}
		// A scaler with a zero intrinsic size is treated as unset and rebuilt to map the current
		// bounds onto the current layout size.
		if ((scaler == null) 
				|| (scaler.getiWidth() == 0) 
				|| (scaler.getiHeight() == 0)) {
			scaler = new Scaler(usefulWidth, usefulHeight);
			scaler.init(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
		IconLayout iconLayout = (IconLayout)getChildAt(0);
		if (mIsIconLayoutHasRightMethod) {
			// Reflection failures are ignored and the icon layout is still laid out below.
			try {
				mSetRightMethod.invoke(iconLayout, 0);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} else {
			iconLayout.requestLayout();
			iconLayout.measure(MeasureSpec.makeMeasureSpec(usefulWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(usefulHeight, MeasureSpec.EXACTLY));
		}
		iconLayout.layout(left, top, right, bottom);
		// Starts at 1 because child 0 is the icon layout; untagged children are left where they
		// are.
		for (int i = 1; i < cnt; i++) {
			View child = getChildAt(i);
			Object tag = child.getTag();
			if (tag == null) {
				continue;
			}
			LinkviewData data = (LinkviewData) tag;
			Link link = data.getLinkActivator().getLink();
			int offsetX = data.getLinkActivator().getOffset();
			float linkX1 = link.getX1();
			float linkY1 = link.getY1();
			// Type 2 links are handled like videos elsewhere here: their origin is floored before
			// scaling and the box is grown on every side.
			if (link.getType() != 2) {
				int childLeft = scaler.getScreenX(linkX1 + offsetX) + left;
				int childTop = scaler.getScreenY(link.getY1()) + top;
				int screenWidth = scaler.getScreenWidth(linkX1, link.getX2());
				int screenHeight = scaler.getScreenHeight(linkY1, link.getY2());
				int childRight = childLeft + screenWidth;
				int childBottom = childTop + screenHeight;
				child.layout(childLeft, childTop, childRight, childBottom);

			} else {
				float childWidth = link.getX2() - link.getX1();
				float childHeight = link.getY2() - link.getY1();
				int widthIncrease;
				int heightIncrease;
				// Small links grow by a tenth of their link-space size on each side, for example
				// 200 by 50 gives 20 and 5, so the slot becomes 40 pixels wider and 10 taller than
				// scaled; links taller than 60 grow by a fixed 3 pixels per side.
				if (childHeight <= 60) {
					widthIncrease = (int) (childWidth * 0.1f);
					heightIncrease = (int) (childHeight * 0.1f);
				} else {
					widthIncrease = 3;
					heightIncrease = 3;
				}
				// Only the origin is floored; width and height are scaled from the unfloored
				// coordinates.
				int childLeft = scaler.getScreenX(FloatMath.floor(linkX1) + offsetX) + left;
				int childTop = scaler.getScreenY(FloatMath.floor(link.getY1())) + top;
				int screenWidth = scaler.getScreenWidth(linkX1, link.getX2());
				int screenHeight = scaler.getScreenHeight(linkY1, link.getY2());
				int childRight = childLeft + screenWidth;
				int childBottom = childTop + screenHeight;
				childLeft -= widthIncrease;
				childRight += widthIncrease;
				childTop -= heightIncrease;
				childBottom += heightIncrease;
				child.layout(
						childLeft,
						childTop,
						childRight,
						childBottom);
			}
		}
	}

	/**
	 * Runs from every constructor, so child 0 is always the icon layout that onLayout and addLink
	 * cast to.
	 */
	private void init(Context ctx) {
		IconLayout icl = new IconLayout(ctx);
		this.addView(icl);
		initialized = true;
		visible = false;
		links = null;
		bounds = null;
		try {
			// getDeclaredMethod throws rather than returning null when the method is absent, so
			// the flag is set only when the lookup succeeds.
			mSetRightMethod = View.class.getDeclaredMethod("setRight", new Class[] { int.class });
			if (mSetRightMethod != null) {
				mIsIconLayoutHasRightMethod = true;
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	}
	
	/**
	 * The rectangle starts at the origin, so link coordinates are measured from the top left of a
	 * width by height space.
	 */
	public void setBounds(int width, int height) {
		bounds = new Rect(0, 0, width, height);
	}
	
	public Rect getBounds() {
		return bounds;
	}
	
	/**
	 * Adds the activator to links at most once, but always adds a new child view for it, so hit's
	 * lookup of child i + 1 only matches when each activator is added once.
	 */
	public void addLink(LinkActivator link) {
		Link parentLink = link.getLink();
		Context context = getContext();

		if (links == null) {
			links = new ArrayList<LinkActivator>();
		}
		
		if (!links.contains(link)) {
			links.add(link);
		}
		View child = null;

		// HTML overlays need a PageActivity; videos and slideshows need a PageActivity or
		// InterstitialActivity and must not be popups; anything else, types 19 and 7 outside a
		// PageActivity included, falls back to a plain LinkView.
		if (((parentLink.getType() == 19)
				|| (parentLink.getType() == 7))
				&& (context instanceof PageActivity)) {
			child = new HtmlOverlayView(context, parentLink, isLeft);
		} else if ((parentLink.getType() == 2)
				&& (!parentLink.isPopup())
				&& ((context instanceof PageActivity)
				|| (context instanceof InterstitialActivity))) {
			VideoSurfaceView vvap = new VideoSurfaceView(context, parentLink, this);
			child = vvap;
		} else if ((parentLink.getType() == 17)
				&& (!parentLink.isPopup())
				&& ((context instanceof PageActivity)
				|| (context instanceof InterstitialActivity))) {
			SlideshowView ssv = new SlideshowView(context, (CarouselLink) parentLink, false, this);
			child = ssv;
		} else {
			LinkView lv = new LinkView(context);
			child = lv;
		}
		// New link data starts with its background shown but not visible; the animation thread
		// makes it visible later.
		LinkviewData data = new LinkviewData(link);
		data.setBackgroundShow(true);
		data.setVisible(false);
		child.setTag(data);
		this.addView(child);
		Bitmap iconBmp = data.getIcon();
		RelativeLayout iconLayout = (RelativeLayout)this.getChildAt(0);
		// An icon view is added only when the link has a bitmap, and gets its image in
		// IconLayout.onLayout, which sizes the icon to the link slot.
		if (iconBmp != null) {
			ImageView iconImgView = new ImageView(context);
			iconImgView.setTag(data);
			iconLayout.addView(iconImgView);
		}
	}
	
	public void setLeft(boolean left) {
		isLeft = left;
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	private enum LinkAnimationType {
		ANIM_SHOWFADE,
		ANIM_SINGLEVIDEO
	}

	private Thread mAnimationSetupThread;

	/**
	 * Does nothing while a setup thread is still alive, so the repeated calls scheduled from
	 * dispatchDraw start at most one thread at a time.
	 */
	public void restartAnimations() {
		if ((mAnimationSetupThread == null) 
				|| (mAnimationSetupThread.isAlive() == false)) {
			mAnimationSetupThread = new SetupAnimationThread();
			mAnimationSetupThread.start();
		}
	}

	/**
	 * Interrupting cancels the thread's running animations and its pending posts before it is
	 * dropped.
	 */
	public void resetAnimations() {
		if ((mAnimationSetupThread != null)
				&& (mAnimationSetupThread.isAlive())) {
			mAnimationSetupThread.interrupt();
		}
		mAnimationSetupThread = null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		resetAnimations();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Each draw while visible is false posts a restart after 100 ms; VisibleSetupRunnable later
	 * sets visible and stops these posts.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (visible == false) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					restartAnimations();
				}
			};
			this.postDelayed(r, 100);
		}
	}		
	
	/**
	 * Asks each activator in list order with touch coordinates mapped to link space; a match
	 * counts only when executeActions is true, so with false this always returns false.
	 */
	public boolean hit(int x, int y, boolean executeActions) {
		if (links != null) {
			boolean result = false;
			for (int i = 0; i < links.size(); i++) {
				LinkActivator linkActivator = links.get(i);
				result = linkActivator.hit(scaler.getRealX(x),
						scaler.getRealY(y), executeActions);
				if (result && executeActions) {
					result = true;
				} else {
					result = false;
				}
				if (result) {
					int linkType = linkActivator.getLink().getType();
					// Type 7 hits stop the loop but report no hit.
					if (linkType == 7) {
						return false;
					}
					// Type 19 hits do not return here, so the loop continues and only reports true
					// if they are the last link checked.
					if (linkType != 19) {
						View rawChildView;
						switch (linkType) {
						// Child i + 1 is the view made for links entry i, because child 0 is the
						// icon layout.
						case 17:
							rawChildView = getChildAt(i + 1);
							if (rawChildView instanceof SlideshowView) {
								SlideshowView sview = (SlideshowView) rawChildView;
								// Touch position relative to the slideshow's top left, divided by
								// the scale, e.g. x 300 with left 100 and scale 2 gives 100.
								float sviewX = (float) (x - sview.getLeft())
										/ scaler.getScale();
								float sviewY = (float) (y - sview.getTop())
										/ scaler.getScale();
								sview.emulateHit(sviewX, sviewY);
							}
							break;
						case 2:
							rawChildView = getChildAt(i + 1);
							if (rawChildView instanceof VideoSurfaceView) {
								VideoSurfaceView childView = (VideoSurfaceView) rawChildView;
								childView.processHitOnVideo();
							}
							break;
						}
						return true;
					}
				}
			}
			return result;
		}
		return false;
	}
	
	/**
	 * Posts the per-link setup runnables to the main thread with itself as token, then blocks on a
	 * latch until removeActiveAnimation empties the table of running animations or the thread is
	 * interrupted.
	 */
	private class SetupAnimationThread extends Thread {
		
		private CountDownLatch mAnimationsLatch;
		private Handler uiHandler;
		private Hashtable<Animation, Object> mActiveAnimations;
		
		public SetupAnimationThread() {
			super("SetupAnimationThread");
			mActiveAnimations = new Hashtable<Animation, Object>();
			mAnimationsLatch = new CountDownLatch(1);
			uiHandler = new Handler(Looper.getMainLooper());
		}
		
		/**
		 * Called from animation listeners on the main thread; Hashtable's synchronized methods
		 * keep it consistent with this thread's use.
		 */
		public void removeActiveAnimation(Animation animation) {
			mActiveAnimations.remove(animation);
			if (mActiveAnimations.size() == 0) {
				mAnimationsLatch.countDown();
			}
		}

		public void run() {
			int childCount = getChildCount();
			long sysTime = SystemClock.uptimeMillis();
			// Marks the layer visible about 10 ms later, which stops dispatchDraw from scheduling
			// further restarts.
			uiHandler.postAtTime(
					new VisibleSetupRunnable(childCount), this, sysTime + 10);
			View v = getChildAt(1);
			// A single child after the icon layout that is a video is only auto-started if set to,
			// and the thread finishes without waiting because no animation is registered.
			if ((childCount == 2)
					&& (v instanceof VideoSurfaceView)) {
				LinkviewData data = (LinkviewData)v.getTag();
				if (data != null) {
					LinkActivator videoActivator = data.getLinkActivator();
					if (videoActivator != null) {
						Link videoLinkRaw = videoActivator.getLink();
						if (videoLinkRaw != null) {
							VideoMP4Link videoLink = (VideoMP4Link)videoLinkRaw;
							if (videoLink.isAutoPlay()
									&& (videoLink.isPopup() == false)) {
								uiHandler.postDelayed(new AutoStartVideoEvent((VideoSurfaceView)v), 10);
							}
						}
					}
				}
				mActiveAnimations.clear();
				mAnimationSetupThread = null;
				return;
			}
			for (int i = 1; i < childCount; i++) {
				v = getChildAt(i);
				Link link = ((LinkviewData) v.getTag()).getLinkActivator().getLink();
				boolean isHtmlOverlay = v instanceof HtmlOverlayView;
				boolean isVideoSurface = false;
				boolean isSlideshow = false;
				if (!isHtmlOverlay) {
					isVideoSurface = v instanceof VideoSurfaceView;
					if (!isVideoSurface) {
						isSlideshow = v instanceof SlideshowView;
					}
				}
				// HTML overlays use the single-video animation, plain link views use show then
				// fade, videos only auto-start and slideshows get nothing.
				if (isHtmlOverlay) {
					uiHandler.postAtTime(new SetupLinkAnimation(v, LinkAnimationType.ANIM_SINGLEVIDEO), this, sysTime + 10);

				} else if (!isVideoSurface && !isSlideshow) {
					uiHandler.postAtTime(new SetupLinkAnimation(v, LinkAnimationType.ANIM_SHOWFADE), this, sysTime + 10);

				} else if (isVideoSurface) {
					VideoMP4Link videoLink = (VideoMP4Link)link;
					if (videoLink.isAutoPlay()
							&& (videoLink.isPopup() == false)) {
						// Posted without this thread as token, so interrupt does not remove it.
						uiHandler.postDelayed(new AutoStartVideoEvent((VideoSurfaceView)v), 10);
					}
				}
			}
			
			try {
				// Interruption ends the wait early; cleanup below runs either way.
				mAnimationsLatch.await();
			} catch (InterruptedException e) {
			}
			
			mActiveAnimations.clear();
			mAnimationSetupThread = null;
		}

		/**
		 * Cancels the animations still tracked, clears them, and removes every pending runnable
		 * posted with this thread as token before waking the latch wait.
		 */
		@Override
		public void interrupt() {
			Set<Animation> anims = mActiveAnimations.keySet();
			Object[] animsArr = anims.toArray();
			for (int i = 0; i < animsArr.length; i++) {
				Animation anim = (Animation) animsArr[i];
				anim.cancel();
			}
			mActiveAnimations.clear();
			uiHandler.removeCallbacksAndMessages(this);
			super.interrupt();
		}

		/**
		 * Runs on the main thread: makes one link view visible and starts its animation chain,
		 * registering each animation so the setup thread waits for it.
		 */
		private class SetupLinkAnimation implements Runnable {
			
			private View mView;
			private LinkviewData mLinkViewData;
			private Animation mShow;
			private Animation mFade;
			private Animation mSingleVideo;
			private LinkAnimationType mAnimType;
			
			public SetupLinkAnimation(View v, LinkAnimationType animType) {
				mView = v; 
				mAnimType = animType;
				Object tag = v.getTag();
				if (tag != null) {
					mLinkViewData = (LinkviewData)tag;
				}
				if (animType == LinkAnimationType.ANIM_SHOWFADE) {
					mShow = AnimationUtils.loadAnimation(getContext(), R.anim.show);
					mFade = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
					Animation.AnimationListener showListener 
							= new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							Runnable r = new Runnable() {
								@Override
								public void run() { 
									mView.startAnimation(mFade);
								}
							};
							postDelayed(r, 100);
							removeActiveAnimation(mShow);
							removeActiveAnimation(mFade);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
						
					};
					mShow.setAnimationListener(showListener);
					Animation.AnimationListener fadeListener 
							= new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							Object tag = mView.getTag();
							if (tag != null) {
								LinkviewData data = (LinkviewData)tag;
								data.setBackgroundShow(false);
								if (data.getIcon() == null) {
									data.setVisible(false);
									mView.setVisibility(View.INVISIBLE);
								}
								else {
									mView.postInvalidate();
								}
							}
							postInvalidate();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					};
					mFade.setAnimationListener(fadeListener);
				} else if (animType == LinkAnimationType.ANIM_SINGLEVIDEO) {
					mSingleVideo = AnimationUtils.loadAnimation(getContext(), R.anim.single_video_anim);
					mSingleVideo.setAnimationListener(new SingleVideoAnimationListener(mView));			
				}
			}

			@Override
			public void run() {
				mView.setVisibility(View.VISIBLE);
				Object tag = mView.getTag();
				if (tag != null) {
					LinkviewData data = (LinkviewData)tag;
					data.setBackgroundShow(true);
					if (data.getIcon() != null) {
						data.setVisible(true);
					}
				}
				if (mAnimType == LinkAnimationType.ANIM_SHOWFADE) {
					// Animations are registered before starting so the table is non-empty when the
					// first end callback removes one.
					mActiveAnimations.put(mShow, new Object());
					mActiveAnimations.put(mFade, new Object());
					mView.startAnimation(mShow);
				} else if (mAnimType == LinkAnimationType.ANIM_SINGLEVIDEO) {
					mActiveAnimations.put(mSingleVideo, new Object());
					mView.startAnimation(mSingleVideo);
				}
				mView.setVisibility(View.VISIBLE);
				if (mLinkViewData != null) {
					mLinkViewData.setVisible(true);
				}
			}

		}
		
		/**
		 * Makes an auto-play video surface visible and redraws it; playback itself is left to the
		 * view.
		 */
		private class AutoStartVideoEvent implements Runnable {

			private VideoSurfaceView mVideoSurfaceView;

			public AutoStartVideoEvent(VideoSurfaceView v) {
				mVideoSurfaceView = v;
			}

			@Override
			public void run() {
				mVideoSurfaceView.setVisibility(View.VISIBLE);
				mVideoSurfaceView.postInvalidate();
			}
			
		}

		private class VisibleSetupRunnable implements Runnable {
			
			/**
			 * Child count read when the thread started, icon layout included.
			 */
			private int mLinkCount;
			
			public VisibleSetupRunnable(int nLinks) {
				mLinkCount = nLinks;
			}
			
			@Override
			public void run() {
				// Inside an InterstitialActivity the layer becomes visible only with a non-zero
				// count; elsewhere it always does.
				if (getContext() instanceof InterstitialActivity) {
					if (mLinkCount != 0) {
						visible = true;
					}
				} else {
					visible = true;
				}
			}}

		private class SingleVideoAnimationListener implements Animation.AnimationListener {

			private View view;
			
			public SingleVideoAnimationListener(View view) {
				this.view = view;
			}
			
			/**
			 * Frees this animation's latch entry first, then hides the view unless it has an icon
			 * or is a type 19 link.
			 */
			@Override
			public void onAnimationEnd(Animation animation) {
				removeActiveAnimation(animation);
				Link link = null;
				Object tag = view.getTag();
				if (tag != null) {
					LinkviewData data = (LinkviewData) tag;
					LinkActivator la = data.getLinkActivator();
					if (la != null) {
						link = la.getLink();
					}
					data.setBackgroundShow(false);
					if ((data.getIcon() == null) && (link.getType() != 19)) {
						data.setVisible(false);
						view.setVisibility(View.INVISIBLE);
					}
					else {
						view.postInvalidate();
					}
				}
				// Raises this whole layer, not the single view, and redraws it along with the icon
				// layout.
				bringToFront();
				postInvalidate();
				getChildAt(0).postInvalidate();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		}
		
	}	
	
	/**
	 * Holds an ImageView with the icon of each link.
	 */
	private class IconLayout extends RelativeLayout {

		/**
		 * Created only by init as child 0; its children are the icon ImageViews that addLink adds.
		 */
		public IconLayout(Context context) {
			super(context);
		}

		/**
		 * Uses the same link-to-screen mapping as the outer onLayout, so each icon covers the same
		 * slot as its link view, and sets margins to match before laying the child out.
		 */
		@Override
		public void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			int cnt = getChildCount();
			Rect szRect = new Rect();
			for (int i = 0; i < cnt; i++) {
				ImageView child = (ImageView) getChildAt(i);
				Object tag = child.getTag();
				if (tag == null) {
					continue;
				}
				LinkviewData data = (LinkviewData) tag;
				Link link = data.getLinkActivator().getLink();
				int offsetX = data.getLinkActivator().getOffset();
				Bitmap icon = data.getIcon();
				float linkX1 = link.getX1();
				float linkY1 = link.getY1();
				if (link.getType() != 2) {
					int childLeft = scaler.getScreenX(linkX1 + offsetX) + left;
					int childTop = scaler.getScreenY(link.getY1()) + top;
					int screenWidth = scaler.getScreenWidth(linkX1, link.getX2());
					int screenHeight = scaler.getScreenHeight(linkY1, link.getY2());
					int childRight = childLeft + screenWidth;
					int childBottom = childTop + screenHeight;
					RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					childParams.leftMargin = childLeft;
					childParams.topMargin = childTop;
					childParams.rightMargin = right - childRight;
					childParams.bottomMargin = bottom - childBottom;
					child.setLayoutParams(childParams);
					szRect.set(0, 0, childRight - childLeft, childBottom - childTop);
					// The icon bitmap is resized to the slot on every layout pass.
					icon = LinkView.resize(icon, szRect);
					child.setImageBitmap(icon);
					child.layout(
							childLeft,
							childTop,
							childRight,
							childBottom);
				} else {
					float childWidth = link.getX2() - link.getX1();
					float childHeight = link.getY2() - link.getY1();
					int widthIncrease;
					int heightIncrease;
					if (childHeight <= 60) {
						widthIncrease = (int)(childWidth * 0.1f);
						heightIncrease = (int)(childHeight * 0.1f);
					} else {
						widthIncrease = 3; 
						heightIncrease = 3;
					}
					int childLeft = scaler.getScreenX(FloatMath.floor(linkX1) + offsetX) + left;
					int childTop = scaler.getScreenY(FloatMath.floor(link.getY1())) + top;
					int screenWidth = scaler.getScreenWidth(linkX1, link.getX2());
					int screenHeight = scaler.getScreenHeight(linkY1, link.getY2());
					int childRight = childLeft + screenWidth;
					int childBottom = childTop + screenHeight;
					childLeft -= widthIncrease;
					childRight += widthIncrease;
					childTop -= heightIncrease;
					childBottom += heightIncrease;
					RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					childParams.leftMargin = childLeft;
					childParams.topMargin = childTop;
					childParams.rightMargin = right - childRight;
					childParams.bottomMargin = bottom - childBottom;
					child.setLayoutParams(childParams);
					szRect.set(0, 0, childRight - childLeft, childBottom - childTop);
					VideoMP4Link videoLink = (VideoMP4Link)link;
					// Popup videos get a plain resized icon; other videos get an icon built by
					// VideoMP4Link for the slot size and current scale.
					if (videoLink.isPopup()) {
						icon = LinkView.resize(icon, szRect);
					} else {
						icon = VideoMP4Link.createVideoLinkIcon(icon, scaler.getScale(), childRight - childLeft, childBottom - childTop);
					}
					child.setImageBitmap(icon);

					child.layout(
							childLeft, 
							childTop,
							childRight,
							childBottom);
				}
			}
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
		}
		
	}	
	
}
