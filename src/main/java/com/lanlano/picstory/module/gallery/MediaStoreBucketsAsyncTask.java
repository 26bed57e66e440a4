/*
 * Collects the photo buckets off the UI thread by querying MediaStore and folding the rows into
 * distinct buckets. The result goes back through a weakly held listener in onPostExecute.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lanlano.picstory.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the photo buckets from MediaStore in the background: an "all photos" entry first, then
 * one per folder. The listener gets the list on the UI thread.
 */
public class MediaStoreBucketsAsyncTask extends AsyncTask<Void, Void, List<MediaStoreBucket>> {

	public interface MediaStoreBucketsResultListener {
		public void onBucketsLoaded(List<MediaStoreBucket> buckets);
	}

	private final Context mContext;
	private final WeakReference<MediaStoreBucketsResultListener> mListener;

	public MediaStoreBucketsAsyncTask(Context context, MediaStoreBucketsResultListener listener) {
		// The application context lets the task outlive the screen that started it without holding
		// that screen.
		mContext = context.getApplicationContext();
		// A weak reference means the task does not keep the listener alive; a listener already
		// collected just misses the result.
		mListener = new WeakReference<MediaStoreBucketsResultListener>(listener);
	}

	@Override
	protected List<MediaStoreBucket> doInBackground(Void... params) {
		List<MediaStoreBucket> buckets = new ArrayList<MediaStoreBucket>();
		// The "all photos" entry is added first, so it is always index 0 and the list is never
		// empty.
		buckets.add(new MediaStoreBucket(null, mContext.getString(R.string.gallery_all_photos)));

		Cursor cursor = MediaStoreCursorHelper.openPhotosCursor(mContext,
				MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI);
		// When the query returns null, only the "all photos" entry is returned.
		if (cursor != null) {
			MediaStoreCursorHelper.photosCursorToBucketList(cursor, buckets);
			// photosCursorToBucketList leaves the cursor open, so it is closed here.
			cursor.close();
		}
		return buckets;
	}

	@Override
	protected void onPostExecute(List<MediaStoreBucket> result) {
		MediaStoreBucketsResultListener listener = mListener.get();
		// When the listener is gone, the result is discarded.
		if (listener != null)
			listener.onBucketsLoaded(result);
	}
}
