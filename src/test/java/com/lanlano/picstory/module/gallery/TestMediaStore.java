/*
 * Serves the tests a photo gallery through a ContentProvider registered under MediaStore's
 * authority, backed by an in-memory SQLite table. addPhoto draws a real JPEG on disk, inserts a
 * row whose _data column holds that file's path, and tells Robolectric's shadow resolver to hand
 * back that file's bytes when the returned URI is opened. query returns either a selection over
 * the whole images table or, for a URI ending in a numeric id, just that row. insert notifies the
 * collection URI so that cursors which asked to be told about it can reload. Each install builds a
 * fresh provider and therefore starts with an empty table.
 */
package com.lanlano.picstory.module.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's photo store for the tests: Android's MediaStore images table (the "media"
 * authority), kept in an in-memory SQLite table, whose files are real JPEGs the test draws; the
 * content resolver opens each photo's URI onto its file.
 */
public class TestMediaStore extends ContentProvider {

	/** Like the device's MediaStore, an id is never given twice (the app caches thumbnails by URI). */
	private static final AtomicLong NEXT_ID = new AtomicLong();
	/**
	 * Created in onCreate and null before it, so addPhoto and query only work on an instance
	 * returned by install.
	 */
	private SQLiteDatabase db;

	/** Registers the store under the "media" authority of the running Robolectric app. */
	public static TestMediaStore install() {
		// setupContentProvider creates the instance, runs onCreate and registers it, so the
		// returned provider already has its table.
		return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives a database with no file behind it, so no rows carry over from one
		// install to the next.
		db = SQLiteDatabase.create(null);
		// The columns are exactly the ones addPhoto fills; a query projection that names any other
		// column fails in SQLite.
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
				+ " date_added INTEGER, _data TEXT)");
		return true;
	}

	/** A JPEG of one colour with a white disc, filed in the given folder; returns its content URI. */
	public Uri addPhoto(File dir, String bucket, String name, int color, long dateAdded) throws Exception {
		File folder = new File(dir, bucket);
		// The result is ignored: when the folder already exists, mkdirs returns false and drawing
		// goes ahead.
		folder.mkdirs();
		File file = new File(folder, name + ".jpg");
		drawJpeg(file, color);
		ContentValues v = new ContentValues();
		// The id comes from the static counter rather than from SQLite, so ids keep rising across
		// installs: after three photos in one test, the next install's first photo gets id 4.
		v.put(MediaStore.Images.Media._ID, NEXT_ID.incrementAndGet());
		// The bucket id is derived from the folder name, so photos added with the same bucket name
		// always share one id.
		v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		v.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		// The returned URI is the collection URI with the row id appended, which is the form
		// isItem recognises.
		Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// The photo's bytes, as openInputStream gives them for its URI.
		shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// A file deleted after adding only fails when its URI is opened, as an unchecked
				// exception.
				throw new IllegalStateException(e);
			}
		});
		return uri;
	}

	/** A 480 x 360 JPEG of one colour with a white disc, as a camera would leave it. */
	public static void drawJpeg(File file, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(color);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		// (240, 180) is the centre of the 480 x 360 bitmap, and a radius of 90 keeps the disc well
		// inside the edges.
		c.drawCircle(240, 180, 90, p);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = selection;
		String[] args = selectionArgs;
		// For an item URI the caller's selection and arguments are replaced, not combined, so only
		// the id decides the row.
		if (isItem(uri)) {
			where = "_id = ?";
			args = new String[] { uri.getLastPathSegment() };
		}
		Cursor c = db.query("images", projection, where, args, null, null, sortOrder);
		// Registering the queried URI is what lets insert's notifyChange reach observers of this
		// cursor when the two URIs match.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("images", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	private static boolean isItem(Uri uri) {
		// For example, ".../images/media/7" ends in "7" and is an item, while ".../images/media"
		// ends in "media" and is not.
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}

	@Override
	public String getType(Uri uri) {
		// Every URI, collection or item, reports the same type.
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The URI is not consulted: the selection applies to the whole table, and a null selection
		// deletes every row.
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// As with delete, the URI is ignored and the selection alone picks the rows.
		return db.update("images", values, selection, selectionArgs);
	}
}
