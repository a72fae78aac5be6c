/*
 * Declares adding and removing IScrollListeners, and asking whether scrolling is in progress.
 */
package com.galtero.ui;

public interface IScrollStartFinishTracker {
    public void addScrollListener(IScrollListener listener);
    public void removeScrollListener(IScrollListener listener);
    public boolean inScrolling();
}
