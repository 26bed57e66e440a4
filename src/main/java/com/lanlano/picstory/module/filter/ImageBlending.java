/*
 * Integer codes for image blending and filter effects, split into value ranges so that a single
 * int can name any of them without clashes. Codes 0–31 are basic blend modes, 1000–1013 are
 * texture filters in three groups, and 2000–2020 are preset looks. The texture codes are declared
 * after the presets but are numbered below them, so ordering by value differs from the order in
 * which the constants are declared.
 */
package com.lanlano.picstory.module.filter;

public class ImageBlending {
    /**
     * Basic blend modes run consecutively from 0, giving 32 codes, with NORMAL last at 31.
     */
    public static final int ADD = 0;
    public static final int AVERAGE = 1;
    public static final int BLUE = 2;
    public static final int COLOR = 3;
    public static final int COLOR_BURN = 4;
    public static final int COLOR_DODGE = 5;
    public static final int DARKEN = 6;
    public static final int DIFFERENCE = 7;
    public static final int EXCLUSION = 8;
    public static final int FREEZE = 9;
    public static final int GLOW = 10;
    public static final int GREEN = 11;
    public static final int HARD_LIGHT = 12;
    public static final int HEAT = 13;
    public static final int HUE = 14;
    public static final int INVERSE_COLOR_BURN = 15;
    public static final int INVERSE_COLOR_DODGE = 16;
    public static final int LIGHTEN = 17;
    public static final int LUMINOSITY = 18;
    public static final int MULTIPLY = 19;
    public static final int NEGATION = 20;
    public static final int OVERLAY = 21;
    public static final int RED = 22;
    public static final int REFLECT = 23;
    public static final int SATURATION = 24;
    public static final int SCREEN = 25;
    public static final int SOFT_BURN = 26;
    public static final int SOFT_DODGE = 27;
    public static final int SOFT_LIGHT = 28;
    public static final int STAMP = 29;
    public static final int SUBTRACT = 30;
    public static final int NORMAL = 31;

    // Predefined built-in blend modes
    public static final int VIVID = 2000;
    public static final int ENHANCED = 2001;
    public static final int NASHVILLE = 2002;
    public static final int VINTAGE1 = 2003;
    public static final int VINTAGE2 = 2004;
    public static final int VINTAGE3 = 2005;
    public static final int VINTAGE4 = 2006;
    public static final int LOMO1 = 2007;
    public static final int LOMO2 = 2008;
    public static final int LOMO3 = 2009;
    public static final int XPRO1 = 2010;
    public static final int XPRO2 = 2011;
    public static final int XPRO3 = 2012;
    public static final int XPRO4 = 2013;
    public static final int RETRO = 2014;
    public static final int WALDEN = 2015;
    public static final int LORD_KELVIN = 2016;
    public static final int TOASTER = 2017;
    public static final int BRENNAN = 2018;
    public static final int GOTHAM = 2019;
    /**
     * SEPIA closes the preset range at 2020, giving 21 preset codes from VIVID at 2000.
     */
    public static final int SEPIA = 2020;

    // Filter Bokeh-Texture
    public final static int BOKEH1 = 1000;
    public final static int BOKEH2 = 1001;
    public final static int BOKEH3 = 1002;
    public final static int BOKEH4 = 1003;
    public final static int BOKEH5 = 1004;

    // Filter Color-Texture
    public final static int COLOR1 = 1005;
    public final static int COLOR2 = 1006;
    public final static int COLOR3 = 1007;
    public final static int CHEMBURN1 = 1008;
    /**
     * The texture codes run without gaps across the three groups, so the group follows from the
     * range alone: 1000–1004 bokeh, 1005–1009 color including both chem-burn codes, and 1010–1013
     * streak, 14 codes in all.
     */
    public final static int CHEMBURN2 = 1009;

    // Filter Streak-Texture
    public final static int STREAK1 = 1010;
    public final static int STREAK2 = 1011;
    public final static int STREAK3 = 1012;
    public final static int STREAK4 = 1013;

}
