/*
 * Shows a horizontal list of frame categories. Tapping one hides that list and shows a panel
 * listing the category's frames, and a back arrow swaps the two again. The category adapter
 * reports loading through the listener from createListener, which shows the progress bar on start
 * and hides it on completion.
 */
package com.lanlano.picstory.module.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.view.HorizontalListView;

public class FrameSelection extends FrameLayout {
	HorizontalListView lvCategory, lvFrame;
	LinearLayout llFrame;
	ImageView ivBack;
	ProgressBar pb;
	private FrameCategoryArrayAdapter categoryAdaptor;
	private FrameArrayAdapter frameAdaptor;
	private AsyncTaskEventListener asyncListener;

	public FrameSelection(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Prepare UI
		LayoutInflater.from(context).inflate(R.layout.frame_selection, this);

		// These ids must exist in frame_selection, inflated just above, or the adapter and
		// listener calls below fail on null views.
		lvCategory = (HorizontalListView) findViewById(R.id.lvCategory);
		lvFrame = (HorizontalListView) findViewById(R.id.lvFrame);
		llFrame = (LinearLayout) findViewById(R.id.llFrame);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		pb = (ProgressBar) findViewById(R.id.pbar);

		// Listener
		asyncListener = createListener();

		// Source for category list view
		categoryAdaptor = new FrameCategoryArrayAdapter(context, asyncListener);
		lvCategory.setAdapter(categoryAdaptor);	

		// Source for frame list view
		frameAdaptor = new FrameArrayAdapter(context);
		lvFrame.setAdapter(frameAdaptor);
		

		lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				lvCategory.setVisibility(View.GONE);
				llFrame.setVisibility(View.VISIBLE);
				// The tapped position is passed on as the category index for the frame adapter to
				// load.
				frameAdaptor.getFrames(position);
			}
		});
		
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only visibility changes here; the frame adapter is not touched.
				lvCategory.setVisibility(View.VISIBLE);
				llFrame.setVisibility(View.GONE);
			}
		});
	}

	private AsyncTaskEventListener createListener() {
		return new AsyncTaskEventListener() {

			@Override
			public void onStart() {
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(String message) {
			}

			@Override
			public void onComplete() {
				pb.setVisibility(View.GONE);
			}
		};
	}

}
