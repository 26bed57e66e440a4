/*
 * Event that carries a sticker bitmap; StickerCanvasManager receives it through an @Subscribe
 * method.
 */
package com.lanlano.picstory.module.sticker;

import android.graphics.Bitmap;

public class StickerAddedEvent {

	private Bitmap bmpSticker;
	
	public StickerAddedEvent(Bitmap bitmap) {
		bmpSticker = bitmap;
	}

	public Bitmap getBitmap() {
		return bmpSticker;
	}
}
