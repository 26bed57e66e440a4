/*
 * Turns a photo into a filtered bitmap by dispatching on the Filter's index to pixel operations
 * run through JniBitmapHolder. effect is the entry point for filters. An index of -1 returns the
 * input untouched. Indices below 2000 blend a contrast-enhanced photo with an overlay drawable
 * named by the filter, and 2000–2999 pick a hand-built recipe from a switch over ImageBlending
 * constants. Most recipes sample a spline Curve at 256 points, turn the samples into a short[]
 * table with Curve.normalize, and hand one table per colour channel to AdjustCurve or
 * ImageAdjustment.adjust. The private helpers hold recipes the switch cases call into, and
 * fastblur is a separate public blur.
 */
package com.lanlano.picstory.module.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BitmapUtil;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.Tools;

/**
 * Holds only static methods and no fields; every call builds its own JniBitmapHolder objects, so
 * calls share no state.
 */
public class ImageFilter {
    /**
     * Returns the filtered bitmap, or bmpOriginal itself when the index is -1. The index picks the
     * route: below 1000 blends with the filter's own opacity, 1000–1999 blends with opacity 0, and
     * 2000–2999 runs the switch. An index of 3000 or more, or a 2000–2999 index with no matching
     * case, leaves bmpEffected null, and null is returned. The deprecation warning is silenced for
     * the inPurgeable and inInputShareable decode options set below.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap effect(Context ctx, Bitmap bmpOriginal, Filter filter) {

        Bitmap bmpEffected = null;
        // bmpTemp holds each decoded drawable only long enough to hand it to a holder; it is
        // recycled straight after.
        Bitmap bmpTemp;
        // This holder stays empty unless the filter names an overlay and blends with it (an index
        // below 2000 other than -1); some cases below reuse or replace it.
        JniBitmapHolder jniBmpOverlay = new JniBitmapHolder();

        //valid only when overlay exists
        if (filter.getOverlay() != null && filter.getIndex() != -1 && filter.getIndex() < 2000) {
            //Blend the 2 images

            //Resource of blend image
            int id = ctx.getResources().getIdentifier(
                    filter.getOverlay(),
                    null,
                    ctx.getPackageName());

            // The overlay is decoded in two passes: the first reads only its size, the second
            // decodes pixels at a reduced sample size.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource allocates no pixels and returns null,
            // filling only options.outWidth and options.outHeight.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // The return value is discarded; only the bounds written into options are needed.
            BitmapFactory.decodeResource(ctx.getResources(), id, options);
            // inSampleSize is worked out from the bounds just read, against Const.TARGET_DIMENSION
            // for both sides. BitmapFactory treats it as a divisor, so a value of 4 decodes a
            // 4000×3000 drawable at 1000×750.
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options,
                    Const.TARGET_DIMENSION,
                    Const.TARGET_DIMENSION);
            // This must be cleared before the second decode, or decodeResource would again return
            // no pixels.
            options.inJustDecodeBounds = false;

            options.inDither = false;
            // inScaled false stops the decoder from rescaling the drawable for screen density, so
            // only inSampleSize changes its size.
            options.inScaled = false;
            options.inPurgeable = true;

            bmpTemp = BitmapFactory.decodeResource(ctx.getResources(), id, options);
            // Once stored, the Java bitmap is recycled and only the holder is used. The holder is
            // then stretched to the photo's width and height, so the blend gets two inputs of one
            // size.
            jniBmpOverlay.storeBitmap(bmpTemp);
            bmpTemp.recycle();
            jniBmpOverlay.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());
        }

        // For -1 nothing below runs, and the final return hands back bmpOriginal.
        if (filter.getIndex() != -1) {

            // Indices 0–999, and negative indices other than -1, are passed to blend unchanged as
            // the mode. The first input is a new contrast-enhanced holder from enhanceContrast2,
            // the second the overlay holder filled above.
            if (filter.getIndex() < 1000) {
                //predefined blending mode

                bmpEffected = JniBitmapHolder.blend(
                        enhanceContrast2(bmpOriginal),
                        jniBmpOverlay,
                        filter.getIndex(),
                        filter.getOpacity());
            } else if (filter.getIndex() >= 1000 && filter.getIndex() <= 1999) {
                // This is the same call as the branch above, but the opacity is fixed at 0
                // whatever the filter holds; blendImage also passes 0.
                bmpEffected = JniBitmapHolder.blend(
                        enhanceContrast2(bmpOriginal),
                        jniBmpOverlay,
                        filter.getIndex(),
                        0);
            } else if (filter.getIndex() >= 2000 && filter.getIndex() <= 2999) {

                // Each case is keyed by an ImageBlending constant and must assign bmpEffected
                // before its break; default leaves it null.
                switch (filter.getIndex()) {
                    case ImageBlending.VIVID:
                        JniBitmapHolder jniBmpTemp;
                        short[] norm;
                        // A single curve drives all three channels in this case.
                        Curve curve = new Curve();
                        curve.addSplinePoint(new CurvePoint(0, 0, 0));
                        curve.addSplinePoint(new CurvePoint(63, 87, 0));
                        curve.addSplinePoint(new CurvePoint(173, 198, 0));
                        curve.addSplinePoint(new CurvePoint(255, 255, 0));
                        CurvePoint[] ra = new CurvePoint[256];
                        double t;
                        // The curve is sampled at t = si / 256.0, so t runs from 0 to 255/256 and
                        // never reaches 1.0; for example si = 128 gives t = 0.5. Every curve table
                        // in this file is built with this same loop.
                        for (short si = 0; si < 256; si++) {
                            t = si / 256.0;
                            ra[si] = curve.getInterpolatedSplinePoint(t);
                        }
                        // normalize turns the 256 sampled points into the short[] table that
                        // AdjustCurve takes; the same array goes to all three channels.
                        norm = Curve.normalize(ra);

                        // The curve runs before the blur, so the blur acts on the curved tones.
                        // Both steps touch only jniBmpTemp; the second blend input is built
                        // separately from bmpOriginal.
                        jniBmpTemp = new JniBitmapHolder(bmpOriginal);
                        jniBmpTemp.AdjustCurve(norm, norm, norm);
                        jniBmpTemp.fastBlur(3);

                        // The blurred, curved copy is blended with a fresh copy of the untouched
                        // photo, in OVERLAY mode at opacity 0.1.
                        bmpEffected = JniBitmapHolder.blend(
                                jniBmpTemp,
                                new JniBitmapHolder(bmpOriginal),
                                ImageBlending.OVERLAY,
                                0.1);
                        break;
                    case ImageBlending.ENHANCED: {

                        // ImageAdjustment.adjust applies the entries in array order: the curve
                        // (CURVE) runs before brightness and contrast (BRIGHTNESS).
                        Adjustment[] adjustment = new Adjustment[2];
                        adjustment[0] = new Adjustment();
                        adjustment[0].operation = Adjustment.CURVE;
                        Curve c = new Curve();
                        // This is the only curve in this case; adjustment[1] carries no channel
                        // tables.
                        c.addSplinePoint(new CurvePoint(0, 16, 0));
                        c.addSplinePoint(new CurvePoint(133, 143, 0));
                        c.addSplinePoint(new CurvePoint(173, 217, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        // ra and t come from case VIVID's unbraced declarations; they are
                        // reassigned here, so nothing computed for another filter leaks into this
                        // one.
                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        // The chained assignment stores one table object in all three channel
                        // fields.
                        adjustment[0].red = adjustment[0].green = adjustment[0].blue = Curve.normalize(ra);
                        adjustment[1] = new Adjustment();
                        adjustment[1].operation = Adjustment.BRIGHTNESS;
                        // The BRIGHTNESS entry carries both a brightness value (10) and a contrast
                        // value (1.1); the CURVE entry sets neither.
                        adjustment[1].brightness = 10;
                        adjustment[1].contrast = 1.1;
                        // adjust takes bmpOriginal directly rather than a holder, and returns a
                        // Bitmap.
                        bmpEffected = ImageAdjustment.adjust(bmpOriginal, adjustment);
                    }
                    break;
                    case ImageBlending.NASHVILLE:
                        // Unlike the overlay block at the top, this drawable is a fixed R.mipmap
                        // id, loaded through the Resources of Tools.getAppContext() rather than
                        // through ctx.
                        bmpTemp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendnashville);
                        JniBitmapHolder jniBmpOvel = new JniBitmapHolder(bmpTemp);
                        bmpTemp.recycle();
                        jniBmpOvel.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());
                        JniBitmapHolder bmp = new JniBitmapHolder(bmpOriginal);
                        // The drawable is the first blend input and the unprocessed photo the
                        // second; unlike VINTAGE1, no contrast step runs on the photo first.
                        bmpEffected = JniBitmapHolder.blend(jniBmpOvel, bmp, ImageBlending.MULTIPLY, 0.95);
                        break;
                    // This is the only case in the switch that reads the filter's overlay name.
                    // The overlay block at the top was skipped because the index is 2000 or more,
                    // so the id is looked up again here.
                    case ImageBlending.VINTAGE1: {
                        //Resource of blend image
                        int id = ctx.getResources().getIdentifier(
                                filter.getOverlay(),
                                null,
                                ctx.getPackageName());
                        JniBitmapHolder original = enhanceContrast2(bmpOriginal);
                        // blendImage decodes that id itself, scales it to the photo's size and
                        // blends in MULTIPLY mode at opacity 0. If the drawable decodes to null,
                        // the contrast-enhanced photo is returned without a blend.
                        bmpEffected = blendImage(original, bmpOriginal.getWidth(), bmpOriginal.getHeight(), id, ImageBlending.MULTIPLY);
                    }
                    break;
                    case ImageBlending.VINTAGE2:
                        // retro2's per-channel curves run first, then the vintage2 texture is laid
                        // over in MULTIPLY mode.
                        bmpEffected = blendImage(retro2(bmpOriginal), bmpOriginal.getWidth(), bmpOriginal.getHeight(), R.mipmap.vintage2, ImageBlending.MULTIPLY);
                        break;
                    case ImageBlending.VINTAGE3:
                        // This matches VINTAGE2 except for the texture drawable.
                        bmpEffected = blendImage(retro2(bmpOriginal), bmpOriginal.getWidth(), bmpOriginal.getHeight(), R.mipmap.vintage3, ImageBlending.MULTIPLY);
                        break;
                    case ImageBlending.VINTAGE4:
                        // The overlay block did not run for this index, so the empty holder
                        // created at the top of effect is filled here and handed to vintage2 as a
                        // frame.
                        bmpTemp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendvignette2);
                        jniBmpOverlay.storeBitmap(bmpTemp);
                        bmpTemp.recycle();
                        jniBmpOverlay.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());
                        // vintage2 applies its own per-channel curves first, then the frame.
                        bmpEffected = vintage2(bmpOriginal, jniBmpOverlay);
                        bmpTemp.recycle();
                        break;
                    case ImageBlending.LOMO1:
                        // A null overlay makes lomo skip ApplyFrame, so LOMO1 gets the brightness,
                        // curve and lomo mask only.
                        bmpEffected = lomo(bmpOriginal, null);
                        break;
                    case ImageBlending.LOMO2: {

                        // LOMO2 and LOMO3 differ only in the vignette drawable handed to lomo as a
                        // frame: blendvignette1 here, blendvignette2 in LOMO3.
                        bmpTemp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendvignette1);
                        JniBitmapHolder bmpOv1 = new JniBitmapHolder(bmpTemp);
                        bmpTemp.recycle();
                        bmpOv1.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());

                        bmpEffected = lomo(bmpOriginal, bmpOv1);
                    }
                    break;
                    case ImageBlending.LOMO3: {
                        bmpTemp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendvignette2);
                        JniBitmapHolder bmpOv2 = new JniBitmapHolder(bmpTemp);
                        bmpTemp.recycle();
                        bmpOv2.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());

                        bmpEffected = lomo(bmpOriginal, bmpOv2);
                    }
                    break;
                    case ImageBlending.XPRO1:
                        // With a null overlay, xpro applies its curves only and no frame.
                        bmpEffected = xpro(bmpOriginal, null);
                        break;
                    case ImageBlending.XPRO2: {
                        // This is the same curve set as XPRO1, with the vignette applied as a frame
                        // afterwards.
                        bmpTemp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendvignette2);
                        // The empty top-level holder is reused, as VINTAGE4 does with the same
                        // drawable.
                        jniBmpOverlay.storeBitmap(bmpTemp);
                        bmpTemp.recycle();
                        jniBmpOverlay.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());
                        bmpEffected = xpro(bmpOriginal, jniBmpOverlay);
                    }
                    break;
                    case ImageBlending.XPRO3: {
                        // This case uses a single CURVE adjustment with a separate table per
                        // channel, applied through ImageAdjustment.adjust rather than on a holder.
                        Adjustment[] adjustment = new Adjustment[1];
                        adjustment[0] = new Adjustment();
                        adjustment[0].operation = Adjustment.CURVE;
                        Curve c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(49, 10, 0));
                        c.addSplinePoint(new CurvePoint(87, 77, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].red = Curve.normalize(ra);
                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(56, 28, 0));
                        c.addSplinePoint(new CurvePoint(168, 207, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].green = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(24, 32, 0));
                        c.addSplinePoint(new CurvePoint(148, 150, 0));
                        c.addSplinePoint(new CurvePoint(148, 150, 0));
                        c.addSplinePoint(new CurvePoint(207, 254, 0));
                        c.addSplinePoint(new CurvePoint(255, 188, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].blue = Curve.normalize(ra);

                        bmpEffected = ImageAdjustment.adjust(bmpOriginal, adjustment);
                    }
                    break;

                    case ImageBlending.XPRO4: {
                        // This case has the same shape as XPRO3 with other control points: red
                        // climbs to 255 at x = 203 and holds there, while green starts at 26 and
                        // ends at 245.
                        Adjustment[] adjustment = new Adjustment[1];
                        adjustment[0] = new Adjustment();
                        adjustment[0].operation = Adjustment.CURVE;
                        Curve c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(72, 29, 0));
                        c.addSplinePoint(new CurvePoint(140, 115, 0));
                        c.addSplinePoint(new CurvePoint(203, 255, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].red = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 26, 0));
                        c.addSplinePoint(new CurvePoint(56, 40, 0));
                        c.addSplinePoint(new CurvePoint(118, 133, 0));
                        c.addSplinePoint(new CurvePoint(255, 245, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].green = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(43, 49, 0));
                        c.addSplinePoint(new CurvePoint(115, 135, 0));
                        c.addSplinePoint(new CurvePoint(255, 188, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].blue = Curve.normalize(ra);

                        bmpEffected = ImageAdjustment.adjust(bmpOriginal, adjustment);
                    }
                    break;
                    case ImageBlending.RETRO: {
                        // Like XPRO3 and XPRO4, this is one CURVE adjustment. Each channel here
                        // has five control points running from (0,0) to (255,255).
                        Adjustment[] adjustment = new Adjustment[1];
                        adjustment[0] = new Adjustment();
                        adjustment[0].operation = Adjustment.CURVE;
                        Curve c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(80, 53, 0));
                        c.addSplinePoint(new CurvePoint(146, 138, 0));
                        c.addSplinePoint(new CurvePoint(202, 210, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].red = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(87, 93, 0));
                        c.addSplinePoint(new CurvePoint(135, 164, 0));
                        c.addSplinePoint(new CurvePoint(171, 214, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].green = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(62, 82, 0));
                        c.addSplinePoint(new CurvePoint(186, 174, 0));
                        c.addSplinePoint(new CurvePoint(217, 238, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].blue = Curve.normalize(ra);

                        bmpEffected = ImageAdjustment.adjust(bmpOriginal, adjustment);
                    }
                    break;
                    case ImageBlending.WALDEN:
                        JniBitmapHolder bmpEffectedTemp;
                        JniBitmapHolder bmpDesaturated;

                        // Every WALDEN step before the blend acts on bmpEffectedTemp in this
                        // order: AdjustHSL with (0, -0.28, 0), then AdjustBrightness(26, 1.3),
                        // then the three curve tables built below.
                        bmpEffectedTemp = new JniBitmapHolder(bmpOriginal);
                        bmpEffectedTemp.AdjustHSL(0, -.28, 0);
                        bmpEffectedTemp.AdjustBrightness(26, 1.3);

                        // This table uses the five-argument getLevels form; it fills the first
                        // channel slot of AdjustCurve below.
                        short[] gammaX = Levels.getLevels((short) 13, (short) 242, (short) 0, (short) 223, 1.0);

                        Curve c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 15, 0));
                        c.addSplinePoint(new CurvePoint(68, 88, 0));
                        c.addSplinePoint(new CurvePoint(150, 150, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        short[] levelsG1 = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 32, 0));
                        c.addSplinePoint(new CurvePoint(59, 95, 0));
                        c.addSplinePoint(new CurvePoint(209, 197, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        short[] levelsG2 = Curve.normalize(ra);

                        // Tables go in by position: gammaX first, levelsG1 second, levelsG2 third.
                        // These are the same slots that xpro and lomo fill with their red, green
                        // and blue tables.
                        bmpEffectedTemp.AdjustCurve(
                                gammaX,
                                levelsG1,
                                levelsG2);

                        // The copy is made from getBitmap() after the curves, so the desaturated
                        // layer already carries the HSL, brightness and curve changes.
                        // AdjustDesaturate is called only on the new holder.
                        bmpDesaturated = new JniBitmapHolder(bmpEffectedTemp.getBitmap());
                        bmpDesaturated.AdjustDesaturate();

                        // gammaX now holds a new array; this one is passed only to the second
                        // AdjustCurve, on the desaturated layer.
                        gammaX = Levels.getLevels(
                                (short) 0,
                                (short) 255,
                                (short) 24,
                                (short) 255,
                                1);

                        short[] gammaR = Levels.getLevels(
                                (short) 0,
                                (short) 255,
                                (short) 12,
                                (short) 255,
                                1);

                        // This table uses the two-argument getLevels form, with 0 and 255.
                        short[] gammaG = Levels.getLevels(
                                (short) 0,
                                (short) 255);

                        bmpDesaturated.AdjustCurve(
                                gammaX,
                                gammaR,
                                gammaG);

                        // The colour layer and its desaturated copy are mixed in OVERLAY mode at
                        // opacity 0.56.
                        bmpEffected = JniBitmapHolder.blend(
                                bmpEffectedTemp,
                                bmpDesaturated,
                                ImageBlending.OVERLAY,
                                0.56);
                        break;
                    case ImageBlending.LORD_KELVIN: {
                        // Three steps in array order: per-channel curves, then one levels table
                        // shared by all channels (LEVEL), then per-channel levels.
                        Adjustment[] adjustment = new Adjustment[3];
                        adjustment[0] = new Adjustment();
                        adjustment[0].operation = Adjustment.CURVE;
                        // No Curve is declared in this block; c is the variable declared unbraced
                        // in case WALDEN.
                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 43, 0));
                        c.addSplinePoint(new CurvePoint(52, 136, 0));
                        c.addSplinePoint(new CurvePoint(107, 201, 0));
                        c.addSplinePoint(new CurvePoint(255, 255, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].red = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 27, 0));
                        c.addSplinePoint(new CurvePoint(54, 86, 0));
                        c.addSplinePoint(new CurvePoint(214, 219, 0));
                        c.addSplinePoint(new CurvePoint(255, 219, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].green = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(49, 86, 0));
                        c.addSplinePoint(new CurvePoint(122, 100, 0));
                        c.addSplinePoint(new CurvePoint(201, 167, 0));
                        c.addSplinePoint(new CurvePoint(255, 167, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        adjustment[0].blue = Curve.normalize(ra);

                        adjustment[1] = new Adjustment();
                        adjustment[1].operation = Adjustment.LEVEL;
                        // This shared table differs from the last step's tables in its fourth
                        // value (250) and its fifth (0.94).
                        short[] r = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 250, 0.94);
                        // One array is shared by all three channels, as in case ENHANCED.
                        adjustment[1].blue = adjustment[1].red = adjustment[1].green = r;

                        adjustment[2] = new Adjustment();
                        adjustment[2].operation = Adjustment.LEVEL;
                        // The final LEVEL step varies per channel only in its last two arguments:
                        // red 255 and 1.04, green 255 and 1.00, blue 250 and 1.0.
                        adjustment[2].red = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 255, 1.04);
                        adjustment[2].green = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 255, 1.00);
                        adjustment[2].blue = Levels.getLevels((short) 0, (short) 255, (short) 0, (short) 250, 1.0);

                        bmpEffected = ImageAdjustment.adjust(bmpOriginal, adjustment);
                    }
                    break;
                    case ImageBlending.TOASTER:
                        // c is declared in case WALDEN and ra, t, bmp and jniBmpOvel in cases VIVID
                        // and NASHVILLE, all without braces, so Java keeps them in scope for the rest
                        // of the switch but unassigned. Each later case assigns them before
                        // reading, and bracing those earlier cases would stop this case from
                        // compiling.
                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 71, 0));
                        c.addSplinePoint(new CurvePoint(49, 104, 0));
                        c.addSplinePoint(new CurvePoint(120, 172, 0));
                        c.addSplinePoint(new CurvePoint(178, 227, 0));
                        c.addSplinePoint(new CurvePoint(255, 227, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        // This case builds three distinct tables, one per channel, and applies
                        // them directly on a holder rather than through ImageAdjustment.
                        short[] levelR = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(33, 27, 0));
                        c.addSplinePoint(new CurvePoint(86, 99, 0));
                        c.addSplinePoint(new CurvePoint(160, 165, 0));
                        c.addSplinePoint(new CurvePoint(214, 222, 0));
                        c.addSplinePoint(new CurvePoint(255, 222, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        short[] levelG = Curve.normalize(ra);

                        c = new Curve();
                        c.addSplinePoint(new CurvePoint(0, 0, 0));
                        c.addSplinePoint(new CurvePoint(204, 195, 0));
                        c.addSplinePoint(new CurvePoint(255, 195, 0));

                        ra = new CurvePoint[256];
                        for (short i = 0; i < 256; i++) {
                            t = i / 256.0;
                            ra[i] = c.getInterpolatedSplinePoint(t);
                        }

                        short[] levelB = Curve.normalize(ra);

                        // bmp and jniBmpOvel were declared in case NASHVILLE and are assigned fresh
                        // here.
                        bmp = new JniBitmapHolder(bmpOriginal);
                        bmp.AdjustCurve(levelR, levelG, levelB);
                        // bmpMask is recycled once wrapped, and the holder is then scaled to the
                        // photo's size before the blend.
                        Bitmap bmpMask = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendtoaster);
                        jniBmpOvel = new JniBitmapHolder(bmpMask);
                        bmpMask.recycle();

                        jniBmpOvel.scaleBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight());

                        // The mask goes first and the curved photo second, in MULTIPLY mode at 0.95,
                        // matching case NASHVILLE.
                        bmpEffected = JniBitmapHolder.blend(jniBmpOvel, bmp, ImageBlending.MULTIPLY, 0.95);
                        break;
                    case ImageBlending.BRENNAN: {
                        // min and max hold one value per channel, at indices 0, 1 and 2, and both
                        // go to Tint; Contrast(0.8) runs after the tint.
                        short[] min = new short[3];
                        min[0] = 60;
                        min[1] = 35;
                        min[2] = 10;

                        short[] max = new short[3];
                        max[0] = 170;
                        max[1] = 170;
                        max[2] = 230;
                        // jniBmpOverlay is replaced with a holder of the photo. The empty holder
                        // from the top of effect is dropped, since the overlay block never runs
                        // for these indices.
                        jniBmpOverlay = new JniBitmapHolder(bmpOriginal);
                        jniBmpOverlay.Tint(min, max);
                        jniBmpOverlay.Contrast(0.8);
                        // The holder is not touched after getBitmapAndFree; only the returned
                        // Bitmap is used.
                        bmpEffected = jniBmpOverlay.getBitmapAndFree();
                    }
                    break;
                    case ImageBlending.GOTHAM: {
                        short[] min = new short[3];
                        min[0] = 60;
                        min[1] = 60;
                        min[2] = 30;

                        short[] max = new short[3];
                        max[0] = 210;
                        max[1] = 210;
                        max[2] = 210;

                        jniBmpOverlay = new JniBitmapHolder(bmpOriginal);
                        // GrayScale runs before Tint, so the tint is laid on the gray image.
                        jniBmpOverlay.GrayScale();
                        jniBmpOverlay.Tint(min, max);
                        bmpEffected = jniBmpOverlay.getBitmapAndFree();
                    }
                    break;
                    case ImageBlending.SEPIA: {
                        // A fresh holder of the photo gets Sepia and then Bias(0.6), in that
                        // order.
                        jniBmpOverlay = new JniBitmapHolder(bmpOriginal);
                        jniBmpOverlay.Sepia();
                        jniBmpOverlay.Bias(0.6);
                        bmpEffected = jniBmpOverlay.getBitmapAndFree();
                    }
                    break;
                    default:
                        break;
                }

            }
        }

        // For -1 the very object passed in is returned, not a copy.
        if (filter.getIndex() != -1)
            return bmpEffected;
        else
            return bmpOriginal;
    }

    /**
     * Applies one three-channel curve set to a new holder of bmp. When overlayBmp is not null, it
     * then passes the result and the overlay to ApplyFrame. XPRO1 calls it with null and XPRO2
     * with a scaled vignette.
     */
    private static Bitmap xpro(Bitmap bmp, JniBitmapHolder overlayBmp) {
        /* R */

        Curve c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(66, 44, 0));
        c.addSplinePoint(new CurvePoint(161, 173, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        CurvePoint[] ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            // Here t is local to each loop, unlike in effect, where one t is shared across the
            // switch cases.
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelR = Curve.normalize(ra);

        /* G */
        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(46, 72, 0));
        c.addSplinePoint(new CurvePoint(134, 143, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelG = Curve.normalize(ra);

        /* B */
        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(32, 92, 0));
        c.addSplinePoint(new CurvePoint(103, 121, 0));
        // Blue ends at (255,188); it is the only channel in this method whose top point is below
        // 255.
        c.addSplinePoint(new CurvePoint(255, 188, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelB = Curve.normalize(ra);

        JniBitmapHolder original = new JniBitmapHolder(bmp);
        original.AdjustCurve(levelR, levelG, levelB);
        // The holder is released here; only result is used from this point on.
        Bitmap result = original.getBitmapAndFree();

        if (overlayBmp != null) {
            // ApplyFrame's return value is not read; result is returned as is.
            JniBitmapHolder.ApplyFrame(result, overlayBmp);
        }

        return result;
    }

    /**
     * Brightens and raises contrast, applies one curve to all channels, multiplies with the
     * blendlomo mask and, when overlayBmp is not null, applies a frame. AdjustBrightness runs
     * before AdjustCurve, so the curve reshapes values that are already brightened.
     */
    private static Bitmap lomo(Bitmap bmp, JniBitmapHolder overlayBmp) {
        Curve curve = new Curve();
        curve.addSplinePoint(new CurvePoint(0, 0, 0));
        curve.addSplinePoint(new CurvePoint(86, 50, 0));
        curve.addSplinePoint(new CurvePoint(178, 180, 0));
        curve.addSplinePoint(new CurvePoint(255, 255, 0));

        CurvePoint[] ra = new CurvePoint[256];

        for (short si = 0; si < 256; si++) {
            double t = si / 256.0;
            ra[si] = curve.getInterpolatedSplinePoint(t);
        }

        int brightness = 26;
        double contrast = 1.85;

        JniBitmapHolder jniBmpOriginal = new JniBitmapHolder(bmp);
        // The values are a brightness of 26 and a contrast of 1.85, set in the locals above.
        jniBmpOriginal.AdjustBrightness(brightness, contrast);

        short[] levels = Curve.normalize(ra);
        // One table serves all three channels.
        jniBmpOriginal.AdjustCurve(levels, levels, levels);
        Bitmap result;
        Bitmap bmpMask = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), R.mipmap.blendlomo);
        // If the mask drawable decodes to null, the adjusted photo is returned without the
        // MULTIPLY step.
        if (bmpMask != null) {
            JniBitmapHolder maskBmp = new JniBitmapHolder(bmpMask);
            bmpMask.recycle();

            maskBmp.scaleBitmap(bmp.getWidth(), bmp.getHeight());

            // The adjusted photo is the first blend input here and the mask the second, in MULTIPLY
            // mode at 0.95.
            result = JniBitmapHolder.blend(jniBmpOriginal, maskBmp, ImageBlending.MULTIPLY, 0.95);
        } else {
            result = jniBmpOriginal.getBitmapAndFree();
        }

        // The frame is applied to result after the mask blend, so it sits on top of the masked
        // image.
        if (overlayBmp != null) {
            JniBitmapHolder.ApplyFrame(result, overlayBmp);
        }
        return result;

    }

    /**
     * Applies three per-channel curves to a new holder of bmp and, when overlayBmp is not null,
     * applies a frame; only case VINTAGE4 calls it.
     */
    private static Bitmap vintage2(Bitmap bmp, JniBitmapHolder overlayBmp) {
        Curve c = new Curve();


        // The red curve starts high at (0,89), dips to (38,72) and then rises to 255 by x = 225.
        c.addSplinePoint(new CurvePoint(0, 89, 0));
        c.addSplinePoint(new CurvePoint(38, 72, 0));
        c.addSplinePoint(new CurvePoint(134, 169, 0));
        c.addSplinePoint(new CurvePoint(225, 255, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        CurvePoint[] ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelR = Curve.normalize(ra);

        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 33, 0));
        c.addSplinePoint(new CurvePoint(105, 129, 0));
        c.addSplinePoint(new CurvePoint(235, 255, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelG = Curve.normalize(ra);

        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(19, 3, 0));
        c.addSplinePoint(new CurvePoint(146, 143, 0));
        c.addSplinePoint(new CurvePoint(255, 231, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelB = Curve.normalize(ra);

        JniBitmapHolder bmp2 = new JniBitmapHolder(bmp);
        bmp2.AdjustCurve(levelR, levelG, levelB);
        // Reassigning the parameter only changes this method's local reference; the caller's
        // variable still points to its own bitmap.
        bmp = bmp2.getBitmapAndFree();

        if (overlayBmp != null) {
            JniBitmapHolder.ApplyFrame(bmp, overlayBmp);
        }

        return bmp;

    }

    /**
     * Loads drawable id through the app context, scales it to width × height and blends bmpSrc
     * with it in the given mode at opacity 0. The callers pass the photo's own width and height,
     * so the overlay matches the source size.
     */
    private static Bitmap blendImage(JniBitmapHolder bmpSrc, int width, int height, int id, int mode) {

        Bitmap overlayBmp = BitmapUtil.getBitmapFromDrawableId(Tools.getAppContext().getResources(), id);

        Bitmap bmpOut;
        // When the drawable yields null, bmpSrc is turned back into a Bitmap with no blend.
        if (overlayBmp == null) {
            bmpOut = bmpSrc.getBitmapAndFree();
        } else {
            JniBitmapHolder jniBmpOverlay = new JniBitmapHolder(overlayBmp);
            // The decoded Bitmap is recycled once wrapped; only jniBmpOverlay is used from here
            // on.
            overlayBmp.recycle();
            jniBmpOverlay.scaleBitmap(width, height);
            bmpOut = JniBitmapHolder.blend(bmpSrc, jniBmpOverlay, mode, 0);
        }

        return bmpOut;
    }

    /**
     * Applies three per-channel curves to a new holder of bmp and returns the holder, not a
     * Bitmap, so VINTAGE2 and VINTAGE3 can feed it straight into blendImage. Green has only the
     * end points (0,0) and (255,255); blue starts at (0,65).
     */
    private static JniBitmapHolder retro2(Bitmap bmp) {
        Curve c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(112, 144, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        CurvePoint[] ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelR = Curve.normalize(ra);

        /* G */
        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 0, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelG = Curve.normalize(ra);
        /* B */

        c = new Curve();
        c.addSplinePoint(new CurvePoint(0, 65, 0));
        c.addSplinePoint(new CurvePoint(138, 119, 0));
        c.addSplinePoint(new CurvePoint(255, 255, 0));

        ra = new CurvePoint[256];

        for (short i = 0; i < 256; i++) {
            double t = i / 256.0;
            ra[i] = c.getInterpolatedSplinePoint(t);
        }

        short[] levelB = Curve.normalize(ra);

        JniBitmapHolder adjustedImage = new JniBitmapHolder(bmp);

        // If any table is null, the curves are skipped and the holder comes back unadjusted.
        if (levelR != null && levelG != null && levelB != null)
            adjustedImage.AdjustCurve(levelR, levelG, levelB);

        return adjustedImage;
    }

    /**
     * Wraps bmp in a new holder and runs EnhanceContrast on it. The returned holder is the first
     * blend input for indices below 2000 and for VINTAGE1.
     */
    private static JniBitmapHolder enhanceContrast2(Bitmap bmp) {
        JniBitmapHolder adjustedImage = new JniBitmapHolder(bmp);
        adjustedImage.EnhanceContrast();
        return adjustedImage;
    }

    /**
     * Blurs with the given radius.
     */
    @SuppressLint("NewApi")
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        // sentBitmap is recycled right after being wrapped, so the caller must not use the bitmap
        // it passed in once this returns; only the returned Bitmap holds the blurred pixels. The
        // radius goes to fastBlur unchanged, and VIVID calls fastBlur with 3.
        JniBitmapHolder jniBmpOriginal = new JniBitmapHolder(sentBitmap);
        sentBitmap.recycle();
        jniBmpOriginal.fastBlur(radius);
        return jniBmpOriginal.getBitmapAndFree();
    }
}
