/*
 * Sends POST requests with a JSON body through the shared Volley queue and parses each reply into
 * the requested class. Search builds a user-search body and hands it to getApi, so its results
 * reach the caller's listener.
 */
package com.lanlano.picstory.network;

import android.content.Context;

import com.android.volley.Request;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.module.user.UsersData;

import org.json.JSONObject;

public class NetworkManager {
    public static <T> void getApi(String url, JSONObject param, Class<T> objClass, DefaultListener<T> listener) {
        // The same listener fills both callback positions, so one object must take the parsed
        // result and the error; the body is the JSON text of param.
        CustomGsonRequest<T> request = new CustomGsonRequest<T>(Request.Method.POST, url, objClass, param.toString(), listener, listener);
        request.setPriority(Request.Priority.HIGH);
        RequestManager.getRequestQueue().add(request);
    }

    public static void search(DefaultListener<UsersData> listener, String keyword, Context context) {
        JSONObject js = new JSONObject();
        try {
            js.put("maxRecords", Const.PAGE_SIZE);
            js.put("endIndex", 0);
            // Appending an empty string sends a null keyword as the text "null" rather than
            // leaving the key out.
            js.put("keyword", keyword + "");
        } catch (Exception e) {
        }
        getApi("http://www.photoapp.example/user/search", js, UsersData.class, listener);
    }

}
