/*
 * CursorLoader whose automatic reload on content changes can be turned off by a constructor flag.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * CursorLoader over MediaStore that reloads on content changes only when requeryOnChange is true.
 * With false, the owner reloads it itself (GalleryFragment restarts it after a media scan).
 */
public class MedisStoreCursorLoader extends CursorLoader {

	private final boolean mRequeryOnChange;

	public MedisStoreCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, boolean requeryOnChange) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		mRequeryOnChange = requeryOnChange;
	}

	@Override
	public void onContentChanged() {
		// With the flag off, change notices are dropped here, and nothing reloads until the owner
		// restarts or reloads the loader.
		if (mRequeryOnChange) {
			super.onContentChanged();
		}
	}
}
