/*
 * A picker panel with a radio row of sticker categories above a grid of stickers from the chosen
 * category. It asks StickerManager for the categories, with itself as the callback, and onComplete
 * adds one radio button per category. Checking a button shows the grid, which StickerArrayAdapter
 * fills with that category's stickers. Tapping a sticker downloads its image, posts a
 * StickerAddedEvent with the bitmap on the shared bus, stores the sticker's unique id in
 * stickerID, clears the check and hides the grid.
 */
package com.lanlano.picstory.module.sticker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.NetworkRadioButton;

import java.util.List;

public class StickerSelection2 extends LinearLayout implements ListCallback {
    private static final String TAG = StickerSelection2.class.getName();

    private List<StickerCategory> mCategories;

    private Context mContext;

    private GridView gvStickers;

    private StickerArrayAdapter mStickerAdapter;

    /**
     * Unique id of the last sticker tapped; it stays empty until a sticker is tapped.
     */
    public String stickerID = "";

    public RadioGroup rgSelection;

    public RelativeLayout mContainerSticker;

    private ProgressBar pbSticker;

    /**
     * Square size of each category button; mThumbnailMargin is the inset of its image.
     */
    private int mThumbnailSize;

    private int mThumbnailMargin;

    public StickerSelection2(Context context) {
        super(context);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.sticker_selection2, this);

        rgSelection = (RadioGroup) findViewById(R.id.rgSelection);
        rgSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();
                // clearCheck also fires this listener with no button checked, so NO_ID is skipped
                // to keep the grid from reopening.
                if (id != View.NO_ID) {
                    MLog.i(TAG, "category is selected:" + id);
                    View radioButton = group.findViewById(id);
                    // The child's position serves as the category index. This works because
                    // addCategory adds one button per category in list order and the group holds
                    // only those buttons.
                    int index = group.indexOfChild(radioButton);
                    getStickers(index);
                }
            }
        });

        gvStickers = (GridView) findViewById(R.id.gvStickers);

        Point point = getGridSize(mContext);
        // Grid items take their width from the x value of getGridSize.
        mStickerAdapter = new StickerArrayAdapter(mContext, point.x);
        gvStickers.setAdapter(mStickerAdapter);
        gvStickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Sticker s = mStickerAdapter.getSticker(position);
                // The image arrives asynchronously, while the grid hides at once without waiting
                // for it.
                downloadStickerImage(s.getStickerImageUrl());

                stickerID = s.getUniqueId();
                rgSelection.clearCheck();
                mContainerSticker.setVisibility(View.GONE);
            }
        });

        mContainerSticker = (RelativeLayout) findViewById(R.id.containerStickers);

        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rgSelection.clearCheck();
                mContainerSticker.setVisibility(View.GONE);
            }
        });

        pbSticker = (ProgressBar) findViewById(R.id.pbSticker);

        mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.frame_selection_item_width2);
        mThumbnailMargin = context.getResources().getDimensionPixelSize(R.dimen.frame_selection_item_margin);
        // The progress bar is hidden at the start when no catalogue is in memory; otherwise it
        // stays until onComplete or onError runs.
        if (StickerManager.getInstance().getStickerData() == null ||
                StickerManager.getInstance().getStickerData().getStickerCategories().size() <= 0) {
            pbSticker.setVisibility(View.GONE);
        }
        // If data is already loaded, onComplete runs inside this call, so every view it touches
        // must be set up above this line.
        StickerManager.getInstance().getCategories(this);
    }

    /**
     * Fits three columns across the screen width after removing 40 dp of padding and four 4 dp
     * gaps. For example, with 120 px of padding and 12 px gaps on a 1080 px screen, (1080 - 120 -
     * 48) / 3 = 304. Returns the item size in x and the column count in y.
     */
    public static Point getGridSize(Context context) {
        int numcols = 3;

        int gallery_padding = Tools.dpToPx(context, 40);
        int margin = Tools.dpToPx(context, 4);

        int widthPixels = GlobalParameter.mScreensize.widthPixels;
        int gallery_item_size = (widthPixels - gallery_padding -
                (margin * (numcols + 1))) / numcols;

        return new Point(gallery_item_size, numcols);
    }

    private void addCategory() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        Resources res = mContext.getResources();

        RadioButton rb = null;
        for (StickerCategory m : mCategories) {
            // Inflated without being attached, then added to rgSelection below; the layout must
            // produce a NetworkRadioButton for the casts to succeed.
            rb = (RadioButton) inflater.inflate(R.layout.edit_selection_item, this, false);

            // A fresh generated id for each button lets the RadioGroup track which one is checked.
            rb.setId(ViewUtil.generateViewId());
            rb.setLayoutParams(new ViewGroup.LayoutParams(mThumbnailSize, mThumbnailSize));
            ((NetworkRadioButton) rb).setImageMargin(mThumbnailMargin);
            ((NetworkRadioButton) rb).setDefaultImageResId(R.mipmap.thumbnail);

            ((NetworkRadioButton) rb).setSelectedBackgroundDrawable(
                    res.getDrawable(R.drawable.selection_circle_background));
            ((NetworkRadioButton) rb).setImageUrl(m.getThumbnailUrl(), VolleyImageCacheManager.getInstance().getAssetImageLoader());
            rgSelection.addView(rb);
        }
    }

    private void getStickers(int index) {
        // An out-of-range index leaves the grid unchanged, but the grid still scrolls back to the
        // top.
        if (index >= 0 && index < mCategories.size()) {
            mContainerSticker.setVisibility(View.VISIBLE);
            mStickerAdapter.getStickers(index);
        }

        gvStickers.smoothScrollToPosition(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the item width from GlobalParameter's screen width whenever the configuration
        // changes.
        Point point = getGridSize(mContext);

        if (mStickerAdapter != null && gvStickers != null) {
            mStickerAdapter.setItemSize(point.x);
            gvStickers.refreshDrawableState();
        }

        super.onConfigurationChanged(newConfig);
    }

    private void downloadStickerImage(String url) {
        StickerManager.getInstance().downloadSticker(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        BusProvider.getInstance().post(new StickerAddedEvent(bitmap));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Called by StickerManager with the category list; the progress bar is hidden whether or not
     * building the buttons succeeds.
     */
    @Override
    public void onComplete(List<?> response) {
        try {
            mCategories = (List<StickerCategory>) response;
            addCategory();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        pbSticker.setVisibility(View.GONE);
    }

    @Override
    public void onError(String message) {
        // On an error, only the progress bar is hidden and no category buttons are added.
        pbSticker.setVisibility(View.GONE);
    }
}
