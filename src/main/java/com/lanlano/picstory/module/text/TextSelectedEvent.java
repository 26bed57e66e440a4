/*
 * Wraps the TextControl that was selected; TextSettings receives it to choose which control to
 * style.
 */
package com.lanlano.picstory.module.text;

public class TextSelectedEvent {

    private TextControl mTextControl;

    public TextSelectedEvent(TextControl textControl) {
        mTextControl = textControl;
    }

    public TextControl getTextControl() {
        return mTextControl;
    }
}
