/*
 * Lets the user edit their own profile and sends each change to the updateProfile endpoint as a
 * JSON POST on the shared Volley queue. The screen fills its text fields, gender and birthday from
 * the User passed in under extra "y". Avatar and cover changes take a round trip: a tap records
 * mUpdateMode and opens OwnPhotosFragment for a result. onActivityResult then routes the chosen
 * photo's id to updateAvatarId or updateCoverId, which post at once. Done posts the text fields,
 * gender and birthday in INFO mode, and a successful reply closes the screen through
 * onBackPressed, which hands the new ids back to the caller.
 */
package com.lanlano.picstory.module.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UsersData;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;

import org.json.JSONObject;

public class EditProfileScreen extends BetterFragment implements View.OnClickListener {

    /**
     * Tells onActivityResult which picture a chosen photo replaces, and tells mUpdateListener
     * whether a success should close the screen; only INFO closes it.
     */
    public static enum UpdateMode {
        PROFILE_PICTURE,
        COVER,
        INFO
    }

    /**
     * Request code for OwnPhotosFragment; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_CODE_OWN_PHOTOS_BROWSER = 1;

    private ImageView ivBack;
    private ClearEditText edittxt_nickname;
    private ClearEditText edittxt_mobile_number;
    private ClearEditText edittxt_about_me;
    private ClearEditText edittxt_bbm_pin;
    private LinearLayout llSetProfilePicture;
    private LinearLayout llSetCover;
    private LinearLayout llDone;
    private AllTextView txtview_gender;
    private AllTextView txtview_birthday;

    /**
     * Birthday as currently chosen; month is zero-based as in Calendar, so March is stored as 2
     * and shown as 3.
     */
    private int day, month, year;

    /**
     * Set to "M" or "F" once a choice is made in the gender dialog; null until then.
     */
    private String mGender;
    private User mUser;
    private UpdateMode mUpdateMode = UpdateMode.PROFILE_PICTURE;
    /**
     * Sent back as "fetchNewProfile" each time the screen exits through onBackPressed.
     */
    private boolean mFetchNewProfile = true;

    /**
     * Ids of the photos sent as new avatar or cover; they stay null unless a photo was picked, and
     * onBackPressed returns them to the caller.
     */
    private String _newAvatarId = null;
    private String _newCoverId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.edit_profile_fragment);

        // The User must arrive under extra "y"; every field set up below is read from it.
        mUser = (User) getIntent().getSerializableExtra("y");

        // Start the birthday picker fields at the user's birthday, or today if none is set
        Calendar calendar = Calendar.getInstance();
        if (mUser.getBirthday() != null) {
            // The birthday is held in seconds since the epoch, hence the factor of 1000; Done
            // divides by 1000 again before sending it.
            calendar.setTimeInMillis(mUser.getBirthday() * 1000L);
        }

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        edittxt_nickname = (ClearEditText) findViewById(R.id.edittxt_nickname);
        edittxt_nickname.getEditText().setText(mUser.getNickName());

        edittxt_mobile_number = (ClearEditText) findViewById(R.id.edittxt_mobile_number);
        edittxt_mobile_number.getEditText().setText(mUser.getMobileNumber());

        edittxt_about_me = (ClearEditText) findViewById(R.id.edittxt_about_me);
        edittxt_about_me.getEditText().setText(mUser.getAboutMe());

        edittxt_bbm_pin = (ClearEditText) findViewById(R.id.edittxt_bbm_pin);
        edittxt_bbm_pin.getEditText().setText(mUser.getBBMPIN());

        txtview_gender = (AllTextView) findViewById(R.id.gender);
        // Concatenating with "" makes the text a String whatever type Tools.getGender returns.
        txtview_gender.setText("" + Tools.getGender(mUser.getGender()));
        txtview_gender.setOnClickListener(this);

        txtview_birthday = (AllTextView) findViewById(R.id.birthday);
        // Example: a birthday of 5 March 2000 gives day 5, month 2 and year 2000, and is shown as
        // "5/3/2000".
        txtview_birthday.setText(new StringBuilder().append(day)
                .append("/").append(month + 1).append("/").append(year));
        txtview_birthday.setOnClickListener(this);

        llSetProfilePicture = (LinearLayout) findViewById(R.id.btn_set_profile_picture);
        llSetCover = (LinearLayout) findViewById(R.id.btn_set_cover);
        llDone = (LinearLayout) findViewById(R.id.btn_done);


        ivBack.setOnClickListener(this);
        llSetProfilePicture.setOnClickListener(this);
        llSetCover.setOnClickListener(this);
        llDone.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // A null id means that picture was not changed; both ids go into the result as they are.
        Intent data = new Intent();
        data.putExtra("coverID", _newCoverId);
        data.putExtra("avatarID", _newAvatarId);
        data.putExtra("fetchNewProfile", mFetchNewProfile);
        setResult(RESULT_OK, data);
        finish();
        // Passing zero for both animations ends the screen with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // The mode must be set before the photo browser opens, because onActivityResult reads it
        // when the result comes back.
        if (v == llSetProfilePicture) {
            mUpdateMode = UpdateMode.PROFILE_PICTURE;
        }
        else if (v == llSetCover) {
            mUpdateMode = UpdateMode.COVER;
        }

        if (v == llSetProfilePicture || v == llSetCover) {
            Intent intent = new Intent(this, OwnPhotosFragment.class);
            startActivityForResult(intent, REQUEST_CODE_OWN_PHOTOS_BROWSER);
        } else if (v == txtview_birthday) {
            // The fragment reads year, month and day from this screen to seed the dialog, and
            // writes the chosen date back to them.
            DialogFragment newFragment = new DatePickerFragment(this);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        } else if (v == txtview_gender) {
            final CharSequence[] items = getResources()
                    .getStringArray(R.array.gender_selection);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    EditProfileScreen.this);
            builder.setTitle(getResources().getString(R.string.make_selection));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Positions 0 and 1 of R.array.gender_selection map to "M" and "F"; any other
                    // position changes nothing.
                    switch (item) {
                        case 0:
                            txtview_gender.setText(items[0]);
                            mGender = "M";
                            break;
                        case 1:
                            txtview_gender.setText(items[1]);
                            mGender = "F";
                            break;
                        default:
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (v == llDone) {
            // Nicknames shorter than four characters after trimming are rejected before any
            // request is made; for example "abc " trims to "abc", length 3, and the alert is
            // shown.
            if (edittxt_nickname.getEditText().getText().toString().trim().length() < 4) {
                Tools.showCrouton(this, getResources()
                        .getString(R.string.nicknamenotvalid),
                        Style.ALERT);
            } else {
                JSONObject js = new JSONObject();
                try {
                    js.put("sessionID", Tools.getSessionID());
                    js.put("nickName", edittxt_nickname.getEditText().getText().toString().trim());
                    js.put("mobileNumber", edittxt_mobile_number.getEditText().getText().toString().trim());
                    js.put("aboutMe", edittxt_about_me.getEditText().getText().toString().trim());
                    js.put("bbmPIN", edittxt_bbm_pin.getEditText().getText().toString().trim());
                    // If no gender was picked during this visit, mGender is null, and org.json's
                    // put with a null value leaves the "gender" key out of the request.
                    js.put("gender", mGender);

                    Calendar calendar = Calendar.getInstance();
                    // Calendar.set changes only the date and keeps the current time of day;
                    // dividing by 1000 turns the milliseconds back into the seconds that onCreate
                    // reads.
                    calendar.set(year, month, day);
                    js.put("birthday", calendar.getTimeInMillis() / 1000);
                } catch (Exception ex) {

                }

                // Set to INFO so that the success handler closes the screen once this save is
                // accepted.
                mUpdateMode = UpdateMode.INFO;
                CustomGsonRequest<UsersData> request
                        = new CustomGsonRequest<UsersData>(Request.Method.POST,
                        "https://www.photoapp.example/user/updateProfile", UsersData.class,
                        js.toString(), mUpdateListener, mErrorListener);
                request.setPriority(Request.Priority.IMMEDIATE);
                RequestManager.getRequestQueue().add(request);
                // The progress dialog stays up until mUpdateListener or mErrorListener dismisses
                // it.
                Tools.showCancelableProgressDialog(getString(R.string.pleasewait), this);
            }
        } else if (v == ivBack) {
            onBackPressed();
        }
    }

    /**
     * All three update requests share this handler. A reply whose status equals "OK", in any case,
     * closes the screen only in INFO mode, so avatar and cover updates leave it open. Any other
     * status just dismisses the dialog.
     */
    Response.Listener<UsersData> mUpdateListener = new Response.Listener<UsersData>() {
        @Override
        public void onResponse(UsersData response) {
            Tools.dismissProgressDialog();
            if (response.getStatus().equalsIgnoreCase("OK")) {
                if (mUpdateMode == UpdateMode.INFO) {
                    EditProfileScreen.this.onBackPressed();
                }
            }
        }
    };

    /**
     * A failure only dismisses the dialog and prints the stack trace; the mode and the recorded
     * ids are left unchanged.
     */
    Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Tools.dismissProgressDialog();
            error.printStackTrace();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // OwnPhotosFragment's Cancel finishes without setting a result, so the result code here is
        // RESULT_CANCELED and nothing is done.
        if (requestCode == REQUEST_CODE_OWN_PHOTOS_BROWSER && resultCode == RESULT_OK) {
            try {
                // The chosen Photo is expected under "data"; a missing intent or an object of
                // another type ends in the empty catch and leaves everything unchanged.
                Photo photo = (Photo)data.getSerializableExtra("data");

                if (photo != null) {
                    String id = photo.getUniqueId();

                    if (mUpdateMode == UpdateMode.PROFILE_PICTURE) {
                        updateAvatarId(id);
                    }
                    else if (mUpdateMode == UpdateMode.COVER) {
                        updateCoverId(id);
                    }
                }
            } catch(Exception ex) {

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends only the session id and the new avatar id. The id is stored before the request is
     * queued, so onBackPressed returns it to the caller.
     */
    public void updateAvatarId(String id) {
        JSONObject js = new JSONObject();
        try {
            _newAvatarId = id;

            js.put("sessionID", Tools.getSessionID());
            js.put("avatarID", id);

        } catch (Exception ex) {

        }

        CustomGsonRequest<UsersData> request
                = new CustomGsonRequest<UsersData>(Request.Method.POST,
                "https://www.photoapp.example/user/updateProfile", UsersData.class,
                js.toString(), mUpdateListener, mErrorListener);
        request.setPriority(Request.Priority.IMMEDIATE);
        RequestManager.getRequestQueue().add(request);
        Tools.showCancelableProgressDialog(getString(R.string.pleasewait), this);
    }

    /**
     * Works like updateAvatarId, but stores the id in _newCoverId and sends it as "coverID".
     */
    public void updateCoverId(String id) {
        JSONObject js = new JSONObject();
        try {
            _newCoverId = id;

            js.put("sessionID", Tools.getSessionID());
            js.put("coverID", id);

        } catch (Exception ex) {

        }

        CustomGsonRequest<UsersData> request
                = new CustomGsonRequest<UsersData>(Request.Method.POST,
                "https://www.photoapp.example/user/updateProfile", UsersData.class,
                js.toString(), mUpdateListener, mErrorListener);
        request.setPriority(Request.Priority.IMMEDIATE);
        RequestManager.getRequestQueue().add(request);
        Tools.showCancelableProgressDialog(getString(R.string.pleasewait), this);
    }

    /**
     * The lint check is suppressed because the screen is passed in through the constructor rather
     * than through arguments. A fragment that Android recreates (no-argument constructor) takes
     * the screen it is shown on when its dialog is made.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Set by the constructor and set again from getActivity in onCreateDialog, so onDateSet
         * writes to the screen that hosts the dialog.
         */
        private EditProfileScreen mEditProfileScreen;

        public DatePickerFragment() {
        }

        public DatePickerFragment(EditProfileScreen editProfileScreen) {
            mEditProfileScreen = editProfileScreen;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mEditProfileScreen = (EditProfileScreen) getActivity();
            // use the currently chosen birthday as the default date in the picker
            int _year = mEditProfileScreen.year;
            int _month = mEditProfileScreen.month;
            int _day = mEditProfileScreen.day;

            // create a new DatePickerDialog instance and return it
            return new DatePickerDialog(getActivity(), this, _year,
                    _month, _day);
        }

        /**
         * _month arrives zero-based from the picker and is stored as it is; only the displayed
         * text adds 1.
         */
        public void onDateSet(DatePicker view, int _year, int _month, int _day) {
            // set selected date into texview

            mEditProfileScreen.year = _year;
            mEditProfileScreen.month = _month;
            mEditProfileScreen.day = _day;

            mEditProfileScreen.txtview_birthday.setText(new StringBuilder()
                    .append(_day).append("/").append(_month + 1).append("/")
                    .append(_year));
        }
    }
}
