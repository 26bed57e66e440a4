/*
 * Lets a GridView measure at its full content height instead of the height its parent offers,
 * switched on by setExpanded. It is off by default, so until then it measures like a plain
 * GridView.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView. When expanded it measures itself tall enough to show all
 * its rows, so the outer ScrollView does the scrolling.
 */
public class ExpandableHeightGridView extends GridView {
	private boolean mExpanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
		// requestLayout is needed because the new mode only takes effect at the next measure pass.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mExpanded) {
			// The largest AT_MOST height lets GridView measure every row instead of a window of
			// them.
			int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
