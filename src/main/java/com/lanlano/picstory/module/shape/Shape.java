/*
 * Plain data for a shape on the canvas: colour, size, position, rotation, a fixed flag, and an
 * image URL built from its id.
 */
package com.lanlano.picstory.module.shape;

import com.lanlano.picstory.common.util.URLConsts;

public class Shape {
	public String id;
	public String color;
	
	public int width;
	public int height;
	public int x;
	public int y;
	public int rotation;
	public boolean fixed;
	
	public String getImageUrl() {
		return URLConsts.SHAPE_BASE_URL+id+".png";
	}
	
}
