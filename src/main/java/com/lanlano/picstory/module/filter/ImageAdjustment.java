/*
 * Wraps the image in a JniBitmapHolder, applies each Adjustment through the holder's native
 * operations in array order, so later steps work on the output of earlier ones, and returns the
 * bitmap from getBitmapAndFree. An empty array returns the holder's bitmap unchanged.
 */
package com.lanlano.picstory.module.filter;

import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

public class ImageAdjustment {
    public static Bitmap adjust(final Bitmap image, final Adjustment[] adjustments) {
        final JniBitmapHolder holder=new JniBitmapHolder(image);
       
        for (final Adjustment adjustment : adjustments) {
            // CONTRAST, BLEND and unknown operation codes change nothing; contrast takes effect
            // only through the BRIGHTNESS step.
            switch (adjustment.operation) {
                case Adjustment.BRIGHTNESS:
                    holder.AdjustBrightness(adjustment.brightness,adjustment.contrast);
                break;
                case Adjustment.CONTRAST:
                break;
                case Adjustment.CURVE:
                case Adjustment.LEVEL:
                    // CURVE and LEVEL share the per-channel table call, and the step is skipped
                    // unless all three tables are set.
                    if (adjustment.red!=null &&  adjustment.green!=null && adjustment.blue!=null)
                        holder.AdjustCurve(adjustment.red,adjustment.green,adjustment.blue);
                break;
                case Adjustment.HSL:
                    holder.AdjustHSL(adjustment.hue,adjustment.saturation,adjustment.lightness);
                break;
                case Adjustment.DESATURATE:
                    holder.AdjustDesaturate();
                break;
                case Adjustment.BLEND:
                break;
                default:
                break;
            }
        }
        
		return holder.getBitmapAndFree();
    }
}
