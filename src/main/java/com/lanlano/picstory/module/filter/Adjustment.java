/*
 * One image adjustment step: operation holds one of the constants below, and
 * ImageAdjustment.adjust reads only the fields that operation needs.
 */
package com.lanlano.picstory.module.filter;

public class Adjustment {
    public static final int BRIGHTNESS = 0;
    public static final int CONTRAST = 1;
    public static final int HSL = 2;
    public static final int CURVE = 3;
    public static final int LEVEL = 4;
    public static final int DESATURATE = 5;
    public static final int BLEND = 6;

    public int operation;

    /**
     * Read together with contrast, and only by the BRIGHTNESS step.
     */
    public int brightness;
    public double contrast;

    public double hue;
    public double saturation;
    public double lightness;

    public double opacity;
    public short[] red, green, blue;
}
