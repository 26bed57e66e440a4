/*
 * Builds a two-level frame picker from radio groups: a row of categories and, after one is
 * checked, a row of that category's frames. Categories come from FrameManager.getCategories, which
 * calls onComplete right away when data is cached, or later from its network response; onComplete
 * copies the list and fills rgSelection. Checking a frame downloads its full image through
 * FrameManager and posts a FrameSelectedEvent on the Otto bus, while checking the first category
 * posts a blank frame instead. The picker subscribes to that same event while attached, and the
 * last choice is kept in FrameManager so a newly built picker can restore it.
 */
package com.lanlano.picstory.module.frame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BitmapUtil;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.NetworkRadioButton;
import com.lanlano.picstory.module.text.TextColorPicker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio-group picker. Index 0 is always the synthetic "no frame" entry inserted by addCategory.
 * The view is registered on the Otto bus while it is attached to a window.
 */
public class FrameSelection2 extends LinearLayout implements ListCallback,
		View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();
	private ProgressBar pbFrame;
	private List<FrameCategory> categories;
	private List<Frame> frames;
	private RadioGroup rgSelection;
	private LinearLayout llDetail;
	private ImageView ivBack;
	/**
	 * Pixel sizes read from dimension resources in the constructor; every radio button in both
	 * groups is sized and inset with them.
	 */
	private int thumbnailSize, thumbnailMargin;
	private RadioGroup rgDetail;
	private HorizontalScrollView svDetail;
	private Activity mContext;
	TextColorPicker mColorPicker;
	/**
	 * Last frame seen, held weakly so this field alone does not keep the frame from being
	 * collected; set by onFrameSelected and updateFrame.
	 */
	private WeakReference<Frame> mSelectedFrame;

	public FrameSelection2(Activity activity) {
		super(activity);

		// Keep reference of context
		mContext = activity;

		// Prepare UI
		LayoutInflater.from(activity).inflate(R.layout.edit_selection2, this);

		// Categories UI
		rgSelection = (RadioGroup) findViewById(R.id.rgSelection);
		// Reads the checked id rather than checkedId, so the call made when clearCheck empties the
		// group (id NO_ID) does nothing. The child index is used as the index into categories,
		// which addCategory fills with one button per entry in list order; index 0 clears the
		// frame, while for example index 2 opens categories.get(2).
		rgSelection
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						MLog.i(TAG, "RadioGroup onCheckedChanged checkedId="
								+ checkedId);

						int id = group.getCheckedRadioButtonId();
						if (id != View.NO_ID) {
							View selected = group.findViewById(id);
							int selectedIndex = group.indexOfChild(selected);
							MLog.i(TAG, "index=" + selectedIndex);

							if (selectedIndex > 0) {
								getFrames(selectedIndex);
							} else {
								clearFrame();
							}
						}
					}
				});
		pbFrame = (ProgressBar) findViewById(R.id.pbCategory);

		// Frame UI
		llDetail = (LinearLayout) findViewById(R.id.llDetail);
		svDetail = (HorizontalScrollView) findViewById(R.id.svDetail);
		rgDetail = (RadioGroup) findViewById(R.id.rgDetail);
		// The child index is used as the index into frames, which addFrame fills with one button
		// per frame in order, so index 1 downloads frames.get(1).
		rgDetail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int id = group.getCheckedRadioButtonId();
				View selected = group.findViewById(id);
				int selectedIndex = group.indexOfChild(selected);
				downloadFrameImage(selectedIndex);
			}
		});

		// Back arrow click
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);

		// Calculate Thumbnail size
		thumbnailSize = activity.getResources().getDimensionPixelSize(
				R.dimen.frame_selection_item_width2);
		thumbnailMargin = activity.getResources().getDimensionPixelSize(
				R.dimen.frame_selection_item_margin);

		if (FrameManager.getInstance().getFrameData() == null
				|| FrameManager.getInstance().getFrameData()
						.getFrameCategories().size() <= 0)
			pbFrame.setVisibility(View.GONE);

		// Get frames category
		FrameManager.getInstance().getCategories(this);

		// Update frame info if any
		updateFrame(FrameManager.getInstance().getSelectedFrame(),
				FrameManager.getInstance().getGraphicFrameBitmap());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// While registered, events this picker posts in downloadFrameImage and clearFrame also
		// reach its own onFrameSelected.
		BusProvider.getInstance().register(this);
	}

	/**
	 * Leaving the window (its screen closed, or the picker discarded) takes the picker off the
	 * bus, so the bus does not keep it and its Activity.
	 */
	@Override
	protected void onDetachedFromWindow() {
		BusProvider.getInstance().unregister(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.ivBack:

			// Unchecking lets the same category be picked again: RadioGroup reports a change only
			// when the checked button changes, so tapping the already checked category would not
			// reopen its frames.
			rgSelection.clearCheck();
			rgSelection.setVisibility(View.VISIBLE);
			llDetail.setVisibility(View.GONE);
			break;

		}
	}

	/**
	 * Add frame categories to RadioGroup
	 */
	private void addCategory() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// The synthetic entry is inserted at the front on each call, and buttons are added without
		// removing earlier ones, so this expects to run once per picker on a fresh copy of the
		// list.
		FrameCategory fc = new FrameCategory("", getResources().getString(
				R.string.noframe_caption), null);
		categories.add(0, fc);

		for (FrameCategory category : categories) {
			RadioButton radio = (RadioButton) inflater.inflate(
					R.layout.edit_selection_item, this, false);
			radio.setText(category.getCaption());
			// RadioGroup tracks the checked button by id, so each button needs its own generated
			// id for single selection to work.
			radio.setId(ViewUtil.generateViewId());
			radio.setLayoutParams(new ViewGroup.LayoutParams(thumbnailSize, thumbnailSize));
			((NetworkRadioButton) radio).setImageMargin(thumbnailMargin);
			// An empty category id picks the no-frame placeholder image; any other id gets the
			// generic thumbnail. setImageUrl then loads the real thumbnail through the shared
			// asset image loader.
			if (category.getCategoryId().equalsIgnoreCase("")) {
				((NetworkRadioButton) radio)
						.setDefaultImageResId(R.mipmap.no_frame_thumb);
			} else {
				((NetworkRadioButton) radio)
						.setDefaultImageResId(R.mipmap.thumbnail);
			}
			((NetworkRadioButton) radio).setImageUrl(
					category.getThumbnailUrl(), VolleyImageCacheManager
							.getInstance().getAssetImageLoader());
			rgSelection.addView(radio);
		}
	}

	/**
	 * return frames associated with given index
	 * 
	 * @param index
	 */
	private void getFrames(int index) {

		// An index outside categories leaves both panels as they are.
		if (index >= 0 && index < categories.size()) {

			rgSelection.setVisibility(View.GONE);
			llDetail.setVisibility(View.VISIBLE);

			FrameCategory selectedCategory = categories.get(index);
			frames = selectedCategory.getFrames();
			addFrame();
		}
	}

	/**
	 * Add Frames to RadioGroup
	 */
	private void addFrame() {
		if (frames != null) {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Removing the previous category's buttons keeps each child index equal to its
			// position in frames, which downloadFrameImage depends on.
			rgDetail.removeAllViews();

			for (Frame frame : frames) {
				RadioButton radio = (RadioButton) inflater.inflate(
						R.layout.edit_selection_item, this, false);
				radio.setId(ViewUtil.generateViewId());
				radio.setLayoutParams(new ViewGroup.LayoutParams(thumbnailSize,
						thumbnailSize));
				((NetworkRadioButton) radio).setImageMargin(thumbnailMargin);
				((NetworkRadioButton) radio)
						.setDefaultImageResId(R.mipmap.thumbnail);
				((NetworkRadioButton) radio).setImageUrl(
						frame.getThumbImageUrl(), VolleyImageCacheManager
								.getInstance().getAssetImageLoader());
				rgDetail.addView(radio);
			}

			// A newly shown category starts at its first thumbnail.
			svDetail.smoothScrollTo(0, 0); // scroll left
		}
	}

	private void downloadFrameImage(int selectedIndex) {

		Tools.showCancelableProgressDialog(
				mContext.getResources().getString(R.string.frame_processing),
				mContext);
		Frame frame = frames.get(selectedIndex);
		String imageUrl = frame.getFrameImageUrl();

		FrameManager.getInstance().downloadFrame(imageUrl,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(final Bitmap bitmap) {
						Tools.dismissProgressDialog();
						// Copy of the selected frame for the event
						Frame selectedFrame = new Frame(frame);

						// Storing the bitmap in FrameManager lets a picker built later restore it
						// through getGraphicFrameBitmap in its constructor.
						FrameManager.getInstance().setGraphicFrameBitmap(
								bitmap);

						FrameSelectedEvent frameEvent = new FrameSelectedEvent(
								selectedFrame, bitmap);

						// Otto hands the event to every registered subscriber, including this
						// picker while it is attached.
						BusProvider.getInstance().post(frameEvent);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Tools.dismissProgressDialog();
						Tools.showCrouton(mContext, getResources().getString(R.string.frame_download_error),
								Style.ALERT);
					}
				});
	}

	@Override
	public void onComplete(List<?> response) {
		// Hidden first, so the bar goes away even when building the buttons throws.
		pbFrame.setVisibility(View.GONE);

		try {
			// The cast is unchecked. A wrong element type shows up inside addCategory and is
			// logged by this catch. A copy, since addCategory inserts the "no frame" entry and
			// FrameManager hands the same cached list to every picker.
			categories = new ArrayList<FrameCategory>((List<FrameCategory>) response);
			addCategory();

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	public void onError(String message) {
		pbFrame.setVisibility(View.GONE);
	}

	/**
	 * Clear existing frame from canvas
	 */
	private void clearFrame() {
		MLog.i(TAG, "clearFrame()");
				
		Bitmap blank = BitmapUtil.getBitmapFromDrawableId(getResources(),
				R.mipmap.blank);
		List<String> xyPairs = new ArrayList<String>();
		// Corners (0,0), (600,0), (600,600) and (0,600) in the x;y|x;y form that FrameXY.getRect
		// parses, giving the rectangle 0,0 to 600,600.
		xyPairs.add("0;0|600;0|600;600|0;600");
		final Frame frame = new Frame("no_frame", xyPairs);
		// Both are stored in FrameManager so a picker built later restores the cleared state
		// through its constructor.
		FrameManager.getInstance().setGraphicFrameBitmap(blank);
		FrameManager.getInstance().setSelectedFrame(frame);

		FrameSelectedEvent frameEvent = new FrameSelectedEvent(frame, blank);
		BusProvider.getInstance().post(frameEvent);
	}

	@Subscribe
	public void onFrameSelected(FrameSelectedEvent frameEvent) {
		// Any exception while handling the event is swallowed here, so it does not propagate out
		// of the handler to the posting code.
		try {
			
			Frame frame = frameEvent.getFrame();
			mSelectedFrame = new WeakReference<Frame>(frame);

			// Check if this update was generated from colorPicker and thus no
			// need to update frame
			if (!frameEvent.mIsUpdateColor) {
				updateFrame(frame, frameEvent.getFrameBitmap());
			}
		} catch (Exception ex) {

		}
	}

	private void updateFrame(Frame frame, Bitmap bmp) {
		mSelectedFrame = new WeakReference<Frame>(frame);
	}

}
