/*
 * Inflates the edit_adjust toolbar and turns taps on its five image buttons into
 * ImageAdjustmentEvent posts on the shared bus, one mode per button. The view itself is the click
 * listener for all five, so onClick picks the mode from the tapped view's ID, with the picture
 * button mapping to Add. It holds no state; bus subscribers carry out the actual change.
 */
package com.lanlano.picstory.module.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;

public class EditAdjust extends LinearLayout implements View.OnClickListener{

	public EditAdjust(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.edit_adjust, this);
		
		ImageView pick = (ImageView) findViewById(R.id.ivPicture);
		// Each button must exist in edit_adjust, or findViewById returns null and setting the
		// listener fails.
		pick.setOnClickListener(this);
		
		ImageView rotateLeft = (ImageView) findViewById(R.id.ivRotateLeft);
		rotateLeft.setOnClickListener(this);
		
		ImageView rotateRight = (ImageView) findViewById(R.id.ivRotateRight);
		rotateRight.setOnClickListener(this);
		
		ImageView zoomIn = (ImageView) findViewById(R.id.ivZoomIn);		
		zoomIn.setOnClickListener(this);
		
		ImageView zoomOut = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOut.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other ID is ignored.
		switch (v.getId()) {
		case R.id.ivPicture:
			BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.Add));
			break;
		case R.id.ivRotateLeft:
			BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.RotateLeft));
			break;
		case R.id.ivRotateRight:
			BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.RotateRight));
			break;
		case R.id.ivZoomIn:
			BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.ZoomIn));
			break;
		case R.id.ivZoomOut:
			BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.ZoomOut));
			break;
		}		
	}

}
