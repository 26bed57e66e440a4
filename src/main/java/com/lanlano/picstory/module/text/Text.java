/*
 * Holds one saved text element's placement, rotation, width, font file and fixed flag; getText
 * decides what it displays.
 */
package com.lanlano.picstory.module.text;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Text {
	public int x;
	public int y;
	public int rotation;
	public int width;
	public String type;
	public boolean fixed = false;
	public String defaultText;
	public String font;

	/**
	 * Matches type case-insensitively against six date and time kinds and formats the current
	 * moment with the matching pattern; for example, LONGTIME24 gives hours, minutes and seconds
	 * on the 24-hour clock. Any other type returns defaultText unchanged.
	 */
	public String getText() {
		String text = defaultText;
		Date date = new Date();

		if (type.equalsIgnoreCase("SHORTDATE")) {

			text = new SimpleDateFormat("dd/MM/yyyy").format(date);
		} else if (type.equalsIgnoreCase("LONGDATE")) {

			text = new SimpleDateFormat("dd MMMM yyyy").format(date);
		} else if (type.equalsIgnoreCase("LONGTIME12")) {

			text = new SimpleDateFormat("hh:mm:ss a").format(date);

		} else if (type.equalsIgnoreCase("LONGTIME24")) {

			text = new SimpleDateFormat("HH:mm:ss").format(date);

		} else if (type.equalsIgnoreCase("SHORTTIME12")) {

			text = new SimpleDateFormat("hh:mm a").format(date);

		} else if (type.equalsIgnoreCase("SHORTTIME24")) {

			text = new SimpleDateFormat("HH:mm").format(date);

		}

		return text;
	}
}
