/*
 * Runs the sign-up form. It checks the e-mail, password and nickname fields, then sends them
 * through the shared LoginManager, with this screen registered as its sign-up listener.
 * LoginManager reports back through onEmailComplete or onError. On success the screen returns
 * RESULT_OK and finishes, and it can also launch the activity whose class name came in the
 * "toBeOpened" extra.
 */
package com.lanlano.picstory.module.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.regex.Pattern;

public class SignUpScreen extends BetterPanelFragment implements LoginManager.OnSignUpListener {

    private ClearEditText edittxt_email;
    private ClearEditText edittxt_nickname;
    private ClearEditText edittxt_password;

    private String mActivityToBeOpened = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // please place it before setContentView()
        // The overlay feature is also requested before setContentView, because window features
        // cannot be requested once content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.signup_screen);

        NetworkImageView iv = (NetworkImageView) findViewById(R.id.imglogo);
        iv.setResize(true);
        // The logo goes through the shared Volley image loader at HIGH priority, so it is fetched
        // ahead of normal-priority requests.
        iv.setImageUrl("http://media.example/assets/drawable/xxhdpi/picstory_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);

        try {
            // Holds a fully-qualified class name, or null when the extra is absent or reading it
            // throws; onEmailComplete only opens another activity when this is non-null.
            mActivityToBeOpened = getIntent().getStringExtra("toBeOpened");
        } catch (Exception e) {}

        edittxt_email = (ClearEditText) findViewById(R.id.edittxt_email);
        edittxt_nickname = (ClearEditText) findViewById(R.id.edittxt_nickname);
        edittxt_password = (ClearEditText) findViewById(R.id.edittxt_password);

        // Prefill the e-mail field with the first device account that looks like an e-mail address
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        // Only the first matching account is used, in the order AccountManager returns them; with
        // no match the field is left as the layout defines it.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                edittxt_email.getEditText().setText(account.name);
                break;
            }
        }

        LinearLayout imgbtnsignup = (LinearLayout) findViewById(R.id.imgbtnsignup);
        imgbtnsignup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in a fixed order (e-mail, password, nickname), and the first failure
                // shows one alert and returns. Input is trimmed first, so a password of only
                // spaces counts as empty.
                if (!Tools.isEmailValid(edittxt_email.getEditText().getText().toString().trim())) {
                    Tools.showCrouton(SignUpScreen.this, getResources().getString(R.string.emailnotvalid), Style.ALERT);
                    return;
                }

                if (edittxt_password.getEditText().getText().toString().trim().length() == 0) {
                    Tools.showCrouton(SignUpScreen.this, getResources().getString(R.string.passwordempty), Style.ALERT);
                    return;
                }

                if (edittxt_nickname.getEditText().getText().toString().trim().length() == 0) {
                    Tools.showCrouton(SignUpScreen.this, getResources().getString(R.string.nicknameempty), Style.ALERT);
                    return;
                }

                String nickName = edittxt_nickname.getEditText().getText().toString().trim();
                String email = edittxt_email.getEditText().getText().toString().trim();
                // The trimmed password is what gets posted, so leading and trailing spaces never
                // reach the server.
                String pwd = edittxt_password.getEditText().getText().toString().trim();
                // With no connection nothing is sent and only the popup appears, so no progress
                // dialog is left open.
                if (Tools.checkInternetConnection(SignUpScreen.this)) {
                    // This dialog stays up until onError dismisses it or the screen finishes on
                    // success.
                    Tools.showCancelableProgressDialog(getString(R.string.pleasewait), SignUpScreen.this);
                    LoginManager.getInstance().postSignUpByEmail(nickName, email, pwd);
                } else {
                    Tools.showPopupWindow(SignUpScreen.this);
                }
            }
        });

        // Sets this screen as the listener for LoginManager's callbacks, so the postSignUpByEmail
        // result comes back here.
        LoginManager.getInstance().setOnSignUpListener(this);
    }

    @Override
    public void onEmailComplete(Owner owner) {
        Tools.showCrouton(SignUpScreen.this, getResources().getString(R.string.login_success), Style.INFO);
        setResult(RESULT_OK);
        finish();

        try {
            if (mActivityToBeOpened != null) {
                // Class.forName resolves the stored name. An unknown name throws, the outer catch
                // swallows it, and no activity starts.
                Intent intent = new Intent(this, Class.forName(mActivityToBeOpened));
                // Copies every extra of this screen's intent, "toBeOpened" included, into the
                // follow-up intent.
                intent.putExtras(getIntent());

                try {
                    // Only for ProfileScreen, matched by canonical name, a User is built from
                    // LoginManager's current owner (nickname and id) and passed under "y".
                    if (mActivityToBeOpened.equals(ProfileScreen.class.getCanonicalName())) {
                        User user = new User();
                        MLog.i("[APP]", "login USERID->" + LoginManager.getInstance().getOwner().getUserId());
                        user.setNickName(LoginManager.getInstance().getOwner().getNickname());
                        user.setID(LoginManager.getInstance().getOwner().getUserId());
                        intent.putExtra("y", user);
                    }
                } catch (Exception e) {
                }

                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Passing 0, 0 removes the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onError(String msg) {
        // Closes the progress dialog opened by the sign-up click before showing the server's
        // message.
        Tools.dismissProgressDialog();
        Tools.showCrouton(SignUpScreen.this, msg, Style.INFO);
    }
}
