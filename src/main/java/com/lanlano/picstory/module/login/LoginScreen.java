/*
 * Signs a user in with email and password, from either the login button or the password field's
 * Done action. Both paths run the same checks in order: a valid email, a non-empty password, then
 * a connection, before a progress dialog opens and LoginManager posts the login. The email field
 * is prefilled with the first device account whose name is an email address. The screen registers
 * as LoginManager's login listener in onCreate. onEmailComplete then sets RESULT_OK, closes the
 * screen and opens the activity named by the toBeOpened extra, while onError shows the message. A
 * link opens ForgotPasswordScreen on top of this one.
 */
package com.lanlano.picstory.module.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.regex.Pattern;

public class LoginScreen extends BetterPanelFragment implements
        LoginManager.OnLoginListener {

    /**
     * Holds this activity for the anonymous listeners, which pass it to Tools.showCrouton.
     */
    private LoginScreen mLoginScreen;
    private Context context;
    private ClearEditText edittxt_username, edittxt_password;
    /**
     * Fully qualified class name of the activity to open after login, taken from the toBeOpened
     * extra; it is null when absent.
     */
    private String mActivityToBeOpened = null;
    private static final String className = "[PicStory] "
            + LoginScreen.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features are requested before setContentView below, as Android requires.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        try {
            // Any exception here is swallowed, which leaves the target null so that no follow-up
            // activity is opened.
            mActivityToBeOpened = getIntent().getStringExtra("toBeOpened");
        } catch (Exception ex) {
        }

        setContentView(R.layout.login_screen);

        NetworkImageView iv = (NetworkImageView) findViewById(R.id.imglogo);
        iv.setResize(true);
        iv.setImageUrl("http://media.example/assets/drawable/xxhdpi/picstory_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);

        mLoginScreen = this;
        context = this;
        edittxt_username = (ClearEditText) findViewById(R.id.edittxt_username);
        edittxt_password = (ClearEditText) findViewById(R.id.edittxt_password);

        //Get Email from Android Account
        final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
        // The loop stops at the first account whose name matches Android's email pattern, and
        // leaves the field empty if none matches.
        final Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                edittxt_username.getEditText().setText(account.name);

                break;
            }
        }

        edittxt_password.getEditText().setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Checks stop at the first failure: the email format first, then a
                            // password that is empty after trimming, then connectivity.
                            if (Tools.isEmailValid(edittxt_username.getEditText().getText()
                                    .toString().trim()) == false) {
                                Tools.showCrouton(
                                        mLoginScreen,
                                        getResources().getString(R.string.emailnotvalid),
                                        Style.ALERT);
                            } else {
                                if (edittxt_password.getEditText().getText().toString().trim().length() == 0) {
                                    Tools.showCrouton(mLoginScreen,
                                            getResources().getString(R.string.passwordempty),
                                            Style.ALERT);
                                } else {
                                    // Both values are trimmed, so a password typed as " abc " is
                                    // sent as "abc".
                                    String email = edittxt_username.getEditText().getText().toString().trim(), password = edittxt_password.getEditText().getText().toString().trim();
                                    if (Tools.checkInternetConnection(context)) {
                                        Tools.showCancelableProgressDialog(
                                                getString(R.string.pleasewait),
                                                LoginScreen.this);
                                        LoginManager.getInstance().postLoginByEmail(
                                                email, password);
                                    } else {
                                        // With no connection, no dialog opens and Tools shows its
                                        // popup instead.
                                        Tools.showPopupWindow(LoginScreen.this);
                                    }
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the editor still runs
                        // its default Done handling.
                        return false;
                    }
                });

        AllTextView txtforgotpassword = (AllTextView) findViewById(R.id.txtforgotpassword);
        txtforgotpassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPasswordScreenShow();
            }

        });
        LinearLayout imgbtnlogin = (LinearLayout) findViewById(R.id.imgbtnlogin);
        imgbtnlogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same checks and request as the Done action above, so a change to one path needs
                // the same change in the other.
                if (Tools.isEmailValid(edittxt_username.getEditText().getText()
                        .toString().trim()) == false) {
                    Tools.showCrouton(
                            mLoginScreen,
                            getResources().getString(R.string.emailnotvalid),
                            Style.ALERT);

                } else {
                    if (edittxt_password.getEditText().getText().toString().trim().length() == 0) {
                        Tools.showCrouton(
                                mLoginScreen,
                                getResources().getString(R.string.passwordempty),
                                Style.ALERT);
                    } else {
                        String email = edittxt_username.getEditText().getText().toString().trim(), password = edittxt_password.getEditText().getText().toString().trim();
                        if (Tools.checkInternetConnection(context)) {
                            Tools.showCancelableProgressDialog(
                                    getString(R.string.pleasewait),
                                    LoginScreen.this);
                            LoginManager.getInstance().postLoginByEmail(email,
                                    password);
                        } else {
                            Tools.showPopupWindow(LoginScreen.this);
                        }
                    }
                }
            }
        });

        // Replaces any login listener LoginManager held, so results reach this screen while it is
        // open.
        LoginManager.getInstance().setOnLoginListener(this);
    }

    @Override
    protected void onDestroy() {
        // Only this screen's own registration is dropped; a screen opened since keeps its own.
        if (LoginManager.getInstance().onLoginListener == this)
            LoginManager.getInstance().setOnLoginListener(null);
        super.onDestroy();
    }

    @Override
    public void onEmailComplete(Owner owner) {
        MLog.i(className, "onEmailComplete");
        Tools.showCrouton(LoginScreen.this, getResources()
                .getString(R.string.login_success), Style.INFO);
        // RESULT_OK is set before finish so that a caller which started this screen for a result
        // sees the login as done.
        setResult(Activity.RESULT_OK);
        finish();
        try {
            if (mActivityToBeOpened != null) {
                Intent intent = new Intent(this,
                        Class.forName(mActivityToBeOpened));
                intent.putExtras(getIntent());
                try {
                    // Only for the profile screen is a User built from the logged-in owner's
                    // nickname and id, and passed under the extra y.
                    if (mActivityToBeOpened.equals(ProfileScreen.class
                            .getCanonicalName())) {
                        User user = new User();
                        MLog.i("[RISTO]",
                                "login USERID->"
                                        + LoginManager.getInstance().getOwner()
                                        .getUserId()
                        );
                        user.setNickName(LoginManager.getInstance().getOwner()
                                .getNickname());
                        user.setID(LoginManager.getInstance().getOwner()
                                .getUserId());
                        intent.putExtra("y",
                                user);
                    }
                } catch (Exception ex) {
                }
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * No Facebook or Twitter login is started from this screen, so these two callbacks do nothing.
     */
    @Override
    public void onFacebookComplete(Owner owner) {

    }

    @Override
    public void onTwitterComplete(Owner owner) {

    }

    @Override
    public void onError(String msg) {
        MLog.i(className, "onSocialError");
        // Closes the dialog opened before postLoginByEmail. runOnUiThread then shows the crouton
        // at once on the UI thread, and otherwise queues it there.
        Tools.dismissProgressDialog();
        final String message = msg;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Tools.showCrouton(LoginScreen.this, message, Style.ALERT);
            }
        });
    }
    /**
     * Starts the forgot-password screen without finishing this one, so back from it returns here.
     * No extras are passed.
     */
    private void forgotPasswordScreenShow() {
        Intent intent = new Intent(this, ForgotPasswordScreen.class);

        startActivity(intent);

    }
}
