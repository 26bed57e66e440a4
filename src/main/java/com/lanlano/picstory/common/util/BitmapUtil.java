/*
 * Every decoder works in two passes. A bounds-only decode fills outWidth and outHeight,
 * calculateInSampleSize turns them into a power-of-two step, and a second decode reads the pixels
 * at that step. getResizedBitmap and scaleCenterCrop then bring a decoded bitmap to an exact size,
 * by stretching or by cropping.
 */
package com.lanlano.picstory.common.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding and scaling of bitmaps. The decoders sample large images down so that both sides stay
 * at least the requested size, which keeps memory low without losing needed detail.
 */
public class BitmapUtil {

	/**
	 * Largest power of two that keeps both sides of the decoded image at least reqWidth x
	 * reqHeight. options must hold the bounds (inJustDecodeBounds decode).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1 when the image is no larger than asked on either side.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Example, 4000x3000 asked for 640x640: the halves are 2000x1500. 1500/1 and 1500/2
			// are at least 640 but 1500/4 is not, so the step is 4 and the image decodes to
			// 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Image at uri (file:// or content://) sampled for the story square, TARGET_DIMENSION.
	 */
	public static Bitmap decodeImage(ContentResolver resolver, Uri uri) {
		return decodeImage(resolver, uri, Const.TARGET_DIMENSION);
	}

	/**
	 * Image at uri sampled so that both sides stay at least size px. Null if it can't be opened
	 * or decoded.
	 */
	public static Bitmap decodeImage(ContentResolver resolver, Uri uri, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			close(is);
			options.inSampleSize = calculateInSampleSize(options, size, size);
			options.inJustDecodeBounds = false;
			is = resolver.openInputStream(uri);
			// Null when BitmapFactory cannot decode the data.
			return BitmapFactory.decodeStream(is, null, options);
		} catch (FileNotFoundException e) {
			MLog.e("BitmapUtil", "decodeImage: " + e.getMessage());
			return null;
		} finally {
			close(is);
		}
	}

	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds pass: no pixels are allocated, only outWidth and outHeight are filled.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Same two passes as decodeSampledBitmapFromPath, reading a resource instead of a file.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The image resource (drawable or mipmap) as a bitmap at its own
	 * pixel size (no density scaling), so blend masks keep their designed size.
	 */
	public static Bitmap getBitmapFromDrawableId(Resources res, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * bitmap scaled (filtered) to exactly newWidth x newHeight; null stays null.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		if (bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * source scaled to cover newWidth x newHeight, keeping its proportions, with the overflow cut
	 * off equally on both sides.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		// The larger scale makes the image cover both sides; the other side then overflows.
		float scale = Math.max(xScale, yScale);

		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;
		// Example, 800x600 into 640x640: scale is max(0.8, 1.067) = 1.067, drawn at 853x640 with
		// left -107, so about 107 px are cut from each side.
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;
		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		// getConfig can be null; ARGB_8888 is used then.
		Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, config);
		Canvas canvas = new Canvas(dest);
		// A null source rect draws the whole bitmap into targetRect; the filter flag smooths the
		// scaling.
		canvas.drawBitmap(source, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return dest;
	}

	private static void close(InputStream is) {
		if (is != null) {
			try {
				// A failed close is ignored, since the stream is not used again.
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
