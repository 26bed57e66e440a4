/*
 * Static helpers over static state: the app context set at start (getAppContext, getDisplay and
 * getGender rely on it), the single progress dialog, and the resumed activity's name. Caches are
 * built lazily under locks: typefaces, the emoji code set, the gallery bitmap cache and the thread
 * pool. Login helpers read LoginManager's owner, getFont downloads through RequestManager's URL
 * rewriting, and the date helpers turn server times into relative text.
 */
package com.lanlano.picstory.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.picstory.R;
import com.lanlano.picstory.module.emoji.EmojiManager;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.login.Owner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Helpers shared by every screen: app context, messages and dialogs, login state, preferences,
 * fonts, emoji text, sizes, dates and device information.
 */
public class Tools {

	private static final String TAG = "Tools";

	/**
	 * Format of the createdAt dates the server sends, in UTC.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * An application context, so holding it statically keeps no activity alive.
	 */
	private static Context mAppContext;
	/**
	 * The one tracked progress dialog, or null.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Empty rather than null, so callers can compare it without a null check.
	 */
	private static String mForegroundActivity = "";
	private static BitmapLruCache mImageCache;
	private static ExecutorService mMultiThreadExecutorService;
	/**
	 * Typeface per asset path, filled by getTypefaceRegular under this map's lock.
	 */
	private static final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();
	/**
	 * Emoji code points from EmojiManager's table, built on first use.
	 */
	private static Set<Integer> mEmojiCodes;

	// ------------------------------------------------------------------ app and screens

	/**
	 * Set once by PicstoryApplication.onCreate.
	 */
	public static void setAppContext(Context context) {
		mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getAppContext() {
		return mAppContext;
	}

	/**
	 * Kept up to date by PicstoryApplication from the activity lifecycle.
	 */
	public static void setForegroundActivity(String className) {
		mForegroundActivity = className == null ? "" : className;
	}

	/**
	 * Class name of the activity of this app that is resumed now; empty when none is.
	 */
	public static String getForegroundActivity(Context context) {
		// The context is not read; the value comes from the lifecycle callbacks.
		return mForegroundActivity;
	}

	public static DisplayMetrics getDisplay() {
		if (GlobalParameter.mScreensize != null)
			return GlobalParameter.mScreensize;
		// Until PicstoryApplication has stored the metrics, the resources' own metrics are used.
		return getAppContext().getResources().getDisplayMetrics();
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded: 4 dp at density 2.625 is 10.5, which becomes 11 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Cell size of the photo grids: x is the edge in px of a square cell, y the number of
	 * columns. The grids have GRID_COLUMNS columns with GRID_SPACING_DP between them and no
	 * side padding.
	 */
	public static final int GRID_COLUMNS = 3;
	public static final int GRID_SPACING_DP = 4;

	public static Point getGridSize(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Two gaps between three columns. On a 1080 px screen at density 3 each gap is 12 px, so a
		// cell is (1080 - 24) / 3 = 352 px.
		int size = (width - dpToPx(context, GRID_SPACING_DP) * (GRID_COLUMNS - 1)) / GRID_COLUMNS;
		// y carries the column count, not a size.
		return new Point(size, GRID_COLUMNS);
	}

	/**
	 * Sizes view to the given height/width ratio. type 2 takes the width from the screen, type 1
	 * from the view's own layout width (when it has a fixed one).
	 */
	public static void setScaleView(int type, View view, float ratio) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int width = getDisplay().widthPixels;
		// MATCH_PARENT and WRAP_CONTENT are negative, so type 1 then uses the screen width too.
		if (type == 1 && lp != null && lp.width > 0)
			width = lp.width;
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, (int) (width * ratio));
		lp.width = width;
		// Example: width 1080 and ratio 0.75 give a height of 810.
		lp.height = (int) (width * ratio);
		view.setLayoutParams(lp);
	}

	/**
	 * Density bucket name ("mdpi", "hdpi", "xhdpi", ...) of the screen, as used in the asset URLs.
	 */
	public static String getDensityName(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// Each bucket takes dpi up to its limit: 320 is xhdpi, 400 goes up to xxhdpi, anything
		// above 480 is xxxhdpi.
		if (dpi <= DisplayMetrics.DENSITY_LOW)
			return "ldpi";
		if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
			return "mdpi";
		if (dpi <= DisplayMetrics.DENSITY_HIGH)
			return "hdpi";
		if (dpi <= DisplayMetrics.DENSITY_XHIGH)
			return "xhdpi";
		if (dpi <= DisplayMetrics.DENSITY_XXHIGH)
			return "xxhdpi";
		return "xxxhdpi";
	}

	public static boolean isCallable(Intent intent, Context context) {
		// True when at least one activity can take the intent, so startActivity will find a
		// handler.
		return context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	public static void hideKeyboard(View view, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// ------------------------------------------------------------------ messages and dialogs

	public static void showCrouton(Activity activity, String message, Style style) {
		Crouton.makeText(activity, message, style).show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows one progress dialog with message, replacing any shown before. Back cancels it;
	 * dismissProgressDialog closes it.
	 */
	public static void showCancelableProgressDialog(String message, Context context) {
		// Any earlier dialog is closed first, so at most one is tracked.
		dismissProgressDialog();
		try {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		} catch (Exception e) {
			// e.g. the activity is already gone
			MLog.e(TAG, "showCancelableProgressDialog: " + e);
			// Left null, so a later dismiss does nothing.
			mProgressDialog = null;
		}
	}

	/**
	 * Closes the progress dialog if one is shown; may be called from any thread.
	 */
	public static void dismissProgressDialog() {
		ProgressDialog dialog = mProgressDialog;
		// Cleared before dismissing, so a second call finds nothing to close.
		mProgressDialog = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				MLog.e(TAG, "dismissProgressDialog: " + e);
			}
		}
	}

	public static void setDialogInfo(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Tells the user there is no internet connection, in a small popup at the top of the screen
	 * that a tap closes.
	 */
	public static void showPopupWindow(final Activity activity) {
		final View root = activity.getWindow().getDecorView();
		// Posted so it runs once the decor view is attached, because showAtLocation needs its
		// window token.
		root.post(new Runnable() {
			@Override
			public void run() {
				// The activity may have finished between post and run.
				if (activity.isFinishing())
					return;
				TextView tv = new TextView(activity);
				tv.setText(R.string.noconnection);
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundColor(0xDDB00020);
				tv.setGravity(Gravity.CENTER);
				int pad = dpToPx(activity, 12);
				tv.setPadding(pad, pad, pad, pad);
				// focusable true lets the back key close it, and the transparent background lets
				// outside touches close it.
				final PopupWindow popup = new PopupWindow(tv, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popup.setOutsideTouchable(true);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
				try {
					popup.showAtLocation(root, Gravity.TOP, 0, 0);
				} catch (Exception e) {
					MLog.e(TAG, "showPopupWindow: " + e);
				}
			}
		});
	}

	/**
	 * The home screen's one-time tutorial: a full-screen overlay that a tap closes.
	 */
	public static void showHomeTutorial(Activity activity) {
		// A translucent theme without a title, so the dark text background covers the whole
		// screen.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		TextView tv = new TextView(activity);
		tv.setText(R.string.home_tutorial);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		int pad = dpToPx(activity, 32);
		tv.setPadding(pad, pad, pad, pad);
		tv.setBackgroundColor(0xCC000000);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(tv);
		dialog.setCancelable(true);
		dialog.show();
	}

	// ------------------------------------------------------------------ login

	/**
	 * Session id of the stored owner (see LoginManager); empty when nobody is logged in.
	 */
	public static String getSessionID() {
		Owner owner = LoginManager.getInstance().getOwner();
		// A missing owner and a missing session id both give "", so callers can send the value as
		// it is.
		if (owner == null || owner.getSessionID() == null)
			return "";
		return owner.getSessionID();
	}

	public static boolean checkLoginUser(Context context) {
		return LoginManager.getInstance().isLoggedIn();
	}

	/**
	 * Opens the login options screen.
	 */
	public static void showLoginScreen(Context context) {
		Intent intent = new Intent(context, LoginOptionScreen.class);
		// An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the login options screen for a result: the caller's onActivityResult gets requestCode
	 * with RESULT_OK once the user has logged in.
	 */
	public static void showLoginScreen(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, LoginOptionScreen.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public static boolean isEmailValid(String email) {
		// Null is invalid; otherwise Android's EMAIL_ADDRESS pattern must match the whole text.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// ------------------------------------------------------------------ preferences

	public static void SavePreferences(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	/**
	 * The stored string, or "" when there is none.
	 */
	public static String LoadPreferencesString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	// ------------------------------------------------------------------ fonts and text

	/**
	 * Typeface from the app's assets (e.g. "fonts/HATTEN.TTF"), loaded once.
	 */
	public static Typeface getTypefaceRegular(Context context, String assetPath) {
		// The lock keeps two threads from creating the same typeface; after the first call each
		// path is a map lookup.
		synchronized (mTypefaces) {
			Typeface tf = mTypefaces.get(assetPath);
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), assetPath);
				mTypefaces.put(assetPath, tf);
			}
			return tf;
		}
	}

	/**
	 * The editor font file fileName in PicStory/fonts on the external storage, downloaded from
	 * URLConsts.URL_FONT first when it is not there. Null when it can't be had. Blocks: call it
	 * off the main thread.
	 */
	public static File getFont(String fileName) {
		// Without mounted external storage there is nowhere to keep the font.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), "PicStory/fonts");
		File file = new File(dir, fileName);
		if (file.exists())
			return file;
		if (!dir.exists() && !dir.mkdirs())
			return null;
		// Downloaded into a ".part" file and renamed when complete, so the exists check above
		// never sees a half-written font.
		File part = new File(dir, fileName + ".part");
		HttpURLConnection conn = null;
		try {
			// Goes through rewriteUrl, so the picstory.server property applies here too.
			conn = (HttpURLConnection) new URL(RequestManager.rewriteUrl(URLConsts.URL_FONT + fileName)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any answer other than 200 gives null before anything is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MLog.e(TAG, "getFont " + fileName + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				// Both streams are closed even when the copy fails; the exception then reaches the
				// catch below, which deletes the part file.
				out.close();
				in.close();
			}
			// A failed rename gives null.
			return part.renameTo(file) ? file : null;
		} catch (Exception e) {
			MLog.e(TAG, "getFont " + fileName + ": " + e);
			part.delete();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * text with every emoji character of EmojiManager's table shown as its image, textSize px
	 * high.
	 */
	public static SpannableString processEmojiToSpannableString(Context context, String text, int textSize) {
		SpannableString result = new SpannableString(text);
		EmojiManager manager = EmojiManager.getInstance();
		// EmojiManager is set up here if nothing has set it up yet.
		if (manager == null) {
			EmojiManager.init(context);
			manager = EmojiManager.getInstance();
		}
		// The code set is built once, under the class lock, from the first manager's table.
		synchronized (Tools.class) {
			if (mEmojiCodes == null) {
				mEmojiCodes = new HashSet<Integer>();
				for (int code : manager.getEmojisUnicode())
					mEmojiCodes.add(code);
			}
		}
		for (int i = 0; i < text.length();) {
			// Walks code points, not chars: an emoji outside the BMP is two chars, and its span
			// covers both.
			int code = text.codePointAt(i);
			int count = Character.charCount(code);
			if (mEmojiCodes.contains(code)) {
				Bitmap bitmap = manager.getEmoji(code, textSize);
				// An emoji without an image stays as text.
				if (bitmap != null)
					result.setSpan(new ImageSpan(context, bitmap), i, i + count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += count;
		}
		return result;
	}

	/**
	 * "M" and "F" as the words for male and female; anything else as empty text.
	 */
	public static String getGender(String gender) {
		// Case is ignored, so "m" gives male too.
		if ("M".equalsIgnoreCase(gender))
			return getAppContext().getString(R.string.male);
		if ("F".equalsIgnoreCase(gender))
			return getAppContext().getString(R.string.female);
		return "";
	}

	// ------------------------------------------------------------------ dates

	/**
	 * How long ago a server date (SERVER_DATE_FORMAT, UTC) was, e.g. "5 minutes ago". A date in
	 * another form is shown as it is.
	 */
	public static String getDate(String createdAt) {
		if (createdAt == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		// Server dates are UTC, so parsing in UTC gives the right instant to compare with the
		// device clock.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return getDifference(format.parse(createdAt), new Date(), 0);
		} catch (ParseException e) {
			// Text that doesn't parse is shown unchanged.
			return createdAt;
		}
	}

	/**
	 * Time from start to end in its largest whole unit. style 0 gives words ("3 hours ago",
	 * "just now"), any other style the short form ("3h", "0s").
	 */
	public static String getDifference(Date start, Date end, int style) {
		// A start after end counts as 0 seconds, which gives "just now" or "0s".
		long seconds = Math.max(0, (end.getTime() - start.getTime()) / 1000);
		long[] sizes = { 7 * 24 * 3600, 24 * 3600, 3600, 60, 1 };
		String[] names = { "week", "day", "hour", "minute", "second" };
		String[] shortNames = { "w", "d", "h", "m", "s" };
		for (int i = 0; i < sizes.length; i++) {
			long n = seconds / sizes[i];
			// The first unit with a whole count wins, with seconds as the fallback. For 10,800 s:
			// 0 weeks, 0 days, 3 hours, giving "3 hours ago" or "3h". 90,000 s gives "1 day ago".
			if (n > 0 || i == sizes.length - 1) {
				if (style != 0)
					return n + shortNames[i];
				// Seconds are reached only below 60, so style 0 always says "just now" here.
				if (i == sizes.length - 1 && n < 60)
					return "just now";
				// Plural s except for 1: "1 hour ago", "2 hours ago".
				return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
			}
		}
		return "";
	}

	// ------------------------------------------------------------------ device

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a network that can carry data now counts; one still connecting counts as off.
		return info != null && info.isConnected();
	}

	/**
	 * Upper-case ISO country code of the mobile network (else of the SIM); "" when unknown.
	 */
	public static String getCountryCode(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String code = tm.getNetworkCountryIso();
			// The network's country can be empty, e.g. with no signal; the SIM's is tried then.
			if (code == null || code.length() == 0)
				code = tm.getSimCountryIso();
			// Upper-cased in a fixed locale, so "in" becomes "IN" even where the device language
			// would give a dotted capital I.
			return code == null ? "" : code.toUpperCase(Locale.US);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * With imei the device id, else the subscriber id (IMSI), which is also kept in
	 * GlobalParameter.mImsi. "" when the phone won't tell (no permission, no SIM).
	 */
	public static String getPhoneID(Context context, boolean imei) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Both calls can throw without the phone permission; the exception is logged only when
			// DEBUG is on, and the result is "".
			id = imei ? tm.getDeviceId() : tm.getSubscriberId();
		} catch (Exception e) {
			MLog.i(TAG, "getPhoneID: " + e);
		}
		if (id == null)
			id = "";
		// Only the subscriber id is kept globally.
		if (!imei)
			GlobalParameter.mImsi = id;
		return id;
	}

	public static String getDeviceUniqueID(Context context) {
		// ANDROID_ID from the system settings; reading it needs no permission.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// ------------------------------------------------------------------ bitmaps and threads

	/**
	 * Memory cache of the gallery thumbnails.
	 */
	public static synchronized BitmapLruCache getImageCache() {
		if (mImageCache == null) {
			// Memory only, sized by the library from the heap, with no disk cache.
			mImageCache = new BitmapLruCache.Builder(getAppContext()).setMemoryCacheEnabled(true)
					.setMemoryCacheMaxSizeUsingHeapSize().setDiskCacheEnabled(false).build();
		}
		return mImageCache;
	}

	/**
	 * Pool for bitmap work (BitmapThreadRunnable), one thread per processor core.
	 */
	public static synchronized ExecutorService getMultiThreadExecutorService() {
		if (mMultiThreadExecutorService == null) {
			// At least 2 threads even on a single-core device; 8 cores give 8.
			mMultiThreadExecutorService = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
		}
		return mMultiThreadExecutorService;
	}
}
