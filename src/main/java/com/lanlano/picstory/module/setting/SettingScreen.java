/*
 * Settings screen that shows and toggles per-event sound and notification flags, links Facebook
 * and Twitter accounts, and logs the user out. onCreate loads the flag map from SettingManager,
 * paints one icon per key and routes every tappable view to onClick. A toggle tap flips that key's
 * "true"/"false" string, saves the whole map and re-registers push. Account linking and logout
 * start asynchronous work behind a progress dialog, and the callbacks at the bottom
 * (onUpdateFacebookComplete, onUpdateTwitterComplete, onLogoutComplete, onError) close that dialog
 * and update the screen.
 */
package com.lanlano.picstory.module.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.notification.PushManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

/**
 * The instance is its own listener in several roles: LoginManager's update listener (set at the
 * end of onCreate), the Facebook Session callback (passed when the Facebook row is tapped), and
 * the logout listener handed to SettingManager.logout.
 */
public class SettingScreen extends BetterPanelFragment implements LoginManager.OnUpdateListener,Session.StatusCallback,View.OnClickListener,
	SettingManager.OnLogoutListener{
	
	/**
	 * Built from the runtime class, so a subclass would log under its own simple name.
	 */
	private final String TAG = getClass().getSimpleName();
	
	//vars
	private HashMap<String, String> settingMap;
	
	//widgets
	private ImageView ivLike, ivComment, ivFollow, ivAnnouncement, ivViewProfile;
	/**
	 * Each image maps to one key in settingMap: the first group to "like", "comment", "follow",
	 * "announcement", "viewProfile", and the OnOff group to the same names with "OnOff" appended.
	 */
	private ImageView ivLikeOnOff, ivCommentOnOff, ivFollowOnOff, ivAnnouncementOnOff, ivViewProfileOnOff;
	/**
	 * The status text is written by casting each layout's first child to TextView. The cast sits
	 * in a try/catch, so if the layout changes, the text simply stays as it was.
	 */
	private LinearLayout ivFbConnect, ivTwConnect, ivLogout;
	
	@Override
    public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//hide title bar, go fullscreen and overlay the action bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must run before setContentView, because Android rejects feature requests
		// once content has been added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.setting_screen);
		
		MLog.i(TAG, "onCreate");
		
		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sm.toggle(true);
			}
		});
		
		// All ten keys must be present with non-null values, because every later get() result is
		// dereferenced directly with equalsIgnoreCase.
		settingMap = SettingManager.readData();
		MLog.i(TAG, "settingMap size ="+settingMap.size());
		for (Map.Entry<String, String> pairs : settingMap.entrySet()) {
	        String key = pairs.getKey();
	        String value = pairs.getValue();
			MLog.i(TAG, "settingMap json | "+key+" = "+value);
        }
		
		//sound
		ivLike = (ImageView) findViewById(R.id.ivlike);
		ivComment = (ImageView) findViewById(R.id.ivcomment);
		ivFollow = (ImageView) findViewById(R.id.ivfollow);
		ivAnnouncement = (ImageView) findViewById(R.id.ivannouncement);
		ivViewProfile = (ImageView) findViewById(R.id.ivviewprofile);
		
		//onOff
		ivLikeOnOff = (ImageView) findViewById(R.id.ivlikeOnOff);
		ivCommentOnOff = (ImageView) findViewById(R.id.ivcommentOnOff);
		ivFollowOnOff = (ImageView) findViewById(R.id.ivfollowOnOff);
		ivAnnouncementOnOff = (ImageView) findViewById(R.id.ivannouncementOnOff);
		ivViewProfileOnOff = (ImageView) findViewById(R.id.ivviewprofileOnOff);
		
		//fb connect
		ivFbConnect = (LinearLayout) findViewById(R.id.ivfbconnect);
		// An owner record that already carries Facebook data marks the row as connected. The id is
		// logged first, so a failing getId also skips the text change.
		if (LoginManager.getInstance().getOwner().getFbData()!=null) {
			try {
				MLog.i(TAG, "Facebook id ="+LoginManager.getInstance().getOwner().getFbData().getId());
				((TextView)ivFbConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
			} catch (Exception e) {
			}
		}
		// An open Facebook session also marks the row as connected, even when the owner record has
		// no Facebook data yet.
		Session s = Session.getActiveSession();
		if (s != null && s.isOpened()) {
		    try {
		    	((TextView)ivFbConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
			} catch (Exception e) {
			}
		}
		
		//tw connect
		ivTwConnect = (LinearLayout) findViewById(R.id.ivtwconnect);
		if (LoginManager.getInstance().getOwner().getTwData()!=null) {
			try {
				MLog.i(TAG, "Twitter id ="+LoginManager.getInstance().getOwner().getTwData().getId());
				((TextView)ivTwConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
			} catch (Exception e) {
			}
		}
		
		//logout
		ivLogout = (LinearLayout) findViewById(R.id.ivlogout);
		
		// All thirteen views share this.onClick, which picks the branch by comparing view
		// identity.
		ivLike.setOnClickListener(this);
		ivComment.setOnClickListener(this);
		ivFollow.setOnClickListener(this);
		ivAnnouncement.setOnClickListener(this);
		ivViewProfile.setOnClickListener(this);
		ivLikeOnOff.setOnClickListener(this);
		ivCommentOnOff.setOnClickListener(this);
		ivFollowOnOff.setOnClickListener(this);
		ivAnnouncementOnOff.setOnClickListener(this);
		ivViewProfileOnOff.setOnClickListener(this);
		ivFbConnect.setOnClickListener(this);
		ivTwConnect.setOnClickListener(this);
		ivLogout.setOnClickListener(this);
		
		//set image sound
		if (settingMap.get("like").equalsIgnoreCase("true")) {
			// A value equal to "true" in any case ("TRUE", "True") shows the on icon; anything
			// else, including "false", shows the off icon.
			ivLike.setImageResource(R.mipmap.icon_sound_on);
		}else{
			ivLike.setImageResource(R.mipmap.icon_sound_off);
		}
		
		if (settingMap.get("comment").equalsIgnoreCase("true")) {
			ivComment.setImageResource(R.mipmap.icon_sound_on);
		}else{
			ivComment.setImageResource(R.mipmap.icon_sound_off);
		}
		
		if (settingMap.get("follow").equalsIgnoreCase("true")) {
			ivFollow.setImageResource(R.mipmap.icon_sound_on);
		}else{
			ivFollow.setImageResource(R.mipmap.icon_sound_off);
		}
		
		if (settingMap.get("announcement").equalsIgnoreCase("true")) {
			ivAnnouncement.setImageResource(R.mipmap.icon_sound_on);
		}else{
			ivAnnouncement.setImageResource(R.mipmap.icon_sound_off);
		}
		
		if (settingMap.get("viewProfile").equalsIgnoreCase("true")) {
			ivViewProfile.setImageResource(R.mipmap.icon_sound_on);
		}else{
			ivViewProfile.setImageResource(R.mipmap.icon_sound_off);
		}
		
		//set image onoff
		if (settingMap.get("likeOnOff").equalsIgnoreCase("true")) {
			// The notification icons follow the same rule as the sound icons, but use the
			// notif_on/notif_off images.
			ivLikeOnOff.setImageResource(R.mipmap.icon_notif_on);
		}else{
			ivLikeOnOff.setImageResource(R.mipmap.icon_notif_off);
		}
		
		if (settingMap.get("commentOnOff").equalsIgnoreCase("true")) {
			ivCommentOnOff.setImageResource(R.mipmap.icon_notif_on);
		}else{
			ivCommentOnOff.setImageResource(R.mipmap.icon_notif_off);
		}
		
		if (settingMap.get("followOnOff").equalsIgnoreCase("true")) {
			ivFollowOnOff.setImageResource(R.mipmap.icon_notif_on);
		}else{
			ivFollowOnOff.setImageResource(R.mipmap.icon_notif_off);
		}
		
		if (settingMap.get("announcementOnOff").equalsIgnoreCase("true")) {
			ivAnnouncementOnOff.setImageResource(R.mipmap.icon_notif_on);
		}else{
			ivAnnouncementOnOff.setImageResource(R.mipmap.icon_notif_off);
		}
		
		if (settingMap.get("viewProfileOnOff").equalsIgnoreCase("true")) {
			ivViewProfileOnOff.setImageResource(R.mipmap.icon_notif_on);
		}else{
			ivViewProfileOnOff.setImageResource(R.mipmap.icon_notif_off);
		}
		
		// Registered last, after every view field is assigned, so a callback arriving later can
		// update ivFbConnect and ivTwConnect.
		LoginManager.getInstance().setOnUpdateListener(this);
		
	}
	
	/**
	 * Session callback for the Facebook link started in onClick. A reported exception shows an
	 * alert, but execution continues and the "me" request is still issued with the same session.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null)
			Tools.showCrouton(this, getResources().getString(
					R.string.connect_fb_failed), Style.ALERT);
		
		// Runs asynchronously; onCompleted fires later with the Graph user, or with a null user if
		// nothing came back.
		Request request = Request.newMeRequest(session, 
				new Request.GraphUserCallback() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// With a null user nothing further happens, so no progress dialog is left
						// open.
						if(user!=null){
							String fbId = user.getId();
							String fbName = user.getName();
							// The dialog opened here is closed by onUpdateFacebookComplete or
							// onError once LoginManager finishes storing the id, token and name.
							Tools.showCancelableProgressDialog(getString(R.string.pleasewait), SettingScreen.this);
							LoginManager.getInstance().updateFbData(SettingScreen.this, fbId, 
									session.getAccessToken(), fbName);
							
							try {
								Session s = Session.getActiveSession();
								if (s != null && s.isOpened()) {
									MLog.i(TAG, "Session active & open");
									((TextView)ivFbConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
								}
							} catch (Exception e) {
							}
						}
						
					}
				});
		request.executeAsync();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Hands the login activity's result to the Facebook session so its state can advance
			// and call() can run. With no active session the null dereference is caught and only
			// the super call runs.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only ever sets the text to "connected"; it never resets it when Twitter data is absent.
	 */
	public void updateTwitterStatus(){
		if (LoginManager.getInstance().getOwner().getTwData()!=null) {
			try {
				((TextView)ivTwConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every toggle branch follows the same steps. Take "like" at "true": it is stored as
		// "false", the icon switches to icon_sound_off, then the full map is saved and
		// registerPush runs. The save always comes before registerPush.
		if (v==ivLike) {
			if (settingMap.get("like").equalsIgnoreCase("true")) {
				settingMap.put("like", "false");
				ivLike.setImageResource(R.mipmap.icon_sound_off);
			}else{
				settingMap.put("like", "true");
				ivLike.setImageResource(R.mipmap.icon_sound_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivComment) {
			if (settingMap.get("comment").equalsIgnoreCase("true")) {
				settingMap.put("comment", "false");
				ivComment.setImageResource(R.mipmap.icon_sound_off);
			}else{
				settingMap.put("comment", "true");
				ivComment.setImageResource(R.mipmap.icon_sound_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivFollow) {
			if (settingMap.get("follow").equalsIgnoreCase("true")) {
				settingMap.put("follow", "false");
				ivFollow.setImageResource(R.mipmap.icon_sound_off);
			}else{
				settingMap.put("follow", "true");
				ivFollow.setImageResource(R.mipmap.icon_sound_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivAnnouncement) {
			if (settingMap.get("announcement").equalsIgnoreCase("true")) {
				settingMap.put("announcement", "false");
				ivAnnouncement.setImageResource(R.mipmap.icon_sound_off);
			}else{
				settingMap.put("announcement", "true");
				ivAnnouncement.setImageResource(R.mipmap.icon_sound_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivViewProfile) {
			if (settingMap.get("viewProfile").equalsIgnoreCase("true")) {
				settingMap.put("viewProfile", "false");
				ivViewProfile.setImageResource(R.mipmap.icon_sound_off);
			}else{
				settingMap.put("viewProfile", "true");
				ivViewProfile.setImageResource(R.mipmap.icon_sound_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivLikeOnOff) {
			if (settingMap.get("likeOnOff").equalsIgnoreCase("true")) {
				settingMap.put("likeOnOff", "false");
				ivLikeOnOff.setImageResource(R.mipmap.icon_notif_off);
			}else{
				settingMap.put("likeOnOff", "true");
				ivLikeOnOff.setImageResource(R.mipmap.icon_notif_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivCommentOnOff) {
			if (settingMap.get("commentOnOff").equalsIgnoreCase("true")) {
				settingMap.put("commentOnOff", "false");
				ivCommentOnOff.setImageResource(R.mipmap.icon_notif_off);
			}else{
				settingMap.put("commentOnOff", "true");
				ivCommentOnOff.setImageResource(R.mipmap.icon_notif_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivFollowOnOff) {
			if (settingMap.get("followOnOff").equalsIgnoreCase("true")) {
				settingMap.put("followOnOff", "false");
				ivFollowOnOff.setImageResource(R.mipmap.icon_notif_off);
			}else{
				settingMap.put("followOnOff", "true");
				ivFollowOnOff.setImageResource(R.mipmap.icon_notif_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivAnnouncementOnOff) {
			if (settingMap.get("announcementOnOff").equalsIgnoreCase("true")) {
				settingMap.put("announcementOnOff", "false");
				ivAnnouncementOnOff.setImageResource(R.mipmap.icon_notif_off);
			}else{
				settingMap.put("announcementOnOff", "true");
				ivAnnouncementOnOff.setImageResource(R.mipmap.icon_notif_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivViewProfileOnOff) {
			if (settingMap.get("viewProfileOnOff").equalsIgnoreCase("true")) {
				settingMap.put("viewProfileOnOff", "false");
				ivViewProfileOnOff.setImageResource(R.mipmap.icon_notif_off);
			}else{
				settingMap.put("viewProfileOnOff", "true");
				ivViewProfileOnOff.setImageResource(R.mipmap.icon_notif_on);
			}
			SettingManager.saveData(settingMap);
			PushManager.getInstance().registerPush();
		}else if (v==ivFbConnect) {
			// Passing true allows the login UI to appear. State changes come back through call()
			// and, via onActivityResult, through the session.
			Session.openActiveSession(this, true, this);
		}else if (v==ivTwConnect) {
			// The result arrives through onUpdateTwitterComplete or onError.
			LoginManager.getInstance().updateWithTwitter(this);
		}else if (v == ivLogout) {
			// Logging out needs confirmation; nothing changes until the positive button is
			// pressed.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getResources().getString(R.string.confirmation));
			dialog.setMessage(getResources().getString(R.string.logout_message_confirmation));
			dialog.setIcon(R.mipmap.ic_launcher);

			// The positive label is a literal "Ok", while the other strings come from resources.
			dialog.setPositiveButton("Ok",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	Tools.showCancelableProgressDialog(getString(R.string.logging_out), SettingScreen.this);
			    			// The progress dialog opened just above is closed in onLogoutComplete
			    			// or onError.
			    			SettingManager.logout(SettingScreen.this);
			            }
			        });

			dialog.setNegativeButton(getResources().getString(R.string.cancel),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                // Cancelling only closes the dialog; no logout request is made.
			                dialog.cancel();
			            }
			        });
			
			dialog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes any progress dialog still showing from a pending request before finishing. The 0,
		// 0 transition removes the exit animation.
		Tools.dismissProgressDialog();
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onError(String message) {
		// Failure path for the asynchronous requests started from this screen: closes their
		// progress dialog and shows the message as an alert crouton.
		Tools.dismissProgressDialog();
		Tools.showCrouton(this, message, Style.ALERT);
	}

	@Override
	public void onUpdateFacebookComplete() {
		Tools.dismissProgressDialog();
		Tools.showCrouton(this, getResources().getString(R.string.facebook_connected), Style.INFO);
		// Marks the row as connected directly, without re-checking the session as call() does.
		try {
			((TextView)ivFbConnect.getChildAt(0)).setText(getResources().getString(R.string.connected));
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onUpdateTwitterComplete() {
		Tools.dismissProgressDialog();
		Tools.showCrouton(this, getResources().getString(R.string.twitter_connected), Style.INFO);
		// Reads the owner's Twitter data again, so the label changes only if LoginManager has
		// already stored it.
		updateTwitterStatus();
	}
	
	@Override
	public void onLogoutComplete(String status) {
		// The status argument is ignored; every completion leads to the same navigation.
		Tools.dismissProgressDialog();
		Intent intent = new Intent(this, StoryFragment.class);
		// CLEAR_TOP finishes any activities above an existing StoryFragment instance, so that
		// screen comes to the front instead of a new one being stacked on this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
