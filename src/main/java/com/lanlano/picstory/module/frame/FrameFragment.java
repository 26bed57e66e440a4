/*
 * Screen where a story starts by picking a frame. FrameSelection2 fills the picker area, and picks
 * arrive through the event bus while the screen is in front. Each pick is stored in FrameManager,
 * previewed and followed by the gallery; Next reopens the gallery for a stored frame and Back
 * closes the screen.
 */
package com.lanlano.picstory.module.frame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.squareup.otto.Subscribe;

/**
 * First step of a new story: the user picks a frame layout with FrameSelection2. The picked frame
 * becomes FrameManager's selected frame and GalleryFragment opens to fill its slots. The screen
 * stays below the gallery, so back returns here to pick again; Next reopens the gallery with the
 * frame already picked.
 */
public class FrameFragment extends BetterFragment implements View.OnClickListener {

	/**
	 * The log tag comes from the runtime class name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private ImageView ivPreview;
	private TextView tvNext, tvBack;
	private FrameSelection2 mFrameSelection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in force when the window is built.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frame_fragment);

		ivPreview = (ImageView) findViewById(R.id.ivFramePreview);
		tvNext = (TextView) findViewById(R.id.tvFrameNext);
		tvNext.setOnClickListener(this);
		tvBack = (TextView) findViewById(R.id.tvFrameBack);
		tvBack.setOnClickListener(this);

		// The picker is on the bus while it is in the window, and posts FrameSelectedEvent when a
		// frame is downloaded (or the "no frame" entry is picked).
		mFrameSelection = new FrameSelection2(this);
		((FrameLayout) findViewById(R.id.flFrameSelection)).addView(mFrameSelection);

		// A frame picked on an earlier visit is shown and can be used again with Next.
		if (FrameManager.getInstance().getSelectedFrame() != null)
			ivPreview.setImageBitmap(FrameManager.getInstance().getGraphicFrameBitmap());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while in front, so frame changes made later in the editor do not reopen
		// the gallery from here.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the register call in onResume, so the bus never holds this
		// screen while it is in the background.
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onFrameSelected(FrameSelectedEvent event) {
		MLog.i(TAG, "onFrameSelected");
		// The frame is stored before openGallery runs, because openGallery returns early while no
		// frame is selected.
		FrameManager.getInstance().setSelectedFrame(event.getFrame());
		ivPreview.setImageBitmap(event.getFrameBitmap());
		openGallery();
	}

	private void openGallery() {
		// Without a selected frame, Next does nothing.
		if (FrameManager.getInstance().getSelectedFrame() == null)
			return;
		Intent intent = new Intent(this, GalleryFragment.class);
		// MODE_NORMAL is passed as the gallery mode.
		intent.putExtra(GalleryFragment.EXTRA_MODE, GalleryFragment.MODE_NORMAL);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == tvNext) {
			openGallery();
		} else if (v == tvBack) {
			// Back only closes this screen; any selected frame stays in FrameManager.
			finish();
		}
	}
}
