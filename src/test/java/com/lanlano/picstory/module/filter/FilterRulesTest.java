/*
 * Checks the lookup tables and steps the editor's filters are built from. It calls Curve, Levels,
 * ImageAdjustment, ImageFilter and FilterManager directly on small generated bitmaps. The table
 * helper samples a spline the same way ImageFilter does, so a test can predict a filter's pixels
 * by chaining tables: the Lord Kelvin case applies its curves first, then the shared levels, then
 * the per-channel levels. The last test runs every filter from every category FilterManager lists
 * on one gradient photo.
 */
package com.lanlano.picstory.module.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lanlano.picstory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the editor's filters rest on: the tone curves and levels tables, the order in which
 * ImageAdjustment applies its steps, the texture blend, and every filter that filters.json offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void curvesPassThroughTheirPointsAndFillTheTable() {
		// A curve through only (0,0) and (255,255) gives the identity table.
		short[] line = table(new int[][] { { 0, 0 }, { 255, 255 } });
		for (int i = 0; i < 256; i++)
			assertEquals("a straight curve leaves values as they are", i, line[i]);

		// The control points are 63→87 and 173→198. The tolerance of 1 allows for the table being
		// sampled at i/256 rather than exactly at each point.
		short[] vivid = table(new int[][] { { 0, 0 }, { 63, 87 }, { 173, 198 }, { 255, 255 } });
		assertEquals(87, vivid[63], 1);
		assertEquals(198, vivid[173], 1);
		assertEquals(255, vivid[255]);
		// Every entry from index 1 up must be positive and no lower than the one before it.
		for (int i = 1; i < 256; i++)
			assertTrue("no holes or dips at " + i, vivid[i] >= vivid[i - 1] && vivid[i] > 0);
	}

	@Test
	public void aCurveEndingBelowTheTopKeepsItsLastValueAbove() {
		// The curve stops at input 200 with output 180. Entries past 200 must keep rising and end
		// within 6 of 180, not drop to zero.
		short[] low = table(new int[][] { { 0, 0 }, { 128, 100 }, { 200, 180 } });
		for (int i = 1; i < 256; i++)
			assertTrue("no holes or dips at " + i, low[i] >= low[i - 1]);
		assertEquals(180, low[255], 6);
	}

	@Test
	public void blurTakesTheAskedRadius() {
		// A 40×8 image whose left half (x below 20) is black and whose right half is white.
		Bitmap edge = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
		edge.eraseColor(Color.WHITE);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 8; y++)
				edge.setPixel(x, y, Color.BLACK);
		// Pixel x=26 is 6 columns from the edge at x=20, so a radius-2 blur must leave it pure
		// white.
		assertEquals("a small radius leaves pixels 6 away from the edge alone", Color.WHITE,
				ImageFilter.fastblur(context, edge, 2).getPixel(26, 4));
	}

	@Test
	public void levelsMapBlackWhiteAndGamma() {
		// Input black 13 and white 242, output 0 to 223, gamma 1: values at or below 13 become 0,
		// and values at or above 242 become 223.
		short[] walden = Levels.getLevels((short) 13, (short) 242, (short) 0, (short) 223, 1.0);
		assertEquals(0, walden[0]);
		assertEquals(0, walden[13]);
		assertEquals(223, walden[242]);
		assertEquals(223, walden[255]);
		// Linear mapping: (128 − 13) / (242 − 13) × 223 = 115 / 229 × 223 ≈ 111.99, which rounds
		// to 112.
		assertEquals(Math.round((128 - 13) / 229.0 * 223), walden[128]);
		assertTrue("gamma above 1 lightens the midtones",
				Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 255, 2.0)[64] > 64);
		// An output black of 24 lifts input 0 to 24 while 255 stays 255.
		short[] lifted = Levels.getLevels((short) 0, (short) 255, (short) 24, (short) 255, 1);
		assertEquals(24, lifted[0]);
		assertEquals(255, lifted[255]);
		// The two-argument overload with 0 and 255 leaves 128 unchanged.
		assertEquals(128, Levels.getLevels((short) 0, (short) 255)[128]);
	}

	@Test
	public void adjustmentsRunInArrayOrderAndCurvesNeedAllThreeTables() {
		// A table that maps every input to 100, used for all three channels of the LEVEL step.
		short[] flat = new short[256];
		java.util.Arrays.fill(flat, (short) 100);
		Adjustment level = new Adjustment();
		level.operation = Adjustment.LEVEL;
		level.red = level.green = level.blue = flat;
		Adjustment brighter = new Adjustment();
		brighter.operation = Adjustment.BRIGHTNESS;
		brighter.brightness = 10;
		brighter.contrast = 1.0;
		Bitmap photo = solid(Color.rgb(30, 160, 220));

		// Level first flattens the pixel to (100,100,100) and brightness +10 then gives 110. In
		// reverse order the level step runs last and every channel ends at 100, which shows the
		// steps run in array order.
		assertEquals(Color.rgb(110, 110, 110), ImageAdjustment.adjust(photo, new Adjustment[] { level, brighter }).getPixel(1, 1));
		assertEquals(Color.rgb(100, 100, 100), ImageAdjustment.adjust(photo, new Adjustment[] { brighter, level }).getPixel(1, 1));

		// A CURVE step with only the red table set, and green and blue left null, must leave the
		// pixel as it was.
		Adjustment partial = new Adjustment();
		partial.operation = Adjustment.CURVE;
		partial.red = flat;
		assertEquals(Color.rgb(30, 160, 220), ImageAdjustment.adjust(photo, new Adjustment[] { partial }).getPixel(1, 1));
	}

	@Test
	public void lordKelvinAppliesItsCurvesThenItsLevelsPerChannel() {
		short[] r = table(new int[][] { { 0, 43 }, { 52, 136 }, { 107, 201 }, { 255, 255 } });
		short[] g = table(new int[][] { { 0, 27 }, { 54, 86 }, { 214, 219 }, { 255, 219 } });
		short[] b = table(new int[][] { { 49, 86 }, { 122, 100 }, { 201, 167 }, { 255, 167 } });
		// The shared levels used on all channels, plus separate red and blue levels applied after
		// them, as the expected colour below chains them.
		short[] all = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 250, 0.94);
		short[] red2 = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 255, 1.04);
		short[] blue2 = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 250, 1.0);

		int[] colours = { Color.rgb(200, 100, 50), Color.rgb(10, 240, 130), Color.BLACK, Color.WHITE };
		for (int c : colours) {
			Bitmap out = FilterManager.getInstance().applyFilter(context, solid(c), new Filter("Lord Kelvin", 2016, null, null, 0));
			// Expected value per channel: the channel's curve, then all, then red2 for red and
			// blue2 for blue. Green gets only the curve and all.
			int expected = Color.rgb(red2[all[r[Color.red(c)]]], all[g[Color.green(c)]], blue2[all[b[Color.blue(c)]]]);
			assertEquals(String.format("#%06X", c & 0xFFFFFF), expected, out.getPixel(2, 2));
		}
	}

	@Test
	public void multiplyTextureOnWhiteShowsTheTexture() {
		// inScaled false decodes the texture at its pixel size, so its coordinates line up with
		// the output of the filter, which loads the same resource by name.
		BitmapFactory.Options unscaled = new BitmapFactory.Options();
		unscaled.inScaled = false;
		Bitmap texture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.texture_color1, unscaled);
		Bitmap white = Bitmap.createBitmap(texture.getWidth(), texture.getHeight(), Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		Bitmap out = FilterManager.getInstance().applyFilter(context, white,
				new Filter("Multiply", ImageBlending.MULTIPLY, null, "com.lanlano.picstory:mipmap/texture_color1", 0));
		// Only every third pixel is sampled. Multiplying with white must reproduce opaque texture
		// pixels and leave fully transparent ones white. Partly transparent pixels are not
		// checked.
		int opaque = 0;
		for (int x = 0; x < texture.getWidth(); x += 3)
			for (int y = 0; y < texture.getHeight(); y += 3) {
				int t = texture.getPixel(x, y);
				if (Color.alpha(t) == 255) {
					opaque++;
					assertEquals(t, out.getPixel(x, y));
				} else if (Color.alpha(t) == 0) {
					assertEquals(Color.WHITE, out.getPixel(x, y));
				}
			}
		// Makes sure at least one opaque pixel was actually compared.
		assertTrue(opaque > 0);
	}

	@Test
	public void everyFilterThePickerOffersMakesAnImage() {
		// A gradient in every channel, so any colour change shows up at some of the sampled
		// pixels.
		Bitmap photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 32; y++)
				photo.setPixel(x, y, Color.rgb(x * 5, y * 8, 255 - x * 5));
		int count = 0;
		for (FilterCategory category : FilterManager.getInstance().getCategories(context))
			for (Filter f : category.getFilters()) {
				Bitmap out = FilterManager.getInstance().applyFilter(context, photo, f);
				assertNotNull(f.getCaption(), out);
				// Index -1 is the no-filter entry: applyFilter hands back the same bitmap object.
				if (f.getIndex() == -1) {
					assertSame(photo, out);
					continue;
				}
				assertEquals(f.getCaption(), 48, out.getWidth());
				assertEquals(f.getCaption(), 32, out.getHeight());
				boolean changed = false;
				// Samples every fifth pixel in both directions and stops at the first one that
				// differs.
				for (int x = 0; x < 48 && !changed; x += 5)
					for (int y = 0; y < 32 && !changed; y += 5)
						changed = out.getPixel(x, y) != photo.getPixel(x, y);
				assertTrue(f.getCaption() + " changes the photo", changed);
				count++;
			}
		// 27 is the number of entries with an index other than -1.
		assertEquals(27, count);
	}

	/** A lookup table sampled from a curve through the points, as ImageFilter builds them. */
	private static short[] table(int[][] points) {
		// 256 samples at i/256, so the last one is at 255/256 and not 1.0, which is why the tests
		// allow a small tolerance at the top.
		Curve c = new Curve();
		for (int[] p : points)
			c.addSplinePoint(new CurvePoint(p[0], p[1], 0));
		CurvePoint[] ra = new CurvePoint[256];
		for (short i = 0; i < 256; i++)
			ra[i] = c.getInterpolatedSplinePoint(i / 256.0);
		// normalize turns the sampled points into the 256-entry table that the tests index by
		// input value.
		return Curve.normalize(ra);
	}

	private static Bitmap solid(int colour) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}
}
