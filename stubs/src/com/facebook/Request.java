// Stand-in for the Facebook SDK 3 com.facebook.Request: /me and photo upload requests answered locally from the
// stand-in Session's account; uploads are recorded (getTestUploads) instead of being sent.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final List<Bundle> sUploads = new ArrayList<Bundle>();

	private final Session mSession;
	private final GraphUserCallback mUserCallback;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	private Request(Session session, GraphUserCallback userCallback, Callback callback) {
		mSession = session;
		mUserCallback = userCallback;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	/** The photo goes in the parameters as "picture", as in the SDK. */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request r = new Request(session, null, callback);
		r.mParameters.putParcelable("picture", image);
		return r;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		executeBatchAsync(this);
	}

	/** Answers arrive on the main thread, after the current call. */
	public static void executeBatchAsync(Request... requests) {
		// The SDK's executeBatchAsync returns a RequestAsyncTask and sends the requests as one
		// batch over the network. Here nothing is returned, and each request is answered on its
		// own, in order.
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request r : requests)
			handler.post(new Runnable() {
				@Override
				public void run() {
					r.execute();
				}
			});
	}

	/** For tests: the parameters ("picture", "caption") of every photo uploaded so far. */
	public static List<Bundle> getTestUploads() {
		synchronized (sUploads) {
			return new ArrayList<Bundle>(sUploads);
		}
	}

	private void execute() {
		String error = mSession == null || !mSession.isOpened() ? "Session provided to a Request in un-opened state." : null;
		if (mUserCallback != null) {
			GraphUser user = null;
			if (error == null) {
				final String id = Session.testAccountId(), name = Session.testAccountName();
				user = new GraphUser() {
					@Override
					public String getId() {
						return id;
					}

					@Override
					public String getName() {
						return name;
					}
				};
			}
			mUserCallback.onCompleted(user, new Response(error));
			return;
		}
		if (error == null && !mSession.getPermissions().contains("publish_actions"))
			error = "(#200) Requires extended permission: publish_actions";
		if (error == null)
			synchronized (sUploads) {
				sUploads.add(new Bundle(mParameters));
			}
		if (mCallback != null)
			mCallback.onCompleted(new Response(error));
	}
}
