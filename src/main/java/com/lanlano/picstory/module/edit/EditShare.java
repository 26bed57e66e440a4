/*
 * LinearLayout that only inflates the edit_share layout into itself; it is built from code, as its
 * only constructor takes no attributes.
 */
package com.lanlano.picstory.module.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanlano.picstory.R;

public class EditShare extends LinearLayout {

	public EditShare(Context context) {
		super(context);		
		LayoutInflater.from(context).inflate(R.layout.edit_share, this);
	}

}
