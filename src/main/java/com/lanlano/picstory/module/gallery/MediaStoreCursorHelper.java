/*
 * Static MediaStore helpers shared by the gallery. They define the photo query (id, bucket id,
 * bucket name, date added, newest first) and turn the current row into a photo URI. They also
 * reduce the photo rows to the distinct buckets that contain them.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

/**
 * MediaStore queries for the gallery: the photo projection, a photo from a cursor row, and the
 * list of buckets found in the photos.
 */
public class MediaStoreCursorHelper {

	public static final Uri MEDIA_STORE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static final String[] PHOTOS_PROJECTION = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DATE_ADDED };

	/**
	 * Sorting by DATE_ADDED descending puts the newest photos first, and so orders buckets by
	 * their newest photo.
	 */
	public static final String PHOTOS_ORDER_BY = MediaStore.Images.Media.DATE_ADDED + " desc";

	/**
	 * The photo of the cursor's current row, as contentUri/_ID; null when there is no row.
	 */
	public static MediaStoreImage getPhoto(Uri contentUri, Cursor cursor) {
		// A cursor that is closed, before the first row or past the last row has no current photo.
		if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
			return null;
		int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		// getColumnIndex gives -1 when the projection lacks _ID.
		if (idColumn == -1)
			return null;
		// The row id is appended to contentUri as one path segment, so id "42" gives contentUri
		// followed by "/42".
		return new MediaStoreImage(Uri.withAppendedPath(contentUri, cursor.getString(idColumn)));
	}

	public static Cursor openPhotosCursor(Context context, Uri contentUri) {
		return context.getContentResolver().query(contentUri, PHOTOS_PROJECTION, null, null,
				PHOTOS_ORDER_BY);
	}

	/**
	 * Adds one bucket per distinct BUCKET_ID in the cursor, in cursor order, after what buckets
	 * already holds. The cursor is read from its first row and left open.
	 */
	public static void photosCursorToBucketList(Cursor cursor, List<MediaStoreBucket> buckets) {
		// An empty cursor leaves buckets unchanged.
		if (cursor == null || !cursor.moveToFirst())
			return;
		int idColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
		int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		do {
			String id = cursor.getString(idColumn);
			// Rows without a bucket id are skipped; continue in a do-while goes to the moveToNext
			// test, so the loop still advances.
			if (id == null)
				continue;
			boolean known = false;
			// The scan is linear over the buckets found so far; the "all photos" entry has a null
			// id and never matches.
			for (MediaStoreBucket b : buckets) {
				if (id.equals(b.getId())) {
					known = true;
					break;
				}
			}
			if (!known)
				buckets.add(new MediaStoreBucket(id, cursor.getString(nameColumn)));
		} while (cursor.moveToNext());
	}
}
