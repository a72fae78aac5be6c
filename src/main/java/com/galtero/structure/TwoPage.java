/*
 * Holds a left and a right Page as a mutable pair, with each side readable and replaceable on its
 * own.
 */
package com.galtero.structure;

/**
 * The two pages set for spread.<br/>
 *
 */
public class TwoPage {
    /**
     * Left page.<br/>
     *
     */
    private Page pageLeft;
	/**
     * Right page.<br/>
     *
     */
    private Page pageRight; 
    
	/**
	 * Keeps both references exactly as given, including null, with no checks.
	 */
	public TwoPage(Page left, Page right) {
		pageLeft = left;
		pageRight = right;
	}
	
    public Page getPageLeft() {
        return pageLeft;
    }

    public Page getPageRight() {
        return pageRight;
    }
    
    public void setPageLeft(Page p) {
        pageLeft = p;
    }

    public void setPageRight(Page p) {
        pageRight = p;
    }
}
