/*
 * Keeps a window of adapter views as contiguous children, described by two numbers: the adapter
 * position of the first child and its left offset. Drags from the GestureDetector and fling steps
 * from the Scroller, read in computeScroll, all go through scrollItems. scrollItems shifts the
 * offset and calls fillItems, which drops, adds and places children. onLayout also calls
 * fillItems, after first rebuilding from scratch when the data, adapter or selection has changed.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * AdapterView that lays its items out in one row and scrolls them sideways (drag and fling). Only
 * the items on screen exist as children; views scrolled away are recycled per view type. A tap on
 * an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/** Adapter position of the first child. */
	private int mFirstPosition = 0;
	/** Left edge of the first child, 0 or less while scrolled. */
	private int mFirstLeft = 0;
	/**
	 * Set by the adapter observer, setAdapter and setSelection. The next onLayout then throws away
	 * all children and recycled views and builds the row afresh.
	 */
	private boolean mDataChanged = false;
	/**
	 * Recycle bins indexed by getItemViewType. They grow on demand in recycle and are cleared on
	 * data changes, because old views may not fit the new items.
	 */
	private final List<List<View>> mRecycled = new ArrayList<List<View>>();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	/**
	 * Scroller x at the previous computeScroll, so each frame scrolls only by the change since
	 * then. It is reset to 0 when a fling starts, since every fling starts at x 0.
	 */
	private int mLastFlingX;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching stops a running fling. Returning true marks the down event handled, so
				// this view keeps getting the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getParent() != null) {
					// Once a drag begins, this keeps a scrolling parent from taking the gesture
					// away.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the last position minus the current one, so it is positive when the
				// finger moves left, which moves items left as scrollItems expects.
				scrollItems(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				// Velocity is negated so a leftward fling (negative velocityX) gives growing x,
				// which scrollItems reads as moving items left. The bounds are unlimited;
				// scrollItems stops the fling at a row end.
				mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						// Child index i holds adapter position mFirstPosition + i because the
						// children stay contiguous and in order.
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mFirstPosition = 0;
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	/** Items have no selected state here. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position is the first one shown. */
	@Override
	public void setSelection(int position) {
		mFirstPosition = Math.max(0, position);
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event even when a child consumed it, so a drag that starts on an
		// item still scrolls the row.
		return mGestureDetector.onTouchEvent(ev) || handled;
	}

	@Override
	public void computeScroll() {
		// Runs while drawing. Each step scrolls by the change since the last frame, and
		// postInvalidate asks for another frame until the fling ends or is forced to finish.
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			scrollItems(x - mLastFlingX);
			mLastFlingX = x;
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the row is as high as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// Builds an unattached view of item 0 only to read its height. With no items, the
			// height from super stays.
			View child = mAdapter.getView(0, null, this);
			measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			mRecycled.clear();
			// If the data shrank below the saved position, scrolling starts over from the first
			// item.
			if (mFirstPosition >= mAdapter.getCount()) {
				mFirstPosition = 0;
				mFirstLeft = 0;
			}
		} else if (changed) {
			// New size: the children are added and measured again.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				recycle(i, mFirstPosition + i);
			}
		}
		fillItems();
		invalidate();
	}

	/**
	 * Moves the items left by dx pixels (right when negative), within the ends of the row.
	 */
	private void scrollItems(int dx) {
		if (mAdapter == null || dx == 0) {
			return;
		}
		int oldPosition = mFirstPosition;
		int oldLeft = mFirstLeft;
		// A negative dx raises mFirstLeft above 0; fillItems then adds items on the left or clamps
		// at position 0.
		mFirstLeft -= dx;
		fillItems();
		// Stop a fling that has hit an end of the row.
		if (mFirstPosition == oldPosition && mFirstLeft == oldLeft) {
			mScroller.forceFinished(true);
		}
		invalidate();
	}

	/**
	 * Drops the children that left the screen, adds the ones that came in, keeps the row within
	 * its ends and lays the children out.
	 */
	private void fillItems() {
		int width = getWidth();
		int count = mAdapter.getCount();

		// Example: with mFirstLeft -120 and a first child 100 wide, that child is recycled,
		// mFirstPosition rises by one and mFirstLeft becomes -20.
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			recycle(0, mFirstPosition);
			mFirstPosition++;
		}
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		// Drops trailing children whose left edge (right minus their width) is at or beyond the
		// view width.
		while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			int last = getChildCount() - 1;
			right -= getChildAt(last).getMeasuredWidth();
			recycle(last, mFirstPosition + last);
		}

		// To cover a gap at the left, earlier items are inserted at index 0; each one moves
		// mFirstLeft left by its width.
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = addItem(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
		}
		// With nothing before item 0, the row snaps to the left edge and its right end moves left
		// by the same amount.
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			right -= mFirstLeft;
			mFirstLeft = 0;
		}
		// next is the first position after the last child. Items are appended until the right end
		// passes the width or the data runs out.
		int next = mFirstPosition + getChildCount();
		while (right < width && next < count) {
			View child = addItem(next, -1);
			right += child.getMeasuredWidth();
			next++;
		}
		// At the end of the row, pull it back so the last item ends at the right edge (unless the
		// whole row is narrower than the view).
		if (next >= count && right < width) {
			// Example: width 500, the row ends at 440 and mFirstLeft is -100 at position 3. The
			// shift is 60, mFirstLeft becomes -40, and fillItems runs again with the new offset.
			int shift = width - right;
			if (mFirstPosition == 0) {
				shift = Math.min(shift, -mFirstLeft);
			}
			if (shift > 0) {
				mFirstLeft += shift;
				fillItems();
				return;
			}
		}

		// Children sit side by side from mFirstLeft at the top padding, at their measured sizes.
		int x = mFirstLeft;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, top, x + w, top + child.getMeasuredHeight());
			x += w;
		}
	}

	/**
	 * An index of -1 appends and 0 prepends. It reuses the last recycled view of the item's type,
	 * adds the child without requesting a layout, and measures it to the inner height.
	 */
	private View addItem(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		if (type >= 0 && type < mRecycled.size() && !mRecycled.get(type).isEmpty()) {
			List<View> bin = mRecycled.get(type);
			convertView = bin.remove(bin.size() - 1);
		}
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			// Default: the width wraps content and the height fills the row.
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, lp, true);
		int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		measureItem(child, heightSpec);
		return child;
	}

	/**
	 * A positive lp.width is used exactly; otherwise the item picks its own width. Height comes
	 * from getChildMeasureSpec; for example, MATCH_PARENT under an exact 200 gives exactly 200.
	 */
	private void measureItem(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int widthSpec = lp != null && lp.width > 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = lp == null ? parentHeightSpec : getChildMeasureSpec(parentHeightSpec, 0, lp.height);
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Removes the child at index and files it under the view type of position. Views of a negative
	 * type are dropped rather than reused.
	 */
	private void recycle(int index, int position) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		int type = mAdapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		while (mRecycled.size() <= type) {
			mRecycled.add(new ArrayList<View>());
		}
		mRecycled.get(type).add(child);
	}
}
