/*
 * Shows one user's profile as a full-screen portrait activity: avatar, cover, counts, a
 * collapsible block of detail fields, and a grid that lists either that user's photos or their
 * followers/following. onCreate reads the user from the launching intent, draws what it already
 * has, and asks ProfileManager for fresh data; responseProfileDataListener redraws and decides
 * between the follow button and the edit controls. The grid adapter is replaced on each tab
 * change, and tabsMode tells the scroll pager and item clicks which adapter is live. Avatar and
 * cover changes go through a photo picker, then a POST whose listener applies the id saved in
 * _newAvatarId or _newCoverId.
 */
package com.lanlano.picstory.module.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Request.Priority;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.NetworkImageView.NetworkImageViewListener;
import com.google.gson.Gson;
import com.lanlano.ad.AdListener;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.AdView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.ExpandableHeightGridView;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.common.view.RoundedImageViewLocal;
import com.lanlano.picstory.common.view.ScrollViewExt;
import com.lanlano.picstory.common.view.ScrollViewListener;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.notification.NotificationData;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.user.FollowUnFollowData;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UserProfileData;
import com.lanlano.picstory.module.user.UsersData;

import java.util.Calendar;

import ly.count.android.api.Countly;

import org.json.JSONObject;

public class ProfileScreen extends BetterPanelFragment implements OnClickListener, AdListener {
	private static final String className = ProfileScreen.class.getSimpleName();
	private RoundedImageView ivAvatarUser;

	/**
	 * Set to the latest created instance in onCreate and passed to the adapters and ProfileManager
	 * as the screen they report to; a second profile opened from this one replaces it.
	 */
	public static ProfileScreen mProfileScreen;
	private ExpandableHeightGridView mAppsGrid;
	private AsyncTaskEventListener mAsyncListener;
	private ProfileArrayAdapter mStoryAdapter;
	private FollowProfileArrayAdapter mFollowProfileAdapter;
	private NetworkImageView ivCoverUser;

	/**
	 * The three count icons double as tab buttons in onClick; iv_photos_count's width also
	 * positions the avatar.
	 */
	private ImageView iv_photos_count, iv_followers_count, iv_following_count, iv_follow_following, ivMore, ivUp;
	private RoundedImageViewLocal ivprofile;
	private AllTextView txtUsername, txt_photos_count, txt_followers_count, txt_following_count, txt_profile_detail;
	private ImageView ivcreateCover, ivEditProfile;
	private AsyncTaskEventListener mAsyncFollowListener;

	private AdView mAdView;
	/**
	 * Both request codes are matched in onActivityResult; the photo browser code serves avatar and
	 * cover alike, with mPhotoMode telling them apart.
	 */
	private static final int REQUEST_CODE_OWN_PHOTOS_BROWSER = 1;
	private static final int REQUEST_CODE_EDIT_PROFILE = 2;
	public enum PhotoMode {
		PROFILE_PICTURE, COVER
	}
	/**
	 * Set just before the photo browser is launched and read again both in onActivityResult and in
	 * mUpdateListener, so it must still hold the same mode when the server replies.
	 */
	private PhotoMode mPhotoMode = PhotoMode.PROFILE_PICTURE;
	/**
	 * Counts how many times the scroll view has hit bottom; paging only starts from the third hit.
	 */
	private int load = 0;

	// Progress indicator
	private AnimationDrawable mProgressAnimation;
	private ImageView mProgressbar;

	private ScrollViewExt scroll;
	public enum TabsMode {
		PHOTOS, FOLLOWERSING
	}

	/**
	 * Chooses which adapter receives paging calls and item clicks; onClick changes it when a count
	 * icon is tapped.
	 */
	private TabsMode tabsMode = TabsMode.PHOTOS;

	private User mUser;

	private boolean isFollow = false;
	private boolean isOwner = false;
	/**
	 * False means the next ivMore tap shows every field; true means it cuts back to three.
	 */
	private boolean expanded = false;
	/**
	 * Full detail string with every field, kept so ivMore can rebuild the short or long form
	 * without recomposing it.
	 */
	private String profileDetails;

	/**
	 * Last vertical scroll offset, written by the scroll listener and polled by the scroll-up
	 * thread as its stop condition.
	 */
	private int top = 0;
	private Context context;
	/**
	 * Stays true until the first failed cover load, so the fallback image is requested at most
	 * once and a failing fallback cannot loop.
	 */
	private boolean default_cover = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		// A launch from a notification carries NotificationData under "x", from which a User is
		// built with fixed values in the remaining constructor slots; any other launch must carry
		// a User under "y".
		if (getIntent().hasExtra("x")) {
			NotificationData notificationData = (NotificationData) getIntent().getSerializableExtra("x");
			mUser = new User(notificationData.getUserID(), notificationData.getNickname(), notificationData.getAvatarID(),
					notificationData.getOldAvatarID(), notificationData.getCoverID(), 1, 0, 0, "");
		} else {
			mUser = (User) getIntent().getSerializableExtra("y");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.profile_screen);
		mProfileScreen = this;

		context = this;

		// Progress indicator
		mProgressbar = (ImageView) findViewById(R.id.progressbar);
		// The progress image's background must be an AnimationDrawable in the layout, or this cast
		// fails.
		mProgressAnimation = (AnimationDrawable) mProgressbar.getBackground();
		mProgressAnimation.start();

		scroll = (ScrollViewExt) findViewById(R.id.scrollViewProfile);
		scroll.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {

				// Remembered so the up arrow shows only away from the top, and so
				// runScrollUpThread knows when to stop.
				top = y;

				if (top != 0) {

					if (!ivUp.isShown())
						ivUp.setVisibility(View.VISIBLE);

				} else {
					if (ivUp.isShown())
						ivUp.setVisibility(View.GONE);
				}

				// Load the next page once the bottom of the scroll view is reached
				View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
				// Zero means the last child's bottom is exactly at the visible bottom; for example
				// a child bottom of 2400, height 800 and scrollY 1600 gives 0 and counts as a hit.
				int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
				if (diff == 0) {
					// With load starting at 0, the first two bottom hits only raise the counter to
					// 1 and 2; the third and later hits page the adapter for the current tab.
					if (load > 1) {
						if (tabsMode == TabsMode.PHOTOS) {
							mStoryAdapter.loadData();
						} else if (tabsMode == TabsMode.FOLLOWERSING) {
							mFollowProfileAdapter.loadData();
						}
					}
					load++;
				}
			}
		});

		iv_photos_count = (ImageView) findViewById(R.id.iv_photos_count);
		iv_followers_count = (ImageView) findViewById(R.id.iv_followers_count);
		iv_following_count = (ImageView) findViewById(R.id.iv_following_count);
		ivAvatarUser = (RoundedImageView) findViewById(R.id.ivAvatarUser);
		ivAvatarUser.setDefaultImageResId(R.mipmap.icon_profile_profile);

		ivAvatarUser.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivAvatarUser.getLayoutParams();
				int avatarWidth = getResources().getDimensionPixelSize(R.dimen.iv_profile_avatar);
				// Set only on a change: setting the params lays out again, which calls this again
				if (lp.leftMargin != iv_photos_count.getWidth() - (avatarWidth / 2)) {
				lp.setMargins(iv_photos_count.getWidth() - (avatarWidth / 2), lp.topMargin, lp.rightMargin, lp.bottomMargin);
				ivAvatarUser.setLayoutParams(lp);
				}
			}
		});

		ivCoverUser = (NetworkImageView) findViewById(R.id.ivCoverUser);
		ivCoverUser.setNetworkImageViewListener(new NetworkImageViewListener() {
			@Override
			public void updateState(boolean ok) {
				
				MLog.i(className,"ok="+ok);
				// Called with false when a cover load fails; the first failure switches to the
				// fallback image through the extended image loader and clears the flag.
				if (!ok && default_cover){
					MLog.i(className,"download default_cover");
					default_cover = false;
					ivCoverUser.setImageUrl("http://media.photoapp.example/assets/drawable/xxhdpi/default_cover.jpg", VolleyImageCacheManager.getInstance().getImageLoaderEx(),Request.Priority.HIGH);
				}
			}
		});
		ivprofile = (RoundedImageViewLocal) findViewById(R.id.ivprofile);
		ivcreateCover = (ImageView) findViewById(R.id.ivChangeCoverUser);
		ivEditProfile = (ImageView) findViewById(R.id.ivEditProfile);
		txtUsername = (AllTextView) findViewById(R.id.txtUsername);
		txt_photos_count = (AllTextView) findViewById(R.id.txt_photos_count);
		txt_followers_count = (AllTextView) findViewById(R.id.txt_followers_count);
		txt_following_count = (AllTextView) findViewById(R.id.txt_following_count);
		iv_follow_following = (ImageView) findViewById(R.id.iv_follow_following);
		iv_follow_following.setVisibility(View.GONE);
		/**
		 * Check the profile is current user or other user
		 * */

		if (LoginManager.getInstance().getOwner() == null) {
			isOwner = false;
		} else {
			try {
				// When the viewer is the profile owner, the locally saved profile replaces the
				// intent's user where one exists; any exception along the way treats the viewer as
				// a stranger.
				if (isUserID(LoginManager.getInstance().getOwner().getUserId(), mUser.getID())) {
					User u = ProfileManager.loadProfileData();
					if (u != null)
						mUser = u;
					isOwner = true;
				} else
					isOwner = false;
			} catch (Exception e) {
				isOwner = false;
			}
		}

		txt_profile_detail = (AllTextView) findViewById(R.id.tvdetail);
		ivUp = (ImageView) findViewById(R.id.ivUp);
		ivUp.setOnClickListener(this);
		ivMore = (ImageView) findViewById(R.id.ivexpand);
		ivMore.setOnClickListener(this);

		// Show the profile data
		showDataProfile(mUser);
		ProfileManager.getUserProfile(mUser.getID(), ProfileScreen.this, responseProfileDataListener());

		// Anonymous viewers and other users' profiles both record a browse event and get the back
		// icon; only the owner gets cover and edit buttons and the profile icon, which onClick
		// turns into an avatar picker.
		if (LoginManager.getInstance().getOwner() == null) {

			Countly.sharedInstance().recordEvent("Browse Profile", 1);
			ivcreateCover.setVisibility(View.GONE);
			ivEditProfile.setVisibility(View.GONE);
			ivprofile.setImageResource(R.mipmap.icon_back);
		} else {
			if (isUserID(LoginManager.getInstance().getOwner().getUserId(), mUser.getID())) {
				ivcreateCover.setVisibility(View.VISIBLE);
				ivEditProfile.setVisibility(View.VISIBLE);
				iv_follow_following.setVisibility(View.GONE);
				ivprofile.setImageResource(R.mipmap.icon_profile_profile);
				txtUsername.setText(mUser.getNickName());
			} else {
				Countly.sharedInstance().recordEvent("Browse Profile", 1);
				ivcreateCover.setVisibility(View.GONE);
				ivEditProfile.setVisibility(View.GONE);
				ivprofile.setImageResource(R.mipmap.icon_back);
			}
		}

		ivAvatarUser.setOval(true);
		ivAvatarUser.setBorderWidth(3);
		ivAvatarUser.setBorderColor(getResources().getColor(R.color.border_yellow));
		ivAvatarUser.setOnClickListener(this);
		ivprofile.setOnClickListener(this);

		mAsyncListener = createListener();
		mAppsGrid = (ExpandableHeightGridView) findViewById(R.id.myId);
		mAppsGrid.setExpanded(true);
		Point point = Tools.getGridSize(context);
		// Grid item width comes from Tools.getGridSize; the adapter reports start, error and
		// completion through mAsyncListener, which drives the progress indicator.
		mStoryAdapter = new ProfileArrayAdapter(this, mAsyncListener, mProfileScreen, mUser.getID(), point.x);
		mStoryAdapter.retrieveData(0, false);
		mAppsGrid.setAdapter(mStoryAdapter);
		mAppsGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			}
		});

		mAppsGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The grid holds either photos or users, so the tab mode decides how a tapped
				// position is read.
				if (tabsMode == TabsMode.PHOTOS) {
					Photo photo = mStoryAdapter.getStory(position);
					launchPhotoDetail(photo);
				} else if (tabsMode == TabsMode.FOLLOWERSING) {
					User muser = mFollowProfileAdapter.getStory(position);
					launchProfileScreen(muser);
				}
			}
		});

		iv_photos_count.setOnClickListener(this);
		iv_followers_count.setOnClickListener(this);
		iv_following_count.setOnClickListener(this);
		iv_follow_following.setOnClickListener(this);
		ivcreateCover.setOnClickListener(this);
		ivEditProfile.setOnClickListener(this);

		mAdView = (AdView) findViewById(R.id.ads);
		mAdView.setAdManager(AdManager.getInstance(Tools.getAppContext()));
		mAdView.setAdListener(this);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Only the photo adapter is resized here; the follow adapter keeps the width it was built
		// with.
		Point point = Tools.getGridSize(context);
		if (mStoryAdapter != null && mAppsGrid != null) {
			mStoryAdapter.setItemSize(point.x);
			mAppsGrid.refreshDrawableState();
		}
		super.onConfigurationChanged(newConfig);
	}

	public void onBackPressed() {

		finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Drives the shared progress indicator for the photo grid; errors are only logged.
	 */
	private AsyncTaskEventListener createListener() {
		return new AsyncTaskEventListener() {
			@Override
			public void onStart() {
				mProgressbar.setVisibility(View.VISIBLE);
				mProgressAnimation.start();
			}

			@Override
			public void onError(String em) {
				mProgressbar.setVisibility(View.GONE);
				mProgressAnimation.stop();

				Log.v(this.getClass().toString(), "Error Photo list->" + em);
			}

			@Override
			public void onComplete() {
				mProgressbar.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}
		};
	};

	/**
	 * Same progress handling as createListener, plus onComplete(boolean) which puts the follow
	 * adapter back on the grid when it reports that its contents changed; failures there are
	 * ignored.
	 */
	private AsyncTaskEventListener createFollowersListener() {
		return new AsyncTaskEventListener() {

			@Override
			public void onStart() {
				mProgressbar.setVisibility(View.VISIBLE);
				mProgressAnimation.start();
			}

			@Override
			public void onError(String em) {
				mProgressbar.setVisibility(View.GONE);
				mProgressAnimation.stop();
				Log.v(this.getClass().toString(), "Errorfollow ->" + em);
			}

			@Override
			public void onComplete() {
				mProgressbar.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}

			@Override
			public void onComplete(boolean needUpdate) {
				onComplete();
				if (needUpdate) {
					try {
						mAppsGrid.setAdapter(mFollowProfileAdapter);
					} catch (Exception ex) {
					}
				}
			}
		};
	}

	/**
	 * Both launch methods ignore null, so a tapped position with no item does nothing.
	 */
	public void launchPhotoDetail(Photo photo) {
		if (photo != null) {
			Intent intent = new Intent(this, PhotoDetailScreen.class);
			intent.putExtra("y", photo);
			startActivity(intent);
		}
	}

	public void launchProfileScreen(User muser) {
		if (muser != null) {
			Intent intent = new Intent(this, ProfileScreen.class);
			intent.putExtra("y", muser);
			startActivity(intent);
		}
	}

	/**
	 * For refresh the profile screen when profile edit screen
	 */
	protected void onResume() {
		super.onResume();
		// A flag set elsewhere asks for a full reload: profile data is requested again and a new
		// photo adapter restarts from offset 0; the flag is reset to 0 so the reload runs once per
		// request.
		if (GlobalParameter.flagRefreshProfileScreen == 1) {
			// Show the profile data
			ProfileManager.getUserProfile(mUser.getID(), mProfileScreen, responseProfileDataListener());
			Point point = Tools.getGridSize(context);
			mStoryAdapter = new ProfileArrayAdapter(this, mAsyncListener, mProfileScreen, mUser.getID(), point.x);
			mStoryAdapter.retrieveData(0, false);

			mAppsGrid.setAdapter(mStoryAdapter);
			GlobalParameter.flagRefreshProfileScreen = 0;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the user and follow state saved by onSaveInstanceState under the keys "user"
		// and "isfollow".
		mUser = (User) savedInstanceState.getSerializable("user");
		isFollow = savedInstanceState.getBoolean("isfollow");
		MLog.i(className, "onRestoreInstanceState->");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		MLog.i(className, "onSaveInstanceState");
		savedInstanceState.putSerializable("user", mUser);
		savedInstanceState.putBoolean("isfollow", isFollow);
		super.onSaveInstanceState(savedInstanceState);
	}

	public Listener<FollowUnFollowData> responsePostFollowListener() {
		return new Listener<FollowUnFollowData>() {
			@Override
			public void onResponse(FollowUnFollowData response) {
				Tools.dismissProgressDialog();

				// Only an "OK" status changes the UI; the local flag is flipped rather than read
				// from the response, while the follower count does come from the response.
				if (response.getStatus() != null) {
					if (response.getStatus().equals("OK")) {

						iv_follow_following.setVisibility(View.VISIBLE);

						if (isFollow) {
							iv_follow_following.setImageResource(R.mipmap.button_follow_profile);
							isFollow = false;
						} else {
							isFollow = true;
							iv_follow_following.setImageResource(R.mipmap.button_followed_profile);

						}

						txt_followers_count.setText(response.getFollowersCount() + "");

						// On a follow tab the list is rebuilt from offset 0 with mode 1, the same
						// value the followers icon uses, so the new follower shows.
						if (tabsMode == TabsMode.FOLLOWERSING) {
							mAsyncFollowListener = createFollowersListener();
							Point point = Tools.getGridSize(ProfileScreen.this);
							mFollowProfileAdapter = new FollowProfileArrayAdapter(ProfileScreen.this, mAsyncFollowListener, mProfileScreen,
									mUser.getID(), point.x, 1);
							mFollowProfileAdapter.retrieveData(0);
							mAppsGrid.setAdapter(mFollowProfileAdapter);

						}
					}
				}

				// The response is serialized back to JSON only to log it.
				Gson gson = new Gson();
				String g = gson.toJson(response, FollowUnFollowData.class);
				Log.v("[PICSTORY]", "get response" + g);
			}
		};
	}

	public Listener<UserProfileData> responseProfileDataListener() {
		return new Listener<UserProfileData>() {
			@Override
			public void onResponse(UserProfileData response) {
				// getStatus is called without a null check here, unlike the follow listener.
				if (response.getStatus().equals("OK")) {

					MLog.i(className, "status ->" + response.getStatus() + "--" + response.getUsers().getID() + "--"
							+ response.getUsers().getCoverID() + "--" + response.getUsers().getNickName() + "--" + response.isFollow());

					mUser = response.getUsers();
					showDataProfile(response.getUsers());

					// Check the owner is another profile
					String userid = null;

					// Stays null when nobody is logged in, and isUserID then returns false, so
					// anonymous viewers get the follow button.
					if ((LoginManager.getInstance().getOwner() != null) && (LoginManager.getInstance().getOwner().getUserId() != null))
						userid = LoginManager.getInstance().getOwner().getUserId();
					if (isUserID(userid, response.getUsers().getID())) {
						// The owner's fresh profile is saved so the next onCreate can start from
						// it.
						ProfileManager.saveProfileData(response.getUsers());
						iv_follow_following.setVisibility(View.GONE);
						ivEditProfile.setVisibility(View.VISIBLE);
					} else {
						ivEditProfile.setVisibility(View.GONE);
						iv_follow_following.setVisibility(View.VISIBLE);
						isFollow = response.isFollow();
						if (isFollow) {
							iv_follow_following.setImageResource(R.mipmap.button_followed_profile);
						} else {
							iv_follow_following.setImageResource(R.mipmap.button_follow_profile);
						}
					}

				} else {
					MLog.i(className, "invalid Error " + response.getStatus());
				}
			}
		};
	}

	private void showDataProfile(User user) {
		if (user != null) {
			String avatarUrl;
			// The new avatar id wins; without one the old avatar's thumbnail URL is used.
			if (user.getAvatarID() != null) {
				avatarUrl = user.getAvatarUserThumbnailUrl();
			} else {
				avatarUrl = user.getOldAvatarUserThumbnailUrl();
			}
			ivAvatarUser.setImageUrl(avatarUrl, VolleyImageCacheManager.getInstance().getImageLoader(), Request.Priority.HIGH);


			// No cover id loads the fallback cover straight away through the extended image
			// loader; otherwise the user's cover goes through the normal loader, and a failure
			// there reaches the fallback through the listener set in onCreate.
			if (user.getCoverID() == null){ 
				ivCoverUser.setImageUrl("http://media.photoapp.example/assets/drawable/xxhdpi/default_cover.jpg", VolleyImageCacheManager.getInstance().getImageLoaderEx(),Request.Priority.HIGH);
			}
			else {
				ivCoverUser.setImageUrl(user.getCoverPageImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader(), Request.Priority.HIGH);
			}
			Tools.setScaleView(2, ivCoverUser, 1);
			// Null or empty nicknames fall back to a generic user label from resources.
			if ((user.getNickName() != null) && !user.getNickName().equals("")) {
				txtUsername.setText(user.getNickName());
			} else {
				txtUsername.setText(getResources().getString(R.string.picstoryuser));
			}

			txt_photos_count.setText(user.getPhotosCount() + "");
			txt_followers_count.setText(user.getFollowerCount() + "");
			txt_following_count.setText(user.getFollowingCount() + "");

			// Set Detail Profile like Email ID, Mobile No, BBMPIN, Gender, Birthday, About me

			String details = "";

			// Details are read from mUser, not from the parameter; every caller sets mUser to the
			// same user first.
			profileDetails = composeProfileField(details, getResources().getString(R.string.email), mUser.getEmail());
			profileDetails = composeProfileField(profileDetails, getResources().getString(R.string.mobile_number), mUser.getMobileNumber());
			profileDetails = composeProfileField(profileDetails, getResources().getString(R.string.bbm_pin), mUser.getBBMPIN());

			// "M" in either case reads as male and any other non-empty value as female; an empty
			// or null gender is left out.
			if ((mUser.getGender() != null) && (mUser.getGender().length() > 0)) {
				profileDetails = composeProfileField(profileDetails, getResources().getString(R.string.gender),
						mUser.getGender().equalsIgnoreCase("M") ? getResources().getString(R.string.male) : getResources().getString(
								R.string.female));
			}
			if (mUser.getBirthday() != null) {
				Calendar calendar = Calendar.getInstance();
				// Birthday is held in seconds and turned into milliseconds; for example 86400
				// gives 2/1/1970 in UTC, though the local time zone can shift the day. MONTH is
				// zero-based, hence the +1 in the D/M/YYYY text.
				calendar.setTimeInMillis(mUser.getBirthday() * 1000L);
				profileDetails = composeProfileField(profileDetails, getResources().getString(R.string.birthday), calendar.get(Calendar.DATE)
						+ "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
			}
			profileDetails = composeProfileField(profileDetails, getResources().getString(R.string.about_me), mUser.getAboutMe());

			// Show at most three fields until the details are expanded
			String[] fields = profileDetails.split("<br />");
			int fieldCount = fields.length;
			// With four fields the loop below joins only the first three as "a<br />b<br />c",
			// with no separator after the last, and the more arrow appears; three or fewer fields
			// are shown whole and the arrow is hidden.
			if (fields.length > 3) {
				fieldCount = 3;
				ivMore.setVisibility(View.VISIBLE);
			} else {
				ivMore.setVisibility(View.GONE);
			}

			for (int i = 0; i < fieldCount; i++) {
				details += fields[i] + (i == fieldCount - 1 ? "" : "<br />");
			}

			Spanned s = Html.fromHtml(details);
			txt_profile_detail.setText(s);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == iv_photos_count) {

			// Tapping the photos tab while already on it does not reload; leaving another tab
			// builds a new photo adapter from offset 0.
			if (tabsMode != TabsMode.PHOTOS) {
				Point point = Tools.getGridSize(context);
				mStoryAdapter = new ProfileArrayAdapter(this, mAsyncListener, mProfileScreen, mUser.getID(), point.x);
				mStoryAdapter.retrieveData(0, false);
				mAppsGrid.setAdapter(mStoryAdapter);
			}
			tabsMode = TabsMode.PHOTOS;
		} else if (v == iv_followers_count) {

			tabsMode = TabsMode.FOLLOWERSING;
			mAsyncFollowListener = createFollowersListener();

			Point point = Tools.getGridSize(context);
			// The last argument selects the list: 1 for the followers icon here, 0 for the
			// following icon below.
			mFollowProfileAdapter = new FollowProfileArrayAdapter(this, mAsyncFollowListener, mProfileScreen, mUser.getID(), point.x, 1);
			mFollowProfileAdapter.retrieveData(0);
			mAppsGrid.setAdapter(mFollowProfileAdapter);
		} else if (v == iv_following_count) {
			tabsMode = TabsMode.FOLLOWERSING;
			mAsyncFollowListener = createFollowersListener();

			Point point = Tools.getGridSize(context);
			mFollowProfileAdapter = new FollowProfileArrayAdapter(this, mAsyncFollowListener, mProfileScreen, mUser.getID(), point.x, 0);
			mFollowProfileAdapter.retrieveData(0);

			mAppsGrid.setAdapter(mFollowProfileAdapter);
		} else if (v == iv_follow_following) {
			// Following needs a login; the dialog opened here is dismissed by
			// responsePostFollowListener, which ProfileManager is expected to call.
			if (LoginManager.getInstance().isLoggedIn()) {
				Tools.showCancelableProgressDialog(getString(R.string.pleasewait), this);
				ProfileManager.postFollowUser(mProfileScreen, mUser.getID());
			} else
				Tools.showLoginScreen(mProfileScreen);
		} else if (v == ivcreateCover) {
			mPhotoMode = PhotoMode.COVER;
			Intent intent = new Intent(this, OwnPhotosFragment.class);
			startActivityForResult(intent, REQUEST_CODE_OWN_PHOTOS_BROWSER);
		} else if (v == ivprofile || v == ivAvatarUser) {

			// Strangers see the back icon on ivprofile, so a tap on it or on the avatar closes the
			// screen; the owner is sent to the photo picker for a new avatar.
			if (!isOwner) {
				onBackPressed();
			} else {
				mPhotoMode = PhotoMode.PROFILE_PICTURE;
				Intent intent = new Intent(this, OwnPhotosFragment.class);
				startActivityForResult(intent, REQUEST_CODE_OWN_PHOTOS_BROWSER);
			}
		} else if (v == ivEditProfile) {
			Intent intent = new Intent(this, EditProfileScreen.class);
			intent.putExtra("y", mUser);
			startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
		} else if (v == ivMore) {

			// Toggles between the full list and the first three fields of profileDetails; for
			// example with five fields the first tap shows all five and the second shows three
			// again.
			String[] fields = profileDetails.split("<br />");
			int fieldCount = fields.length;
			if (expanded) {
				fieldCount = 3;
			}

			String details = "";
			for (int i = 0; i < fieldCount; i++) {
				details += fields[i] + (i == fieldCount - 1 ? "" : "<br />");
			}

			Spanned s = Html.fromHtml(details);
			txt_profile_detail.setText(s);

			expanded = !expanded;
		} else if (v == ivUp) {

			runScrollUpThread();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_OWN_PHOTOS_BROWSER) {
				try {

					// Any exception while reading the picked photo, such as null data, is
					// swallowed and nothing is updated.
					Photo photo = (Photo) data.getSerializableExtra("data");
					if (photo != null) {
						String id = photo.getUniqueId();
						if (mPhotoMode == PhotoMode.PROFILE_PICTURE) {
							updateAvatarId(id);
						} else if (mPhotoMode == PhotoMode.COVER) {

							updateCoverId(id);
						}
					}
				} catch (Exception ex) {
				}
			} else if (requestCode == REQUEST_CODE_EDIT_PROFILE) {
				String newCoverID = data.getStringExtra("coverID");
				String newAvatarID = data.getStringExtra("avatarID");
				boolean fetchNewProfile = data.getBooleanExtra("fetchNewProfile", false);
				// A refetch happens when the edit screen asks for one or returns a non-empty cover
				// or avatar id; both string extras are assumed to be present.
				if (fetchNewProfile || newCoverID.length() > 0 || newAvatarID.length() > 0) {
					ProfileManager.getUserProfile(mUser.getID(), mProfileScreen, responseProfileDataListener());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hold the id sent to the server until mUpdateListener applies it to mUser; a second change
	 * before the reply overwrites the pending value.
	 */
	private String _newAvatarId = null;
	private String _newCoverId = null;
	
	public void updateAvatarId(String id) {

		JSONObject js = new JSONObject();

		try {
			_newAvatarId = id;
			// The request body is a JSON object with the session id and the new avatar id; a
			// failure while building it is swallowed and the request is still sent.
			js.put("sessionID", Tools.getSessionID());
			js.put("avatarID", id);
		} catch (Exception ex) {
		}

		CustomGsonRequest<UsersData> request = new CustomGsonRequest<UsersData>(Method.POST, "https://www.photoapp.example/user/updateProfile",
				UsersData.class, js.toString(), mUpdateListener, mErrorListener);
		// IMMEDIATE puts the update ahead of queued image loads in the shared request queue.
		request.setPriority(Priority.IMMEDIATE);
		RequestManager.getRequestQueue().add(request);
	}

	public void updateCoverId(String id) {

		JSONObject js = new JSONObject();

		try {
			_newCoverId = id;
			js.put("sessionID", Tools.getSessionID());
			// Same request shape as updateAvatarId, with coverID in place of avatarID.
			js.put("coverID", id);
		} catch (Exception ex) {
		}
		CustomGsonRequest<UsersData> request = new CustomGsonRequest<UsersData>(Method.POST, "https://www.photoapp.example/user/updateProfile",
				UsersData.class, js.toString(), mUpdateListener, mErrorListener);
		request.setPriority(Priority.IMMEDIATE);
		RequestManager.getRequestQueue().add(request);
	}

	Listener<UsersData> mUpdateListener = new Listener<UsersData>() {
		@Override
		public void onResponse(UsersData response) {
			try {
				if (mUser.getID() != null) {
					if (mPhotoMode == PhotoMode.PROFILE_PICTURE) {

						mUser.setAvatarID(_newAvatarId);
						// Falls back to the old avatar thumbnail when the pending id is null.
						String s = (mUser.getAvatarID() != null) ? mUser.getAvatarUserThumbnailUrl() : mUser.getOldAvatarUserThumbnailUrl();
						ivAvatarUser.setImageUrl(s, VolleyImageCacheManager.getInstance().getImageLoader(), Request.Priority.HIGH);
					} else if (mPhotoMode == PhotoMode.COVER) {

						mUser.setCoverID(_newCoverId);
						ivCoverUser.setImageUrl(mUser.getCoverPageImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader(),
								Priority.HIGH);
					}
				}
			} catch (Exception ex) {
			}
		}
	};

	ErrorListener mErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Update failures are only printed; the avatar and cover on screen stay as they were.
			error.printStackTrace();
		}
	};

	/**
	 * True only when both ids are non-null and equal; a null on either side always gives false, so
	 * a missing login never counts as the owner.
	 */
	private boolean isUserID(String userid, String otherUserid) {

		boolean result = false;
		if ((userid != null) && (otherUserid != null)) {
			if (userid.equals(otherUserid)) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	public User getProfileUser() {
		return mUser;
	}

	@Override
	public void onAdLoaded() {
		// Ad callbacks only toggle the banner's visibility; loading and custom ads change nothing
		// here.
		mAdView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNoAd() {
		mAdView.setVisibility(View.GONE);
	}

	@Override
	public void onAdLoading() {
	}

	@Override
	public void onAdFailed(String reason) {
		mAdView.setVisibility(View.GONE);
	}

	@Override
	public void onCustomAdLoaded(AdView adView) {
	}

	/**
	 * Appends one coloured "key value" pair to details and skips null or empty values. The
	 * separator goes in only when details is longer than 9 characters, so the first field gets
	 * none; for example "" plus an email gives one pair, and a second call puts "<br />" before
	 * the mobile number.
	 */
	public String composeProfileField(String details, String key, String value) {

		if ((value != null) && (value.length() > 0)) {
			if (details.length() > 9) {
				details += "<br />";
			}
			details += "<font color='#4d4d4d'>" + key + " </font><font color='#00AFA5'>" + value + "</font>";
		}

		return details;
	}

	// Keeps scrolling to the top until the scroll position reaches zero
	private void runScrollUpThread() {
		// A background thread posts smoothScrollTo(0, 0) to the UI thread every 10 ms until the
		// scroll listener has written top back to 0; the loop stops only through that listener.
		new Thread() {
			public void run() {
				while (top != 0) {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scroll.smoothScrollTo(0, 0);
							}
						});
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

}
