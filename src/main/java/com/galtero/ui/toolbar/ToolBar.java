/*
 * LinearLayout that builds ToolButton children and holds the process-wide ToolBarState shared by
 * every toolbar.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToolBar extends LinearLayout {

    protected ToolBarState state;
    
    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolBar(Context context) {
        super(context);
        init();
    }

    protected void init() {
        state = ToolBarState.getInstance();
    }


    public ToolButton addButton(String text, int enableImage, int disableImage) {
        ToolButton btn = new ToolButton(getContext(), this);
        btn.setEnableImage(enableImage);
        btn.setDisableImage(disableImage);
        btn.setText(text);
        addView(btn);
        return btn;
    }

    /**
     * Only ToolButton children already added get the background, so buttons added later need their
     * own call.
     */
    public void setDownBackground(int res) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof ToolButton)
                ((ToolButton)getChildAt(i)).setDownBackground(res);
    }

    public ToolBarState getState() {
        return state;
    }


}
