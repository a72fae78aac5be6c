/*
 * Declares two callbacks for leaving and re-entering the visible area.
 */
package com.galtero.ui;

public interface IOnInvisibilityListener {
	public void onGoingInvisibleArea();
	public void onGoingVisibleArea();

}
