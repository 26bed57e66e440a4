/*
 * Static helpers for an Android ad library. They read device identifiers and the default WebView
 * user agent, check process and task state, and do file work under the app's private files folder.
 * getDataFolder builds that folder path once and caches it in a static field. extractJSLibrary and
 * copyFromAsset write through that path, while saveFile, loadFile and deleteFileOrDir take plain
 * path strings. Copies and reads move data in 10240-byte chunks until read returns -1.
 */
package com.lanlano.ad.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.List;

public class Util {

	/** get IMEI */
	public static String getIMEI(Context ctx) {
		// Starts as "" so a failed telephony lookup returns an empty string instead of throwing; a
		// null from getDeviceId itself is passed through.
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}
		catch (Exception e) { }
		return imei;
	}
	
	/** get IMSI */
	public static String getIMSI(Context ctx) {
		String imsi = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
		}
		catch (Exception e) { }
		return imsi;
	}
	
	/** extractJSLibrary */
	public static void extractJSLibrary(Context ctx) {
		// The js/ folder must exist before the copies, because FileOutputStream does not create
		// missing parent folders.
		File file = new File(Util.getDataFolder(ctx) + "js/");
		if (file.exists() == false) {
			file.mkdirs();
		}
		
		// Each script goes from assets/js/ to the same relative path under the data folder; a
		// failed copy is skipped without notice.
		Util.copyFromAsset(ctx, "js/ormma_bridge.js");
		
		copyFromAsset(ctx, "js/ormma.js");

		copyFromAsset(ctx, "js/mraid.js");
	}
	
	/**
	 * Empty until the first getDataFolder call fills it, so every later call reuses the package
	 * name from that first context.
	 */
	private static String DATA_FOLDER = "";
	public static String getDataFolder(Context ctx) {
		if (DATA_FOLDER == null || DATA_FOLDER.length() == 0) {
			// Example: for package com.example.app this gives the data directory plus
			// "/data/com.example.app/files/". The trailing slash lets callers append relative
			// names directly.
			DATA_FOLDER = Environment.getDataDirectory() + String.format("/data/%1$s/files/", ctx.getPackageName());
		}
		return DATA_FOLDER;
	}
	
	/**
	 * The asset name is also the relative destination path, so "js/mraid.js" lands at data folder
	 * + "js/mraid.js".
	 */
	private static void copyFromAsset(Context ctx, String name) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = ctx.getAssets().open(name);
			out = new FileOutputStream(Util.getDataFolder(ctx) + name);
			Util.copyStream(in, out);
		}
		catch (Exception e) { } 
		finally {
        	// Each close has its own try, so a failed or never-opened stream does not stop the
        	// other from being closed.
        	try {
        		in.close();
        	}
        	catch (Exception e) { }
        	try {
        		out.close();
        	}
        	catch (Exception e) { }
        }
	}
	
	/**
	 * Copies until end of stream; neither stream is flushed or closed here, so that stays with the
	 * caller.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[10240];
		int r; 
		do {
			r = in.read(buf);
			if (r != -1) {
				out.write(buf, 0, r);
			}
		}
		while (r != -1);
	}
	
	/** check if app is in foreground */
	public static boolean isAppInForeground(Context ctx) {
		boolean bRunning = false;
		
		ActivityManager aManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningAppProcessInfo> procInfos = aManager.getRunningAppProcesses(); 
		// Only a process named exactly after the package counts, and only at foreground
		// importance; the loop stops at the first match.
		for (int i = 0; i < procInfos.size(); i++) { 
			if (procInfos.get(i).processName.equals(ctx.getPackageName()) && procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { 
				bRunning = true; 
				break; 
			} 
		}
		return bRunning;
	}
	
	/** getTopActivityName */
	public static String getTopActivityName(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE); 
		// Requests a single task; its top activity's class name is returned, or "" when the list
		// is empty.
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
		if (runningTaskInfo.size() > 0) {
			return runningTaskInfo.get(0).topActivity.getClassName();
		}
		return "";
	}
	
	/** get UserAgent */
	public static String getDefaultUserAgentString(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return NewApiWrapper.getDefaultUserAgent(ctx);
		}
		
		try {
			// On older releases WebSettings is built through its non-public (Context, WebView)
			// constructor by reflection, without creating a WebView. Accessibility is reset in
			// finally, and any reflection failure falls back to a real WebView's settings.
			Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(ctx, null);
				return settings.getUserAgentString();
			}
			finally {
				constructor.setAccessible(false);
			}
		}
		catch (Exception e) {
			return new WebView(ctx).getSettings().getUserAgentString();
		}
	}

	/** save file */
	public static String saveFile(String path, byte[] data) throws Exception {
		FileOutputStream fileOut = null;
		try {
			Log.d("LanlaNoSDK", "saveFile to "+ path);
			File f = new File(path);
			// A path ending in "/" is made as a folder and data is ignored; otherwise the file is
			// written, replacing old content. The same path string is returned either way.
			if (path.endsWith("/")) {
				f.mkdirs();
			}
			else {
				fileOut = new FileOutputStream(f);
				fileOut.write(data);
				fileOut.flush();
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			try {
				fileOut.close();
			}
			catch (Exception e) {}
		}
		return path;
	}
	
	/** load file */
	public static byte[] loadFile(String path) throws Exception {
		FileInputStream fileIn = null;
		try {
			Log.d("LanlaNoSDK", "loadFile from "+ path);
			// The whole file is read into memory; exceptions are rethrown after the close attempt.
			fileIn = new FileInputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[10240];
			int r;
			do {
				r = fileIn.read(buf);
				if (r != -1) {
					baos.write(buf, 0, r);
				}
			}
			while (r != -1);
			return baos.toByteArray();
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			try {
				fileIn.close();
			}
			catch (Exception e) {}
		}
	}
	
	/** check services */
	public static boolean checkPlayServices(Context ctx) {
		boolean bRet = false;
		
		// Catches Throwable, so errors such as a missing class also yield false instead of
		// propagating.
		try {
			int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			if (checkGooglePlayServices == ConnectionResult.SUCCESS) {
				bRet = true;
			}
		}
		catch (Throwable t) {
			Log.e("LanlaNoSDK", "Exception=" + t.toString());
		}
		return bRet;
	}
	
	/** deleteFileOrDir */
	public static void deleteFileOrDir(String path) throws Exception {
		try {
			File f = new File(path);
			// Children are removed first because File.delete does not remove a non-empty
			// directory; delete results are not checked.
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFileOrDir(files[i].getAbsolutePath());
				}
			}
			f.delete();
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/** get free space from disk path */
	public static long getFreeSpace(String diskPath) {
		StatFs stat = new StatFs(diskPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both values are longs here, so the product is computed in long: 1000 available blocks of
		// 4096 bytes gives 4,096,000 bytes.
		return availableBlocks*blockSize;
	}
	
	/** dpToPx */
	public static int dpToPx(Context ctx, float dip) {
		Resources r = ctx.getResources();
		// The float result is truncated: 10 dp at density 1.5 gives 15, and 10.5 dp gives 15.75,
		// returned as 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
}
