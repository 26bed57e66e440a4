// Stand-in for SocialAuth's org.brickred.socialauth.android.SocialAuthAdapter: no account for any provider here,
// so authorize fails, unless a test has called setTestAccount; then sign-in, profile and image upload answer
// locally, and uploads are recorded (getTestUploads) instead of being sent.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.AccessGrant;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SocialAuthAdapter {

	public enum Provider {
		/**
		 * Only two providers are defined here, whereas SocialAuth's enum lists many more, such as
		 * LinkedIn.
		 */
		FACEBOOK("facebook"), TWITTER("twitter");

		private final String mName;

		Provider(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	private static final Map<Provider, String[]> sTestAccounts = new EnumMap<Provider, String[]>(Provider.class);
	private static final List<Bundle> sUploads = new ArrayList<Bundle>();

	private final DialogListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Provider> mProviders = new ArrayList<Provider>();
	private Provider mProvider;
	private String[] mAccount;
	private AuthProvider mAuthProvider;

	public SocialAuthAdapter(DialogListener listener) {
		mListener = listener;
	}

	/** For tests only: the account sign-in with provider finds (null id: none). */
	public static void setTestAccount(Provider provider, String validatedId, String fullName) {
		synchronized (sTestAccounts) {
			if (validatedId == null)
				sTestAccounts.remove(provider);
			else
				sTestAccounts.put(provider, new String[] { validatedId, fullName });
		}
	}

	/** For tests: every image uploaded so far ("provider", "message", "fileName", "bitmap", "quality"). */
	public static List<Bundle> getTestUploads() {
		synchronized (sUploads) {
			return new ArrayList<Bundle>(sUploads);
		}
	}

	/** The logo is for SocialAuth's share bar, which is not shown here. */
	public void addProvider(Provider provider, int logo) {
		mProviders.add(provider);
	}

	/** The callback URL ends SocialAuth's OAuth web dialog; no such dialog is shown here. */
	public void addCallBack(Provider provider, String callBack) {
	}

	/** Signs in with the provider's account: onComplete with the provider name, or onError without an account. */
	public void authorize(Context context, final Provider provider) {
		// context is unused because no dialog is shown here, whereas SocialAuth opens the
		// provider's sign-in page in a web dialog on it.
		final String[] account;
		synchronized (sTestAccounts) {
			account = mProviders.contains(provider) ? sTestAccounts.get(provider) : null;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					mListener.onError(new SocialAuthError("No " + provider + " account on this device", null));
					return;
				}
				mProvider = provider;
				mAccount = account;
				final AccessGrant grant = new AccessGrant(UUID.randomUUID().toString(), UUID.randomUUID().toString());
				mAuthProvider = new AuthProvider() {
					@Override
					public AccessGrant getAccessGrant() {
						return grant;
					}
				};
				Bundle values = new Bundle();
				values.putString("provider", provider.toString());
				mListener.onComplete(values);
			}
		});
	}

	public AuthProvider getCurrentProvider() {
		return mAuthProvider;
	}

	public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProvider == null)
					listener.onError(new SocialAuthError("Not signed in", null));
				else
					listener.onExecute(mProvider.toString(), new Profile(mProvider.toString(), mAccount[0], mAccount[1]));
			}
		});
	}

	/** Records the upload and answers with HTTP status 200. */
	public void uploadImageAsync(final String message, final String fileName, final Bitmap bitmap, final int quality,
			final SocialAuthListener<Integer> listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProvider == null) {
					listener.onError(new SocialAuthError("Not signed in", null));
					return;
				}
				Bundle upload = new Bundle();
				upload.putString("provider", mProvider.toString());
				upload.putString("message", message);
				upload.putString("fileName", fileName);
				upload.putParcelable("bitmap", bitmap);
				upload.putInt("quality", quality);
				synchronized (sUploads) {
					sUploads.add(upload);
				}
				listener.onExecute(mProvider.toString(), 200);
			}
		});
	}
}
