/*
 * Receives scroll start and finish callbacks, plus its IScrollStartFinishTracker parent.
 */
package com.galtero.ui;

public interface IScrollListener {
    public void onScrollStarted();
    public void onScrollFinished();
    public void setScrollableParent(IScrollStartFinishTracker parent);
}
