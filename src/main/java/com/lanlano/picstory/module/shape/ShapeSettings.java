/*
 * A LinearLayout that inflates the shape_selection layout into itself when constructed and keeps
 * the context it was given.
 */
package com.lanlano.picstory.module.shape;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanlano.picstory.R;

public class ShapeSettings extends LinearLayout{

	Context mContext;
	
	public ShapeSettings(Context context) {
		super(context);
		mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.shape_selection, this);
	}
	
}
