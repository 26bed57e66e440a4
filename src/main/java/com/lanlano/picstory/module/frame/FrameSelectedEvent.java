/*
 * Carries a chosen frame and its bitmap over the event bus; mIsUpdateColor, set only through the
 * three-argument constructor, marks events raised by a colour change rather than a new frame
 * choice.
 */
package com.lanlano.picstory.module.frame;

import android.graphics.Bitmap;

public class FrameSelectedEvent {

	private Frame mFrame;
	private Bitmap mBitmap;
	public boolean mIsUpdateColor = false;

	public FrameSelectedEvent(Frame frame, Bitmap bmp) {
		this.mFrame = frame;
		this.mBitmap = bmp;
	}

	public FrameSelectedEvent(Frame frame, Bitmap bmp,
			boolean colorUpdated) {
		this.mFrame = frame;
		this.mBitmap = bmp;
		this.mIsUpdateColor = colorUpdated;
	}

	public Frame getFrame() {
		return mFrame;
	}

	public Bitmap getFrameBitmap() {
		return mBitmap;
	}

}
