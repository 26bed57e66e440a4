/*
 * Holds a font URL string and a color integer, both set at construction and read back through
 * their getters.
 */
package com.lanlano.picstory.module.text;

public class TextStyleChangedEvent {

    private String mFontUrl;
    private int mColor;

    public TextStyleChangedEvent(String fontUrl, int color) {
        mFontUrl = fontUrl;
        mColor = color;
    }

    public String getFontUrl() {
        return mFontUrl;
    }
    
    public int getColor() {
        return mColor;
    }
}
