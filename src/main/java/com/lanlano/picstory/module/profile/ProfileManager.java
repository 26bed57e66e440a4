/*
 * Posts JSON bodies to the photo server and queues Gson-parsed responses on the shared
 * RequestManager queue; it also stores a User as JSON in SharedPreferences and reads it back. Each
 * request body is built from the given user ID and the session ID held by Tools. The paged calls
 * also send endIndex and Const.PAGE_SIZE as maxRecords. Every request is given high priority. If
 * building a body or queueing it throws, the exception is caught and ignored, so neither listener
 * is then called.
 */
package com.lanlano.picstory.module.profile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.story.PhotosData;
import com.lanlano.picstory.module.user.FollowUnFollowData;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UserProfileData;
import com.lanlano.picstory.module.user.UsersData;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ProfileManager {
    /**
     * Error listener for the follow and profile requests; it only dismisses the progress dialog
     * from Tools, so the caller gets no error callback.
     */
    static Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Tools.dismissProgressDialog();
        }
    };

    /**
     * Requests one page of a user's photos. ProfileArrayAdapter passes "0" for the first page and
     * the last shown photo's ID after that, and it receives the PhotosData or the VolleyError
     * through the given listeners.
     */
    public static void getPhotosProfile(Response.Listener<PhotosData> listener,
                                        Response.ErrorListener errorlistener,
                                        String userID,
                                        String endIndex) {
        JSONObject js = new JSONObject();
        try {
            js.put("userID", userID);
            js.put("sessionID", Tools.getSessionID());
            js.put("endIndex", endIndex);
            js.put("maxRecords", Const.PAGE_SIZE);

            CustomGsonRequest<PhotosData> request  = new CustomGsonRequest<PhotosData>(Request.Method.POST, "https://www.photoapp.example/user/getPhotos",
                    PhotosData.class, js.toString(), listener, errorlistener);
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Same body and paging as getPhotosProfile, but it asks for the users being followed and
     * parses the answer as UsersData.
     */
    public static void getFollowing(Response.Listener<UsersData> listener,
                                        Response.ErrorListener errorlistener,
                                        String userID,
                                        String endIndex) {
        JSONObject js = new JSONObject();
        try {
            js.put("userID", userID);
            js.put("sessionID", Tools.getSessionID());
            js.put("endIndex", endIndex);
            js.put("maxRecords", Const.PAGE_SIZE);

            CustomGsonRequest<UsersData> request  = new CustomGsonRequest<UsersData>(Request.Method.POST, "https://www.photoapp.example/user/getFollowing",
                    UsersData.class, js.toString(), listener, errorlistener);
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Same as getFollowing except for the path it posts to.
     */
    public static void getFollowers(Response.Listener<UsersData> listener,
                                        Response.ErrorListener errorlistener,
                                        String userID,
                                        String endIndex) {
        JSONObject js = new JSONObject();
        try {
            js.put("sessionID", Tools.getSessionID());
            js.put("userID", userID);
            js.put("endIndex", endIndex);
            js.put("maxRecords", Const.PAGE_SIZE);
            CustomGsonRequest<UsersData> request  = new CustomGsonRequest<>(Request.Method.POST, "https://www.photoapp.example/user/getFollowers",
                    UsersData.class, js.toString(), listener, errorlistener);
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Success goes to the listener returned by the screen's responsePostFollowListener at call
     * time; errors only dismiss the progress dialog.
     */
    public static void postFollowUser(ProfileScreen mActivity, String userID) {
        //package Posting and call CustomGsonRequest
        JSONObject js = new JSONObject();
        try {
            js.put("userID", userID);
            js.put("sessionID", Tools.getSessionID());
            CustomGsonRequest<FollowUnFollowData> request = new CustomGsonRequest<FollowUnFollowData>(Request.Method.POST,
                    "https://www.photoapp.example/user/follow",
                    FollowUnFollowData.class,
                    js.toString(),
                    mActivity.responsePostFollowListener(),
                    mErrorListener);
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches a profile and hands the UserProfileData to listener; failures reach only
     * mErrorListener.
     */
    public final static void getUserProfile(String userID,Activity mActivity
            ,Response.Listener<UserProfileData> listener){
        String url = "https://www.photoapp.example/user/profile";
        String sessionID = Tools.getSessionID();
        JSONObject js = new JSONObject();
        try {
            // When no session ID is held, the body carries only userID.
            if (sessionID.equals("")) {
                js.put("userID", userID);
            } else {
                js.put("userID", userID);
                js.put("sessionID", sessionID);
            }
            CustomGsonRequest<UserProfileData> request = new CustomGsonRequest<UserProfileData>(Request.Method.POST, url,
                    UserProfileData.class, js.toString(), listener, mErrorListener);
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getRequestQueue().add(request);
        } catch (Exception e) {

        }
    }

    /**
     * A null user is stored as an empty string, which loadProfileData reads back as no user.
     */
    public static void saveProfileData(User user) {
        String json = "";
        if ( user != null ) {
            Gson gson = new GsonBuilder().create();
            json = gson.toJson(user);
        }

        SharedPreferences sharedPref = Tools.getAppContext().getSharedPreferences("OWNUSERDATA_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("GSON_USERDATA", json);
        // Unlike apply, commit writes to storage before it returns.
        editor.commit();
    }

    /**
     * Returns null when nothing was saved or the saved value is empty; otherwise Gson rebuilds the
     * User from the stored JSON.
     */
    public static User loadProfileData()
    {
        User user = null;
        String json = Tools.getAppContext().getSharedPreferences("OWNUSERDATA_PREF", Context.MODE_PRIVATE).getString("GSON_USERDATA", "");
        if ( json.length() != 0 ) {
            Gson gson = new GsonBuilder().create();
            Type userType = new TypeToken<User>() { }.getType();
            user = gson.fromJson(json, userType);
        }
        return user;
    }

}
