/*
 * Static helpers that send photo requests. Each builds a JSON body, wraps it in a
 * CustomGsonRequest POST whose reply is parsed into module.user.CommentData, and adds it to
 * RequestManager's shared queue, so replies arrive later through the listeners passed in. The two
 * read calls take a separate listener and error listener and page with photoID, endIndex and
 * maxRecords. The write calls add Tools.getSessionID() and pass one DefaultListener in both roles.
 * An exception while building the body is swallowed, so in most methods no request is sent and no
 * callback fires.
 */
package com.lanlano.picstory.module.comment;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.network.DefaultListener;
import com.lanlano.picstory.network.NetworkManager;

import org.json.JSONObject;

public class CommentManager {

    public static void getCommentsStories(Response.Listener<com.lanlano.picstory.module.user.CommentData> listener, Response.ErrorListener errorListener,
                                          int pageNum, String photoID, String endIndex) {
        // Sets a shared global flag before every comment fetch; any code that reads
        // GlobalParameter afterwards sees it as 1.
        GlobalParameter.flagImageDrawableCircle = 1;
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            // endIndex is the ID of the last comment already held, or "0" for the first page;
            // maxRecords caps the page at Const.PAGE_SIZE.
            js.put("endIndex", endIndex);
            js.put("maxRecords", Const.PAGE_SIZE);

            String url = "http://api.example/photo/getComments";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, errorListener);

            // Only queues the request; the call returns at once, and the listener runs when Volley
            // delivers the reply.
            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }
    }

    /**
     * Sends the same body and paging as getCommentsStories to the likes endpoint, without setting
     * the global flag.
     */
    public static void getLikeStories(Response.Listener<com.lanlano.picstory.module.user.CommentData> listener, Response.ErrorListener errorListener,
                                      int pageNum, String photoID, String endIndex) {
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("endIndex", endIndex);
            js.put("maxRecords", Const.PAGE_SIZE);

            String url = "http://api.example/photo/getLikes";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, errorListener);

            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }
    }


    public static void postLikeStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                       String photoID, boolean liked, Context context) {

        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            // like is the inverse of liked: passing true, meaning already liked, sends "like":
            // false, and passing false sends true.
            js.put("like", !liked);
            String url = "https://api.example/photo/like";

            // DefaultListener fills both the response and the error listener slots, so it must
            // implement both Volley interfaces.
            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, listener);
            // IMMEDIATE lets this write be taken ahead of lower-priority requests already waiting
            // in the queue.
            request.setPriority(Request.Priority.IMMEDIATE);
            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }
    }

    public static void postCommentStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                          String photoID, String comments, String stickerID) {
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            // Concatenating with "" turns a null comment into the text "null" instead of leaving
            // the key out.
            js.put("comment", "" + comments);
            // The sticker key is sent only for a non-null, non-empty ID.
            if (stickerID != null && stickerID.length() > 0) {
                js.put("stickerID", "" + stickerID);
            }
        } catch (Exception e) {
        }
        // Here the request is built and sent outside the try, so it goes out even if filling the
        // body failed, carrying whatever keys were added.
        String url = "https://api.example/photo/postComment";

        CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                listener, listener);
        request.setPriority(Request.Priority.IMMEDIATE);
        RequestManager.getRequestQueue().add(request);

    }


    /**
     * The popular-list and flag calls send only photoID and sessionID and keep the queue's default
     * priority.
     */
    public static void postDeleteFromPopularStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                                    String photoID) {

        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            String url = "https://api.example/photo/deleteFromPopular";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, listener);

            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }

    }

    public static void postAddToPopularStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                               String photoID) {
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            String url = "https://api.example/photo/addToPopular";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, listener);

            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }

    }

    public static void postSpamStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                       String photoID) {
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            String url = "https://api.example/photo/flag";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, listener);

            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }

    }

    public static void postDeleteStories(DefaultListener<com.lanlano.picstory.module.user.CommentData> listener,
                                         String photoID) {
        JSONObject js = new JSONObject();
        try {
            js.put("photoID", photoID);
            js.put("sessionID", Tools.getSessionID());
            String url = "https://api.example/photo/delete";

            CustomGsonRequest<com.lanlano.picstory.module.user.CommentData> request = new CustomGsonRequest<com.lanlano.picstory.module.user.CommentData>(
                    Request.Method.POST, url, com.lanlano.picstory.module.user.CommentData.class, js.toString(),
                    listener, listener);
            // Deleting a photo uses IMMEDIATE priority, as liking and posting a comment do.
            request.setPriority(Request.Priority.IMMEDIATE);
            RequestManager.getRequestQueue().add(request);

        } catch (Exception e) {
        }
    }

    public static void getPhotoDetail(String photoID,
                                      DefaultListener<com.lanlano.picstory.module.user.CommentData> listener) {
        JSONObject js = new JSONObject();
        try {
            js.put("sessionID", Tools.getSessionID());
            js.put("photoID", photoID);
            String url = "https://api.example/photo/getDetails";
            // Sends sessionID and photoID through NetworkManager.getApi with the same reply type;
            // NetworkManager, not this class, builds and queues that request.
            NetworkManager.getApi(url, js, com.lanlano.picstory.module.user.CommentData.class, listener);

        } catch (Exception e) {
        }

    }
}
