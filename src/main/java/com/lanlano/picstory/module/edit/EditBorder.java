/*
 * LinearLayout that inflates the edit_border layout into itself and adds no behaviour;
 * EditLayoutTab uses it as its Border tab content.
 */
package com.lanlano.picstory.module.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlano.picstory.R;

public class EditBorder extends LinearLayout {
	ImageView ivBack;
	LinearLayout llFrame;

	public EditBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.edit_border, this);

	}

}
