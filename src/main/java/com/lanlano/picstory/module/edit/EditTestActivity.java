/*
 * Builds the photo-editing screen as a stack of layers in one FrameLayout: a base CanvasManager,
 * then shape, sticker and text overlays, then an on-screen watermark. A Frame, either the selected
 * one at start or one delivered later by a FrameSelectedEvent, fills the overlays, and PLACE texts
 * are filled in from a background address lookup. When a share-tab event arrives, gotoShare hides
 * the editing controls and starts generateBitmapTask. That task snapshots the container on the UI
 * thread, rebuilds a full-size image in the background, writes both images to external storage and
 * opens PhotoShareActivity with their paths.
 */
package com.lanlano.picstory.module.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.gson.Gson;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lanlano.ad.AdListener;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.AdView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BitmapUtil;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameManager;
import com.lanlano.picstory.module.frame.FrameSelectedEvent;
import com.lanlano.picstory.module.gallery.GalleryData;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.lanlano.picstory.module.post.PhotoShareActivity;
import com.lanlano.picstory.module.shape.Shape;
import com.lanlano.picstory.module.sticker.Sticker;
import com.lanlano.picstory.module.sticker.StickerCanvasManager;
import com.lanlano.picstory.module.text.Text;
import com.lanlano.picstory.module.text.TextCanvasManager;
import com.lanlano.picstory.module.text.TextControl;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens on the shared event bus for frame and tab events, and on its AdView for ad state.
 */
public class EditTestActivity extends BetterFragment implements AdListener {
    private final String TAG = "EditTestActivity";
    LinearLayout imgbtnshare;
    CanvasManager mCanvasManager;
    /**
     * Both fields share one class and differ only in the constructor flag: true for stickers,
     * false for shapes.
     */
    StickerCanvasManager mStickerCanvasManager, mShapeCanvasManager;
    TextCanvasManager mTextCanvasManager;
    FrameLayout mCanvasContainer;
    private TabHost mTabHost;
    EditTab mEditTab;
    private AdView mAdView;

    /**
     * Created during construction on the main thread, so Runnables posted to it run there and may
     * touch views.
     */
    Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.edit_test_activity);

        // Without extras g stays null and CanvasManager is built with no gallery data.
        Intent intent = getIntent();
        GalleryData g = null;
        if (intent.getExtras() != null) {
            String json = intent.getStringExtra(GalleryFragment.EXTRA_DATA);
            Gson gson = new Gson();
            g = gson.fromJson(json, GalleryData.class);
        }
        mEditTab = (EditTab) findViewById(R.id.edit_tab);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setCurrentTab(0);
        mCanvasContainer = (FrameLayout)findViewById(R.id.canvasContainer);
        // FrameLayout draws later children on top, so the add order below sets the stacking: base
        // image, shapes, stickers, text, and last the watermark.
        mCanvasManager = new CanvasManager(this, g);


        mCanvasContainer.addView(mCanvasManager);

        mShapeCanvasManager = new StickerCanvasManager(this, false);
        mCanvasContainer.addView(mShapeCanvasManager);

        mStickerCanvasManager = new StickerCanvasManager(this, true);
        mCanvasContainer.addView(mStickerCanvasManager);


        mTextCanvasManager = new TextCanvasManager(this);
        mCanvasContainer.addView(mTextCanvasManager);


        // Posted before this activity registers with the bus, so only other subscribers can
        // receive this focus on index 0.
        BusProvider.getInstance().post(new FrameFocusEvent(0));

        // A failing frame load is only logged, so the screen still opens with empty overlays.
        try {
            loadFrame(FrameManager.getInstance().getSelectedFrame());
        } catch (Exception ex) {
            ex.printStackTrace();
            MLog.i(TAG, "loadFrame exception");
        }

        placeWatermark();

        BusProvider.getInstance().register(this);

        mAdView = (AdView) findViewById(R.id.ads);

        mAdView.setAdManager(AdManager.getInstance(Tools.getAppContext()));
        mAdView.setAdListener(this);
    }


    @Subscribe
    public void  onFrameSelected(FrameSelectedEvent event){
        try {
            loadFrame(event.getFrame());
        } catch (Exception err){

        }
    }

    /**
     * Replaces the overlay content with the frame's texts, stickers and shapes; a null frame just
     * leaves the overlays empty.
     */
    public void loadFrame(Frame f) {
        MLog.i(TAG, "loadFrame");
        try {

            // Clears only the three overlay layers and never the base canvas, so switching frames
            // keeps the photo but drops earlier overlays.
            mTextCanvasManager.removeAllViews();
            mStickerCanvasManager.removeAllViews();
            mShapeCanvasManager.removeAllViews();

            if (f != null) {
                MLog.i(TAG, "frame != null");
                List<Text> texts = f.texts;
                if (texts != null) {
                    MLog.i(TAG, "texts != null");
                    for (final Text t : texts) {
                        final TextControl tc = mTextCanvasManager.addText(t);
                        // A PLACE text is first added with its own content, then replaced once an
                        // address is known; the lookup does network I/O, so it runs on its own
                        // thread.
                        if (t.type.equalsIgnoreCase("PLACE")) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final String p = getCurrentAddress();
                                        if (p != null) {
                                            // The result is handed back through mHandler because
                                            // the TextControl may only be updated on the main
                                            // thread; a null address leaves the text unchanged.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tc.updateText(p, t.width);
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }


                                }
                            });
                            thread.start();
                        }
                    }
                }


                List<Sticker> stickers = f.stickers;
                if (stickers != null) {
                    MLog.i(TAG, "stickers != null");
                    for (Sticker s : stickers) {
                        mStickerCanvasManager.addSticker(s);
                    }
                }

                List<Shape> shape = f.shapes;
                if (shape != null) {
                    MLog.i(TAG, "shape != null");
                    for (Shape s : shape) {
                        mShapeCanvasManager.addShape(s);
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Blocking network call, so callers must stay off the main thread; returns null when there is
     * no fix, the request fails or the reply has no usable field.
     */
    public String getCurrentAddress(){
        String addr = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first and the network provider only if GPS has no cached fix; no new
            // fix is requested.
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc != null) {
                String url = RequestManager.rewriteUrl(String.format(URLConsts.URL_REVERSE_GEOCODE, loc.getLatitude(), loc.getLongitude()));
                String json = getHttp(url);
                JSONObject jo = new JSONObject(json);
                // Picks the most precise part available: street name plus number, else city, else
                // country. For example, a reply with only city and country yields just the city.
                if (jo.has("streetName")){
                    addr = jo.getString("streetName") + " " + jo.optString("streetNumber");
                } else if (jo.has("city")){
                    addr = jo.getString("city");
                } else if (jo.has("country")){
                    addr = jo.getString("country");
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return addr;

    }

    /**
     * Returns the whole response body as one string, or an empty string when anything fails; an
     * empty result makes the JSONObject in getCurrentAddress throw, which there becomes a null
     * address.
     */
    public static final String getHttp(String s){
        HttpURLConnection http = null;
        StringBuffer sb = new StringBuffer();
        try {
            URL u = new URL(s);
            http = (HttpURLConnection) u.openConnection();
            http.connect();
            InputStream i = http.getInputStream();


            byte[] data = new byte[1024 * 100];
            int k = 0;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // Copies in chunks of up to 100 KB until read reports no more bytes; the body is then
            // decoded with the platform default charset.
            while ((k = i.read(data)) > 0) {
                o.write(data, 0, k);
            }
            sb.append(new String(o.toByteArray()));
            i.close();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            try {
                // The surrounding catch also absorbs the case where the URL failed before a
                // connection existed.
                http.disconnect();
            }catch (Exception ex){}
        }
        return sb.toString();
    }



    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving; only the positive button finishes the activity,
        // and the negative one just closes the dialog.
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getResources().getString(R.string.warning));
        myAlertDialog.setMessage(getResources().getString(R.string.post_before_close))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

    }

    @Override
    public void onDestroy() {
        // Drops the bus registrations of this activity and its overlay layers, and lets the base
        // canvas drop its own, so no event reaches the views of a destroyed screen.
        mCanvasManager.unSubscribe();
        BusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(mTextCanvasManager);
        BusProvider.getInstance().unregister(mStickerCanvasManager);
        BusProvider.getInstance().unregister(mShapeCanvasManager);
        super.onDestroy();
    }

    public void gotoShare() {
        // Controls are hidden first so selection handles and buttons do not appear in the captured
        // image.
        mCanvasManager.hideControls();
        mTextCanvasManager.hideControls();
        mStickerCanvasManager.hideControls();
        mShapeCanvasManager.hideControls();
        try{
            mCanvasContainer.setDrawingCacheEnabled(false);
        } catch (Exception ex){

        }
        new generateBitmapTask(this, mCanvasContainer).execute();
    }

    /**
     * Runs in three steps: onPreExecute captures the screen on the UI thread, doInBackground
     * builds and saves the images, and onPostExecute opens the share screen or reports the error;
     * an Exception with an empty message means success.
     */
    class generateBitmapTask extends AsyncTask<Void,Exception,Exception> {

        private Context mContext;
        private FrameLayout mCanvasContainer;
        private Intent intent;
        private Bitmap  bitmapCache;
        private Bitmap bitmap;
        /**
         * Constructor.
         *
         * @param context     : calling context
         * @param frameLayout : canvas container
         */
        public generateBitmapTask(Context context, FrameLayout frameLayout) {
            mContext = context;
            mCanvasContainer = frameLayout;
        }


        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                mCanvasManager.hideControls2();
                mCanvasContainer.setDrawingCacheEnabled(true);
                // Measuring with UNSPECIFIED and laying out at the measured size before building
                // the cache makes the snapshot cover the container's full content size.
                mCanvasContainer.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mCanvasContainer.layout(0, 0, mCanvasContainer.getMeasuredWidth(), mCanvasContainer.getMeasuredHeight());

                mCanvasContainer.buildDrawingCache(true);
                Bitmap b = mCanvasContainer.getDrawingCache();
                if (b != null) {
                    JniBitmapHolder jbh = new JniBitmapHolder(b);
                    // The cache bitmap is recycled before getBitmapAndFree is called, so
                    // JniBitmapHolder must already hold its own copy of the pixels.
                    b.recycle();
                    bitmapCache = jbh.getBitmapAndFree();
                }
                mCanvasContainer.setDrawingCacheEnabled(false);
                Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait),mContext);
            }
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            // Every step is skipped once the activity is finishing; the task then still returns
            // the empty-message success marker.
            if (!isFinishing()) {
                // A separate full-size image is built only when the screen snapshot is narrower
                // than Const.TARGET_DIMENSION; otherwise only the snapshot is saved.
                if (bitmapCache != null && bitmapCache.getWidth() < Const.TARGET_DIMENSION) {
                    try {
                        for (int i = 0; i < mCanvasContainer.getChildCount(); i++) {
                            View v = mCanvasContainer.getChildAt(i);
                            if (v != null) {
                                // Exact class comparison skips subclasses and the watermark
                                // ImageView. The base canvas creates the bitmap and each overlay
                                // then draws onto it; the shape layer also matches
                                // StickerCanvasManager, so shapes, stickers and text are drawn in
                                // stacking order.
                                if (v.getClass() == CanvasManager.class) {
                                    bitmap = ((CanvasManager) v).createBitmap();
                                }
                            }
                            if (v != null) {
                                if (v.getClass() == StickerCanvasManager.class) {
                                    ((StickerCanvasManager) v).createBitmap(bitmap);
                                }
                            }
                            if (v != null) {
                                if (v.getClass() == TextCanvasManager.class) {
                                    ((TextCanvasManager) v).createBitmap(bitmap);
                                }
                            }

                        }
                        // place watermark

                        float ratio = 1280/Const.TARGET_DIMENSION;
                        // Draws the watermark into the full-size image with the same 231 by 59
                        // size and 16-pixel margin that placeWatermark uses on screen, scaled by
                        // ratio, at the bottom-left corner.
                        Bitmap original = BitmapFactory.decodeResource(getResources(), R.mipmap.picstory_watermark);
                        Bitmap bb = BitmapUtil.getResizedBitmap(original, (int)(231/ratio), (int) (59/ratio));
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(bb, 16/ratio, Const.TARGET_DIMENSION - (59 / ratio) - (16 / ratio), null);
                        bb.recycle();
                        original.recycle();

                    } catch (Throwable t) {
                        t.printStackTrace();

                    }
                }
                intent = new Intent(mContext, PhotoShareActivity.class);
                try {
                    if (bitmapCache != null) {
                        String path = Environment.getExternalStorageDirectory().toString();

                        // Both images go to fixed file names in the external storage root, so each
                        // share overwrites the previous files; only their paths travel in the
                        // intent, not the pixels.
                        File file = new File(path, "newImageCache.dat");
                        FileOutputStream fout = new FileOutputStream(file);
                        // JPEG at quality 80; the bitmap is recycled right after writing, so it
                        // must not be used again.
                        bitmapCache.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.close();

                        bitmapCache.recycle();

                        intent.putExtra("bitmapCache", file.getAbsolutePath());
                    }

                    if (bitmap != null) {
                        String path = Environment.getExternalStorageDirectory().toString();

                        File file = new File(path, "newImage.dat");
                        FileOutputStream fout = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.close();

                        bitmap.recycle();

                        intent.putExtra("bitmap", file.getAbsolutePath());
                    }

                    // The frame id is attached only when a frame is selected and its id is
                    // non-empty.
                    if (mCanvasManager.getSelectedFrame() != null && mCanvasManager.getSelectedFrame().getUniqueId().length() != 0) {
                        intent.putExtra("frame", mCanvasManager.getSelectedFrame().getUniqueId());
                    }
                    ArrayList<String> filters = new ArrayList<String>();
                    // One caption is collected per frame image view, in the order
                    // getFrameImageViews returns them; the extra is left out when there are none.
                    for (FrameImageView ivFrame :mCanvasManager.getFrameImageViews()) {
                        filters.add(ivFrame.getFilter().getCaption());
                    }
                    if (filters.size() > 0) {
                        intent.putStringArrayListExtra("filters", filters);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A write or intent failure returns that exception, whose message
                    // onPostExecute treats as an error.
                    return e;
                }
            }

            return new Exception("");
        }

        @Override
        protected void onPostExecute(Exception ex) {
            if (!isFinishing()) {
                float KB = 1024.0F;
                float MB = KB * KB;
                Tools.dismissProgressDialog();
                // A null or empty message means success: controls come back, the first tab is
                // shown again and the share screen opens.
                if (ex.getMessage() == null || ex.getMessage().isEmpty()) {
                    mCanvasManager.showControls2();
                    mTabHost.setCurrentTab(0);
                    mContext.startActivity(intent);
                } else {
                    // On failure, free external space under 1 MB (1024 × 1024 bytes) is reported
                    // as a lack of space; otherwise a generic posting error is shown.
                    if ( Const.getExternalAvailableSpaceInBytes() < MB ) {
                        Tools.setDialogInfo(EditTestActivity.this, getString(R.string.app_name), getString(R.string.no_space));
                    } else {
                        mCanvasManager.showControls2();
                        mTabHost.setCurrentTab(0);
                        Tools.setDialogInfo(EditTestActivity.this, getString(R.string.app_name), getString(R.string.unable_to_post_photo));
                    }
                }
            }
        }
    }

    /**
     * Adds a watermark view over all layers, scaled from a 231 by 59 design at 1280 pixels wide.
     * For a 720-pixel screen ratio is 1280/720 ≈ 1.78, giving a 129 by 33 view at left 9 and top
     * 720 − 33.19 − 9 ≈ 677.
     */
    private void placeWatermark(){
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.picstory_watermark);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        int orgH = 59;
        int orgW = 231;
        float ratio = (float)1280/(float)GlobalParameter.mScreensize.widthPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (orgW / ratio), (int) (orgH / ratio));
        int MARGIN = 16;
        int leftMargin = (int) (MARGIN/ratio);
        // The top offset is taken from the screen width, so the canvas is treated as a square
        // whose side equals the screen width, and the mark sits in its bottom-left corner.
        int topMargin = (int) ((GlobalParameter.mScreensize.widthPixels) - (orgH / ratio)  - (MARGIN / ratio));
        lp.gravity= Gravity.LEFT | Gravity.TOP;
        lp.topMargin = topMargin;
        lp.leftMargin = leftMargin;
        iv.setLayoutParams(lp);
        mCanvasContainer.addView(iv);

    }

    @Override
    public void onAdLoaded() {
        // The ad area stays on screen only while an ad is loaded; no ad or a failure hides it
        // completely.
        mAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoAd() {
        mAdView.setVisibility(View.GONE);
    }

    @Override
    public void onAdFailed(String reason) {
        mAdView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoading() {

    }

    @Override
    public void onCustomAdLoaded(AdView adView) {

    }

    @Subscribe
    public void onTabSelected(TabSelectedEvent event){
        // Only a share selection acts; other tab selections are ignored here.
        if (event.isShare()) {
            gotoShare();
        }
    }
}
