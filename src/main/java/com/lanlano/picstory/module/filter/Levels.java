/*
 * Builds 256-entry tone tables by clamping each input value to the black–white window, bending it
 * with a gamma power and spreading it over the output range. The two-argument form passes an
 * output range of 0..255 and gamma 1 to the full form.
 */
package com.lanlano.picstory.module.filter;

/**
 * Levels lookup tables (256 entries, 0..255) for JniBitmapHolder.AdjustCurve and
 * ImageAdjustment: input black and white points, gamma, then output black and white points.
 */
public class Levels {

	/**
	 * Inputs at or below inBlack map to outBlack and at or above inWhite to outWhite. Between
	 * them the value is normalised, raised to 1/gamma (gamma above 1 lightens the midtones) and
	 * spread over outBlack..outWhite. For example (13, 242, 0, 223, 1.0) maps 13 to 0 and 242 to
	 * 223.
	 */
	public static short[] getLevels(short inBlack, short inWhite, short outBlack, short outWhite, double gamma) {
		short[] table = new short[256];
		// When inWhite is at or below inBlack the range is held at 1 so the division never sees
		// zero, and the table becomes a step from outBlack to outWhite just above inBlack.
		double range = Math.max(1, inWhite - inBlack);
		for (int i = 0; i < 256; i++) {
			double v = (i - inBlack) / range;
			v = Math.max(0.0, Math.min(1.0, v));
			v = Math.pow(v, 1.0 / gamma);
			// Rounding and the 0..255 clamp keep each entry a valid byte value; for example (13,
			// 242, 0, 223, 1.0) at input 127 gives 114 / 229 ≈ 0.498, times 223 ≈ 111.
			long out = Math.round(outBlack + v * (outWhite - outBlack));
			table[i] = (short) Math.max(0, Math.min(255, out));
		}
		return table;
	}

	/**
	 * Input black and white points only: the output keeps the full 0..255 range and gamma is 1.
	 */
	public static short[] getLevels(short inBlack, short inWhite) {
		return getLevels(inBlack, inWhite, (short) 0, (short) 255, 1.0);
	}
}
