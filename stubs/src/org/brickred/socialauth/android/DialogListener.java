// Stand-in for SocialAuth's org.brickred.socialauth.android.DialogListener: how a sign-in ends.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
