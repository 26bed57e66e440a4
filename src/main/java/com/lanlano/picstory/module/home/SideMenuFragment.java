/*
 * Builds a side panel of navigation rows, a search box and an owner header, and routes each tap to
 * the matching screen. onCreateView loads remote icons, registers this fragment as the click
 * listener of every row, wires the search button and the keyboard action through the same keyword
 * checks, then calls updateUI. updateUI fills the header from LoginManager's owner and
 * NotificationManager's count, and asks ProfileManager for the profile, whose listener hands the
 * result to showDataProfile. Before navigating, each branch checks the host activity's type: if it
 * already is the target, it calls toggle(true) on the PanelBaseActivity's sm instead of starting
 * an activity, and story or search screens also reload their content in place.
 */
package com.lanlano.picstory.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.about.AboutScreen;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.notification.NotificationManager;
import com.lanlano.picstory.module.notification.NotificationScreen;
import com.lanlano.picstory.module.profile.ProfileManager;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.search.SearchScreen;
import com.lanlano.picstory.module.setting.SettingScreen;
import com.lanlano.picstory.module.story.StoryArrayAdapter;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UserProfileData;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The host must be a PanelBaseActivity, because the "already there" branches cast getActivity() to
 * it to reach sm.
 */
public class SideMenuFragment extends Fragment implements OnClickListener {

	private ClearEditText edittxt_search;
	private LinearLayout llAbout, llFollowing, llNearby, llNotification,
			llPopular, llProfile, llSetting;
	private TextView tvCount, tvName;

	private String TAG = "SideMenuFragment";
	
	/**
	 * File names appended to one asset base URL; the index order matters: 0 to 5 match the about,
	 * following, nearby, notification, popular and setting icons, and 6 is the default avatar used
	 * in onCreateView and in the logged-out branch of updateUI.
	 */
	private String[] panelIcon = {"icon_panel_about.png",
								  "icon_panel_following.png",
								  "icon_panel_nearby.png",
								  "icon_panel_notification.png",
								  "icon_panel_popular.png",
								  "icon_panel_setting.png",
								  "icon_panel_profile.png"};
	
	/**
	 * ivAvatar starts with the default icon and is replaced by showDataProfile once the profile
	 * response arrives.
	 */
	private NetworkImageView ivAbout,
							 ivFollowing,
							 ivNearby,
							 ivNotification,
							 ivPopular,
							 ivSetting,
							 ivAvatar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.sidemenu, null);
		
		NetworkImageView iv = (NetworkImageView)v.findViewById(R.id.imglogo);
        iv.setResize(true);
        // Static panel assets load through getImageLoaderEx, while the user avatar in
        // showDataProfile uses getImageLoader.
        iv.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/picstory_logo.png", 
        		VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        /* icon panel */
        ivAbout = (NetworkImageView) v.findViewById(R.id.iv_panel_about);
        ivAbout.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[0],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        ivFollowing = (NetworkImageView) v.findViewById(R.id.iv_panel_following);
        ivFollowing.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[1],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        ivNearby = (NetworkImageView) v.findViewById(R.id.iv_panel_nearby);
        ivNearby.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[2],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        ivNotification = (NetworkImageView) v.findViewById(R.id.iv_panel_notification);
        ivNotification.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[3],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        ivPopular = (NetworkImageView) v.findViewById(R.id.iv_panel_popular);
        ivPopular.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[4],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        ivSetting = (NetworkImageView) v.findViewById(R.id.iv_panel_setting);
        ivSetting.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[5],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
		
		// Every row shares this fragment as its listener; onClick tells them apart by comparing
		// the clicked view with these fields.
		llProfile = (LinearLayout)v.findViewById(R.id.llprofile);
		llProfile.setOnClickListener(this);
		llAbout = (LinearLayout)v.findViewById(R.id.llabout);
		llAbout.setOnClickListener(this);
		llFollowing = (LinearLayout)v.findViewById(R.id.llfollowing);
		llFollowing.setOnClickListener(this);
		llNearby = (LinearLayout)v.findViewById(R.id.llnearby);
		llNearby.setOnClickListener(this);
		llNotification = (LinearLayout)v.findViewById(R.id.llnotification);
		llNotification.setOnClickListener(this);
		llPopular = (LinearLayout)v.findViewById(R.id.llpopular);
		llPopular.setOnClickListener(this);
		llSetting = (LinearLayout)v.findViewById(R.id.llsetting);
		llSetting.setOnClickListener(this);
		tvCount = (TextView)v.findViewById(R.id.tvcount);
		tvName = (TextView)v.findViewById(R.id.tvname);
		
		edittxt_search = (ClearEditText)v.findViewById(R.id.edittxt_search);
		ImageView iv_search_btn = (ImageView)v.findViewById(R.id.iv_search_btn);
		
		//Profile Pic
		ivAvatar = (NetworkImageView)v.findViewById(R.id.ivavatar);
		ivAvatar.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[6],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
		
		// The keyword is trimmed before checking, so " a " becomes "a": not empty, but length 1,
		// so the two-character minimum alert is shown and no search starts; "ab" passes.
		iv_search_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String searchKeyword = edittxt_search.getEditText().getText().toString().trim();
				if(searchKeyword.equals("")) {
					edittxt_search.setFocusable(true);
					Tools.showCrouton(getActivity(), getResources().getString(R.string.search_empty), Style.ALERT);
					return;
				}
				
				if(searchKeyword.length() < 2) {
					edittxt_search.setFocusable(true);
					Tools.showCrouton(getActivity(), getResources().getString(R.string.search_2_minimum), Style.ALERT);
					return;
				}
				
				showSearchScreen(searchKeyword,getActivity());
				// The keyboard is hidden only after a search starts; a rejected keyword leaves it
				// open so the user can correct it.
				Tools.hideKeyboard(edittxt_search, getActivity());
			}
			
		});
		
		// Runs the same checks as the button, but only for the Done and Search keyboard actions.
		// It returns true just for a rejected keyword; an accepted search and every other action
		// return false, so the editor's default handling still runs.
		edittxt_search.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					String searchKeyword = edittxt_search.getEditText().getText().toString().trim();
					if(searchKeyword.equals("")) {
						edittxt_search.setFocusable(true);
						Tools.showCrouton(getActivity(), getResources().getString(R.string.search_empty), Style.ALERT);
						return true;
					}
					
					if(searchKeyword.length() < 2) {
						edittxt_search.setFocusable(true);
						Tools.showCrouton(getActivity(), getResources().getString(R.string.search_2_minimum), Style.ALERT);
						return true;
					}
					
					showSearchScreen(searchKeyword,getActivity());
					Tools.hideKeyboard(edittxt_search, getActivity());
				}
				
				return false;
			}
		});
		
		// Must come after every findViewById above, because updateUI writes to tvName, tvCount and
		// ivAvatar.
		updateUI();
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// A fresh User per click; only the logged-in profile branch fills it, and the other
		// branches pass it empty under the "y" extra.
		User muser = new User();
		
		if(v==llProfile){
			
			if(LoginManager.getInstance().isLoggedIn()){
				
				MLog.i("[RISTO]","login USERID->"+LoginManager.getInstance().getOwner().getUserId());
				
				muser.setNickName(LoginManager.getInstance().getOwner().getNickname());
				muser.setID(LoginManager.getInstance().getOwner().getUserId());
				
				
				// Outside ProfileScreen the owner's profile always opens. Inside it, the shown
				// profile's ID is compared with the owner's ID ignoring case, and a different
				// user's profile is replaced with the owner's.
				if (!(getActivity() instanceof ProfileScreen)){
					showProfileScreen(muser,getActivity());
				}else{
					// already showing the owner's own profile: just close the menu
					if(LoginManager.getInstance().getOwner()!=null && (((ProfileScreen)getActivity()).getProfileUser() !=null && (((ProfileScreen)getActivity()).getProfileUser().getID()).equalsIgnoreCase(LoginManager.getInstance().getOwner().getUserId()))){
						((PanelBaseActivity)getActivity()).sm.toggle(true);
						
					}else{
						showProfileScreen(muser,getActivity());
					}
				}
			}else{
				// When logged out, LoginOptionScreen is started with the target screen's canonical
				// class name under "toBeOpened"; if it is already showing, only toggle(true) is
				// called.
				if (!(getActivity() instanceof LoginOptionScreen)) {
					Intent intent = new Intent(getActivity(),LoginOptionScreen.class);
					intent.putExtra("toBeOpened", ProfileScreen.class.getCanonicalName());
					getActivity().startActivity(intent);
				} else{
					((PanelBaseActivity) getActivity()).sm.toggle(true);
				}
			}
		}else if(v==llAbout){
			if (!(getActivity() instanceof AboutScreen)) {
				Intent intent = new Intent(getActivity(),AboutScreen.class);
				getActivity().startActivity(intent);
			} else{
				((PanelBaseActivity) getActivity()).sm.toggle(true);
			}
		}else if(v==llFollowing){  //// following
			if(LoginManager.getInstance().isLoggedIn()){
				
				// When the host already is StoryFragment it is reused: loadCategory switches it to
				// FOLLOWING, and any exception from that cast or call is ignored after the toggle.
				if (!(getActivity() instanceof StoryFragment)) {
					Intent intent = new Intent(getActivity(),StoryFragment.class);
					intent.putExtra("category", StoryArrayAdapter.StoryCategory.FOLLOWING);
					getActivity().startActivity(intent);
				} else{
					((PanelBaseActivity) getActivity()).sm.toggle(true);
					
					try{
						StoryFragment act = (StoryFragment) getActivity();
						act.loadCategory(StoryArrayAdapter.StoryCategory.FOLLOWING);
						
					}catch(Exception e){}
				}
			}else{
				if (!(getActivity() instanceof LoginOptionScreen)) {
					Intent intent = new Intent(getActivity(),LoginOptionScreen.class);
					intent.putExtra("toBeOpened", StoryFragment.class.getCanonicalName());
					intent.putExtra("y", muser);
					intent.putExtra("category", StoryArrayAdapter.StoryCategory.FOLLOWING);
					getActivity().startActivity(intent);
				} else{
					((PanelBaseActivity) getActivity()).sm.toggle(true);
				}
			}
		}else if(v==llNearby){  //// nearby
			// Nearby needs no login, unlike Following, but passes its category the same way.
			if (!(getActivity() instanceof StoryFragment)) {
				Intent intent = new Intent(getActivity(),StoryFragment.class);
				intent.putExtra("category", StoryArrayAdapter.StoryCategory.NEARBY);
				getActivity().startActivity(intent);
			} else{
				((PanelBaseActivity) getActivity()).sm.toggle(true);
				
				try{
					StoryFragment act = (StoryFragment) getActivity();
					act.loadCategory(StoryArrayAdapter.StoryCategory.NEARBY);
					
				}catch(Exception e){}
			}

		}else if(v==llNotification){
			if (!(getActivity() instanceof NotificationScreen)) {
				Intent intent = new Intent(getActivity(),NotificationScreen.class);
				getActivity().startActivity(intent);
			} else{
				((PanelBaseActivity) getActivity()).sm.toggle(true);
			}
		}else if(v==llPopular){
			
			// Popular starts StoryFragment with FLAG_ACTIVITY_CLEAR_TOP and no "category" extra,
			// so an existing instance lower in the task is brought forward and the ones above it
			// are finished; the in-place path loads POPULAR explicitly.
			if (!(getActivity() instanceof StoryFragment)) {
				Intent intent = new Intent(getActivity(),StoryFragment.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
			} else{
				((PanelBaseActivity) getActivity()).sm.toggle(true);
				
				try{
					StoryFragment act = (StoryFragment) getActivity();
					act.loadCategory(StoryArrayAdapter.StoryCategory.POPULAR);
					
				}catch(Exception e){}
			}
		}else if(v==llSetting){
			// Settings require login; logged-out users go through LoginOptionScreen with
			// SettingScreen as the "toBeOpened" target.
			if(LoginManager.getInstance().isLoggedIn()){
				
				if (!(getActivity() instanceof SettingScreen)) {
					Intent intent = new Intent(getActivity(),SettingScreen.class);
					getActivity().startActivity(intent);
				} else{
					((PanelBaseActivity) getActivity()).sm.toggle(true);
				}
			}else{
				if (!(getActivity() instanceof LoginOptionScreen)) {
					Intent intent = new Intent(getActivity(),LoginOptionScreen.class);
					intent.putExtra("toBeOpened", SettingScreen.class.getCanonicalName());
					intent.putExtra("y", muser);
					getActivity().startActivity(intent);
				} else{
					((PanelBaseActivity) getActivity()).sm.toggle(true);
				}
			}
		}
		
	}
	
	/**
	 * Starts ProfileScreen on the given context with the user under the "y" extra.
	 */
	private void showProfileScreen(User muser, Context context) {

		Intent intent = new Intent(context, ProfileScreen.class);
		intent.putExtra("y", muser);
		context.startActivity(intent);
	}
	
	/**
	 * If the host is already SearchScreen, search(keyword) reruns the query there after the
	 * toggle; otherwise a new SearchScreen gets the keyword under the "keyword" extra.
	 */
	private void showSearchScreen(String keyword, Context context) {

		if (!(getActivity() instanceof SearchScreen)) {
			Intent intent = new Intent(getActivity(),SearchScreen.class);
			intent.putExtra("keyword", keyword);
			getActivity().startActivity(intent);
		} else{
			((PanelBaseActivity) getActivity()).sm.toggle(true);

			try{
				SearchScreen act = (SearchScreen) getActivity();
				act.search(keyword);
				
			}catch(Exception e){}
		}
	}
	
	/**
	 * Public so the host can refresh the header after login or logout. A null owner, a null
	 * nickname or an empty nickname all fall back to R.string.picstoryuser. Any exception inside
	 * stops the update and leaves the remaining views as they were.
	 */
	public void updateUI(){
		try{
			if(LoginManager.getInstance().isLoggedIn()){
					
				if(LoginManager.getInstance().getOwner()!=null){
					if(LoginManager.getInstance().getOwner().getNickname() !=null){
						if(!LoginManager.getInstance().getOwner().getNickname().equals("")){
							tvName.setText(LoginManager.getInstance().getOwner().getNickname());
						}else{
							tvName.setText(getResources().getString(R.string.picstoryuser));
						}
					}else{
						tvName.setText(getResources().getString(R.string.picstoryuser));
					}
				}else{
					tvName.setText(getResources().getString(R.string.picstoryuser));
				}
				
				tvCount.setVisibility(View.VISIBLE);
				
				NotificationManager nm = NotificationManager.getInstance(getActivity());
				// The badge shows the size of the whole notification list held by
				// NotificationManager, e.g. 3 entries show "3".
				tvCount.setText(String.valueOf(nm.getAllNotification().size()));
				// The request is asynchronous; the avatar and final name are set later by
				// responseProfileDataListener through showDataProfile.
				ProfileManager.getUserProfile(LoginManager.getInstance().getOwner().getUserId(), getActivity(), responseProfileDataListener());
				
				
			}else{
				// Resets the avatar to the default icon so a previous owner's picture does not
				// remain after logout.
				ivAvatar.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/"+panelIcon[6],VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
				
				tvName.setText("Login / Sign up");
				tvCount.setVisibility(View.GONE);
			}
		}catch(Exception e){}
		
	}

	private void showDataProfile(User user){
		// The response can arrive after the fragment is detached, when getResources would fail, so
		// nothing is updated unless it is still added.
		if (isAdded()) {
			
			// The name is reset to the default first; with a null user it stays that way and the
			// avatar is left unchanged.
			tvName.setText(getResources().getString(R.string.picstoryuser));
			if ( user != null) {

				// A non-null avatar ID selects getAvatarUserThumbnailUrl; otherwise
				// getOldAvatarUserThumbnailUrl supplies the URL.
				String avatarUrl = "";

				if (user.getAvatarID() != null) { // jika avatar posting bukan NULL gunakan Avatar Posting

					avatarUrl = user.getAvatarUserThumbnailUrl();
				} else {                        // jika avatar posting NULL, gunakan Avatar User

					avatarUrl = user.getOldAvatarUserThumbnailUrl();
				}
				
				ivAvatar.setImageUrl(avatarUrl, VolleyImageCacheManager.getInstance().getImageLoader(), Priority.HIGH);
	            	                  
				if (user.getNickName() != null && !user.getNickName().equals("") ) {
					tvName.setText(user.getNickName());
				} else {
					tvName.setText(getResources().getString(R.string.picstoryuser));
				}
			}
		}
	}
	
    /**
     * Only a status equal to "OK" updates the header; any other status is just logged and the
     * header keeps what updateUI set.
     */
    public Response.Listener<UserProfileData> responseProfileDataListener() {

		return new Response.Listener<UserProfileData>() {
			public void onResponse(UserProfileData response) {

				if (response.getStatus().equals("OK")) {
					// show data profile
					
					MLog.i(TAG, "status ->" + response.getStatus()+"--"+response.getUsers().getID()+"--"+response.getUsers().getCoverID()+"--"+response.getUsers().getNickName()+"--"+response.isFollow());
					
					showDataProfile(response.getUsers());

				} else {

					MLog.i(TAG, "invalid Error " + response.getStatus());
				}
			}
		};
	}
}
