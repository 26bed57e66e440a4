/*
 * Positions a frame layout inside its parent by translation instead of by its layout bounds. X
 * translation goes through the AnimatorProxy wrapper when AnimatorProxy.NEEDS_PROXY is set, and
 * through the view's own property otherwise. Y translation comes from the base class. The helpers
 * build on these two paths: setTranslationXY adds to the current offsets, setPosition turns an
 * absolute target into offsets from the laid-out left and top, and getCenterPoint reads the
 * offsets back.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;

/**
 * FrameLayout that is moved on its parent by translation. Where views cannot translate natively,
 * the translation goes through the nine-old-androids AnimatorProxy (the base class already does
 * so for Y and alpha).
 */
public class NineFrameLayout extends com.actionbarsherlock.internal.nineoldandroids.widget.NineFrameLayout {
	/**
	 * Null when no proxy is needed; both X accessors choose their path on this null check alone.
	 */
	private final AnimatorProxy mProxy;

	public NineFrameLayout(Context context) {
		super(context, null);
		mProxy = AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(this) : null;
	}

	@Override
	public float getTranslationX() {
		return mProxy == null ? super.getTranslationX() : mProxy.getTranslationX();
	}

	@Override
	public void setTranslationX(float translationX) {
		if (mProxy == null) {
			super.setTranslationX(translationX);
		} else {
			mProxy.setTranslationX(translationX);
		}
	}

	/**
	 * Moves the view by dx, dy from where it is (relative, not absolute).
	 */
	public void setTranslationXY(float dx, float dy) {
		// Read-modify-write through the overridden accessors, so the proxy path is used on both
		// sides: a current X of 10 and a dx of 5 gives 15.
		setTranslationX(getTranslationX() + dx);
		setTranslationY(getTranslationY() + dy);
	}

	/**
	 * Places the view's top-left corner at x, y in its parent.
	 */
	public void setPosition(float x, float y) {
		// The offset is measured from the laid-out edge: with getLeft() at 20 and a target x of
		// 100, the translation is 80. Before the first layout getLeft() is 0, so the translation
		// equals the target.
		setTranslationX(x - getLeft());
		setTranslationY(y - getTop());
	}

	/**
	 * Centre of the view in its parent's coordinates, translation included.
	 */
	public PointF getCenterPoint() {
		// Example: left 0, translation 50, width 100 gives a centre x of 100. Dividing by 2f keeps
		// the half pixel of an odd width.
		return new PointF(getLeft() + getTranslationX() + getWidth() / 2f,
				getTop() + getTranslationY() + getHeight() / 2f);
	}

	/**
	 * The layout params as FrameLayout params; other kinds are converted and set on the view.
	 */
	public FrameLayout.LayoutParams getFrameLayoutParam() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof FrameLayout.LayoutParams) {
			return (FrameLayout.LayoutParams) lp;
		}
		// With no params both sides wrap their content; otherwise only width and height are
		// carried over into the new FrameLayout params.
		FrameLayout.LayoutParams flp = lp == null
				? new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
				: new FrameLayout.LayoutParams(lp);
		// Storing the converted params means later calls take the instanceof branch and return
		// this same object.
		setLayoutParams(flp);
		return flp;
	}
}
