/*
 * Grows or shrinks a view by fixed width and height deltas over a set duration, by repeatedly
 * replacing its layout params with RelativeLayout params. runAnimation hides the MediaDeck's
 * content and builds a ResizeRunnable, which records the start size and time and then runs its
 * first frame at once. Each frame turns the elapsed time into a fraction, reshapes it with the
 * interpolator if one is set, applies the size and reposts itself on the handler. Once the
 * duration has passed it applies the final size and shows the content again. The parent must be a
 * MediaDeck, and also a GalleryLandscapeDeck when pageGalleryDeckAnimation is true.
 */
package com.galtero.ui.mediadeck;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

public class ViewGroupResizeAnimation {

    protected ViewGroup.LayoutParams layoutParams;
    protected int duration;
    protected Handler handler;
    private View parent;
    private int guesstimatedWidth;
    private int guesstimatedHeight;
    private boolean pageGalleryDeckAnimation;
    private Interpolator interpolator;

    public ViewGroupResizeAnimation(View parent, int duration, int width, int height, boolean pageGalleryDeckAnimation) {
        this.parent = parent;
        this.layoutParams = parent.getLayoutParams();
        this.duration = duration;
        this.guesstimatedWidth = width;
        this.guesstimatedHeight = height;
        this.pageGalleryDeckAnimation = pageGalleryDeckAnimation;
        // The no-argument Handler binds to the looper of the constructing thread, so frames are
        // posted back to that thread.
        handler = new Handler();
    }

    public void runAnimation(boolean adding) {
        ((MediaDeck)parent).setContentVisibility(View.INVISIBLE);
        ResizeRunnable animatingRunnable = new ResizeRunnable(parent, adding);
        animatingRunnable.run();
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * The start size and time are taken when the runnable is built, so each runAnimation call
     * animates from the view's size at that moment.
     */
    protected class ResizeRunnable implements Runnable {

        private View parent;
        private int startWidth;
        private int startHeight;
        private long startTime;
        private boolean adding;
        private long refreshTime = 50;

        protected ResizeRunnable(View parent, boolean adding) {
            this.parent = parent;
            this.adding = adding;
            startTime = System.currentTimeMillis();
            startWidth = parent.getWidth();
            startHeight = parent.getHeight();
            // Replacing the params before the first frame applies the anchoring rules right away,
            // at the unchanged start size.
            setSize(startWidth, startHeight);
        }

        public void run() {
            long lapse = System.currentTimeMillis() - startTime;

            if (lapse >= duration) {
                // The final size comes straight from the deltas, so truncation in earlier frames
                // does not carry over: start 300 plus 200 gives 500 when adding, or 100 when
                // removing.
                int finishWidth = adding ? (startWidth + guesstimatedWidth) : (startWidth - guesstimatedWidth);
                int finishHeight = adding ? (startHeight + guesstimatedHeight) : (startHeight - guesstimatedHeight);
                setSize(finishWidth, finishHeight);
                ((MediaDeck)parent).setContentVisibility(View.VISIBLE);
            } else {
                // The fraction is below 1 here, for example lapse 250 of duration 1000 gives 0.25,
                // so adding a 200 delta to 300 gives 350.
                float timelinePoint = (float)lapse/duration;
                if (interpolator != null)
                    timelinePoint = interpolator.getInterpolation(timelinePoint);
                int nowWidth = adding ? (startWidth + ((int)(guesstimatedWidth * timelinePoint))) : (startWidth - ((int)(guesstimatedWidth * timelinePoint)));
                int nowHeight = adding ? (startHeight + ((int)(guesstimatedHeight * timelinePoint))) : (startHeight - ((int)(guesstimatedHeight * timelinePoint)));
                setSize(nowWidth, nowHeight);
                // Progress follows the wall clock, not a frame count, so late posts only skip
                // intermediate sizes.
                handler.postDelayed(this, refreshTime);
            }
        }

        private void setSize(int width, int height) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            // Without gallery mode the view is pinned bottom-right, so size changes move its top
            // and left edges. In gallery mode it is pinned to the side the deck appears from, and
            // passing 0 clears the rule for the opposite side.
            if (!pageGalleryDeckAnimation) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else
            {
                GalleryLandscapeDeck glp = (GalleryLandscapeDeck)parent;
                if (glp.isDeckAppearsFromLeftSide()) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                }
                else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            parent.setLayoutParams(lp);
        }

    }

}
