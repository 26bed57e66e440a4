/*
 * Holds a frame's corner string, read by Gson from the XYPairs key, and turns it into a rectangle
 * spanning its first and third x;y points. Any parse failure is logged and yields an empty 0,0,0,0
 * rectangle.
 */
package com.lanlano.picstory.module.frame;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.MLog;

public class FrameXY {
	private static final String TAG = FrameXY.class.getName();

	@SerializedName("XYPairs")
	private String xyPairs;

	public FrameXY(String pairs) {
		xyPairs = pairs;
	}

	public String getXYPairs() {
		return xyPairs;
	}

	public RectF getRect() {
		RectF r = new RectF(0, 0, 0, 0);
		PointF point[] = null;
		String xy[] = null;

		try {
			// With limit 4, extra pairs stay joined in xy[3]. For example, a fifth pair leaves y
			// text such as 8|9;9, which makes parseInt throw.
			xy = xyPairs.split("\\|", 4);

			point = new PointF[4];
			for (int i = 0; i < 4; ++i) {
				String[] pair = xy[i].split("\\;", 2);
				point[i] = new PointF(Integer.parseInt(pair[0]),
						Integer.parseInt(pair[1]));
			}

			r = new RectF(point[0].x, point[0].y, point[2].x, point[2].y);

		} catch (Exception ex) {
			MLog.e(TAG, "Error parsing layout:" + ex.toString());
		}

		return r;
	}
}
