/*
 * Builds and manages the square photo-collage canvas for the selected frame. It places one
 * FrameImageView per frame slot, puts the graphic frame image over them, and can add a corner
 * button that picks either a frame tint or a background photo. Slot rects come in target-image
 * units; they are scaled to the display width for the screen and scaled back up in createBitmap to
 * render the final image. The canvas registers on the Otto bus when built, and tab, frame, focus,
 * adjustment and media events drive all later changes. The owner must call unSubscribe() when the
 * canvas is discarded.
 */
package com.lanlano.picstory.module.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BitmapUtil;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.module.filter.FilterManager;
import com.lanlano.picstory.module.filter.ImageFilter;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameManager;
import com.lanlano.picstory.module.frame.FrameSelectedEvent;
import com.lanlano.picstory.module.gallery.GalleryData;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.lanlano.picstory.module.gallery.MediaSelectedEvent;
import com.lanlano.picstory.module.text.TextColorPicker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A square view sized to the display width that holds one FrameImageView per slot of the selected
 * frame, with the graphic frame image laid on top of them. It registers itself on the event bus
 * when built, so unSubscribe() must be called to unregister it.
 */
public class CanvasManager extends FrameLayout implements View.OnClickListener {

	private static final String TAG = CanvasManager.class.getName();
	private Frame mSelectedFrame = null;
	/**
	 * One view per slot, in slot order; the list index equals the view's tag and setIndex value,
	 * and drawLayouts reads it in step with the frame's layout list.
	 */
	private List<FrameImageView> ivFrames = new ArrayList<FrameImageView>();
	/**
	 * Photo paths for the slots, matched by position; in Background mode this list is swapped with
	 * mSelectedBackgroundPhotos while a pick is pending.
	 */
	private List<String> mSelectedPhotos = new ArrayList<String>();
	/**
	 * Paths last picked as the background; when it is not empty, its first entry is preferred over
	 * the first slot photo whenever a frame with masks is shown.
	 */
	private List<String> mSelectedBackgroundPhotos = new ArrayList<String>();

	private int mTotalFrames;

	private boolean isGraphicFrame = false;
	private Bitmap mGraphicFrameBitmap = null;
	private ImageView mGraphicFrameImageView;

	public enum Mode {
		Edit, Filter, Design, Preview
	};
	/**
	 * Last mode set from a tab event; it is reported as the previous mode in the next
	 * CanvasModeChangedEvent.
	 */
	Mode mMode = Mode.Edit;

	private int mDefaultBorderWidth;
	private ImageView ivSupport;
	/**
	 * Holds the focused slot index from FrameFocusEvent and the pending Add or Background mode,
	 * which onPhotoSelectedEvent reads when the gallery returns.
	 */
	private ImageAdjustmentEvent mAdjustmentEvent = new ImageAdjustmentEvent();

	/**
	 * Set only when hideControls2 actually hid the support button, so showControls2 never shows a
	 * button that was already hidden.
	 */
	boolean isHideIvSupport = false;

	/**
	 * Starting colour handed to the picker, so it opens on the last chosen tint.
	 */
	private int mCurrentFrameColor = Color.WHITE;

	private TextColorPicker mColorPicker;

	private int mCanvasDimension;

	/**
	 * Registration comes first so that events posted while the layouts are built, or later by the
	 * colour picker, reach this instance.
	 */
	public CanvasManager(Context context, GalleryData data) {
		super(context, null);
		
		// subscribe to event bus
		BusProvider.getInstance().register(this);

		mSelectedPhotos = data.getPhotos();

		mSelectedFrame = FrameManager.getInstance().getSelectedFrame();
		mGraphicFrameBitmap = FrameManager.getInstance().getGraphicFrameBitmap();

		// The canvas is a square whose side is the display width, and every slot rect is scaled
		// against it.
		mCanvasDimension = getCanvasDimension();

		// set width and height
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCanvasDimension, mCanvasDimension);
		setLayoutParams(lp);

		// set default background color to white
		setBackgroundColor(Color.WHITE);

		// With no frame selected, no slots or graphic frame are created and the canvas stays plain
		// white.
		if (mSelectedFrame != null) {
			MLog.i(TAG, "frame background mode = " + mSelectedFrame.backgroundMode);
			// create layouts
			createLayouts();
			setGraphicFrame();

			// Frames with masks get the background-photo button and an async background load;
			// frames that support colour get the tint button; any other frame gets no button.
			if (mSelectedFrame.masks != null) {
				MLog.i(TAG, "masks=" + mSelectedFrame.masks.toString());
				showBackgroundSupport();
				if (!mSelectedBackgroundPhotos.isEmpty())
					new ImageBackgroundTaskLoader(mSelectedBackgroundPhotos.get(0)).execute();
				else if (!mSelectedPhotos.isEmpty())
					new ImageBackgroundTaskLoader(mSelectedPhotos.get(0)).execute();
			} else if (mSelectedFrame.supportColor) {
				showColorSupport();
			} else {
				removeView(ivSupport);
			}
		}

		mColorPicker = new TextColorPicker(context, null);
        mColorPicker.setAnimationStyle(android.R.style.Animation_Dialog);
		mColorPicker.setOnColorSelectedListener(new TextColorPicker.OnColorSelectedListener() {
			@Override
			public void onCancel(int originalColor) {
				// nothing needs to be done here
			}
			@Override
            public void onColorSelected(int color) {
                mCurrentFrameColor = color;
                if (color == Color.WHITE) {
                    MLog.i(TAG, "color == Color.WHITE");
                    BusProvider.getInstance().post(
                            new FrameSelectedEvent(mSelectedFrame, FrameManager.getInstance().getGraphicFrameBitmap(),
                                    true));
                } else {
                    MLog.i(TAG, "color != Color.WHITE");
                    JniBitmapHolder h = new JniBitmapHolder(FrameManager.getInstance().getGraphicFrameBitmap());
                    h.changeColor(color);
                    Bitmap b = h.getBitmapAndFree();
                    BusProvider.getInstance().post(new FrameSelectedEvent(mSelectedFrame, b, true));
                }
            }
		});
	}

	public List<FrameImageView> getFrameImageViews() {
		return ivFrames;
	}

	public Frame getSelectedFrame() {
		return mSelectedFrame;
	}

	/**
	 * Static so other classes can size their work to the canvas before an instance exists; the
	 * width and height are the same.
	 */
	public static int getCanvasDimension() {
		// height and width here is same
		return Tools.getDisplay().widthPixels;
	}

	/**
	 * Rebuilds the slot views for mSelectedFrame, reusing existing views by position, adding
	 * missing ones and dropping extras in clearLayout. It then reloads every slot's photo. A frame
	 * with 2 slots after one with 4 reuses views 0 and 1 and removes views 2 and 3.
	 */
	private void createLayouts() {
		List<String> layouts = mSelectedFrame.getXYPairs();
		List<String> masks = mSelectedFrame.masks;

		// set total frames
		mTotalFrames = layouts.size();

		// The flag is set just before it is tested, so the border width resolves to 0 on this
		// path.
		isGraphicFrame = true;

		if (isGraphicFrame) {
			mDefaultBorderWidth = 0;
		} else {
			mDefaultBorderWidth = getResources().getDimensionPixelSize(R.dimen.frame_default_border);
		}

		// create frame layouts
		int index = 0;
		for (int i = 0; i < layouts.size(); i++) {
			RectF rect = Frame.getRect(layouts.get(i));
			RectF scaledRect = scaleDimension(rect);

			FrameImageView ivFrame;

			// check existing image views
			if (ivFrames.size() > index) {
				ivFrame = ivFrames.get(index);
				// A reused view only needs new layout params; its bitmap is decoded again later in
				// setImageBitmap.
				ivFrame.setLayoutParams(getFrameLayoutParams(scaledRect));
			} else {
				// create frame layout
				ivFrame = createLayout();
				// Inserting at the slot index keeps slot views before the graphic frame view and
				// the support button in child order, so they draw underneath on a rebuild.
				this.addView(ivFrame, index, getFrameLayoutParams(scaledRect));
				ivFrames.add(ivFrame);
			}

			// set bitmap mask
			ivFrame.setBitmapMask(null);
			final FrameImageView f = ivFrame;
			try {

				// When masks is null or shorter than the layout list, the exception is swallowed
				// here and the slot stays without a mask.
				String s = masks.get(i);
				Request<?> imageRequest = new ImageRequest(URLConsts.FRAME_MASK_BASE_URL + s + ".png",
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								try{
									f.setBitmapMask(response);
								}catch (Exception e) {
								}
							}
						}, Const.FRAME_DIMENSION, Const.FRAME_DIMENSION, Bitmap.Config.ARGB_8888,
						null);
				RequestManager.getAssetRequestQueue().add(imageRequest);
			} catch (Exception e) {
				
			}

			// Same canvas-to-target ratio as scaleDimension, so masks fetched at the target scale
			// line up with the on-screen slot.
			ivFrame.setMaskScale((float) mCanvasDimension / Const.TARGET_DIMENSION);
			ivFrame.setRect(scaledRect);
			ivFrame.setTag(Integer.valueOf(index));
			ivFrame.setIndex(index);
			ivFrame.setIsMultiFrame(mTotalFrames > 1);
			ivFrame.setBorder(mDefaultBorderWidth);

			index++;
		}

		// Must run after the loop has set mTotalFrames, because it removes every view past the new
		// slot count.
		clearLayout();
		setImageBitmap();
	}

	/**
	 * Matrix scale type lets FrameImageView position, pan and zoom the photo itself.
	 */
	private FrameImageView createLayout() {
		FrameImageView ivFrame = new FrameImageView(getContext());
		ivFrame.setBackgroundColor(Color.TRANSPARENT);
		ivFrame.setAdjustViewBounds(true);
		ivFrame.setScaleType(ScaleType.MATRIX);

		return ivFrame;
	}

	/**
	 * Removes surplus slot views from the end backward, so removing by index does not shift the
	 * indexes still to visit. Each removed view is unsubscribed first, so detached views stop
	 * receiving bus events.
	 */
	private void clearLayout() {
		int last = mTotalFrames - 1;
		for (int i = ivFrames.size() - 1; i > last; i--) {
			FrameImageView ivFrame = ivFrames.get(i);
			ivFrame.unSubscribe();
			this.removeView(ivFrame);
			ivFrames.remove(i);
		}

		// set background color
		this.setBackgroundColor(Color.WHITE);

		// The support button is always removed here; the caller adds a fresh one that matches the
		// new frame.
		if (ivSupport != null)
			this.removeView(ivSupport);
	}

	/**
	 * The overlay view is created once and identified by a generated tag, which prevents it from
	 * being added twice when frames change. When no frame bitmap is given, the view keeps the
	 * image it already had.
	 */
	private void setGraphicFrame() {
		if (mGraphicFrameImageView == null) {
			mGraphicFrameImageView = new ImageView(getContext());
			mGraphicFrameImageView.setTag(ViewUtil.generateViewId());
			mGraphicFrameImageView.setScaleType(ScaleType.FIT_CENTER);
		}
		if(this.findViewWithTag(mGraphicFrameImageView.getTag()) == null){
			this.addView(mGraphicFrameImageView,
					new FrameLayout.LayoutParams(mCanvasDimension, mCanvasDimension));
		}
		
		if (mGraphicFrameBitmap != null) {
			mGraphicFrameImageView.setImageBitmap(mGraphicFrameBitmap);
			mGraphicFrameImageView.setAdjustViewBounds(true);
		}
	}

	/**
	 * needReload starts true and is never cleared, so each slot that has a path at its position is
	 * decoded again and gets that path. Slots with no matching path keep their current content.
	 */
	private void setImageBitmap() {
		MLog.i(TAG, "setImageBitmap");
		int i = 0;
		for (FrameImageView ivFrame : ivFrames) {
			RectF rect = ivFrame.getRect();
			MLog.i(TAG, "rect " + i + " width=" + rect.width() + " height=" + rect.height());
			boolean needReload = true;
			if (ivFrame.hasBitmap()) {
				MLog.i(TAG, "hasBitmap");
				Bitmap currentBitmap = ivFrame.getCurrentBitmap();
				MLog.i(TAG, "currentBitmap width=" + currentBitmap.getWidth() + " height="
						+ currentBitmap.getHeight());
			} else {
				MLog.i(TAG, "NO hasBitmap");
			}
			if (needReload) {
				MLog.i(TAG, "reloading bitmap");

				// More slots than photos is allowed; the extra slots stay empty.
				if (mSelectedPhotos.size() > i) {
					Uri uri = Uri.parse(mSelectedPhotos.get(i));
					try {

						Bitmap bitmap = BitmapUtil.decodeImage(getContext().getContentResolver(),
								uri);
						if (bitmap != null) {
							MLog.i(TAG, "bitmap width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
							
							ivFrame.setBitmap(bitmap);
							ivFrame.setImagePath(mSelectedPhotos.get(i));
						}
					} catch (Exception ex) {
						MLog.e(TAG, ex.toString());
					}
				}
			} else {
				MLog.i(TAG, "resize only bitmap");
				MLog.i(TAG, "before resize bitmap width=" + ivFrame.getCurrentBitmap().getWidth() + " height="
						+ ivFrame.getCurrentBitmap().getHeight());				
				ivFrame.setBitmap(ivFrame.getCurrentBitmap());
				MLog.i(TAG, "after resize bitmap width=" + ivFrame.getCurrentBitmap().getWidth() + " height="
						+ ivFrame.getCurrentBitmap().getHeight());
			}
			i++;
		}
	}
	
	/**
	 * Scales the bitmap uniformly by the larger of the two side ratios, so it covers the rect on
	 * both sides. With a 540x540 rect and a 1080x720 bitmap the ratios are 0.5 and 0.75, so the
	 * result is 810x540. A 270x360 bitmap uses ratio 2 and becomes 540x720.
	 */
	public Bitmap resizeBitmap(RectF rect, Bitmap bitmap) {
		MLog.i(TAG, "before resize bitmap width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
		
		float widthRatio = rect.width() / bitmap.getWidth();
		float heightRatio = rect.height() / bitmap.getHeight();

		// leave the bitmap as is when one side already matches and the other side covers the rect
		if(bitmap.getWidth()==rect.width() && bitmap.getHeight()>=rect.height()
				|| bitmap.getHeight()==rect.height() && bitmap.getWidth()>=rect.width()){
			
		}else {
		     // Both branches compute the same cover scale; they differ only in the log text.
		     if(bitmap.getWidth()<rect.width()  || bitmap.getHeight()<rect.height()){
		         float scale = Math.max(widthRatio, heightRatio);
		         MLog.i(TAG, "smaller. scale:"+scale+" widthRatio:"+widthRatio+" heightRatio:"+heightRatio);
		         bitmap = BitmapUtil.getResizedBitmap(bitmap, (int)(bitmap.getWidth()*scale),
		             (int)(bitmap.getHeight()*scale));
		     }else{
		         float scale = Math.max(widthRatio, heightRatio);
		         MLog.i(TAG, "bigger. scale:"+scale+" widthRatio:"+widthRatio+" heightRatio:"+heightRatio);
		         bitmap = BitmapUtil.getResizedBitmap(bitmap, (int)(bitmap.getWidth()*scale),
		             (int)(bitmap.getHeight()*scale));
		     }
		 }
		
		return bitmap;
	}

	/**
	 * Maps a rect from target-image units to canvas pixels. With a scale of 0.5, the rect
	 * (100,200,300,400) becomes (50,100,150,200).
	 */
	private RectF scaleDimension(RectF rect) {
		RectF scaledRect = new RectF();
		float scale = (float) mCanvasDimension / Const.TARGET_DIMENSION;

		scaledRect.top = rect.top * scale;
		scaledRect.left = rect.left * scale;
		scaledRect.right = rect.right * scale;
		scaledRect.bottom = rect.bottom * scale;

		return scaledRect;
	}

	/**
	 * Slots are placed by top and left margins inside the FrameLayout, with the size cut to whole
	 * pixels.
	 */
	private LayoutParams getFrameLayoutParams(RectF rect) {
		FrameLayout.LayoutParams lp = new LayoutParams(0, 0);
		lp.topMargin = (int) rect.top;
		lp.leftMargin = (int) rect.left;
		lp.width = (int) rect.width();
		lp.height = (int) rect.height();

		return lp;
	}

	public void unSubscribe() {
		MLog.i(TAG, "unsubscribe from event");
		BusProvider.getInstance().unregister(this);
	}

	// ****** EVENTS ******
	// all events are subscribed here

	@Subscribe
	public void onTabSelected(TabSelectedEvent event) {
		// Share tab events are ignored, so sharing neither changes the mode nor notifies the
		// views.
		if (!event.isShare()) {
			EditTab.Tab tab = event.getTab();

			Mode lastMode = mMode;

			if (tab == EditTab.Tab.Edit) {
				mMode = Mode.Edit;
			} else if (tab == EditTab.Tab.Filter) {
				mMode = Mode.Filter;
			} else if (tab == EditTab.Tab.Design) {
				mMode = Mode.Design;
			} else {
				// Any tab other than Edit, Filter or Design counts as Preview.
				mMode = Mode.Preview;
			}

			// send to all views
			BusProvider.getInstance().post(new CanvasModeChangedEvent(lastMode, mMode));
		}
	}

	@Subscribe
	public void onFrameSelected(FrameSelectedEvent event) {
		// Also reached from this class's own colour picker, where the event carries the tinted
		// bitmap. Every frame change rebuilds the slots and reloads their photos.
		mSelectedFrame = event.getFrame();
		mGraphicFrameBitmap = event.getFrameBitmap();
		Log.d("xxx", "onFrame Selected !!");

		// create layouts
		createLayouts();
		setGraphicFrame();

		if (mSelectedFrame.masks != null) {
			MLog.i(TAG, "masks=" + mSelectedFrame.masks.toString());
			showBackgroundSupport();
			if (!mSelectedBackgroundPhotos.isEmpty())
				new ImageBackgroundTaskLoader(mSelectedBackgroundPhotos.get(0)).execute();
			else if (!mSelectedPhotos.isEmpty())
				new ImageBackgroundTaskLoader(mSelectedPhotos.get(0)).execute();
		} else if (mSelectedFrame.supportColor) {
			showColorSupport();
		} else {
			removeView(ivSupport);
		}
	}

	@Subscribe
	public void onFrameFocusEvent(FrameFocusEvent event) {
		MLog.i(TAG, "selected index " + event.getIndex());
		// Only the index is stored; the mode is set later by onImageAdjustmentEvent.
		mAdjustmentEvent.setIndex(event.getIndex());
	}

	/*
	 * receives this event when adding a photo or changing background
	 */
	@Subscribe
	public void onImageAdjustmentEvent(ImageAdjustmentEvent event) {
		ImageAdjustmentEvent.Mode mode = event.getMode();
		// Background mode saves the slot list under the background field so onPhotoSelectedEvent
		// can put it back after the gallery returns the picked list.
		if (mode == ImageAdjustmentEvent.Mode.Add || mode == ImageAdjustmentEvent.Mode.Background) {
			if (mode == ImageAdjustmentEvent.Mode.Background) {
				mSelectedBackgroundPhotos = mSelectedPhotos;
			}
			// get index of selected
			int index = mAdjustmentEvent.getIndex();
			mAdjustmentEvent = event;
			mAdjustmentEvent.setIndex(index);

			// The gallery opens in single-pick mode unless it is already the foreground screen;
			// the result comes back as a MediaSelectedEvent.
			if (!Tools.getForegroundActivity(getContext()).equalsIgnoreCase(GalleryFragment.class.getName())) {
				Intent intent = new Intent(getContext(), GalleryFragment.class);
				intent.putExtra(GalleryFragment.EXTRA_MODE, GalleryFragment.MODE_SINGLE);
				getContext().startActivity(intent);
			}
		}
	}

	@Subscribe
	public void onPhotoSelectedEvent(MediaSelectedEvent event) {
		List<String> slotPhotos = mSelectedPhotos;
		mSelectedPhotos = event.getPaths();
		// In Add mode only the first picked path is used, and it goes into the focused slot and
		// takes that slot's place in the slot photo list, which is kept.
		if (mAdjustmentEvent.getMode() == ImageAdjustmentEvent.Mode.Add) {
			setImageBitmapOnSelected(mAdjustmentEvent.getIndex());
			if (!mSelectedPhotos.isEmpty() && mAdjustmentEvent.getIndex() < slotPhotos.size())
				slotPhotos.set(mAdjustmentEvent.getIndex(), mSelectedPhotos.get(0));
			mSelectedPhotos = slotPhotos;
		} else if (mAdjustmentEvent.getMode() == ImageAdjustmentEvent.Mode.Background) {
			if (!mSelectedPhotos.isEmpty()) {
				new ImageBackgroundTaskLoader(mSelectedPhotos.get(0)).execute();
			}
			// The picked list is kept as the background, which a frame change loads again. The
			// slot photos saved in onImageAdjustmentEvent are put back.
			mSelectedPhotos = mSelectedBackgroundPhotos;
			mSelectedBackgroundPhotos = event.getPaths();

		} else {
			// Without a pending Add or Background mode, the picked list replaces all slot photos
			// in order.
			setImageBitmap();
		}

		MLog.i(TAG, "selected photos:" + mSelectedPhotos.size());
	}

	/**
	 * Renders the collage at the fixed target size, independent of screen width. It fills white,
	 * draws the slot photos, then draws the graphic frame stretched to the full square on top.
	 */
	public Bitmap createBitmap() {
		// create a bitmap of the target dimension
		Bitmap bmp = Bitmap.createBitmap(Const.TARGET_DIMENSION, Const.TARGET_DIMENSION,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		// fill with default color
		c.drawColor(Color.WHITE);

		if (mSelectedFrame != null) {
			// frame layouts
			drawLayouts(c);

			// master frame
			if (mGraphicFrameBitmap != null) {
				MLog.i(TAG, "graph bitmap width=" + mGraphicFrameBitmap.getWidth() + " height="
						+ mGraphicFrameBitmap.getHeight());
				Bitmap b = Bitmap.createScaledBitmap(mGraphicFrameBitmap, Const.TARGET_DIMENSION,
						Const.TARGET_DIMENSION, true);
				c.drawBitmap(b, 0, 0, null);
			}
		}

		return bmp;
	}

	/**
	 * Redraws each slot from its source file at target scale, using the on-screen pan, zoom,
	 * rotation and filter state of the matching FrameImageView.
	 */
	@SuppressLint("NewApi")
    private void drawLayouts(Canvas c) {
		List<String> layouts = mSelectedFrame.getXYPairs();
		// scale bitmaps to the target dimension
		float scale = (float) Const.TARGET_DIMENSION / mCanvasDimension;
		MLog.i(TAG, "scale=" + scale);

		for (int i = 0; i < layouts.size(); i++) {
			RectF rect = Frame.getRect(layouts.get(i));
			// draw bitmaps
			Bitmap bitmap = null;
			// Slots that never received a photo are left as the white fill.
			if (ivFrames.get(i).getImagePath() == null) { // Skip null image
				continue;
			}

			MLog.i(TAG, "global scale =" + ivFrames.get(i).getGlobalScale());
			MLog.i(TAG, "currentbitmap width=" + ivFrames.get(i).getCurrentBitmap().getWidth() + " height="
					+ ivFrames.get(i).getCurrentBitmap().getHeight());
			MLog.i(TAG, "currentbitmap getX()=" + ivFrames.get(i).getX() + "  getPosX()="
					+ ivFrames.get(i).getPosX() + " getY()=" + ivFrames.get(i).getY() + "  getPosY()="
					+ ivFrames.get(i).getPosY());

			Uri uri = Uri.parse(ivFrames.get(i).getImagePath());
			try {
				bitmap = BitmapUtil.decodeImage(getContext().getContentResolver(), uri);

				if (bitmap != null) {
					// rect is in target units, so the decoded photo is first sized to cover the
					// slot at export scale before the view's zoom is applied.
					bitmap = resizeBitmap(rect, bitmap);

					// Scale to global scale
					Matrix matrix = new Matrix();
					matrix.postScale(ivFrames.get(i).getGlobalScale(), ivFrames.get(i).getGlobalScale());
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					// set rotation angle
					if (ivFrames.get(i).getRotate() != 0)
						matrix.postRotate(ivFrames.get(i).getRotate(), bitmapWidth / 2, bitmapHeight / 2);

					MLog.i(TAG, "bitmap width=" + bitmapWidth + " height=" + bitmapHeight);
					Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
							bitmapHeight, matrix, true);					
					
					// Apply filter to bitmap
					if (ivFrames.get(i).getFilter().getIndex() > 0) {
						try {
							// Read temporary bitmap
							Bitmap temp = BitmapUtil.decodeSampledBitmapFromResource(getResources(),
									R.mipmap.blank, Const.TARGET_DIMENSION, Const.TARGET_DIMENSION);
							Bitmap bmpVisible = Bitmap.createScaledBitmap(temp, (int) rect.width(),
									(int) rect.height(), true);
							temp.recycle();

							Log.i(TAG, "Visible image width: " + bmpVisible.getWidth() + " height:"
									+ bmpVisible.getHeight());

							// Draw bitmap in Temporary bitmap
							Canvas canvas = new Canvas(bmpVisible);

							// bmpVisible is the slot itself, so the photo goes at its origin; the
							// slot's place on the canvas is applied when the result is drawn below.
							float left = 0;
							float top = 0;
							
							RectF frameRect = ivFrames.get(i).getRect();
							// frameRect is in screen pixels, so multiplying by scale gives the
							// slot size in target units.
							Rect dstRect = new Rect((int) left, (int) top, (int) (frameRect.width() * scale + left), (int) (frameRect.height() * scale + top));
							
							// The pan offset is negated and scaled into a source window. An
							// on-screen pan of -20 px with a scale of 2 starts the window 40 px
							// into the scaled photo.
							left = 0 - (ivFrames.get(i).getPosX() + ivFrames.get(i).getXOffset()) * scale;
							top = 0 - (ivFrames.get(i).getPosY() + ivFrames.get(i).getYOffset()) * scale;

							Rect srcRect = new Rect((int) left, (int) top, (int) (dstRect.width() + left), (int) (dstRect.height() + top));
							
							canvas.drawBitmap(scaledBitmap, srcRect, dstRect, null);
							
							// Apply filter to bitmap
							bitmap = FilterManager.getInstance().applyFilter(getContext(), bmpVisible, ivFrames.get(i).getFilter());

							// Draw filtered bitmap onto original canvas
							c.drawBitmap(bitmap, rect.left, rect.top, null);
							
							bitmap.recycle();
							bmpVisible.recycle();
							
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					else {
						// Without a filter, the photo is drawn straight onto the output at the
						// slot's target position, using the same source window as the filtered
						// path.
						float left = rect.left;
						float top = rect.top;
						MLog.i(TAG, "left=" + left + " top=" + top);
						
						RectF frameRect = ivFrames.get(i).getRect();
						Rect dstRect = new Rect((int) left, (int) top, (int) (frameRect.width() * scale + left), (int) (frameRect.height() * scale + top));
						
						left = 0 - (ivFrames.get(i).getPosX() + ivFrames.get(i).getXOffset()) * scale;
						top = 0 - (ivFrames.get(i).getPosY() + ivFrames.get(i).getYOffset()) * scale;

						Rect srcRect = new Rect((int) left, (int) top, (int) (dstRect.width() + left), (int) (dstRect.height() + top));
						
						c.drawBitmap(scaledBitmap, srcRect, dstRect, null);						
					}
				}
			} catch (Exception ex) {
				MLog.e(TAG, ex.toString());
			}
		}
	}

	public void hideControls() {
		// mMode is left unchanged, so views hide their controls while the stored mode stays as it
		// was.
		BusProvider.getInstance().post(new CanvasModeChangedEvent(mMode, Mode.Preview));
	}

	/**
	 * Only the first picked path is used, and it goes only to the slot at idx; an index past the
	 * slot list is ignored.
	 */
	private void setImageBitmapOnSelected(int idx) {
		MLog.i(TAG, "setImageBitmapOnSelected "+idx);
		if (!mSelectedPhotos.isEmpty()) {
			Uri uri = Uri.parse(mSelectedPhotos.get(0));
			try {
				Bitmap bitmap = BitmapUtil.decodeImage(getContext().getContentResolver(), uri);

				if (idx < ivFrames.size() && bitmap != null) {
					ivFrames.get(idx).setBitmap(bitmap);
					ivFrames.get(idx).setImagePath(mSelectedPhotos.get(0));
				}
			} catch (Exception ex) {
				MLog.e(TAG, ex.toString());
			}
		}
	}

	private void showColorSupport() {
		MLog.i(TAG, "showColorSupport");
		ivSupport = new ImageView(getContext());
		ivSupport.setAdjustViewBounds(true);
		ivSupport.setImageResource(R.mipmap.icon_text_color);
		ivSupport.setBackgroundResource(R.drawable.bg_round_black);
		ivSupport.setScaleType(ScaleType.FIT_CENTER);
		// Tag 0 is what onClick uses to open the colour picker.
		ivSupport.setTag(Integer.valueOf(0));
		ivSupport.setOnClickListener(this);
		ivSupport.setPadding(10, 10, 10, 10);
		// The button is an eighth of the screen width wide, set in from the top-right corner by a
		// fiftieth of the width.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(GlobalParameter.mScreensize.widthPixels / 8,
				GlobalParameter.mScreensize.widthPixels / 8); // width x
																	// height
		int right = GlobalParameter.mScreensize.widthPixels / 50;
		int top = GlobalParameter.mScreensize.widthPixels / 50;
		lp.topMargin = top;
		lp.rightMargin = right;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		ivSupport.setLayoutParams(lp);

		this.addView(ivSupport);
	}

	public void hideControls2() {
		try {
			isHideIvSupport = false;
			if(ivSupport!=null&&ivSupport.getVisibility()==View.VISIBLE){
				ivSupport.setVisibility(View.GONE);
				isHideIvSupport = true;
			}
		} catch (Exception e) {
		}
	}

	public void showControls2() {
		try {
			
			if(ivSupport!=null&&isHideIvSupport==true){
				ivSupport.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}
	
	private void showBackgroundSupport() {
		MLog.i(TAG, "showBackgroundSupport");
		
		ivSupport = new ImageView(getContext());
		ivSupport.setAdjustViewBounds(true);
		ivSupport.setImageResource(R.mipmap.icon_picture);
		ivSupport.setBackgroundResource(R.drawable.bg_round_black);
		ivSupport.setScaleType(ScaleType.FIT_CENTER);
		ivSupport.setPadding(10, 10, 10, 10);
		// Tag 1 is what onClick uses to start a background photo pick.
		ivSupport.setTag(Integer.valueOf(1));
		ivSupport.setOnClickListener(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				GlobalParameter.mScreensize.widthPixels / 8,
				GlobalParameter.mScreensize.widthPixels / 8); // width x
																	// height
		int right = GlobalParameter.mScreensize.widthPixels / 50;
		int top = GlobalParameter.mScreensize.widthPixels / 50;
		lp.topMargin = top;
		lp.rightMargin = right;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		ivSupport.setLayoutParams(lp);

		this.addView(ivSupport);
	}
	
	@Override
	public void onClick(View v) {
		if (v == ivSupport) {
			// The tag is read back as a number to tell the colour button (0) from the background
			// button (1).
			int tag = Integer.valueOf(v.getTag().toString());
			switch (tag) {
			case 0:
				mColorPicker.show(mCurrentFrameColor);
				break;
			case 1:
				// This class receives its own event in onImageAdjustmentEvent, which saves the
				// slot list and opens the gallery.
				BusProvider.getInstance().post(new ImageAdjustmentEvent(ImageAdjustmentEvent.Mode.Background));
				break;
			default:
				break;
			}
		}
	}
	
	@SuppressLint("NewApi")
    public class ImageBackgroundTaskLoader extends AsyncTask<Void, Void, Bitmap> {
		private String uriString;
		public ImageBackgroundTaskLoader(String uri) {
			uriString = uri;
		}
		
		@Override
		protected void onPreExecute() {
			Tools.showCancelableProgressDialog(getContext().getString(R.string.pleasewait),
					getContext());
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap = null;
			Uri uri = Uri.parse(uriString);
			try {
				// Any failure while decoding, cropping or blurring is logged and leaves the result
				// null, so the current background stays.
				bitmap = BitmapUtil.decodeImage(getContext().getContentResolver(), uri);

				// scale dimension to screen size
				bitmap = BitmapUtil.scaleCenterCrop(bitmap, mCanvasDimension, mCanvasDimension);

				// blur if frame bg mode is blur
				if (mSelectedFrame.backgroundMode != null
						&& mSelectedFrame.backgroundMode.equalsIgnoreCase("blur")) {
					// Blur radius 10 is used, and the mode name is matched ignoring case.
					bitmap = ImageFilter.fastblur(getContext(), bitmap, 10);
				}

			} catch (Exception ex) {
				MLog.e(TAG, ex.toString());
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			Tools.dismissProgressDialog();

			if (bitmap != null) {
				// setBackground exists only from Jelly Bean on; older devices use the earlier
				// setter, which takes the same drawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setBackground(new BitmapDrawable(getResources(), bitmap));
				} else {
					setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			}
		}
	}

}
