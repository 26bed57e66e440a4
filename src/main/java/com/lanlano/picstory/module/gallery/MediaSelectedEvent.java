/*
 * Carries the selected photo URI strings posted on the bus outside normal mode.
 */
package com.lanlano.picstory.module.gallery;

import java.util.List;

public class MediaSelectedEvent {
	private List<String> mPaths;
	public MediaSelectedEvent(List<String> paths){
		mPaths = paths;
	}
	
	public List<String> getPaths(){
		return mPaths;
	}
}
