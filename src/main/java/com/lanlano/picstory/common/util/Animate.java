/*
 * Constructing an Animate is its whole use. The constructor shows the view, loads the animation
 * and starts it. The object then lives only as the animation's listener, until onAnimationEnd
 * decides whether to hide the view.
 */
package com.lanlano.picstory.common.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays an animation resource on a view as soon as it is created. With hideOnEnd the view is
 * set GONE when the animation ends (for leaving animations); otherwise it stays visible.
 */
public class Animate implements Animation.AnimationListener {

	private final View mView;
	private final boolean mHideOnEnd;

	public Animate(Context context, int animationId, View view, boolean hideOnEnd) {
		mView = view;
		mHideOnEnd = hideOnEnd;
		Animation animation = AnimationUtils.loadAnimation(context, animationId);
		animation.setAnimationListener(this);
		// Made visible first, so an entering animation on a GONE view can be seen.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mHideOnEnd)
			mView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
