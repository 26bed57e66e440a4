/*
 * Lays out every child at the top of the padded area, and the last child as the panel, whose top
 * is expandedTop plus mSlideOffset times mSlideRange. onLayout computes the range from the current
 * height. ViewDragHelper moves the panel during drags and settles, with mSettleRunnable stepping
 * each frame. DragHelperCallback turns the panel's new top back into mSlideOffset. dispatchSettled
 * reports only at offset 0 or 1 and keeps mExpanded in step. Touch events reach the drag helper
 * only when ACTION_DOWN landed on the drag view, a result kept in mDragViewHit for the rest of the
 * gesture.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout whose last child is a panel that slides up over the other children. Collapsed, only the
 * top PANEL_HEIGHT dp of the panel show at the bottom; expanded, the panel fills the layout. The
 * panel is dragged by its drag view (by all of it when none is set) and settles at the nearer end.
 * The slide offset runs from 0 (expanded) to 1 (collapsed).
 */
public class SlidingUpPanelLayout extends ViewGroup {
	private static final int PANEL_HEIGHT = 68; // dp
	private static final int SHADOW_HEIGHT = 4; // dp

	/**
	 * Told about the panel's movement and the state it settles in. There is no anchor position
	 * here, so onPanelAnchored is not called.
	 */
	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);
	}

	/**
	 * Collapsed visible height in pixels, rounded to nearest: 68 dp at density 1.5 gives (int)(102
	 * + 0.5) = 102.
	 */
	private final int mPanelHeight;
	private final int mShadowHeight;
	private Drawable mShadowDrawable;
	private View mDragView;
	private View mSlideableView;
	private PanelSlideListener mPanelSlideListener;
	private final ViewDragHelper mDragHelper;
	/**
	 * Starts collapsed. onLayout places the panel from this value, so it also carries a state
	 * requested before the first layout.
	 */
	private float mSlideOffset = 1f;
	/**
	 * Pixels between the expanded and collapsed tops. It is set only in onLayout and is 0 until
	 * then.
	 */
	private int mSlideRange;
	private boolean mExpanded = false;
	/**
	 * Decided on ACTION_DOWN and kept for the whole gesture. Both touch handlers and
	 * tryCaptureView check it.
	 */
	private boolean mDragViewHit = false;
	/**
	 * True until the first onLayout and again after reattaching. While it is true, slideTo stores
	 * the offset instead of animating.
	 */
	private boolean mFirstLayout = true;
	private final Rect mTmpRect = new Rect();

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			// continueSettling advances the settle by one step and returns true while the panel is
			// still moving. Reposting each frame keeps the animation going until it stops.
			if (mDragHelper.continueSettling(true)) {
				ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
			}
		}
	};

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		mPanelHeight = (int) (PANEL_HEIGHT * density + 0.5f);
		mShadowHeight = (int) (SHADOW_HEIGHT * density + 0.5f);
		setWillNotDraw(false);
		mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
		// A fling slower than 400 dp/s is reported to onViewReleased as zero velocity, which sends
		// the choice to the halfway rule.
		mDragHelper.setMinVelocity(400 * density);
	}

	/**
	 * Drawn just above the panel's top edge.
	 */
	public void setShadowDrawable(Drawable drawable) {
		mShadowDrawable = drawable;
		invalidate();
	}

	/**
	 * Only touches starting on this view (inside the panel) drag the panel.
	 */
	public void setDragView(View dragView) {
		mDragView = dragView;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Returns true when a slide was started or the state was taken before layout, and false when
	 * the panel was already there.
	 */
	public boolean expandPane() {
		return slideTo(0f);
	}

	public boolean collapsePane() {
		return slideTo(1f);
	}

	private int expandedTop() {
		return getPaddingTop();
	}

	/**
	 * Panel top for a slide offset; the range is 0 when the layout is not taller than the
	 * collapsed height.
	 */
	private int panelTop(float slideOffset) {
		// Example: padding top 0, range 898, offset 0.5 gives a top of 449. The cast truncates any
		// fraction.
		return expandedTop() + (int) (slideOffset * mSlideRange);
	}

	private boolean slideTo(float slideOffset) {
		if (mSlideableView == null || mFirstLayout) {
			// Not laid out yet: take the state now, the first layout places the panel.
			mSlideOffset = slideOffset;
			requestLayout();
			dispatchSettled();
			return true;
		}
		// Returns false when the panel already sits at the target. When it returns true, the
		// offset is not stored here; it follows from onViewPositionChanged, and settling is
		// reported by the idle-state callback.
		if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), panelTop(slideOffset))) {
			ViewCompat.postOnAnimation(this, mSettleRunnable);
			return true;
		}
		// Already there (or no room to slide): settled at once.
		mSlideOffset = slideOffset;
		dispatchSettled();
		return false;
	}

	private void dispatchSettled() {
		// Between the ends, for example at 0.3, nothing is reported and mExpanded keeps its old
		// value.
		if (mSlideOffset != 0f && mSlideOffset != 1f) {
			return;
		}
		// Set even when no listener is registered, so isExpanded stays correct.
		mExpanded = mSlideOffset == 0f;
		if (mPanelSlideListener == null || mSlideableView == null) {
			return;
		}
		if (mExpanded) {
			mPanelSlideListener.onPanelExpanded(mSlideableView);
		} else {
			mPanelSlideListener.onPanelCollapsed(mSlideableView);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// onMeasure picks the last child again on every pass, so added or removed children are
			// followed.
			mSlideableView = getChildAt(getChildCount() - 1);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mFirstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is not consulted; the layout takes the given sizes as they are.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		int count = getChildCount();
		mSlideableView = count > 0 ? getChildAt(count - 1) : null;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// The content leaves room for the collapsed panel; the panel is as tall as the layout.
			int h = child == mSlideableView ? childHeight : Math.max(0, childHeight - mPanelHeight);
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int height = b - t;
		// Example: height 1000, no padding, panel 102 gives a collapsed top of 898 and a range of
		// 898. When the layout is shorter than the panel height, the max makes the range 0.
		int collapsedTop = Math.max(expandedTop(), height - getPaddingBottom() - mPanelHeight);
		mSlideRange = collapsedTop - expandedTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// All other children share the top-left of the padded area and overlap like a frame.
			int top = child == mSlideableView ? panelTop(mSlideOffset) : expandedTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// From here on, slideTo animates instead of just storing the offset.
		mFirstLayout = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mSlideableView == null) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// With no drag view set, a touch anywhere on the panel counts.
			View target = mDragView != null ? mDragView : mSlideableView;
			// Event coordinates are relative to this layout; isViewUnder compares them in screen
			// space, so the drag view can be nested anywhere in the panel.
			mDragViewHit = isViewUnder(target, (int) ev.getX(), (int) ev.getY());
		}
		if (!mDragViewHit) {
			// Resets the helper so that a gesture starting elsewhere leaves no half-tracked state,
			// and the children keep the events.
			mDragHelper.cancel();
			return false;
		}
		// The helper starts intercepting once it has seen a drag on the panel.
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that did not start on the drag view get the default ViewGroup handling.
		if (mSlideableView == null || !mDragViewHit) {
			return super.onTouchEvent(ev);
		}
		mDragHelper.processTouchEvent(ev);
		// Consuming every event keeps the rest of the gesture coming here.
		return true;
	}

	/**
	 * Whether x, y (in this layout) is on view, which may sit anywhere inside the panel.
	 */
	private boolean isViewUnder(View view, int x, int y) {
		int[] viewLocation = new int[2];
		int[] parentLocation = new int[2];
		// Both locations are on the screen, so nesting depth does not matter. Only the view's
		// width and height set the hit box.
		view.getLocationOnScreen(viewLocation);
		getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
				&& screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		// The shadow is drawn after the children, so it shows over the content. It sits just above
		// the panel: a top of 898 with a 6 px shadow spans 892 to 898.
		super.draw(canvas);
		if (mShadowDrawable != null && mSlideableView != null && mSlideableView.getVisibility() != GONE) {
			int top = mSlideableView.getTop();
			mTmpRect.set(mSlideableView.getLeft(), top - mShadowHeight, mSlideableView.getRight(), top);
			mShadowDrawable.setBounds(mTmpRect);
			mShadowDrawable.draw(canvas);
		}
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the panel can be captured, and only in a gesture that began on the drag view.
			return child == mSlideableView && mDragViewHit;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE && mSlideableView != null) {
				// Going idle after a drag or a settle is the moment the listener hears whether the
				// panel is collapsed or expanded.
				dispatchSettled();
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// Guards against dividing by zero. With no range, the offset keeps its last value.
			if (mSlideRange > 0) {
				// Example: a top of 449 with a range of 898 gives an offset of 0.5.
				mSlideOffset = (float) (top - expandedTop()) / mSlideRange;
			}
			if (mPanelSlideListener != null) {
				mPanelSlideListener.onPanelSlide(changedView, mSlideOffset);
			}
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// A downward fling, or a slow release in the lower half, collapses.
			boolean collapse = yvel > 0 || (yvel == 0 && mSlideOffset > 0.5f);
			// Returns true only when the panel still has to move; the runnable then drives the
			// settle.
			if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), panelTop(collapse ? 1f : 0f))) {
				ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, mSettleRunnable);
			}
			invalidate();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// With a range of 0, the helper sees no vertical room and does not start a drag.
			return mSlideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Keeps the top between the two ends: with a range of 898, -20 becomes 0 and 950
			// becomes 898.
			return Math.min(Math.max(top, expandedTop()), expandedTop() + mSlideRange);
		}
	}
}
