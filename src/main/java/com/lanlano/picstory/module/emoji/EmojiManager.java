/*
 * Loads emoji bitmaps from assets on demand and caches them by code and height. A process-wide
 * instance is created by init and read by getInstance, which returns null until init runs. A code
 * is formatted as lowercase hex and checked against a regex built from every known code. It is
 * then loaded from an asset named from that hex, resized to a requested or density-based height,
 * and kept in a map so later calls with the same code and height reuse it. Two static helpers pick
 * pixel heights from screen density.
 */
package com.lanlano.picstory.module.emoji;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanlano.picstory.common.util.BitmapUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {

	/**
	 * Set once by init; later init calls keep the first instance and its Context.
	 */
	public static EmojiManager sInstance;
	private final Context mContext;

	/**
	 * Cache keyed as hex code, underscore, height, e.g. code 255 at height 30 gives "ff_30"; only
	 * successful loads are stored.
	 */
	private HashMap<String, Bitmap> mEmojisToRes = null;
	/**
	 * Static but rebuilt by the constructor; since init constructs only once, it is built once.
	 */
	private static Pattern mPattern = null;

	private EmojiManager(final Context context) {
		mContext = context;
		// mEmojisUnicode is an instance field initializer, so it is already filled when the
		// constructor body runs, even though it is declared further down.
		mEmojisToRes = new HashMap<String, Bitmap>(mEmojisUnicode.length);
		mPattern = buildPattern();
	}

	public static EmojiManager getInstance() {
		return sInstance;
	}

	public static void init(final Context context) {
		if (sInstance == null) {
			sInstance = new EmojiManager(context);
		}
	}

	/**
	 * Builds an alternation of the hex form of every code; e.g. codes 10 and 255 give "(a|ff|",
	 * and the trailing bar is then replaced by the closing parenthesis to give "(a|ff)".
	 */
	private Pattern buildPattern() {
		final StringBuilder patternString = new StringBuilder(mEmojisUnicode.length * 3);
		patternString.append('(');
		for (final int emojiUnicode : mEmojisUnicode) {
			patternString.append(Pattern.quote(String.format("%x", emojiUnicode)));
			patternString.append('|');
		}
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	public void initResources() {

	}

	public final int[] getEmojisUnicode() {
		return mEmojisUnicode;
	}

	public Bitmap getEmoji(int emoChar) {
		// Height 0 means the density-based size from getEmojiHeightByDensity.
		return getEmoji(emoChar, 0);
	}

	/**
	 * Returns null when the hex form of the code matches no known code, or when the asset cannot
	 * be opened or decoded. A positive emo_height resizes to that square size, zero resizes to the
	 * density-based size, and a negative value keeps the decoded size.
	 */
	public Bitmap getEmoji(int emoChar, int emo_height) {
		Bitmap result = null;

		final Matcher matcher = mPattern.matcher(getEmoChar(emoChar));
		// Each match checks the cache first; result holds the outcome of the last match.
		while (matcher.find()) {
			final String key = matcher.group() + "_" + emo_height;
			result = mEmojisToRes.get(key);

			if (result == null) {
				final AssetManager am = mContext.getResources().getAssets();
				BufferedInputStream is = null;
				try {
					is = new BufferedInputStream(am.open("hdpi-" + getEmoChar(emoChar) + ".png"), 8192);
					if (is != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A 16 KB scratch buffer for the decoder.
						options.inTempStorage = new byte[16 * 1024];
						result = BitmapFactory.decodeStream(is, null, options);
						if (emo_height > 0) {
							result = BitmapUtil.getResizedBitmap(result, emo_height, emo_height);
						} else if (emo_height == 0) {
							result = BitmapUtil.getResizedBitmap(result, getEmojiHeightByDensity(mContext), getEmojiHeightByDensity(mContext));
						}
					}
				} catch (final IOException e) {
					e.printStackTrace();
					result = null;
				} catch (OutOfMemoryError e) {
					// Running out of memory yields null and a GC request instead of a crash, and
					// nothing is cached.
					result = null;
					System.gc();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							System.gc();
						}
					}
				}

				if (result != null) {
					mEmojisToRes.put(getEmoChar(emoChar) + "_" + emo_height, result);
				}
			}
		}

		return result;
	}

	public static String getEmoChar(int emocode) {
		return String.format("%x", emocode);
	}

	public static int getEmojiHeightForDialogByDensity(Context context) {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// Dialog sizes are 42 px at high density, 24 at low density, and 30 for every other
		// density, including higher ones.
		int emo_height = 30;
		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			emo_height = 42;
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			emo_height = 24;
		}
		return emo_height;
	}

	public static int getEmojiHeightByDensity(Context context) {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// Inline sizes are 24 at high density, 10 at low, and 16 otherwise; this method is used
		// when getEmoji is called with height 0.
		int emo_height = 16;
		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			emo_height = 24;
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			emo_height = 10;
		}
		return emo_height;
	}

	/**
	 * Codes in the order the picker pages show them; EmojiListAdapter slices this array by fixed
	 * index ranges, so reordering or inserting entries shifts every page.
	 */
	public final int[] mEmojisUnicode =

	{ 58389, 57430, 57431, 58388, 58373, 57606, 58392, 58391, 58381, 58378, 58372,
			57605, 58377, 58382, 58370, 57608, 58371, 57432, 58375, 58369, 58383, 58379, 58374, 58387, 58385, 58386,
			58384, 57607, 57433, 58390, 58376, 58380, 57626, 57612, 58156, 58154, 58157, 58152, 58155, 57378, 57379,
			58151, 58153, 58158, 58159, 58164, 57377, 57376, 57660, 58160, 58161, 58150, 57406, 57629, 57434, 57358,
			58401, 58400, 57357, 57360, 57361, 58398, 57362, 58402, 57902, 57903, 57905, 57904, 58407, 58397, 57359,
			58399, 57676, 57857, 57621, 58408, 58655, 58409, 58404, 58403, 57939, 58406, 57617, 58405, 58142, 58143,
			58141, 57345, 57346, 57349, 57348, 58650, 58649, 58648, 58645, 58646, 58647, 58651, 57682, 57422, 58652,
			58654, 57628, 58678, 57347, 58396, 58395, 58393, 58394, 57418, 57419, 57417, 57416, 57420, 57661, 58435,
			58430, 57423, 57426, 57427, 58660, 58668, 58666, 58673, 57424, 58663, 57425, 57611, 58667, 58671, 58664,
			57370, 57652, 58672, 58665, 58662, 58669, 58657, 58659, 58670, 57429, 58661, 57610, 57609, 58658, 57369,
			57428, 58656, 58118, 57392, 58116, 57616, 57394, 58117, 58115, 57624, 58439, 57625, 58119, 58120, 58436,
			58433, 58422, 58423, 58424, 58426, 58425, 58427, 57623, 58432, 58434, 58438, 58437, 57627, 58440, 57395,
			57618, 58149, 58130, 58128, 57638, 57639, 57352, 57405, 57356, 57642, 57354, 57355, 57353, 58134, 57641,
			57665, 57666, 58135, 57640, 57675, 57873, 57620, 57669, 57668, 57407, 58131, 57622, 57615, 57604, 57603,
			57601, 57602, 57663, 57664, 57631, 57647, 57393, 58126, 58129, 57619, 58127, 57659, 58411, 58410, 57368,
			57366, 57365, 57364, 58412, 58413, 57367, 57363, 57870, 57868, 57871, 57869, 57649, 57643, 57648, 57645,
			58148, 58113, 57672, 58626, 57404, 58122, 57410, 57408, 57409, 57644, 57351, 58138, 57662, 58139, 57350,
			58114, 58137, 58145, 58146, 58132, 58627, 57614, 58136, 58428, 57630, 58147, 58140, 57396, 57397, 57413,
			58168, 57415, 58124, 57412, 58123, 57411, 57632, 58171, 58175, 58177, 58188, 58180, 58178, 58173, 58174,
			58176, 58189, 58169, 57671, 58179, 58172, 58170, 58431, 58187, 57414, 58181, 58182, 58184, 58183, 58186,
			58185, 57398, 57687, 57400, 57683, 57685, 57677, 57686, 58625, 57688, 58429, 57399, 58628, 58442, 57670,
			58634, 58629, 58630, 57634, 58632, 58633, 57403, 57421, 58441, 58443, 58653, 58444, 57636, 57633, 58419,
			57858, 57653, 57372, 57373, 57613, 57654, 58414, 57371, 57690, 57689, 58418, 58416, 58417, 58415, 57374,
			57401, 58421, 57375, 57637, 57402, 57678, 57938, 57655, 57865, 57684, 57651, 57680, 58144, 57635, 57650,
			57667, 58635, 58644, 58643, 58636, 58637, 58641, 58639, 58642, 58640, 58638, 57884, 57885, 57886, 57887,
			57888, 57889, 57890, 57891, 57892, 57893, 57872, 57906, 57907, 57909, 57908, 57910, 57911, 57912, 57913,
			57915, 57914, 57917, 57916, 57933, 57874, 57932, 57875, 57876, 58631, 57859, 57867, 57898, 57899, 57894,
			57895, 57900, 57901, 57877, 57878, 57879, 57880, 57896, 57681, 57656, 57657, 57658, 57864, 57679, 57866,
			58420, 58121, 58133, 58125, 57863, 57897, 57862, 57861, 57860, 57646, 57936, 57937, 57674, 57673, 57919,
			57920, 57921, 57922, 57923, 57924, 57925, 57926, 57927, 57928, 57929, 57930, 57931, 57918, 58674, 58675,
			58676, 58677, 57882, 57881, 57883, 57391, 57380, 57381, 57382, 57383, 57384, 57385, 57386, 57387, 57388,
			57389, 57390, 58162, 58163, 57934, 57935, 58679, 58165, 58166, 58167

	};

}
