/*
 * Background job that runs FilterManager.applyFilter on a bitmap and shows the result in a
 * FrameImageView. The view is held weakly, so if it has been collected the job does nothing.
 * Interruption is checked before filtering and again before delivery. The result is posted to the
 * view, so setFilterBitmap and the dialog dismissal run on the view's thread.
 */
package com.lanlano.picstory.module.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanlano.picstory.common.task.BitmapThreadRunnable;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.edit.FrameImageView;

import java.lang.ref.WeakReference;

public class FilterThreadRunnable extends BitmapThreadRunnable {
    private final WeakReference<FrameImageView> mImageView;
    private Filter mFilter;
    private Bitmap mBitmap;
    private Context mContext;

    public FilterThreadRunnable(Context context, FrameImageView frameImageView, Bitmap bitmap, Filter filter) {
        super();
        mContext = context;
        mImageView = new WeakReference<FrameImageView>(frameImageView);
        // first clear bitmap
        frameImageView.clearBitmap();
        mBitmap = bitmap;
        mFilter = filter;
    }

    @Override
    public void runImpl() {
        final FrameImageView imageView = mImageView.get();
        if (imageView != null) {
            Bitmap result = null;

            if (!isInterrupted()) {
                try {
                    result = FilterManager.getInstance().applyFilter(mContext, mBitmap, mFilter);
                } catch (Throwable e) {
                    result = null;
                    e.printStackTrace();
                }
            }

            // When interrupted, or when the view is gone, nothing is delivered and the progress
            // dialog is not dismissed here.
            if (!isInterrupted()) {
                if (result != null) {
                    final Bitmap filteredBitmap = result;
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setFilterBitmap(filteredBitmap);
                            Tools.dismissProgressDialog();
                        }
                    });
                } else {
                    Tools.dismissProgressDialog();
                }
            }
        }
    }

}
