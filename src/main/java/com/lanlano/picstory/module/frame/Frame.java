/*
 * Holds one frame layout as Gson reads it: an id, one slot string per photo and optional masks,
 * texts, stickers and shapes. The id also builds the thumbnail and full image addresses, and the
 * copy constructor gives callers lists they can change without touching the source frame.
 * getTotalFrames counts the slots.
 */
package com.lanlano.picstory.module.frame;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.module.shape.Shape;
import com.lanlano.picstory.module.sticker.Sticker;
import com.lanlano.picstory.module.text.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one frame layout from frame/getFrames. Each entry of XYPairs is one photo slot as
 * "x;y|x;y|x;y|x;y" in TARGET_DIMENSION coordinates; masks, when present, name one mask per slot.
 */
public class Frame {

	@SerializedName("id")
	private String uniqueId;

	/**
	 * Starts as an empty list, so a frame read without XYPairs still reports 0 slots; the
	 * two-argument constructor may replace it with null.
	 */
	@SerializedName("XYPairs")
	private List<String> xyPairs = new ArrayList<String>();

	public List<String> masks;
	public String backgroundMode;
	public boolean supportColor;
	public List<Text> texts;
	public List<Sticker> stickers;
	public List<Shape> shapes;

	/**
	 * Only id and slots are set here; masks, texts, stickers, shapes and backgroundMode stay null
	 * and supportColor stays false.
	 */
	public Frame(String id, List<String> xyPairs) {
		this.uniqueId = id;
		this.xyPairs = xyPairs;
	}

	/**
	 * Copy of f; the lists are new lists holding the same elements.
	 */
	public Frame(Frame f) {
		uniqueId = f.uniqueId;
		xyPairs = f.xyPairs == null ? null : new ArrayList<String>(f.xyPairs);
		masks = f.masks == null ? null : new ArrayList<String>(f.masks);
		backgroundMode = f.backgroundMode;
		supportColor = f.supportColor;
		texts = f.texts == null ? null : new ArrayList<Text>(f.texts);
		stickers = f.stickers == null ? null : new ArrayList<Sticker>(f.stickers);
		shapes = f.shapes == null ? null : new ArrayList<Shape>(f.shapes);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public List<String> getXYPairs() {
		return xyPairs;
	}

	/**
	 * A null slot list counts as zero slots rather than throwing.
	 */
	public int getTotalFrames() {
		return xyPairs == null ? 0 : xyPairs.size();
	}

	public String getThumbImageUrl() {
		// The id is appended to the thumbnail base with ".png", so id "12" gives FRAME_THUMB_URL +
		// "12.png".
		return URLConsts.FRAME_THUMB_URL + uniqueId + ".png";
	}

	public String getFrameImageUrl() {
		return URLConsts.FRAME_BASE_URL + uniqueId + ".png";
	}

	/**
	 * Takes a single XYPairs entry, not the whole list, and returns the RectF that FrameXY derives
	 * from it.
	 */
	public static RectF getRect(String xyPairs) {
		return new FrameXY(xyPairs).getRect();
	}
}
