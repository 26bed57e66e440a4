/*
 * Builds the rows of the side menu and turns a tap on a row into navigation. The tapped position,
 * not the item's data, picks the target: 0 StoryFragment, 1 ProfileScreen, 2 NotificationScreen, 3
 * SettingScreen, 4 SearchScreen, 5 AboutScreen. When the host activity already is the target, the
 * sliding panel held in PanelBaseActivity.sm is toggled instead of starting a new activity.
 * Profile and settings first ask LoginManager, and a signed-out user is sent to LoginOptionScreen
 * with the class to open afterwards.
 */
package com.lanlano.picstory.module.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.about.AboutScreen;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.notification.NotificationScreen;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.search.SearchScreen;
import com.lanlano.picstory.module.setting.SettingScreen;
import com.lanlano.picstory.module.user.User;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

	/**
	 * Kept as an Activity so clicks can start screens and be checked against the target screen
	 * types.
	 */
	private Activity context;
	public MenuAdapter(Activity context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		// Rows are recycled; a fresh one is inflated only when none is passed in.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.panel_menu_list_item, null);
		
		NetworkImageView imgIcon = (NetworkImageView) view.findViewById(R.id.imglogo);
        imgIcon.setResize(true);
        // The logo is requested again on every bind, at high priority, through the shared Volley
        // image loader.
        imgIcon.setImageUrl("http://media.example/assets/drawable/xxhdpi/app_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);
		
		ImageView ivIcon = (ImageView) view.findViewById(R.id.ivMenuIcon);
		ivIcon.setImageResource(getItem(pos).iconRes);
		TextView tvTag = (TextView) view.findViewById(R.id.tvMenuCaption);
		tvTag.setText(getItem(pos).tag);
		
		
		// A new listener is set on each bind so a recycled row acts on its current position.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Filled only for a signed-in owner in case 1; in case 3 it is passed to the login
				// screen still empty.
				User muser = new User();		
				
				switch (pos) {

				case 0:
					if (context instanceof StoryFragment) {
						((PanelBaseActivity) context).sm.toggle(true);
					} else {
						/* start a StoryFragment */
						
						Intent i = new Intent(context, StoryFragment.class);		
				        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        context.startActivity(i);
					}

					break;

				case 1:

					boolean valid = LoginManager.getInstance().isLoggedIn();
					
					if (valid) {

						MLog.i("[RISTO]", "login USERID->"
								+ LoginManager.getInstance().getOwner()
										.getUserId());
						muser.setNickName(LoginManager.getInstance().getOwner().getNickname());
						muser.setID(LoginManager.getInstance().getOwner().getUserId());

						if (context instanceof ProfileScreen) {
							// On the owner's own profile the panel is just toggled; any other
							// profile, or none loaded, opens the owner's profile instead.
							if(LoginManager.getInstance().getOwner()!=null && ((ProfileScreen)context).getProfileUser() !=null && ((ProfileScreen)context).getProfileUser().getID().equalsIgnoreCase(LoginManager.getInstance().getOwner().getUserId()) ){
								((PanelBaseActivity) context).sm.toggle(true);
							}else{
								showProfileScreen(muser, context);
							}
							
						} else {
							showProfileScreen(muser, context);
						}

					} else {
						if (context instanceof LoginOptionScreen) {
							((PanelBaseActivity) context).sm.toggle(true);
						} else {
							Intent intent = new Intent(context,
									LoginOptionScreen.class);
							// Extra "toBeOpened" names the class the login screen is meant to open
							// after sign-in, here the profile screen.
							intent.putExtra("toBeOpened", ProfileScreen.class
									.getCanonicalName());
							context.startActivity(intent);
						}
					}

					break;
					
				case 2:
					if (context instanceof NotificationScreen) {
						((PanelBaseActivity) context).sm.toggle(true);
					} else {

						Intent intent = new Intent(context,
								NotificationScreen.class);
						context.startActivity(intent);
					}				
					
					break;
					
				case 3:		

					boolean settingsAllowed = LoginManager.getInstance().isLoggedIn();
					if (settingsAllowed) {
						if (context instanceof SettingScreen) {
							((PanelBaseActivity) context).sm.toggle(true);
						} else {

							Intent intent = new Intent(context,
									SettingScreen.class);
							context.startActivity(intent);
						}
					} else {
						if (context instanceof LoginOptionScreen) {
							((PanelBaseActivity) context).sm.toggle(true);
						} else {

							Intent intent = new Intent(context,
									LoginOptionScreen.class);
							intent.putExtra("toBeOpened", StoryFragment.class
									.getCanonicalName());
							// Unlike case 1, this login path also carries the unfilled User under
							// "y".
							intent.putExtra("y", muser);
							context.startActivity(intent);
						}
					}								
					break;
					
				case 4:
					if (context instanceof SearchScreen) {
						((PanelBaseActivity) context).sm.toggle(true);
					} else {

						Intent intent = new Intent(context,
								SearchScreen.class);
						context.startActivity(intent);
					}								
					break;
					
				case 5:
					if (context instanceof AboutScreen) {
						((PanelBaseActivity) context).sm.toggle(true);
					} else {
						Intent intent = new Intent(context,
								AboutScreen.class);
						context.startActivity(intent);
                    }                
                    break;

				}
			}
		});
		return view;		
	}

	/**
	 * Starts ProfileScreen with the user under "y", the same key the settings login path uses.
	 */
	private void showProfileScreen(User user, Context context){
		Intent intent = new Intent(context, ProfileScreen.class);
		intent.putExtra("y", user);
		context.startActivity(intent);
	}
}
