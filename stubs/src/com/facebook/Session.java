// Stand-in for the Facebook SDK 3 com.facebook.Session: there is no Facebook account here, so sign-in fails
// (CLOSED_LOGIN_FAILED), unless a test has called setTestAccount; then sessions open and get what they ask for.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	private static Session sActiveSession;
	private static String sTestId, sTestName;
	/** The token and grants of the last opened session, kept until closeAndClearTokenInformation. */
	private static String sCachedToken;
	private static final List<String> sGranted = new ArrayList<String>();

	private final StatusCallback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	private Session(StatusCallback callback) {
		mCallback = callback;
	}

	/** For tests only: the Facebook account sign-in finds (null id: none). */
	public static void setTestAccount(String id, String name) {
		sTestId = id;
		sTestName = name;
		if (id == null) {
			sCachedToken = null;
			sGranted.clear();
		}
	}

	static String testAccountId() {
		return sTestId;
	}

	static String testAccountName() {
		return sTestName;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * As in the SDK: without login UI a session is made only from a stored token (else null is returned);
	 * the new session becomes the active one and reports its state to callback.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI && sCachedToken == null)
			return null;
		Session session = new Session(callback);
		sActiveSession = session;
		// The SDK shows a login activity here when allowLoginUI is true. This stub never does: it
		// settles the outcome at once from setTestAccount and reports it through the callback.
		if (sTestId == null) {
			session.setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account on this device"));
		} else {
			if (sCachedToken == null) {
				sCachedToken = UUID.randomUUID().toString().replace("-", "");
				sGranted.add("public_profile");
			}
			session.mAccessToken = sCachedToken;
			session.setState(SessionState.OPENED, null);
		}
		return session;
	}

	/** Grants the permissions to an open session and reports OPENED_TOKEN_UPDATED. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		// Every permission asked for is granted without a dialog, whereas the SDK starts an
		// authorization activity that the user may decline.
		for (String p : request.permissions)
			if (!sGranted.contains(p))
				sGranted.add(p);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/** No login activity is started by this stand-in, so there is no result for it to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public List<String> getPermissions() {
		return isOpened() ? Collections.unmodifiableList(new ArrayList<String>(sGranted)) : Collections.<String>emptyList();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public void closeAndClearTokenInformation() {
		sCachedToken = null;
		sGranted.clear();
		mAccessToken = null;
		if (mState != SessionState.CLOSED && mState != SessionState.CLOSED_LOGIN_FAILED)
			setState(SessionState.CLOSED, null);
	}

	/** State changes reach the callback on the main thread, after the current call, as in the SDK. */
	private void setState(final SessionState state, final Exception exception) {
		mState = state;
		if (mCallback != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.call(Session.this, state, exception);
				}
			});
	}

	@Override
	public String toString() {
		return "{Session state:" + mState + "}";
	}
}
