/*
 * Event object carrying a canvas mode transition, the mode before the change and the mode after
 * it, for listeners that compare the two.
 */
package com.lanlano.picstory.module.edit;

public class CanvasModeChangedEvent {
	private CanvasManager.Mode mLastMode;
	private CanvasManager.Mode mMode;
	
	public CanvasModeChangedEvent(CanvasManager.Mode lastMode, CanvasManager.Mode currentMode) {
		this.mLastMode = lastMode;
		this.mMode = currentMode;
	}
	
	public CanvasManager.Mode getLastMode() {
		return mLastMode;
	}
	
	public CanvasManager.Mode getMode() {
		return mMode;
	}
}
