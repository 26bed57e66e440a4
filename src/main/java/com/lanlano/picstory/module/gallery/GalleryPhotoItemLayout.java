/*
 * Inflates the grid photo layout into itself when constructed and exposes its image view, so
 * callers reach it without repeating the lookup.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.lanlano.picstory.R;

public class GalleryPhotoItemLayout extends FrameLayout {

	private final MediaStoreImageView mImageView;
	
	public GalleryPhotoItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.gallery_grid_item_photo,
				this);

		// The cast requires iv_photo in that layout to be a MediaStoreImageView.
		mImageView = (MediaStoreImageView) findViewById(R.id.iv_photo);
	}

	public MediaStoreImageView getImageView() {
		return mImageView;
	}
}
