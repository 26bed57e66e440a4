/*
 * Two-level filter picker: a row of category buttons and a detail row of filter buttons for the
 * chosen category. Checking a category hides the category row, shows the detail row and rebuilds
 * its buttons through AddFilterTask. Checking a filter posts a FilterSelectedEvent on the bus, and
 * the back arrow clears the category check and shows the category row again. Both listeners turn a
 * checked button's child position into an index into categories or filters, so buttons are added
 * in list order, and filters must match the category whose buttons are on screen.
 */
package com.lanlano.picstory.module.filter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.NetworkRadioButton;

import java.util.List;

public class FilterSelection2 extends LinearLayout {

    private ProgressBar pb;
    private RadioGroup rgSelection;
    private LinearLayout llDetail;
    private HorizontalScrollView svDetail;
    private ImageView ivBack;

    /**
     * Each picker's own detail row, which its AddFilterTask clears and fills.
     */
    private RadioGroup rgDetail;

    /**
     * These are static, so each new picker overwrites them for all instances with the dimensions
     * from its own context.
     */
    private static int thumbnailSize;
    private static int thumbnailMargin;
    private List<FilterCategory> categories;
    /**
     * Holds the filters of the category shown in the detail row; the detail listener maps a
     * button's child position straight into this list.
     */
    private List<Filter> filters;

    private Context mContext;

    public FilterSelection2(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.edit_selection2, this);
        pb = (ProgressBar) findViewById(R.id.pbCategory);

        rgSelection = (RadioGroup) findViewById(R.id.rgSelection);
        rgSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is ignored and the group is queried again. NO_ID arrives when the back
                // arrow calls clearCheck, and that case must not open a category.
                int id = group.getCheckedRadioButtonId();
                if (id == View.NO_ID) {
                    // no item selected
                    return;
                }

                RadioButton radioButton = (RadioButton) group.findViewById(id);
                // The child position equals the category position because addCategory adds one
                // button per category, in list order.
                int index = group.indexOfChild(radioButton);

                // hide main selection, show detail
                getFilters(index);
            }
        });

        // detail view
        llDetail = (LinearLayout) findViewById(R.id.llDetail);
        svDetail = (HorizontalScrollView) findViewById(R.id.svDetail);
        rgDetail = (RadioGroup) findViewById(R.id.rgDetail);
        rgDetail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();

                // The child position indexes filters, which AddFilterTask used to build these
                // buttons in the same order.
                RadioButton radioButton = (RadioButton) group.findViewById(id);
                int index = group.indexOfChild(radioButton);

                // filter
                Filter selectedFilter = filters.get(index);
                BusProvider.getInstance().post(new FilterSelectedEvent(selectedFilter));
            }
        });

        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the check also lets the same category be opened again, because checking
                // the already checked button would fire no change.
                rgSelection.clearCheck();

                rgSelection.setVisibility(View.VISIBLE);
                llDetail.setVisibility(View.GONE);
            }
        });
        // These are read before addCategory because it sizes every category button with them.
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.frame_selection_item_width2);
        thumbnailMargin = context.getResources().getDimensionPixelSize(R.dimen.frame_selection_item_margin);
        addCategory();
    }

    private void addCategory() {
        categories = FilterManager.getInstance().getCategories(mContext);

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        for (FilterCategory category : categories) {
            RadioButton button = (RadioButton) layoutInflater.inflate(R.layout.edit_selection_item, this, false);
            button.setText(category.getCaption());
            // Each inflated button gets a fresh view id so the RadioGroup can track it and
            // findViewById can locate it.
            button.setId(ViewUtil.generateViewId());
            button.setLayoutParams(new ViewGroup.LayoutParams(thumbnailSize, thumbnailSize));
            ((NetworkRadioButton) button).setImageMargin(thumbnailMargin);

            // No default type is passed, so the thumbnail name must carry its resource type, e.g.
            // mipmap/name. A name that resolves to nothing gives 0 and falls back to the default
            // thumbnail.
            int resId = getResources().getIdentifier(category.getThumbnail(), null, mContext.getPackageName());
            if (resId != 0) {
                ((NetworkRadioButton) button).setDrawable(resId);
            } else {
                ((NetworkRadioButton) button).setDrawable(R.mipmap.default_t);
            }

            // add to radio group
            rgSelection.addView(button);
        }
    }

    private void getFilters(int index) {
        // Out-of-range positions are ignored and the category row stays visible.
        if (index < 0 || index >= categories.size()) {
            return;
        }
        rgSelection.setVisibility(View.GONE);
        llDetail.setVisibility(View.VISIBLE);

        FilterCategory selectedCategory = categories.get(index);
        filters = selectedCategory.getFilters();

        // A new task is created each time because an AsyncTask instance can run only once.
        new AddFilterTask().execute();
    }

    /**
     * onPreExecute clears the detail row and shows the spinner. doInBackground only queues the
     * button building onto the UI thread, because views must be created and added there. That
     * runnable is queued before doInBackground returns, so it runs ahead of onPostExecute, which
     * hides the spinner and scrolls back to the start.
     */
    class AddFilterTask extends AsyncTask<Void, Void, Void> {
        LayoutInflater mInflater;
        RadioButton button;

        public AddFilterTask() {
            super();
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        protected void onPreExecute() {
            rgDetail.removeAllViews();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ((Activity) mContext).runOnUiThread(new Runnable() {  // run added code on UI thread
                @Override
                public void run() {
                    for (final Filter filter : filters) {
                        button = (RadioButton) mInflater.inflate(R.layout.edit_selection_item, FilterSelection2.this, false);
                        button.setId(ViewUtil.generateViewId());
                        button.setText(filter.getCaption());
                        button.setLayoutParams(new ViewGroup.LayoutParams(thumbnailSize, thumbnailSize));
                        ((NetworkRadioButton) button).setImageMargin(thumbnailMargin);

                        // For a filter whose thumbnail is t1 and a density name D, the URL is
                        // FILTER_URL + D + "/t1.jpg". The placeholder shows until the asset image
                        // loader delivers the image.
                        String thumbUrl = URLConsts.FILTER_URL + Tools.getDensityName(mContext) + "/" + filter.getThumbnail() + ".jpg";
                        ((NetworkRadioButton) button).setDefaultImageResId(R.mipmap.thumbnail);
                        ((NetworkRadioButton) button).setImageUrl(thumbUrl, VolleyImageCacheManager.getInstance().getAssetImageLoader());
                        // add to radio group
                        rgDetail.addView(button);
                    }

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pb.setVisibility(View.GONE);
            // A previous category may have left the row scrolled, so it is reset to the left edge.
            svDetail.smoothScrollTo(0, 0);
        }
    }

}
