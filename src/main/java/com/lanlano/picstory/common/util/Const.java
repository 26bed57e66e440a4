/*
 * Holds fixed sizes and one storage query. FRAME_DIMENSION follows TARGET_DIMENSION, so changing
 * the story square also changes the frame decode size.
 */
package com.lanlano.picstory.common.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * App-wide constants.
 */
public class Const {

	/**
	 * Edge in px of the square story image the editor renders and posts. Saved sticker and text
	 * positions are kept in this square space and scaled to the screen width.
	 */
	public static final int TARGET_DIMENSION = 640;

	/**
	 * Edge in px that frame images are decoded to fit; frames cover the whole story square.
	 */
	public static final int FRAME_DIMENSION = TARGET_DIMENSION;

	/**
	 * Records asked of the server per page (maxRecords) in every list.
	 */
	public static final int PAGE_SIZE = 20;

	/**
	 * Free bytes on the external storage that the editor and share screens write to.
	 */
	public static long getExternalAvailableSpaceInBytes() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Free blocks times block size, e.g. 1000 blocks of 4096 bytes give 4,096,000. Any
			// failure reports 0.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			return 0;
		}
	}
}
