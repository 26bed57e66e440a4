// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu: a menu view lying behind the
// content, uncovered by sliding the content to the right (toggle/showContent, or dragging the content).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The content can be dragged open from anywhere; in the default mode only an open menu is dragged or tapped shut. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * The slide always takes a fixed 250 ms, while the library works out the duration from the
	 * distance and fling speed, up to 600 ms.
	 */
	private static final int ANIMATION_MS = 250;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private CanvasTransformer mTransformer;
	private int mTouchModeAbove;
	private OnOpenedListener mOpenedListener;
	private boolean mMenuShowing;
	private boolean mDragging;
	private float mDownX, mDownY, mDownTranslation;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Adds a view to the content that slides over the menu. */
	public void setContent(View content) {
		// Each call adds another view, whereas the library's setContent replaces the content
		// already set.
		mAbove.addView(content);
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle(boolean animate) {
		slideTo(!mMenuShowing, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slideTo(false, animate);
	}

	/** How far the content moves to uncover the menu: all but the behind offset. */
	private int openDistance() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private float percentOpen() {
		int d = openDistance();
		return d == 0 ? (mMenuShowing ? 1f : 0f) : Math.min(1f, mAbove.getTranslationX() / d);
	}

	private void slideTo(final boolean open, boolean animate) {
		mMenuShowing = open;
		mAbove.animate().cancel();
		mBehind.setVisibility(View.VISIBLE);
		float target = open ? openDistance() : 0;
		if (animate && getWidth() > 0 && mAbove.getTranslationX() != target) {
			mAbove.animate().translationX(target).setDuration(ANIMATION_MS)
					.setUpdateListener(a -> invalidate())
					.withEndAction(() -> settled(open)).start();
		} else {
			mAbove.setTranslationX(target);
			settled(open);
		}
	}

	private void settled(boolean open) {
		if (open != mMenuShowing)
			return;
		if (!open)
			mBehind.setVisibility(View.INVISIBLE);
		else if (mOpenedListener != null)
			mOpenedListener.onOpened();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The menu is as wide as the part the content uncovers.
		mBehind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing)
			mAbove.setTranslationX(openDistance());
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != mBehind)
			return super.drawChild(canvas, child, drawingTime);
		float open = percentOpen();
		int save = canvas.save();
		if (mTransformer != null)
			mTransformer.transformCanvas(canvas, open);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		float edge = mAbove.getLeft() + mAbove.getTranslationX();
		if (mFadeEnabled && mFadeDegree > 0) {
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - open)), 0, 0, 0));
			canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
		}
		if (mShadow != null && mShadowWidth > 0) {
			mShadow.setBounds((int) edge - mShadowWidth, 0, (int) edge, getHeight());
			mShadow.draw(canvas);
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTranslation = mAbove.getTranslationX();
			mDragging = false;
			// Touches on the uncovered menu go to the menu; the pushed-aside content is ours.
			return mMenuShowing && ev.getX() >= mDownTranslation;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// In any mode but TOUCHMODE_FULLSCREEN, including the library's TOUCHMODE_MARGIN (0),
			// a closed menu can never be dragged open here; in that mode the library opens it from
			// a margin at the left edge.
			if (mTouchModeAbove == TOUCHMODE_FULLSCREEN && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop && (mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN))
				mDragging = true;
			if (mDragging) {
				mBehind.setVisibility(View.VISIBLE);
				mAbove.setTranslationX(Math.max(0, Math.min(openDistance(), mDownTranslation + dx)));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only the position decides: the menu opens if the content is past half the open
			// distance. The library also weighs a fling's velocity, so in the library a quick
			// short swipe can open or close it.
			if (mDragging)
				slideTo(mAbove.getTranslationX() > openDistance() / 2f, true);
			else if (mMenuShowing)
				showContent(true);
			mDragging = false;
			break;
		}
		return true;
	}
}
