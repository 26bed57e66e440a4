/*
 * Shows an edited photo loaded from file paths passed in the launching intent, lets the user
 * toggle privacy, save-to-phone and social cross-posting settings, and queues the photo for
 * upload. The toggles read and write one shared settingMap, which postPicture, onResponse and the
 * indicator-refresh methods also consult, and each change is persisted through SettingManager.
 * Posting requires a logged-in owner; otherwise the login screen opens and onActivityResult
 * retries the post after a short delay. An upload is queued by writing a JPEG, appending an
 * UploadData record to a JSON list kept in SharedPreferences and starting UploadService with that
 * whole list. The screen also acts as Volley listener for a post response and as Facebook session
 * callback that links the account and enables Facebook sharing.
 */
package com.lanlano.picstory.module.post;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.EmojiEditText;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.setting.SettingManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ly.count.android.api.Countly;

public class PhotoShareActivity extends BetterFragment implements LoginManager.OnUpdateListener, Response.Listener<String>, Response.ErrorListener, View.OnClickListener, Session.StatusCallback {

	/**
	 * Log tag used by most MLog calls in this class.
	 */
	private final String TAG = "PhotoShareActivity";
	/**
	 * Toggle and share buttons; onClick tells them apart by reference.
	 */
	private ImageView ivFb, ivTw, ivPrivate, ivInsta, ivPath, ivTumblr, ivSave;
	/**
	 * Upload candidate: either bitmapCache scaled to a TARGET_DIMENSION square when the cache is
	 * wider than that, or the image decoded from the "bitmap" extra. postPicture prefers it over
	 * bitmapCache.
	 */
	private Bitmap bitmap = null;
	/**
	 * Decoded from the file named by the "bitmapCache" extra; shown in the preview when present
	 * and recycled in onDestroy.
	 */
	private Bitmap bitmapCache = null;
	/**
	 * Loaded in onCreate; the keys used here are "private", "shareFacebook", "shareTwitter" and
	 * "save", each holding "true" or "false", and a missing key is treated as false.
	 */
	private HashMap<String, String> settingMap;
	/**
	 * Created on the thread that builds this screen; used to delay the post after login.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by savePhoto; onDestroy unregisters it when non-null.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	
	private ImageView ivimg;
	
	private LinearLayout llPost;
	/**
	 * Passed to the login screen and matched in onActivityResult to trigger the post.
	 */
	public static final int REQUEST_CODE_LOGIN = 1;
	
	/**
	 * Filter names from the "filters" extra; may be null, in which case no filter events are
	 * recorded.
	 */
	private ArrayList<String> filters = null;
	/**
	 * Frame name from the "frame" extra; recorded only when non-null and non-empty.
	 */
	private String mSelectedFrame = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.photoshare_screen);
		MLog.i(TAG, "onCreate");

		NetworkImageView iv = (NetworkImageView) findViewById(R.id.imglogo);
		iv.setResize(true);
		// The logo goes through the shared Volley image loader at high priority.
		iv.setImageUrl("http://media.photoapp.example/assets/drawable/xxhdpi/picstory_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);

		// Must be loaded before the update* calls below, since each of them dereferences
		// settingMap.
		settingMap = SettingManager.readData();

		// A null extra, a missing file or a failed decode is caught and only printed, leaving
		// bitmapCache null so the else branch below decodes the "bitmap" file instead.
		try {
			FileInputStream is = new FileInputStream(getIntent().getStringExtra("bitmapCache"));
			bitmapCache = BitmapFactory.decodeStream(is);
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a cache image wider than TARGET_DIMENSION is scaled natively and becomes bitmap,
		// while bitmapCache stays for the preview; a narrower or absent cache image makes bitmap
		// come from its own file.
		if (bitmapCache != null && bitmapCache.getWidth() > Const.TARGET_DIMENSION) {
			JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmapCache);
			bitmapHolder.scaleBitmap(Const.TARGET_DIMENSION, Const.TARGET_DIMENSION);
			bitmap = bitmapHolder.getBitmapAndFree();
		} else {
			try {
				FileInputStream is = new FileInputStream(getIntent().getStringExtra("bitmap"));
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ivimg = (ImageView) findViewById(R.id.ivimg);

		// The preview prefers the cache image, which is the one the finally block in
		// postPhotoService leaves unrecycled.
		if (bitmapCache != null) {
			ivimg.setImageBitmap(bitmapCache);
		} else if (bitmap != null) {
			ivimg.setImageBitmap(bitmap);
		}

		ivFb = (ImageView) findViewById(R.id.ivFb);
		ivTw = (ImageView) findViewById(R.id.ivTw);
		ivPrivate = (ImageView) findViewById(R.id.ivPrivate);
		ivInsta = (ImageView) findViewById(R.id.ivInstagram);
		ivPath = (ImageView) findViewById(R.id.ivPath);
		ivTumblr = (ImageView) findViewById(R.id.ivTumblr);
		ivSave = (ImageView) findViewById(R.id.ivSave);
		llPost = (LinearLayout) findViewById(R.id.ivpost);

		updatePrivate();

		ivFb.setOnClickListener(this);
		ivTw.setOnClickListener(this);
		ivPrivate.setOnClickListener(this);
		ivInsta.setOnClickListener(this);
		ivPath.setOnClickListener(this);
		ivTumblr.setOnClickListener(this);
		ivSave.setOnClickListener(this);
		llPost.setOnClickListener(this);

		// Registers for the login callbacks onUpdateFacebookComplete, onUpdateTwitterComplete and
		// onError.
		LoginManager.getInstance().setOnUpdateListener(this);
		// The Facebook and Twitter indicators also need linked account data on the owner, not just
		// the stored setting.
		updateFacebookShare();
		updatePrivate();
		updateSave();
		updateTwitterShare();
		
		// Read after the UI is built; they are used only in onResponse.
		mSelectedFrame = getIntent().getStringExtra("frame");
		filters = getIntent().getStringArrayListExtra("filters");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Unregisters the receiver savePhoto registered, if any.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		// postPhotoService may already have recycled bitmap after a queued post, so each bitmap is
		// checked before recycling.
		if (bitmapCache != null && !bitmapCache.isRecycled()) {
			bitmapCache.recycle();
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Gathers the caption and the three flags, queues the upload and returns to the story screen.
	 * Each flag defaults to "false" when its key is absent and otherwise passes on the stored
	 * string unchanged.
	 */
	private void postPicture() {

		EmojiEditText et = (EmojiEditText) findViewById(R.id.etcaption);
		String caption = "" + et.getEditText().getText().toString();

		String isPrivate = "false";
		if (settingMap.get("private") != null)
			isPrivate = settingMap.get("private");

		String postToFacebook = "false";
		if (settingMap.get("shareFacebook") != null)
			postToFacebook = settingMap.get("shareFacebook");

		String postToTwitter = "false";
		if (settingMap.get("shareTwitter") != null)
			postToTwitter = settingMap.get("shareTwitter");

		// The bitmap field is uploaded first, and bitmapCache only when bitmap is null. Navigation
		// to the story screen happens right after the upload is queued, without waiting for it to
		// finish; a post that could not be queued stays on this screen.
		if (bitmap != null) {
			if (!postPhotoService(bitmap, caption, postToFacebook, postToTwitter, isPrivate))
				return;
			// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing story screen in the
			// task, including this one.
			Intent intent = new Intent(PhotoShareActivity.this, StoryFragment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (bitmapCache != null && !bitmapCache.isRecycled()) {
			if (!postPhotoService(bitmapCache, caption, postToFacebook, postToTwitter, isPrivate))
				return;
			Intent intent = new Intent(PhotoShareActivity.this, StoryFragment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Reached when bitmap is null and bitmapCache is null or already recycled.
			Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.unable_to_post_photo), Style.ALERT);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login the post runs through the handler 200 ms later instead of
		// inline, so it runs after this callback returns.
		if(requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK){
			
			try {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						postPicture();
						
					}
				}, 200);
			} catch (Exception e) {
			}
			
		}
		
		try {
			// Every result, the login one included, is also handed to the active Facebook session
			// so the SDK can complete its own flow; any exception here, such as when no session is
			// active, is swallowed.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		} catch (Exception e) {
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley failure path: logs, shows the generic alert and closes any progress dialog.
		MLog.i("PhotoShareActivity", "Post photo fail = " + error.getMessage());
		Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.unable_to_post_photo), Style.ALERT);
		Tools.dismissProgressDialog();

	}

	/**
	 * Response of the photo post request.
	 */

	private class PostResponse {
		/**
		 * Gson fills these fields by the JSON keys "status" and "errorMessage"; a missing key
		 * leaves its field null.
		 */
		@SerializedName("status")
		private String status;

		@SerializedName("errorMessage")
		private String errorMessage;

		public String getStatus() {
			return status;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			return getClass().getName() + " [status=" + status + ", errorMessage=" + errorMessage + "]";
		}
	}

	@Override
	public void onResponse(String response) {
		// Once the screen is finishing, the response is ignored and no UI is touched.
		if (!isFinishing()) {
			PostResponse postResponse;
			MLog.i("PhotoShareActivity", "Post photo successful, response = " + response);

			Gson gson = new Gson();
			Type responseType = new TypeToken<PostResponse>() {
			}.getType();

			// Gson returns null for an empty response, which leads to the generic failure alert
			// below.
			postResponse = gson.fromJson(response, responseType);
			Tools.dismissProgressDialog();

			if (postResponse != null) {
				// The status is compared to "OK" without regard to case; any other status shows
				// the server's errorMessage.
				if (postResponse.getStatus().equalsIgnoreCase("OK")) {

					if (settingMap.get("save") != null && settingMap.get("save").equalsIgnoreCase("true")) {
						// Saving prefers the full-size cache image when it is still alive and
						// wider than TARGET_DIMENSION, which is when bitmap was scaled from it;
						// otherwise it saves bitmap.
						if (bitmapCache != null && !bitmapCache.isRecycled() && bitmapCache.getWidth() > Const.TARGET_DIMENSION) {
							savePhoto(bitmapCache);
						} else if (bitmap != null) {
							savePhoto(bitmap);
						}
					}
					
					if(filters!=null) {
						// Records one event per filter with count 1; for example, filters ["a",
						// "b"] record two "Filters being used" events.
						for (String filter : filters) {
							HashMap<String, String> segment = new HashMap<String, String>();
							segment.put("Filter", filter);

							Countly.sharedInstance().recordEvent("Filters being used", segment, 1);
						}
					} 
					
					
					if(mSelectedFrame!=null && mSelectedFrame.length()!=0) {
						HashMap<String, String> segment = new HashMap<String, String>();
						segment.put("Frame", mSelectedFrame);

						Countly.sharedInstance().recordEvent("Frames being used", segment, 1);

					}
					
					Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.post_photo_successful), Style.ALERT);

					Intent intent = new Intent(PhotoShareActivity.this, StoryFragment.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					Tools.showCrouton(PhotoShareActivity.this, postResponse.getErrorMessage(), Style.ALERT);
				}
			} else {
				Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.unable_to_post_photo), Style.ALERT);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Views are compared by reference with the fields set in onCreate.
		if (v == llPost) {
			// Check login owner
			if (LoginManager.getInstance().isLoggedIn()) {
				postPicture();
			} else {
				Tools.showLoginScreen(this, REQUEST_CODE_LOGIN);
			}
		} else if (v == ivFb) {
			// Each toggle works the same way: "true" becomes "false", and an absent key or any
			// other value becomes "true"; the map is then persisted and the indicator refreshed.
			// The Facebook indicator still shows off when no Facebook data is linked, even if
			// "true" is stored.
			if (settingMap.get("shareFacebook") != null && settingMap.get("shareFacebook").equalsIgnoreCase("true")) {
				settingMap.put("shareFacebook", "false");
			} else {
				settingMap.put("shareFacebook", "true");
			}

			SettingManager.saveData(settingMap);
			updateFacebookShare();
		} else if (v == ivTw) {
			if (settingMap.get("shareTwitter") != null && settingMap.get("shareTwitter").equalsIgnoreCase("true")) {
				settingMap.put("shareTwitter", "false");
			} else {
				settingMap.put("shareTwitter", "true");
			}

			SettingManager.saveData(settingMap);
			updateTwitterShare();
		} else if (v == ivPrivate) {
			if (settingMap.get("private") != null && settingMap.get("private").equalsIgnoreCase("true")) {
				settingMap.put("private", "false");
			} else {
				settingMap.put("private", "true");
			}

			SettingManager.saveData(settingMap);
			updatePrivate();
		} else if (v == ivSave) {
			if (settingMap.get("save") != null && settingMap.get("save").equalsIgnoreCase("true")) {
				settingMap.put("save", "false");
			} else {
				settingMap.put("save", "true");
			}

			SettingManager.saveData(settingMap);
			updateSave();
		} else if (v == ivPath) {
			if (appInstalledOrNot("com.path")) {
				String filepath = getIntent().getStringExtra("bitmap");
				if (filepath == null || filepath.length() <= 0) {
					filepath = getIntent().getStringExtra("bitmapCache");
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
				shareIntent.setPackage("com.path");
				startActivity(shareIntent);
			} else {
				Toast.makeText(this, getResources().getString(R.string.path_not_installed), Toast.LENGTH_SHORT).show();
			}
		} else if (v == ivTumblr) {
			// Same flow as the previous branch, for a different target package and not-installed
			// message.
			if (appInstalledOrNot("com.tumblr")) {
				String filepath = getIntent().getStringExtra("bitmap");
				if (filepath == null || filepath.length() <= 0) {
					filepath = getIntent().getStringExtra("bitmapCache");
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
				shareIntent.setPackage("com.tumblr");
				startActivity(shareIntent);
			} else {
				Toast.makeText(this, getResources().getString(R.string.tumblr_not_installed), Toast.LENGTH_SHORT).show();
			}
		} else if (v == ivInsta) {
			// Same flow again for a third package.
			if (appInstalledOrNot("com.instagram.android")) {
				String filepath = getIntent().getStringExtra("bitmap");
				if (filepath == null || filepath.length() <= 0) {
					filepath = getIntent().getStringExtra("bitmapCache");
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
				shareIntent.setPackage("com.instagram.android");
				startActivity(shareIntent);
			} else {
				Toast.makeText(this, getResources().getString(R.string.instagram_not_installed), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Treats a NameNotFoundException from getApplicationInfo as not installed and any returned
	 * info as installed.
	 */
	private boolean appInstalledOrNot(String packageName) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getApplicationInfo(packageName, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Shows "on" only when an owner exists, has Facebook data, and "shareFacebook" is "true".
	 */
	private void updateFacebookShare() {
		if (LoginManager.getInstance().getOwner() == null || LoginManager.getInstance().getOwner().getFbData() == null) {
			ivFb.setImageResource(R.mipmap.fbshare_off);
		} else {
			if (settingMap.get("shareFacebook") != null && settingMap.get("shareFacebook").equalsIgnoreCase("true")) {
				ivFb.setImageResource(R.mipmap.fbshare_on);
			} else {
				ivFb.setImageResource(R.mipmap.fbshare_off);
			}
		}
	}

	/**
	 * Same rule as updateFacebookShare, using Twitter data and the "shareTwitter" key.
	 */
	private void updateTwitterShare() {
		if (LoginManager.getInstance().getOwner() == null || LoginManager.getInstance().getOwner().getTwData() == null) {
			ivTw.setImageResource(R.mipmap.twshare_off);
		} else {
			if (settingMap.get("shareTwitter") != null && settingMap.get("shareTwitter").equalsIgnoreCase("true")) {
				ivTw.setImageResource(R.mipmap.twshare_on);
			} else {
				ivTw.setImageResource(R.mipmap.twshare_off);
			}
		}
	}

	/**
	 * "private" equal to "true" in any letter case shows the on image; anything else shows off.
	 */
	private void updatePrivate() {
		if (settingMap.get("private") != null && settingMap.get("private").equalsIgnoreCase("true")) {
			ivPrivate.setImageResource(R.mipmap.private_on);
		} else {
			ivPrivate.setImageResource(R.mipmap.private_off);
		}
	}

	/**
	 * "save" uses the same rule as "private".
	 */
	private void updateSave() {
		if (settingMap.get("save") != null && settingMap.get("save").equalsIgnoreCase("true")) {
			ivSave.setImageResource(R.mipmap.save2phone_on);
		} else {
			ivSave.setImageResource(R.mipmap.save2phone_off);
		}
	}

	/**
	 * Called on each session state change. It asks for the current user asynchronously and, when
	 * one comes back, shows a cancelable progress dialog and passes the id, access token and name
	 * to LoginManager; onUpdateFacebookComplete or onError close that dialog.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {

		com.facebook.Request request = com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, com.facebook.Response response) {
				// A null user, as from a failed request, leaves everything unchanged.
				if (user != null) {
					String fbid = user.getId();
					String fbname = user.getName();
					Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), PhotoShareActivity.this);

					LoginManager.getInstance().updateFbData(PhotoShareActivity.this, fbid, session.getAccessToken(), fbname);

					try {
						Session s = Session.getActiveSession();
						// Sharing is switched on only while the active session is open; any
						// exception here is swallowed.
						if (s != null && s.isOpened()) {
							settingMap.put("shareFacebook", "true");
							SettingManager.saveData(settingMap);
							updateFacebookShare();
						}
					} catch (Exception e) {
					}

				}
			}
		});
		request.executeAsync();
	}

	/**
	 * Enables Twitter sharing once the owner has Twitter data; it dereferences the owner, so an
	 * owner must exist.
	 */
	public void updateTwitterStatus() {
		if (LoginManager.getInstance().getOwner().getTwData() != null) {
			try {
				settingMap.put("shareTwitter", "true");
				SettingManager.saveData(settingMap);
				updateTwitterShare();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 80 into a "PicStory" folder under the public Pictures
	 * directory, named "picstory_" plus a timestamp, then asks the media scanner to index it. It
	 * stops with a toast when storage is not mounted read/write or the folder cannot be created.
	 */
	private void savePhoto(Bitmap bmp) {
		
		MLog.i(TAG, "save photo");
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicStory");
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					MLog.i(TAG, "failed to create directory");
					Tools.showToast(PhotoShareActivity.this, "failed to create directory");
					return;
				} else {
					MLog.i(TAG, " ada");
				}
			} else {
				MLog.i(TAG, " ada diretorynya");
			}
			// The name has one-second resolution, so two saves in the same second get the same
			// name.
			String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(new Date());
			File mediaFile = new File(mediaStorageDir + File.separator + "picstory_" + timeStamp + ".jpg");

			FileOutputStream fos;
			try {
				fos = new FileOutputStream(mediaFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);

				fos.flush();
				fos.close();

				// Before KITKAT, a MEDIA_MOUNTED broadcast for the whole external storage triggers
				// a rescan; from KITKAT on, only the new file is scanned through
				// MediaScannerConnection.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				} else {
					MediaScannerConnection.scanFile(PhotoShareActivity.this, new String[] { mediaFile.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							MLog.i("ExternalStorage", "Scanned " + path + ":");
							MLog.i("ExternalStorage", "-> uri=" + uri);
						}
					});
				}

				// register a receiver so we can know when the scan finishes
				IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				// Matches scanner-finished broadcasts that carry file: data; the receiver only
				// logs.
				iFilter.addDataScheme("file");
				mBroadcastReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						MLog.i(TAG, "BroadcastReceiver onReceive");
					}
				};
				registerReceiver(mBroadcastReceiver, iFilter);

			} catch (FileNotFoundException e) {
				MLog.i(TAG, "File not found: " + e.getMessage());
				Tools.showToast(PhotoShareActivity.this, "Error : " + e.getMessage());
			} catch (IOException e) {
				Tools.showToast(PhotoShareActivity.this, "Error : " + e.getMessage());
				MLog.i(TAG, "Error accessing file: " + e.getMessage());
			}

			// The success toast depends only on the file existing after the write attempt.
			if (mediaFile.exists()) {
				Tools.showToast(PhotoShareActivity.this, getResources().getString(R.string.save_photo_successful));
			}

		} else {

			MLog.i(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
			Tools.showToast(PhotoShareActivity.this, "External storage is not mounted READ/WRITE.");
		}

	}

	@Override
	public void onUpdateFacebookComplete() {
		// Closes the progress dialog shown in the Facebook callback and confirms the link.
		Tools.dismissProgressDialog();
		Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.facebook_connected), Style.INFO);
	}

	@Override
	public void onUpdateTwitterComplete() {
		Tools.dismissProgressDialog();
		Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.twitter_connected), Style.INFO);
	}

	@Override
	public void onError(String err) {
		// Shows the message LoginManager reports, as an alert.
		Tools.dismissProgressDialog();
		Tools.showCrouton(PhotoShareActivity.this, err, Style.ALERT);

	}

	/**
	 * Returns true only when the JPEG was written, the record stored and UploadService started; on
	 * false it has already shown the failure alert.
	 */
	private boolean postPhotoService(Bitmap bitmap, String caption, String postToFacebook, String postToTwitter, String isPrivate) {

		MLog.i(TAG, "postPhotoService");
		boolean queued = false;
		// The upload file sits in the external storage root, named by timestamp only, with no
		// extension.
		String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(new Date());
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root);
		File file = new File(myDir, timeStamp);

		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();

			UploadData data = new UploadData();
			data.setCaption(caption);
			data.setFile(file.getAbsolutePath());

			// The unique ID is the user id followed by the current milliseconds; for example, user
			// "42" at 1700000000000 ms gives "421700000000000".
			String strUniqueID = LoginManager.getInstance().getOwner().getUserId() + String.valueOf(System.currentTimeMillis());
			data.setUniqueID(strUniqueID);
			data.setPostToFacebook(postToFacebook);
			data.setPostToTwitter(postToTwitter);
			// Public is the opposite of isPrivate: "false" in any case gives "true", and any other
			// value, "true" included, gives "false".
			data.setPublic(isPrivate.equalsIgnoreCase("false") ? "true" : "false");
			data.setSessionID(LoginManager.getInstance().getOwner().getSessionID());

			// The queue lives in the private prefs file "pref" under key "data" as a JSON array;
			// it is read, extended with this record and written back, and an empty string starts a
			// new list.
			SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
			String str = pref.getString("data", "");

			MLog.i(TAG, "data = " + str);

			Type listType = new TypeToken<List<UploadData>>() {
			}.getType();

			List<UploadData> uploadDataList = new ArrayList<UploadData>();
			if (!TextUtils.isEmpty(str)) {
				uploadDataList = new Gson().fromJson(str, listType);
			}
			uploadDataList.add(data);

			str = new Gson().toJson(uploadDataList);
			SharedPreferences.Editor editor = pref.edit();

			MLog.i(TAG, "data added " + str);
			MLog.i(TAG, "uploadList size " + uploadDataList.size());
			editor.putString("data", str);
			editor.commit();

			// The service receives the whole queued list as JSON, not just this record.
			Intent intent = new Intent(this, UploadService.class);
			intent.putExtra("json", str);
			startService(intent);
			queued = true;

			// The gallery copy is written here when "save" is enabled, before the finally block
			// may recycle the bitmap.
			if (settingMap.get("save") != null && settingMap.get("save").equalsIgnoreCase("true")) {
				savePhoto(bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The bitmap passed in is recycled once queued, unless the preview shows it (bitmapCache,
			// or bitmap when there is no cache); onDestroy recycles that one. A failed post keeps it
			// for another try. It may be the bitmap or bitmapCache field, so later code checks
			// isRecycled() before recycling it again.
			if (queued && bitmap != (bitmapCache != null ? bitmapCache : this.bitmap))
				bitmap.recycle();
		}
		// On failure postPicture returns without navigating, so the user stays here and can retry.
		if (!queued)
			Tools.showCrouton(PhotoShareActivity.this, getResources().getString(R.string.unable_to_post_photo), Style.ALERT);
		return queued;
	}

}
