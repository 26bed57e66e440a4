/*
 * Holds a font's shown name and file name, both set once by the constructor and read through
 * getters; no method changes them afterwards.
 */
package com.lanlano.picstory.module.text;

/**
 * One entry of the font picker: the name shown and the font file name, which is both the path
 * under PicStory/fonts and the name Tools.getFont downloads.
 */
public class FontObject {
	private String name;
	private String file;

	public FontObject(String name, String file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}
}
