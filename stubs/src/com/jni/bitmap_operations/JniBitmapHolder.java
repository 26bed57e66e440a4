// Stand-in for the native com.jni.bitmap_operations.JniBitmapHolder: keeps a bitmap's ARGB pixels and does the
// scaling, tone, colour, blend (modes numbered as in ImageBlending), frame and blur operations in Java.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class JniBitmapHolder {

	/**
	 * The pixels live on the Java heap here and the garbage collector reclaims them, whereas the
	 * native holder keeps them in native memory until they are freed.
	 */
	private int[] mPixels;
	private int mWidth, mHeight;

	public JniBitmapHolder() {
	}

	public JniBitmapHolder(Bitmap bitmap) {
		storeBitmap(bitmap);
	}

	/** Copies the pixels, so the bitmap may be recycled afterwards. */
	public void storeBitmap(Bitmap bitmap) {
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mPixels = new int[mWidth * mHeight];
		bitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}

	/** A new mutable ARGB_8888 bitmap of the held pixels, or null when nothing is held. */
	public Bitmap getBitmap() {
		if (mPixels == null)
			return null;
		Bitmap b = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		b.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		return b;
	}

	public Bitmap getBitmapAndFree() {
		Bitmap b = getBitmap();
		mPixels = null;
		mWidth = mHeight = 0;
		return b;
	}

	/** Bilinear resize to exactly newWidth x newHeight. */
	public void scaleBitmap(int newWidth, int newHeight) {
		if (mPixels == null || newWidth <= 0 || newHeight <= 0)
			return;
		int[] out = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			float sy = Math.max(0f, Math.min(mHeight - 1, (y + 0.5f) * mHeight / newHeight - 0.5f));
			int y0 = (int) sy, y1 = Math.min(y0 + 1, mHeight - 1);
			float fy = sy - y0;
			for (int x = 0; x < newWidth; x++) {
				float sx = Math.max(0f, Math.min(mWidth - 1, (x + 0.5f) * mWidth / newWidth - 0.5f));
				int x0 = (int) sx, x1 = Math.min(x0 + 1, mWidth - 1);
				float fx = sx - x0;
				int top = mix(mPixels[y0 * mWidth + x0], mPixels[y0 * mWidth + x1], fx);
				int bottom = mix(mPixels[y1 * mWidth + x0], mPixels[y1 * mWidth + x1], fx);
				out[y * newWidth + x] = mix(top, bottom, fy);
			}
		}
		mPixels = out;
		mWidth = newWidth;
		mHeight = newHeight;
	}

	/** Per-channel lookup tables of 256 entries. */
	public void AdjustCurve(short[] red, short[] green, short[] blue) {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			mPixels[i] = argb(p >>> 24, red[(p >> 16) & 255], green[(p >> 8) & 255], blue[p & 255]);
		}
	}

	/** Contrast around mid-grey, then brightness added. */
	public void AdjustBrightness(int brightness, double contrast) {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			mPixels[i] = argb(p >>> 24, (((p >> 16) & 255) - 128) * contrast + 128 + brightness,
					(((p >> 8) & 255) - 128) * contrast + 128 + brightness, ((p & 255) - 128) * contrast + 128 + brightness);
		}
	}

	/** hue: degrees to rotate; saturation and lightness: relative change, -1..1 (0 leaves the value). */
	public void AdjustHSL(double hue, double saturation, double lightness) {
		double a = Math.toRadians(hue), c = Math.cos(a), s = Math.sin(a);
		double[] m = { 0.213 + c * 0.787 - s * 0.213, 0.715 - c * 0.715 - s * 0.715, 0.072 - c * 0.072 + s * 0.928,
				0.213 - c * 0.213 + s * 0.143, 0.715 + c * 0.285 + s * 0.140, 0.072 - c * 0.072 - s * 0.283,
				0.213 - c * 0.213 - s * 0.787, 0.715 - c * 0.715 + s * 0.715, 0.072 + c * 0.928 + s * 0.072 };
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			double r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
			double r1 = m[0] * r + m[1] * g + m[2] * b, g1 = m[3] * r + m[4] * g + m[5] * b, b1 = m[6] * r + m[7] * g + m[8] * b;
			double grey = 0.299 * r1 + 0.587 * g1 + 0.114 * b1;
			r1 = grey + (r1 - grey) * (1 + saturation);
			g1 = grey + (g1 - grey) * (1 + saturation);
			b1 = grey + (b1 - grey) * (1 + saturation);
			mPixels[i] = argb(p >>> 24, light(r1, lightness), light(g1, lightness), light(b1, lightness));
		}
	}

	/** Grey of (max + min) / 2 per pixel. */
	public void AdjustDesaturate() {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
			int v = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
			mPixels[i] = argb(p >>> 24, v, v, v);
		}
	}

	/** Grey of the luminance per pixel. */
	public void GrayScale() {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			double v = 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
			mPixels[i] = argb(p >>> 24, v, v, v);
		}
	}

	public void Sepia() {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
			mPixels[i] = argb(p >>> 24, 0.393 * r + 0.769 * g + 0.189 * b, 0.349 * r + 0.686 * g + 0.168 * b,
					0.272 * r + 0.534 * g + 0.131 * b);
		}
	}

	/** Maps each channel 0..255 onto min[c]..max[c] (red, green, blue). */
	public void Tint(short[] min, short[] max) {
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			mPixels[i] = argb(p >>> 24, min[0] + ((p >> 16) & 255) * (max[0] - min[0]) / 255.0,
					min[1] + ((p >> 8) & 255) * (max[1] - min[1]) / 255.0, min[2] + (p & 255) * (max[2] - min[2]) / 255.0);
		}
	}

	public void Contrast(double contrast) {
		AdjustBrightness(0, contrast);
	}

	/** Bias curve t^(ln bias / ln 0.5): above 0.5 brightens, below darkens. */
	public void Bias(double bias) {
		short[] t = new short[256];
		double e = Math.log(bias) / Math.log(0.5);
		for (int v = 0; v < 256; v++)
			t[v] = (short) Math.round(255 * Math.pow(v / 255.0, e));
		AdjustCurve(t, t, t);
	}

	/** Stretches the channel values so the darkest and brightest 0.5% reach 0 and 255. */
	public void EnhanceContrast() {
		int[] hist = new int[256];
		for (int i = 0; i < size(); i++) {
			int p = mPixels[i];
			hist[(p >> 16) & 255]++;
			hist[(p >> 8) & 255]++;
			hist[p & 255]++;
		}
		int clip = size() * 3 / 200, lo = 0, hi = 255;
		for (int sum = 0; lo < 255 && (sum += hist[lo]) <= clip; lo++)
			;
		for (int sum = 0; hi > 0 && (sum += hist[hi]) <= clip; hi--)
			;
		if (hi <= lo)
			return;
		short[] t = new short[256];
		for (int v = 0; v < 256; v++)
			t[v] = (short) clamp((v - lo) * 255.0 / (hi - lo));
		AdjustCurve(t, t, t);
	}

	/** Two passes of a box blur of the given radius, across then down. */
	public void fastBlur(int radius) {
		if (mPixels == null || radius < 1)
			return;
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(mWidth, mHeight, 1, mWidth, radius);
			boxBlur(mHeight, mWidth, mWidth, 1, radius);
		}
	}

	/** Sets every pixel's colour to color, keeping the pixel's alpha (scaled by color's alpha). */
	public void changeColor(int color) {
		int ca = color >>> 24;
		for (int i = 0; i < size(); i++)
			mPixels[i] = ((mPixels[i] >>> 24) * ca / 255) << 24 | (color & 0xFFFFFF);
	}

	/** changeColor on the bitmap's own pixels. */
	public static void changeColor(Bitmap bitmap, int color) {
		JniBitmapHolder h = new JniBitmapHolder(bitmap);
		h.changeColor(color);
		writeBack(bitmap, h.mPixels);
	}

	/**
	 * Lays the frame (a vignette, stretched to the bitmap) on the bitmap's own pixels: multiplied in, as far as
	 * the frame is opaque, so white or clear parts leave the photo and dark parts darken it. Returns the bitmap.
	 */
	public static Bitmap ApplyFrame(Bitmap bitmap, JniBitmapHolder frame) {
		if (frame == null || frame.mPixels == null)
			return bitmap;
		JniBitmapHolder h = new JniBitmapHolder(bitmap);
		if (frame.mWidth != h.mWidth || frame.mHeight != h.mHeight)
			frame.scaleBitmap(h.mWidth, h.mHeight);
		for (int i = 0; i < h.size(); i++) {
			int f = frame.mPixels[i], p = h.mPixels[i];
			h.mPixels[i] = (p & 0xFF000000) | (mix(p, blendPixel(p, f, 19), (f >>> 24) / 255f) & 0xFFFFFF);
		}
		writeBack(bitmap, h.mPixels);
		return bitmap;
	}

	/**
	 * Blends layer over base in the given mode (ImageBlending codes 0..31; texture codes and others blend as
	 * SCREEN) and frees both holders. opacity is the strength: 0..1, a percent above 1, and 0 for full. An
	 * empty layer leaves base as it is.
	 */
	public static Bitmap blend(JniBitmapHolder base, JniBitmapHolder layer, int mode, double opacity) {
		if (base.mPixels == null || layer.mPixels == null) {
			layer.getBitmapAndFree();
			return base.getBitmapAndFree();
		}
		if (layer.mWidth != base.mWidth || layer.mHeight != base.mHeight)
			layer.scaleBitmap(base.mWidth, base.mHeight);
		double strength = opacity <= 0 ? 1 : opacity > 1 ? Math.min(1, opacity / 100) : opacity;
		for (int i = 0; i < base.size(); i++) {
			int a = base.mPixels[i], b = layer.mPixels[i];
			int out = blendPixel(a, b, mode);
			base.mPixels[i] = (a & 0xFF000000) | (mix(a, out, (float) (strength * (b >>> 24) / 255)) & 0xFFFFFF);
		}
		layer.getBitmapAndFree();
		return base.getBitmapAndFree();
	}

	private static int blendPixel(int a, int b, int mode) {
		switch (mode) {
		case 2: // BLUE
			return (a & 0xFFFF00) | (b & 0xFF);
		case 11: // GREEN
			return (a & 0xFF00FF) | (b & 0xFF00);
		case 22: // RED
			return (a & 0x00FFFF) | (b & 0xFF0000);
		case 3: // COLOR: hue and saturation of the layer, luminosity of the base
			return setLum(b, lum(a));
		case 14: // HUE
			return setLum(setSat(b, sat(a)), lum(a));
		case 24: // SATURATION
			return setLum(setSat(a, sat(b)), lum(a));
		case 18: // LUMINOSITY
			return setLum(a, lum(b));
		default:
			int out = 0;
			for (int s = 0; s < 24; s += 8)
				out |= clamp(channel((a >> s) & 255, (b >> s) & 255, mode)) << s;
			return out;
		}
	}

	private static double channel(int a, int b, int mode) {
		switch (mode) {
		case 0: return a + b; // ADD
		case 1: return (a + b) / 2.0; // AVERAGE
		case 4: return b == 0 ? 0 : 255 - (255 - a) * 255.0 / b; // COLOR_BURN
		case 5: return b == 255 ? 255 : a * 255.0 / (255 - b); // COLOR_DODGE
		case 6: return Math.min(a, b); // DARKEN
		case 7: return Math.abs(a - b); // DIFFERENCE
		case 8: return a + b - 2.0 * a * b / 255; // EXCLUSION
		case 9: return b == 0 ? 0 : 255 - (255 - a) * (255 - a) / (double) b; // FREEZE
		case 10: return a == 255 ? 255 : b * b / (255.0 - a); // GLOW
		case 12: return b < 128 ? 2.0 * a * b / 255 : 255 - 2.0 * (255 - a) * (255 - b) / 255; // HARD_LIGHT
		case 13: return a == 0 ? 0 : 255 - (255 - b) * (255 - b) / (double) a; // HEAT
		case 15: return a == 0 ? 0 : 255 - (255 - b) * 255.0 / a; // INVERSE_COLOR_BURN
		case 16: return a == 255 ? 255 : b * 255.0 / (255 - a); // INVERSE_COLOR_DODGE
		case 17: return Math.max(a, b); // LIGHTEN
		case 19: return a * b / 255.0; // MULTIPLY
		case 20: return 255 - Math.abs(255 - a - b); // NEGATION
		case 21: return a < 128 ? 2.0 * a * b / 255 : 255 - 2.0 * (255 - a) * (255 - b) / 255; // OVERLAY
		case 23: return b == 255 ? 255 : a * a / (255.0 - b); // REFLECT
		case 26: return a + b < 256 ? (b == 255 ? 255 : a * 128.0 / (255 - b)) : 255 - (255 - b) * 128.0 / a; // SOFT_BURN
		case 27: return a + b < 256 ? (a == 255 ? 255 : b * 128.0 / (255 - a)) : 255 - (255 - a) * 128.0 / b; // SOFT_DODGE
		case 28: return (255 - 2.0 * b) * a * a / 65025 + 2.0 * a * b / 255; // SOFT_LIGHT
		case 29: return a + 2.0 * b - 256; // STAMP
		case 30: return a - b; // SUBTRACT
		case 31: return b; // NORMAL
		default: return 255 - (255 - a) * (255 - b) / 255.0; // SCREEN (25) and texture codes
		}
	}

	private static double lum(int p) {
		return 0.3 * ((p >> 16) & 255) + 0.59 * ((p >> 8) & 255) + 0.11 * (p & 255);
	}

	private static int sat(int p) {
		int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
		return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
	}

	/** Shifts the colour to luminosity l, clipping into range while keeping the luminosity. */
	private static int setLum(int p, double l) {
		double d = l - lum(p);
		double r = ((p >> 16) & 255) + d, g = ((p >> 8) & 255) + d, b = (p & 255) + d;
		double n = Math.min(r, Math.min(g, b)), x = Math.max(r, Math.max(g, b));
		if (n < 0) {
			r = l + (r - l) * l / (l - n);
			g = l + (g - l) * l / (l - n);
			b = l + (b - l) * l / (l - n);
		}
		if (x > 255) {
			r = l + (r - l) * (255 - l) / (x - l);
			g = l + (g - l) * (255 - l) / (x - l);
			b = l + (b - l) * (255 - l) / (x - l);
		}
		return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	/** Scales the colour's spread (max - min) to s, keeping its hue. */
	private static int setSat(int p, int s) {
		int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
		int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
		if (mx == mn)
			return 0;
		return clamp((r - mn) * (double) s / (mx - mn)) << 16 | clamp((g - mn) * (double) s / (mx - mn)) << 8
				| clamp((b - mn) * (double) s / (mx - mn));
	}

	private void boxBlur(int lines, int length, int lineStep, int step, int radius) {
		int[] out = new int[mPixels.length];
		int[] sum = new int[4];
		int span = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			java.util.Arrays.fill(sum, 0);
			for (int k = -radius; k <= radius; k++)
				add(sum, mPixels[start + Math.max(0, Math.min(length - 1, k)) * step], 1);
			for (int k = 0; k < length; k++) {
				out[start + k * step] = (sum[0] / span) << 24 | (sum[1] / span) << 16 | (sum[2] / span) << 8 | sum[3] / span;
				add(sum, mPixels[start + Math.min(length - 1, k + radius + 1) * step], 1);
				add(sum, mPixels[start + Math.max(0, k - radius) * step], -1);
			}
		}
		mPixels = out;
	}

	private static void add(int[] sum, int p, int sign) {
		sum[0] += sign * (p >>> 24);
		sum[1] += sign * ((p >> 16) & 255);
		sum[2] += sign * ((p >> 8) & 255);
		sum[3] += sign * (p & 255);
	}

	/** Writes pixels into the bitmap; an immutable one is written through its pixel buffer, as native code would. */
	private static void writeBack(Bitmap bitmap, int[] pixels) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (bitmap.isMutable()) {
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return;
		}
		Bitmap tmp = Bitmap.createBitmap(w, h, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
		tmp.setPixels(pixels, 0, w, 0, 0, w, h);
		ByteBuffer buffer = ByteBuffer.allocate(tmp.getByteCount());
		tmp.copyPixelsToBuffer(buffer);
		buffer.rewind();
		bitmap.copyPixelsFromBuffer(buffer);
		tmp.recycle();
	}

	private int size() {
		return mPixels == null ? 0 : mPixels.length;
	}

	private static double light(double v, double lightness) {
		return lightness >= 0 ? v + (255 - v) * lightness : v * (1 + lightness);
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
	}

	private static int argb(int a, double r, double g, double b) {
		return a << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	/** Channel-wise a + (b - a) * t over all four channels. */
	private static int mix(int a, int b, float t) {
		int out = 0;
		for (int s = 0; s < 32; s += 8) {
			int ca = (a >>> s) & 255, cb = (b >>> s) & 255;
			out |= clamp(ca + (cb - ca) * t) << s;
		}
		return out;
	}
}
