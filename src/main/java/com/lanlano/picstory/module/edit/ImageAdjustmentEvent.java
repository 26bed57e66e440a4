/*
 * Carries one image-adjustment request: a Mode naming the action, plus an index for modes that
 * target one item, which stays zero when not given.
 */
package com.lanlano.picstory.module.edit;

public class ImageAdjustmentEvent {

	public enum Mode {
		Add, RotateLeft, RotateRight, ZoomIn, ZoomOut, Background
	};

	private Mode mMode;

	private int mIndex;

	public ImageAdjustmentEvent() {
	}

	public ImageAdjustmentEvent(Mode mode) {
		mMode = mode;
	}

	public ImageAdjustmentEvent(Mode mode, int idx) {
		mMode = mode;
		setIndex(idx);
	}

	public Mode getMode() {
		return mMode;
	}

	public void setIndex(int idx) {
		this.mIndex = idx;
	}

	public int getIndex() {
		return mIndex;
	}
}
