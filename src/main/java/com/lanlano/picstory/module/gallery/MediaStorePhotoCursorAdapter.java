/*
 * Shows media store photos as square grid thumbnails: each cursor row is turned into a
 * MediaStoreImage by MediaStoreCursorHelper and handed to the cell's MediaStoreImageView to load,
 * and the same helper maps a tapped position back to its photo.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AbsListView;

import com.lanlano.picstory.R;

public class MediaStorePhotoCursorAdapter extends ResourceCursorAdapter {
	
	/**
	 * Cell side in pixels; it stays 0 until set if the two-argument constructor is used.
	 */
	int item_size;
	
	public MediaStorePhotoCursorAdapter( Context context, Cursor c ) {
		super( context, R.layout.gallery_grid_item_layout, c, 0 );
	}
	
	public MediaStorePhotoCursorAdapter( Context context, Cursor c, int item_size) {
		super( context, R.layout.gallery_grid_item_layout, c, 0 );
		this.item_size = item_size;
	}
	
	
	public void setItemSize(int item_size){
		this.item_size = item_size;
	}
	
	@Override
	public void bindView( View view, Context context, Cursor cursor ) {
		GalleryPhotoItemLayout layout = ( GalleryPhotoItemLayout ) view;	//get layout from UI
		
		layout.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size));
		
		MediaStoreImageView iv = layout.getImageView();
		iv.setDefaultImageResId(R.mipmap.thumbnail);
		MediaStoreImage photo = MediaStoreCursorHelper.getPhoto(MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI, cursor );
		
		if(photo!=null){
		
			iv.requestImage(photo); //load image to imageview
			
		} else {
			// A recycled cell may still be loading an earlier row's image, so that request is
			// dropped before the placeholder is shown.
			iv.cancelRequest();
			iv.setImageResource(R.mipmap.thumbnail);
		}
		
		
	}
	
	public MediaStoreImage getSelectedPhoto(int position){
		
		// getItem moves the shared cursor to this position and returns it, so the photo read is
		// the selected one.
		Cursor curr = (Cursor)getItem(position);
		return MediaStoreCursorHelper.getPhoto(MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI, curr );
	}
}
