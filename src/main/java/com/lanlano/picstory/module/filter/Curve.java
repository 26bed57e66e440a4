package com.lanlano.picstory.module.filter;

import java.util.Vector;

public class Curve {
	/**
	 * Control points in the order they were added; nothing sorts them by x.
	 */
	Vector<CurvePoint> vp = new Vector<CurvePoint>(); // Initial list of spline point
	double delta_t; // t = i * delta_t

	public Curve() {
		delta_t = 0.0;
	}

	/**
	 * Copies the list, but the new curve shares the same CurvePoint objects with s.
	 */
	Curve(Curve s) {
		for (int i = 0; i < s.vp.size(); i++)
			vp.addElement(s.vp.elementAt(i));
		delta_t = s.delta_t;
	}

	/**
	 * Catmull-Rom weights: at t = 0 the result is p2 and at t = 1 it is p3, so the curve passes
	 * through its control points.
	 */
	static CurvePoint eq(double t, CurvePoint p1, CurvePoint p2, CurvePoint p3, CurvePoint p4) {
		double b1, b2, b3, b4;
		double t2, t3;
		t2 = t * t;
		t3 = t2 * t;
		b1 = .5 * (2 * t2 - t - t3);
		b2 = .5 * (3 * t3 - 5 * t2 + 2);
		b3 = .5 * (4 * t2 + t - 3 * t3);
		b4 = .5 * (t3 - t2);
		return ((p1.multiply(b1)).add((p2.multiply(b2)))).add(p3.multiply(b3)).add(p4.multiply(b4));
	}

	public void addSplinePoint(CurvePoint v) {
		vp.addElement(v);
		// Each point owns an equal share of t in 0..1; with 4 points delta_t is 0.25.
		delta_t = 1.0 / vp.size();
	}

	/**
	 * Clamps an index into 0..size-1 so the end segments reuse the first or last point as their
	 * outer neighbours.
	 */
	int bounds(int pp) {
		int p = pp;
		if (p < 0)
			p = 0;
		else if (p >= vp.size() - 1)
			p = vp.size() - 1;

		return p;
	}

	public CurvePoint getInterpolatedSplinePoint(double t) {
		
		// With 4 points and t = 0.6: p = 2, neighbours are 1, 2, 3 and 3 after clamping, and the
		// local t is (0.6 - 0.5) / 0.25 = 0.4.
		int p = (int) (t / delta_t);
		int p0, p1, p2, p3;
		p0 = bounds(p - 1);
		p1 = bounds(p);
		p2 = bounds(p + 1);
		p3 = bounds(p + 2);
		
		double lt = (t - delta_t * p) / delta_t;
		return eq(lt, vp.elementAt(p0), vp.elementAt(p1), vp.elementAt(p2), vp.elementAt(p3));
	}

	int getNumPoints() {
		return vp.size();
	}

	CurvePoint getNthPoint(int n) {
		return vp.elementAt(n);
	}
	
	public static short[] normalize(CurvePoint[] raw) {

		// Clamps every coordinate to 0..255 in place, so the caller's points are changed too.
		for (short i = 0; i < raw.length; i++) {
            if (raw[i].x < 0.0)
            	raw[i].x  = 0;
            if (raw[i].y < 0.0) 
            	raw[i].y = 0;
            if (raw[i].x > 255.0)
            	raw[i].x = 255;
            if (raw[i].y > 255.0)
            	raw[i].y = 255;
        }
		
		short lastZero = 0;
		short lastTHFF = 255;
		short in;
		
		// raw must hold at least 256 points. lastZero ends on the last point of the leading y == 0
		// run, and lastTHFF on the first point of the trailing y == 255 run.
		for (in = 0; in < 256 && raw[in].y == 0; in++)
			lastZero  = in;

		for (in = 255; in > 0 && raw[in].y == 255; in--)
			lastTHFF = in;

		short length = (short) (lastTHFF - lastZero + 1);
		
		short[] normalized = new short[256];
		
		for (short i = 0; i < length; i++) {
			// Each kept point writes its y into slot x; points with the same x overwrite each
			// other, so the later one wins.
			normalized[(int) raw[lastZero + i].x] = (short) raw[lastZero + i].y;
		}

		for (in = 0; (in < 256) && (normalized[in] == 0); in++)
			lastZero = in;

		// lastTHFF becomes the highest slot holding 255, and every slot above it is forced to 255.
		for (in = 255; in >= 0; in--)
			if (normalized[in] == 255) {
				lastTHFF = in;
				break;
			}

		for (in = (short) (lastTHFF + 1); in < 256; in++)
			normalized[in] = 255;
		
		// fill remaining gaps with the average of the nearest set neighbours
		short prev= 0;
		short next = 0;
		for (short i = 0; i < 256; i++) {
			// A zero slot after the leading zero run takes the integer mean of its nearest set
			// neighbours, e.g. 40 and 60 give 50. Filled slots then act as prev for the next gap.
			// A slot with no set neighbour above keeps the value below it.
			if ((normalized[i] == 0) && (i > (lastZero + 1))) {
				short oldIndex = i;
				next = normalized[i - 1];
				while (i < 255) {
					i++;
					if (normalized[i] != 0) {
						next = normalized[i];
						break;
					}
				}
				while (i >= 0) {
					i--;
					if (normalized[i] != 0) {
						prev = normalized[i];
						break;
					}
				}
				i = oldIndex;
				normalized[i] = (short) ((next + prev) / 2);
			}
		}

		return normalized;
	}
}
