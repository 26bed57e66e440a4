/*
 * Acts as a go-between with the camera app and shows no content of its own. On first creation it
 * names a timestamped file and asks the camera app, through ACTION_IMAGE_CAPTURE, to write the
 * photo there. The chosen path survives recreation through the saved state. onActivityResult
 * reports the path only when the camera returned OK and the file exists.
 */
package com.lanlano.picstory.module.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanlano.picstory.common.util.MLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one photo with the device's camera app into PicStory/ on external storage. On success it
 * finishes with RESULT_OK and the file path under "data"; otherwise with RESULT_CANCELED.
 */
public class TakePicture extends Activity {

	private static final String TAG = TakePicture.class.getSimpleName();
	/**
	 * Matched in onActivityResult so that other results are ignored.
	 */
	private static final int REQUEST_CAPTURE = 1;
	private static final String STATE_PATH = "path";
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When restored, the camera is not started again; only the pending path is brought back.
		if (savedInstanceState != null) {
			// Returning from the camera after this activity was recreated.
			mPath = savedInstanceState.getString(STATE_PATH);
			return;
		}

		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "PicStory");
			// The result is ignored. If the folder cannot be made, the file check in
			// onActivityResult reports a cancel.
			dir.mkdirs();
			// The name has one-second resolution, so two shots in the same second get the same
			// name. Locale.US keeps the digits ASCII.
			String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
			File file = new File(dir, name);
			mPath = file.getAbsolutePath();

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT, the camera app writes the full image to this file instead of
			// returning it in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (Exception e) {
			MLog.e(TAG, "camera not available: " + e.toString());
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PATH, mPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAPTURE) {
			// Checking that the file exists covers camera apps that return OK without writing it.
			if (resultCode == RESULT_OK && mPath != null && new File(mPath).exists()) {
				Intent result = new Intent();
				result.putExtra("data", mPath);
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED);
			}
			// Every outcome of this request ends the activity.
			finish();
		}
	}
}
