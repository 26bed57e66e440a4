/*
 * Bus event carrying the string for a new text to add.
 */
package com.lanlano.picstory.module.text;

public class TextAddedEvent {
	private String mText;
	
	public TextAddedEvent(String text) {
		mText = text;
	}
	
	public String getText() {
		return mText;
	}
}
