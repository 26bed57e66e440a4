/*
 * Lets the user pick photos for the selected frame, up to its frame count, either from a
 * media-store grid filtered by a bucket spinner or from the camera. onCreate reads the frame and
 * mode, builds the grid and spinner in setGridAndBucket and starts loader 0, whose cursor
 * callbacks feed the grid adapter while onBucketsLoaded fills the spinner. Grid taps go to
 * addPhoto and camera results to addPhotoFromCamera. Both append to mSelectedPhotoUrl and to the
 * thumbnail strip in the same order, which onClick relies on to remove by index. The next button
 * hands the list to the editor as JSON in normal mode, or posts it on the bus otherwise.
 */
package com.lanlano.picstory.module.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BitmapUtil;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.camera.TakePicture;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.edit.EditTestActivity;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BetterFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		MediaStoreBucketsAsyncTask.MediaStoreBucketsResultListener,
		View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	static final int LOADER_USER_PHOTOS_EXTERNAL = 1;
	/**
	 * Bundle key for the bucket filter; it is the same BUCKET_ID column that onCreateLoader puts
	 * in its selection.
	 */
	static final String LOADER_PHOTOS_BUCKETS_PARAM = MediaStore.Images.Media.BUCKET_ID;

	private MediaStorePhotoCursorAdapter mPhotoAdapter;
	/**
	 * Backing list of mBucketAdapter; it stays the same instance and is refilled in place, so the
	 * adapter sees new buckets after notifyDataSetChanged.
	 */
	private final ArrayList<MediaStoreBucket> mBuckets = new ArrayList<MediaStoreBucket>();
	private GridView mPhotoGrid;
	private ImageView ivNext;
	private ArrayAdapter<MediaStoreBucket> mBucketAdapter;
	private ImageView iv_take_camera;
	/**
	 * Holds one inflated thumbnail view per selected photo, child i belonging to entry i of
	 * mSelectedPhotoUrl.
	 */
	private LinearLayout mSelectedPhotoContainer;

	private final static int REQUEST_CODE_TAKE_PICTURE = 1;

	private TextView tvMessage;

	private Frame mSelectedFrame = null;
	/**
	 * URI strings in selection order, possibly with duplicates; the strip and onClick's
	 * index-based removal depend on this order.
	 */
	private List<String> mSelectedPhotoUrl;

	/**
	 * Upper limit on selected photos; stays 1 when the intent has no extras or FrameManager has no
	 * selected frame.
	 */
	private int mTotalFrames = 1;
	public static final String EXTRA_DATA = "extra_gallery_data"; //Selected photos passed to the editor as JSON.
	public static final String EXTRA_MODE = "extra_gallery_mode"; //This mode to indicate that user need to select single photo or multi
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_MULTI = 2;
	/**
	 * Grid size from Tools.getGridSize; its x value is the item size given to the photo adapter.
	 */
	private Point mPoint;
	private int mMode = MODE_NORMAL;
	/**
	 * Scanner-finished receiver; addPhotoFromCamera replaces it, unregistering the old one, and
	 * onDestroy unregisters the last one.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	
	
	/**
	 * Closes the screen without passing the selection anywhere.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Only the camera request is handled: on RESULT_OK the path in the "data" extra is added, a
	 * null path is ignored, and any exception becomes an alert crouton instead of propagating.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.i(TAG, "onActivityResult requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				try {
					String path = data.getStringExtra("data");
					if (path!=null)
						addPhotoFromCamera(path);
				} catch (Exception e) {
					Tools.showCrouton(this, "Error : "
							+ e.toString(), Style.ALERT);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
		// The theme is set before super.onCreate and the window feature before setContentView, so
		// that both take effect.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery_fragment);

		Intent intent = getIntent();

		// Frame and mode are read only when the intent has extras; otherwise mode stays
		// MODE_NORMAL and the limit stays 1.
		if (intent.getExtras() != null) {
			mSelectedFrame = FrameManager.getInstance().getSelectedFrame();
			mMode = intent.getIntExtra(EXTRA_MODE, MODE_NORMAL);
			if (mSelectedFrame != null) {
				mTotalFrames = mSelectedFrame.getTotalFrames();
			}
		}

		tvMessage = (TextView) findViewById(R.id.tvMessage);
		String photo = "";
		if (mTotalFrames > 1) {
			photo = getResources().getString(R.string.gallery_select_photo_plural);
		} else {
			photo = getResources().getString(R.string.gallery_select_photo_singular);
		}

		// With 3 frames the text is the select message, then " 3 ", then the plural word; with 1
		// frame the singular word is used.
		String message = getResources().getString(R.string.gallery_select_message) + " " + mTotalFrames + " " + photo;
		tvMessage.setText(message);

		mPhotoGrid = (GridView) findViewById(R.id.gvGallery);

		// Must come before setGridAndBucket, which sizes adapter items from mPoint.x.
		mPoint = Tools.getGridSize(this);
		
		setGridAndBucket();

		mSelectedPhotoContainer = (LinearLayout) findViewById(R.id.llSelectedPhotos);

		mSelectedPhotoUrl = new ArrayList<String>();

		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivNext.setOnClickListener(this);

		iv_take_camera = (ImageView) findViewById(R.id.iv_take_camera);
		iv_take_camera.setOnClickListener(this);

		// The camera button is hidden only when the device reports neither a front nor a rear
		// camera.
		PackageManager pm = getPackageManager();
		boolean frontCam = pm
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (!frontCam && !rearCam) {
			iv_take_camera.setVisibility(View.GONE);
		} else {
			iv_take_camera.setVisibility(View.VISIBLE);
		}

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getSupportLoaderManager().initLoader(0, null, this);
		
		}catch(Exception e){}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only after a camera photo was added.
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Pushes the newly computed grid width to the adapter so items fit the new configuration.
		Point point = Tools.getGridSize(this);
		
        if (mPhotoAdapter != null && mPhotoGrid != null) {
            mPhotoAdapter.setItemSize(point.x);
            mPhotoGrid.refreshDrawableState();
        }
        
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Normal mode starts the editor with the selection as GalleryData JSON under EXTRA_DATA;
	 * single and multi modes post a MediaSelectedEvent instead. Both paths finish this screen, and
	 * neither checks the count, so the list can hold fewer than mTotalFrames, even none.
	 */
	private void next() {
		if (mMode == MODE_NORMAL) {
			Intent intent = new Intent(this, EditTestActivity.class);
			GalleryData gd = new GalleryData(mSelectedPhotoUrl);
			intent.putExtra(EXTRA_DATA, new Gson().toJson(gd));
			MLog.i(TAG, "mSelectedPhotoUrl size=" + mSelectedPhotoUrl);
			startActivity(intent);
			finish();
		} else {
			BusProvider.getInstance().post(new MediaSelectedEvent(mSelectedPhotoUrl));
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * The scan request and receiver setup run even when the selection is already full; in that
	 * case only the add itself is refused.
	 */
	private void addPhotoFromCamera(final String path){
		MLog.i(TAG, "addPhotoFromCamera path = "+path);
	
		// Below API 19 external storage is announced as mounted so the media scanner rescans it,
		// and the receiver below then reloads the grid, so the new camera photo appears there.
		// From API 19 on that broadcast is reserved for the system, so only the new file is
		// scanned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory())));
		else
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
		// The file scheme is needed because scanner-finished broadcasts carry a file URI, and a
		// filter without a data scheme matches only intents with no data.
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iFilter.addDataScheme("file");

		// Only one scanner receiver is kept registered at a time
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);

		mBroadcastReceiver = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
		        {
		        	// Restarts with a null bundle, so after a scan the grid shows all photos
		        	// whatever bucket the spinner shows.
		        	getSupportLoaderManager().restartLoader(0, null, GalleryFragment.this);
		        }
		    }
		};

		registerReceiver(mBroadcastReceiver, iFilter);		
		
		// Same limit check as addPhoto and the camera button, with the same overflow message.
		if (mSelectedPhotoUrl.size() >= mTotalFrames) {
			// Prevent to add more photo after enough
			String photo = "";
			if (mTotalFrames > 1) {
				photo = getResources().getString(R.string.gallery_select_photo_plural);
			} else {
				photo = getResources().getString(R.string.gallery_select_photo_singular);
			}

			String message = getResources().getString(R.string.gallery_select_photo_overflow) + " " + mTotalFrames + " " + photo;

			Tools.showCrouton(this, message, Style.INFO);

		} else {
			File f = new File(path);
			Uri contentUri = Uri.fromFile(f);
			mSelectedPhotoUrl.add(contentUri.toString());
			Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromPath(path, 512, 384);

			LayoutInflater lf = LayoutInflater.from(this);
			View view = lf.inflate(R.layout.gallery_selected_item, null);
			ImageView selectedPhoto = (ImageView) view.findViewById(R.id.ivSelectedPhoto);
			selectedPhoto.setTag(contentUri.toString());
			selectedPhoto.setImageBitmap(bitmap);
			selectedPhoto.setOnClickListener(this);
			

			int columnWidth = getResources().getDimensionPixelSize(R.dimen.gallery_selection_item_width);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(columnWidth, columnWidth);
			// Add the view
			mSelectedPhotoContainer.addView(view);

			ImageView deletePhoto = (ImageView) view.findViewById(R.id.ivDeletePhoto);
			deletePhoto.setTag(contentUri.toString());
			deletePhoto.setOnClickListener(this);
		}

		// The next button pulses once exactly mTotalFrames thumbnails are shown; onClick clears
		// the pulse when a removal makes the count differ.
		if (mSelectedPhotoContainer.getChildCount() == mTotalFrames) {
			//execute tween on next button.
			Animation cycleFade = AnimationUtils.loadAnimation(this,
					R.anim.cycle_fade);
			ivNext.startAnimation(cycleFade);
		}
	}
	
	/**
	 * Same flow as the camera path, but for a grid photo: its URI string is the key and the
	 * thumbnail comes from MediaStoreImage at the density size. A null bitmap still adds an empty
	 * thumbnail.
	 */
	private void addPhoto(MediaStoreImage photo) {
		if (mSelectedPhotoUrl.size() >= mTotalFrames) {
			// Prevent to add more photo after enough
			String photoWord = "";
			if (mTotalFrames > 1) {
				photoWord = getResources().getString(R.string.gallery_select_photo_plural);
			} else {
				photoWord = getResources().getString(R.string.gallery_select_photo_singular);
			}

			String message = getResources().getString(R.string.gallery_select_photo_overflow) + " " + mTotalFrames + " " + photoWord;

			Tools.showCrouton(this, message, Style.INFO);

		} else {
			MLog.i(TAG, "photo uri "+photo.getUri().toString());
			mSelectedPhotoUrl.add(photo.getUri().toString());
			Bitmap bitmap = photo.getThumbnailImageFromMediaStore(this);

			LayoutInflater lf = LayoutInflater.from(this);
			View view = lf.inflate(R.layout.gallery_selected_item, null);
			ImageView selectedPhoto = (ImageView) view.findViewById(R.id.ivSelectedPhoto);
			selectedPhoto.setTag(photo.getUri().toString());
			selectedPhoto.setImageBitmap(bitmap);
			selectedPhoto.setOnClickListener(this);

			int columnWidth = getResources().getDimensionPixelSize(R.dimen.gallery_selection_item_width);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(columnWidth, columnWidth);
			// Add the view
			mSelectedPhotoContainer.addView(view);

			ImageView deletePhoto = (ImageView) view.findViewById(R.id.ivDeletePhoto);
			deletePhoto.setTag(photo.getUri().toString());
			deletePhoto.setOnClickListener(this);
		}

		if (mSelectedPhotoContainer.getChildCount() == mTotalFrames) {
			//execute tween on next button.
			Animation cycleFade = AnimationUtils.loadAnimation(this,
					R.anim.cycle_fade);
			ivNext.startAnimation(cycleFade);
		}
	}
	
	@Override
	public void onBucketsLoaded(List<MediaStoreBucket> buckets) {
		MLog.i(TAG, "onBucketsLoaded");
		// A null or empty result leaves the current buckets as they are.
		if (buckets != null && !buckets.isEmpty()) {
			mBuckets.clear();
			mBuckets.addAll(buckets);

			// Notify the bucket Adapter
			mBucketAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		MLog.i(TAG, "onCreateLoader");
		String selection = null;
		String[] selectionArgs = null;
		
		if (bundle != null && bundle.containsKey(LOADER_PHOTOS_BUCKETS_PARAM)) {
			selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { bundle.getString(LOADER_PHOTOS_BUCKETS_PARAM) };
		}
		
		return new MedisStoreCursorLoader(this,
				MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI,
				MediaStoreCursorHelper.PHOTOS_PROJECTION, selection,
				selectionArgs, MediaStoreCursorHelper.PHOTOS_ORDER_BY, false);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		MLog.i(TAG, "onLoadFinished");
		// Hands the new cursor to the adapter and scrolls the grid back to the top.
		mPhotoAdapter.swapCursor(data);
		mPhotoGrid.setSelection(0);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		MLog.i(TAG, "onLoaderReset");
		// Detaches the cursor so the adapter stops reading it once the loader releases it.
		mPhotoAdapter.swapCursor(null);
	}
	
	/**
	 * Needs mPhotoGrid and mPoint already set; the adapter starts without a cursor and gets one in
	 * onLoadFinished.
	 */
	private void setGridAndBucket() {
		

		// Now create a new adapter for the photos
		mPhotoAdapter = new MediaStorePhotoCursorAdapter(this, null,
				mPoint.x);
		mPhotoGrid.setAdapter(mPhotoAdapter);

		mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A null photo from the adapter is ignored, so the tap adds nothing.
				MediaStoreImage photo = mPhotoAdapter.getSelectedPhoto(position);
				if (photo != null)
					addPhoto(photo);
			}
		});

		int itemMargin = getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
		mPhotoGrid.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					}
				});


		// Views are cast to TextView, so R.layout.gallery_spinner must have a TextView root; text
		// is left-aligned with 20px left padding, plus 10px top and bottom padding in the
		// dropdown.
		mBucketAdapter = new ArrayAdapter<MediaStoreBucket>(this, R.layout.gallery_spinner, mBuckets) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView)v).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				((TextView)v).setPadding(20, 0, 0, 0);
				return v;
			}
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView)v).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				((TextView)v).setPadding(20, 10, 0, 10);
				return v;
			}
		};
		// The bucket spinner: picking a bucket reloads the grid with that bucket's photos only.
		Spinner spBuckets = (Spinner) findViewById(R.id.spBuckets);
		spBuckets.setAdapter(mBucketAdapter);
		// A bucket with a null id sends an empty bundle, which loads every photo; any other bucket
		// limits the query to its id. restartLoader drops the previous query.
		spBuckets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				if (mBuckets.get(position).getId() != null)
					bundle.putString(LOADER_PHOTOS_BUCKETS_PARAM, mBuckets.get(position).getId());
				getSupportLoaderManager().restartLoader(0, bundle, GalleryFragment.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Buckets load asynchronously and arrive in onBucketsLoaded; until then the spinner has no
		// entries.
		new MediaStoreBucketsAsyncTask(this, this).execute();
	}
	
	@Override
	public void onClick(View v) {
		// The camera button is refused once the selection is full, the same as the grid and the
		// camera result.
		if (v == iv_take_camera) {
			if (mSelectedPhotoUrl.size() >= mTotalFrames) {
				// Prevent to add more photo after enough
				String photo = "";
				if (mTotalFrames > 1) {
					photo = getResources()
							.getString(R.string.gallery_select_photo_plural);
				} else {
					photo = getResources()
							.getString(R.string.gallery_select_photo_singular);
				}

				String message = getResources().getString(
						R.string.gallery_select_photo_overflow)
						+ " " + mTotalFrames + " " + photo;

				Tools.showCrouton(this, message, Style.INFO);

			} else {
				Intent intent = new Intent(getApplicationContext(),
						TakePicture.class);
				// The result comes back in onActivityResult under REQUEST_CODE_TAKE_PICTURE.
				startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
			}
		} else if (v == ivNext) {
			next();
		} else if (v.getId() == R.id.ivDeletePhoto || v.getId() == R.id.ivSelectedPhoto) {
			// The tag is the URI string set when the thumbnail was added. indexOf finds its first
			// occurrence, and since the list and container were appended in the same order,
			// removing that index from both keeps them aligned: [a, b, a] minus a gives [b, a].
			String url = (String) v.getTag();
			int index = mSelectedPhotoUrl.indexOf(url);
			if (index != -1) {
				mSelectedPhotoUrl.remove(index);
				mSelectedPhotoContainer.removeViewAt(index);

				if (mSelectedPhotoContainer.getChildCount() != mTotalFrames) {
					// Remove animation
					ivNext.clearAnimation();
				}
			}
		}
	}

}
