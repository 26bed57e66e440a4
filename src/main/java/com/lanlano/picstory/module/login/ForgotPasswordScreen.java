/*
 * Collects an email address and asks LoginManager to send a forgotten-password request for it,
 * from either the send button or the keyboard's Done action. Both paths trim the input, check
 * connectivity with Tools before posting, and then hide the soft keyboard. The screen registers
 * itself as LoginManager's forgot-password listener in onCreate, and clears that registration in
 * onDestroy only if it still holds it. The answer comes back through onForgotPasswordComplete or
 * onError, and each of them dismisses the progress dialog that the send button opened.
 */
package com.lanlano.picstory.module.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllEditText;
import com.lanlano.picstory.module.common.BetterPanelFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

public class ForgotPasswordScreen extends BetterPanelFragment implements LoginManager.OnForgotPasswordListener {
	/**
	 * Holds this activity so the anonymous listeners below can pass it to Toast as a context.
	 */
	private ForgotPasswordScreen mForgotPasswordScreen;
	private Context context;
	private AllEditText edittxt_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Android throws if window features are requested after content is set, so these calls
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.forgot_password_screen);
		mForgotPasswordScreen = this;
		context = this;

		NetworkImageView iv = (NetworkImageView) findViewById(R.id.imglogo);
		iv.setResize(true);
		iv.setImageUrl("http://media.example/assets/drawable/xxhdpi/picstory_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);

		edittxt_email = (AllEditText) findViewById(R.id.edittxt_email);
		LinearLayout imgbtnsend = (LinearLayout) findViewById(R.id.imgbtnsend);
		imgbtnsend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = edittxt_email.getText().toString().trim();
				// Only a valid address reaches the connectivity check; an invalid one shows a
				// toast and leaves the keyboard open.
				if (Tools.isEmailValid(email) == true) {
					if (Tools.checkInternetConnection(context)) {
						// This dialog stays up until onForgotPasswordComplete or onError dismisses
						// it.
						Tools.showCancelableProgressDialog(getString(R.string.pleasewait), ForgotPasswordScreen.this);
						LoginManager.getInstance().postForgotPassword(email);
					} else {
						Tools.showPopupWindow(ForgotPasswordScreen.this);
					}
					// Runs whether or not the request was sent, so the keyboard also closes when
					// the no-connection popup is shown.
					hideKeyboard(edittxt_email);
				} else {
                    Toast.makeText(mForgotPasswordScreen, getResources().getString(R.string.emailnotvalid), Toast.LENGTH_SHORT).show();

				}
			}
		});

		edittxt_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String email = edittxt_email.getText().toString().trim();
					// This path rejects only an empty field, and posts without opening a progress
					// dialog first.
					if (email.trim().length() == 0) {
						Toast.makeText(mForgotPasswordScreen, getResources().getString(R.string.forgot_password_enter_email), Toast.LENGTH_SHORT).show();
					} else {
						if (Tools.checkInternetConnection(context)) {
							LoginManager.getInstance().postForgotPassword(email);
						} else {
							Tools.showPopupWindow(ForgotPasswordScreen.this);
						}
						hideKeyboard(edittxt_email);
					}
				}
				// Returning false leaves the event unconsumed, so the editor still runs its
				// default Done handling.
				return false;
			}
		});

		LoginManager.getInstance().setOnForgotPasswordListener(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the listener only while it is still this screen, so a newer screen's registration
		// survives this one being destroyed.
		if (LoginManager.getInstance().onForgotPasswordListener == this)
			LoginManager.getInstance().setOnForgotPasswordListener(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	private void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onForgotPasswordComplete(String res, String msg) {
		Tools.dismissProgressDialog();
		// Only a result equal to ERROR, in any letter case, shows the message; any other result
		// just closes the dialog.
		if (res.equalsIgnoreCase("ERROR")) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(String msg) {
		Tools.dismissProgressDialog();
		final String message = msg;
		// runOnUiThread runs the crouton at once when already on the UI thread, and otherwise
		// queues it there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.showCrouton(ForgotPasswordScreen.this, message, Style.ALERT);
			}
		});
	}
}
