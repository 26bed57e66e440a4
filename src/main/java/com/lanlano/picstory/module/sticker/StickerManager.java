/*
 * Loads the sticker catalogue and hands it to one waiting ListCallback. A single shared instance
 * reads the last saved catalogue from SharedPreferences when it is created, and it sends a fresh
 * request through Volley if that save is more than a day old. Successful responses are written
 * back to preferences with a timestamp. getCategories answers at once when a catalogue is in
 * memory; otherwise it keeps the callback until onResponse or onErrorResponse runs. Sticker images
 * are fetched separately as bitmaps on the asset request queue.
 */
package com.lanlano.picstory.module.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.URLConsts;

import org.json.JSONObject;

public class StickerManager implements Response.Listener<StickerData>,
        Response.ErrorListener {
    private final String TAG = this.getClass().getSimpleName();

    private static StickerManager mInstance;
    /**
     * Holds only one pending caller; a second getCategories call before the response arrives
     * replaces it.
     */
    private ListCallback callback;
    private StickerData stickerData = null;

    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private static long CACHE_DURATION = 24 * 60 * 60 * 1000;

    private StickerManager() {
        readData();
    }

    /**
     * Creates the instance on the first call, and creating it also triggers the cache read.
     */
    public static StickerManager getInstance() {
        if (mInstance == null) {
            mInstance = new StickerManager();
        }
        return mInstance;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    private void getStickers() {
        JSONObject js = new JSONObject();

        try {
            js.put("sessionID", "");

            // A POST to URLConsts.URL_STICKER; the reply is parsed into StickerData, and this
            // object receives both the success and the error outcome.
            CustomGsonRequest<StickerData> request = new CustomGsonRequest<StickerData>(Request.Method.POST,
                    URLConsts.URL_STICKER, StickerData.class, js.toString(), this, this);

            MLog.i(TAG, "request ->" + request.toString());
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResponse(StickerData response) {
        // Only responses with status "OK" are stored. The cache is always written, but stickerData
        // changes only while a caller is waiting; any other status reaches that caller as an error.
        if (response != null && response.getStatus().equals("OK")) {
            saveData(new Gson().toJson(response));
            if (callback != null) {
                stickerData = response;
                callback.onComplete(stickerData.getStickerCategories());
            }
        } else if (response != null && callback != null) {
            callback.onError(response.getErrorMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network failures reach only a waiting caller; when a background refresh fails, the
        // failure is dropped.
        if (callback != null)
            callback.onError(error.getMessage());
    }

    /**
     * With data in memory, the callback runs synchronously and any stored callback is cleared.
     * Otherwise the callback is stored and a request is sent, so completion arrives later.
     */
    public void getCategories(ListCallback callback) {
        if (stickerData == null) {
            this.callback = callback;
            getStickers();
        } else {
            callback.onComplete(stickerData.getStickerCategories());
            this.callback = null;
        }
    }

    /**
     * Requires getCategories to have loaded data first; position indexes the category list, and an
     * out-of-range value makes List.get throw.
     */
    public void getStickers(int position, ListCallback callback) {
        StickerCategory category = stickerData.getStickerCategories().get(position);
        callback.onComplete(category.getStickers());
    }

    /**
     * Decodes the image to at most Const.TARGET_DIMENSION on each side, in RGB_565 format (two
     * bytes per pixel, no alpha).
     */
    public void downloadSticker(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        Request<?> imageRequest = new ImageRequest(url,
                listener, Const.TARGET_DIMENSION, Const.TARGET_DIMENSION,
                Bitmap.Config.RGB_565,
                errorListener);
        RequestManager.getAssetRequestQueue().add(imageRequest);
    }

    private void saveData(String json) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPref = Tools.getAppContext().getSharedPreferences("STICKER_PREF",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("GSON", json);
        editor.putLong("LAST_UPDATE", currentTime);
        // commit writes synchronously, so the next readData sees this catalogue and its timestamp.
        editor.commit();
    }

    private void readData() {
        try {
            SharedPreferences sharedPref = Tools.getAppContext().getSharedPreferences("STICKER_PREF",
                    Context.MODE_PRIVATE);
            String json = sharedPref.getString("GSON", "");
            // A value of 0 means nothing was ever saved.
            long lastUpdate = sharedPref.getLong("LAST_UPDATE", 0);
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastUpdate;

            if (!TextUtils.isEmpty(json)) {
                stickerData = new Gson().fromJson(json, StickerData.class);
                Log.d(TAG, "Reading sticker data from cache");
            }

            // For example, a save from 25 hours ago exceeds the 24-hour limit, so a refresh is
            // requested while the old cached data stays usable. When nothing was ever saved,
            // lastUpdate is 0 and no request is made here.
            if (diff > CACHE_DURATION) {
                Log.d(TAG, "Sticker cache expired");
                if (lastUpdate > 0) {
                    getStickers();
                }
            }
        } catch (Exception ex) {
            // If parsing fails, stickerData stays null, so the next getCategories call goes to the
            // network.
            Log.d(TAG, "Error decoding from Preference");
        }
    }
}
