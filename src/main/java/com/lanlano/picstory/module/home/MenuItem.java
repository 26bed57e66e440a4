/*
 * Plain holder of a side-menu row's caption text and icon resource id.
 */
package com.lanlano.picstory.module.home;

/**
 * One side-menu row for MenuAdapter: its caption and icon resource.
 */
public class MenuItem {
	public String tag;
	public int iconRes;

	public MenuItem(String tag, int iconRes) {
		this.tag = tag;
		this.iconRes = iconRes;
	}
}
