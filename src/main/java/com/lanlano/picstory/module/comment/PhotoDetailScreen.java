/*
 * Shows one photo with its caption, date, owner and like and comment counts, and lets the user
 * like it, comment with text or a sticker, download it, share it to Facebook or Twitter, flag it,
 * delete their own photo, or moderate the popular list. onCreate reads a Photo from the launch
 * intent, fills the views from it, then asks CommentManager for fresh details, which
 * mPhotoDetailCallback writes back into the same views. A sliding panel shows either the comment
 * list or the like list, chosen by MODE, and the overflow popup toggles through MODEMENU. Each
 * server action passes a DefaultListener that routes the result into responseLike,
 * responseCommentPost, responsePost or errorPost, keyed by small integer flags. Actions that need
 * a logged-in user open the login screen with a request code, and onActivityResult replays the
 * pending action 200 ms after a successful login.
 */
package com.lanlano.picstory.module.comment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.AdView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.EmojiEditText;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.common.view.SlidingUpPanelLayout;
import com.lanlano.picstory.module.common.BetterFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.notification.NotificationData;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.sticker.StickerAddedEvent;
import com.lanlano.picstory.module.sticker.StickerSelection2;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.user.CommentData;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.network.DefaultListener;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class PhotoDetailScreen extends BetterFragment implements LoginManager.OnUpdateListener, Session.StatusCallback, View.OnClickListener {
	
	/**
	 * Built anew for each Twitter share in goShareTw and kept in a field so that
	 * ResponseListener.onComplete can upload through the same adapter that ran the authorization.
	 */
	private SocialAuthAdapter socialAuthAdapter;
	
	/**
	 * Set to the newest instance in onCreate and passed as the host for toasts, croutons and
	 * Tools.showPopupWindow from callbacks.
	 */
	public static PhotoDetailScreen mPhotoDetailScreen;
	private LinearLayout lay_photo_detail_slide_header;
	private View v_control_slide;
	private RoundedImageView ivAvatarUser;
	private ImageView iv_control,ivUp;
	private ImageView iv_comment_count;
	private ImageView iv_like_count;
	private ImageView pb;
	private ListView mListView;
	private FrameLayout lay_like_post;
	private LinearLayout lay_comment_post;
	private ImageView iv_comment_btn;
	private ImageView ivLike;
	private AllTextView txtUsernamePhotoDetail;
	private AllTextView txtLikes_count;
	private AllTextView txtComment_count;
	private AllTextView txt_datetime_photo_detail;
	/**
	 * Selects which list the panel shows. onClick reads it to decide whether switching lists needs
	 * a new adapter, and the load listeners read it when they fire to pick the empty-list text.
	 */
	private Mode MODE = Mode.COMMENT;
	/**
	 * 0 means no refresh is pending, 1 is set after a comment post and 2 after a like post. Case 2
	 * of responseCommentPost and responseLike reloads its list only when the matching value is
	 * set, then resets it to 0.
	 */
	private int MODE_REFRESH_LIST=0;
	public enum Mode {LIKE, COMMENT}
	private EmojiEditText edittxt_comment;
	private Photo mPhotos;
	private NetworkImageView ivPhotoDetailBig;
	private AllTextView txt_caption_photo_detail;
	private CommentArrayAdapter mCommentarrayAdapter;
	private LikeArrayAdapter mLikeArrayAdapter;
	private SlidingUpPanelLayout panel;
	private boolean isSlideOpened = false;
	/**
	 * 0 means the overflow menu is treated as closed and 1 as open. The iv_control listener
	 * toggles it, and dismissPopupWindow, onBackPressed and the end of onClick reset it to 0.
	 */
	private int MODEMENU = 0;
	private StickerSelection2 mStickerSelection;
	private LinearLayout bottom_bar;
	private AnimationDrawable mProgressAnimation;
	private ProgressBar pbLikeCount;
	private ProgressBar pbCommentCount;
	private Context mContext;
	private PopupWindow mPopupWindow;
	private LinearLayout lay_delete_from_popular_btn_pw;
	private LinearLayout lay_add_to_popular_btn_pw;
	private AsyncTaskEventListener el_comment;
	private LinearLayout lay_delete_btn_pw;
	private ProgressBar pbLike;
	private LinearLayout lay_spam_btn_pw;
	private RelativeLayout mActivityRoot;
	/**
	 * Main-thread handler for the delayed post-login replays and the 1 ms delayed panel expansion.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Request codes passed to Tools.showLoginScreen and matched in onActivityResult to choose what
	 * runs once login succeeds.
	 */
	final int REQUEST_CODE_LOGIN = 1;
	final int REQUEST_CODE_LOGIN_THEN_COMMENT = 2;
	final int REQUEST_CODE_LOGIN_THEN_UNPUBLISH = 3;
	final int REQUEST_CODE_LOGIN_THEN_SPAM = 4;
	final int REQUEST_CODE_LOGIN_THEN_DOWNLOAD = 5;
	/**
	 * Pending click for REQUEST_CODE_LOGIN: the listener and view are stored before login and
	 * replayed as listener.onClick(view) afterwards. Every other login path sets both to null so
	 * that no stale click is replayed.
	 */
	View.OnClickListener mOnClickListenerAfterLogin;
	View mViewToBeClickAfterLogin;
	private User mUser;
	private AsyncTaskEventListener el_like;
	private ProgressBar mProgressbar;
	private LinearLayout lay_download_btn_pw;
	private LinearLayout lay_share_fb_btn_pw;
	private LinearLayout lay_share_tw_btn_pw;
	private AdView mAdview;
	/**
	 * Height in dp, turned into the panel's top margin by setMarginTopSlideDown. At density 2.0
	 * the value 50 becomes 100 px.
	 */
	private int mAdsHeight = 50;
	/**
	 * Lets the global layout listener pin the panel only on the first layout pass, when the views
	 * have real sizes.
	 */
	private boolean runFirst=true;
	/**
	 * Pixel top of the first visible list row, written by the scroll listener. It is nonzero while
	 * the list is scrolled away from its start, and runScrollUpThread loops until it returns to 0.
	 */
	private int top = 0;
	/**
	 * Registered in downloadPhoto and unregistered in onDestroy when it is non-null.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Set by the image view's listener once the full photo has loaded. Download and both shares
	 * read the bitmap from the view's drawable, so they are gated on this flag.
	 */
	private boolean isDownloaded = false;
	
	private final String TAG = PhotoDetailScreen.class.getSimpleName();
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window and its views
		// are created.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);

		// A launch from a notification carries NotificationData under "x", and a Photo is built
		// from its ids with the liked flag true when its type is "LIKE" in any letter case. mUser
		// is still null at this point, so the Photo gets a null user. Any other launch reads a
		// ready Photo from "y".
		if(getIntent().hasExtra("x")){
			MLog.i(TAG, "hasExtra x");
			NotificationData data = (NotificationData)getIntent().getSerializableExtra("x"); 
			mPhotos = new Photo(data.getPhotoID(), data.getUniqueID(), mUser, null, "", data.getType().equalsIgnoreCase("LIKE"), -1, -1);
		}else{
			MLog.i(TAG, "getSerializableExtra y");
			mPhotos = (Photo)getIntent().getSerializableExtra("y"); 
		}
		
		// mPhotos is null when neither extra supplies a photo, which is why most later uses check
		// it first.
		if(mPhotos != null) {
			MLog.i(TAG, "mPhotos != null");
			mUser = mPhotos.getUser();
		}
		
		
		// Window features are requested before setContentView, because Android rejects
		// requestFeature once content has been added.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.photo_detail_screen);
		
		mContext = PhotoDetailScreen.this;
		mPhotoDetailScreen = this;
		
		// Registers with the Otto bus so that onStickerAddedEvent receives sticker picks.
		// onDestroy unregisters it.
		BusProvider.getInstance().register(this);
				
		// Initialize all ui
		mActivityRoot = (RelativeLayout) findViewById(R.id.activityRoot);
		lay_photo_detail_slide_header = (LinearLayout) findViewById(R.id.lay_photo_detail_slide_header);
				
		ivAvatarUser = (RoundedImageView) findViewById(R.id.ivAvatarUser);		
		ivAvatarUser.setDefaultImageResId(R.mipmap.icon_profile_profile);
		ivAvatarUser.setOval(true);
		ivAvatarUser.setBorderWidth(2);
		ivAvatarUser.setBorderColor(getResources().getColor(R.color.border_yellow));
		ivAvatarUser.setOnClickListener(this);
				
		iv_control = (ImageView) findViewById(R.id.iv_control);
		
		iv_comment_count = (ImageView) findViewById(R.id.iv_comment_count);
		iv_comment_count.setOnClickListener(this);

		iv_like_count = (ImageView) findViewById(R.id.iv_like_count);
		iv_like_count.setOnClickListener(this);

		ivUp = (ImageView) findViewById(R.id.ivUp);
		// Tapping the arrow hides it and starts scrolling the list back to the first row.
		ivUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivUp.setVisibility(View.GONE);
				runScrollUpThread();
			}
		});

		pbLike = (ProgressBar) findViewById(R.id.pbLike);
		
		mProgressbar = (ProgressBar) findViewById(R.id.progressBar1);
		pbLikeCount = (ProgressBar) findViewById(R.id.pb_like_count);
		pbCommentCount = (ProgressBar) findViewById(R.id.pb_comment_count);
		
		ivPhotoDetailBig = (NetworkImageView) findViewById(R.id.ivPhotoDetailBig);
		// Loads the photo at high priority. The listener records whether the bitmap is present and
		// hides the spinner once it is.
		if (mPhotos != null && mPhotos.getPhotoImageUrl() != null) {
			ivPhotoDetailBig.setImageUrl(mPhotos.getPhotoImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader(), Request.Priority.HIGH);
			ivPhotoDetailBig.setNetworkImageViewListener(new NetworkImageView.NetworkImageViewListener() {
				
				@Override
				public void updateState(boolean isDownloaded) {
					PhotoDetailScreen.this.isDownloaded = isDownloaded;
					if (isDownloaded) {
						mProgressbar.setVisibility(View.GONE);
					}
				}
			});
		}
		Tools.setScaleView(2, ivPhotoDetailBig, 1);
		ivPhotoDetailBig.setDefaultImageResId(R.mipmap.thumbnail);
		ivPhotoDetailBig.setOnClickListener(this);

		NetworkImageView ivPhotoDetailBigHolder = (NetworkImageView) findViewById(R.id.ivPhotoDetailBigHolder);
		ivPhotoDetailBigHolder.setDefaultImageResId(R.mipmap.thumbnail);
		Tools.setScaleView(2, ivPhotoDetailBigHolder, 1);
		
		txt_caption_photo_detail = (AllTextView) findViewById(R.id.txt_caption_photo_detail);
		if (mPhotos != null && mPhotos.getCaption() != null) {
			txt_caption_photo_detail.setText(Tools.processEmojiToSpannableString(mContext, mPhotos.getCaption(), (int)txt_caption_photo_detail.getTextSize()));
		}

		txt_datetime_photo_detail = (AllTextView) findViewById(R.id.txt_datetime_photo_detail);
		if (mPhotos != null && mPhotos.getCreatedAt() != null) {
			txt_datetime_photo_detail.setText(Tools.getDate(mPhotos.getCreatedAt()));
		}
		
		panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_photo_detail_layout);
		panel.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
				
		ivLike = (ImageView) findViewById(R.id.ivLike);
		if (mPhotos != null && mPhotos.isLiked()) {
			pbLike.setVisibility(View.GONE);
			ivLike.setVisibility(View.VISIBLE);
			ivLike.setImageResource(R.drawable.unlike_icon_selector);
		}		
		
		bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
		// The sticker picker is created in code, hidden, and inserted as the bottom bar's first
		// child. The comment box gets a reference to it, and posts send its stickerID.
		mStickerSelection = new StickerSelection2(PhotoDetailScreen.this);
		mStickerSelection.setVisibility(View.GONE);
		bottom_bar.addView(mStickerSelection,0);
				
		lay_comment_post = (LinearLayout) findViewById(R.id.lay_comment_post);
		
		lay_like_post = (FrameLayout) findViewById(R.id.lay_like_post);
		iv_comment_btn = (ImageView) findViewById(R.id.iv_comment_btn);
		
		txtLikes_count = (AllTextView) findViewById(R.id.txt_like_count);
		
		txtComment_count = (AllTextView) findViewById(R.id.txt_comment_count);
		
		edittxt_comment = (EmojiEditText) findViewById(R.id.edittxt_comment);
		edittxt_comment.setStickerSelection(mStickerSelection);
		
		AllTextView emptyText = (AllTextView)findViewById(R.id.emptylist);
		mListView = (ListView) findViewById(R.id.listView);		
		// The empty view stays blank until a load listener fires, so no "be the first" text
		// flashes while a list loads.
		mListView.setEmptyView(emptyText);	
		((TextView)mListView.getEmptyView()).setText(R.string.blank);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			// Records the first row's top and shows ivUp only while it is nonzero. If the first
			// row is scrolled 40 px up, top is -40 and the arrow shows. With no children, top
			// keeps its last value.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mListView.getChildCount() > 0) {
	                View firstView = mListView.getChildAt(0);
	                top = firstView.getTop();
	            }
				
				if(top != 0) {
                	if(!ivUp.isShown()) {
                		ivUp.setVisibility(View.VISIBLE);
                	}
                } else {
                	if(ivUp.isShown()) {
                		ivUp.setVisibility(View.GONE);
                	}
                }
			}
		});
																		
		txtUsernamePhotoDetail = (AllTextView) findViewById(R.id.txtUsernamePhotoDetail);
		if (mPhotos != null && mPhotos.getUser() != null) {
			// An empty nickname falls back to the generic user label.
			if(!mPhotos.getUser().getNickName().equals("")){
				txtUsernamePhotoDetail.setText(mPhotos.getUser().getNickName());
			} else {
				txtUsernamePhotoDetail.setText(getResources().getString(R.string.picstoryuser));
			}
		}
		
		
		// Counts are shown at once only when the like count is above -1. Otherwise both spinners
		// stay until mPhotoDetailCallback sets the server counts.
		if (mPhotos != null && mPhotos.getLikesCount() > -1) {
			pbLikeCount.setVisibility(View.GONE);
			txtLikes_count.setVisibility(View.VISIBLE);
			txtLikes_count.setText(mPhotos.getLikesCount()+"");
			
			pbCommentCount.setVisibility(View.GONE);
			txtComment_count.setVisibility(View.VISIBLE);
			txtComment_count.setText(mPhotos.getCommentsCount()+"");
		}
		
		v_control_slide = findViewById(R.id.v_control_slide);

		pb = (ImageView) findViewById(R.id.progressbar);
		mProgressAnimation = (AnimationDrawable) pb.getBackground();
		// Only v_control_slide starts a drag, so touches on the list inside the panel scroll the
		// list rather than move the panel.
		panel.setDragView(v_control_slide);
		panel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
			}

			@Override
			public void onPanelExpanded(View panel) {
				
			}

			// After the panel collapses it is pinned again so that only its header shows, and the
			// reopen flag is cleared.
			@Override
			public void onPanelCollapsed(View panel) {
				setMarginTopSlide();
				if (isSlideOpened) {
					isSlideOpened = false;
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
				
			}

		});
		
		// The keyboard's Done action posts when the trimmed text or the sticker id is non-empty. A
		// logged-out user goes to login with REQUEST_CODE_LOGIN_THEN_COMMENT, and onActivityResult
		// then posts the text still in the box. Returning false leaves the action unconsumed, so
		// the default IME handling still runs.
		edittxt_comment.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					String comment = edittxt_comment.getEditText().getText().toString().trim();
					if ((comment != null && comment.trim().length() > 0) || 
							(mStickerSelection.stickerID != null && mStickerSelection.stickerID.length() > 0)) {
						if(Tools.checkLoginUser(mContext)){	
							Tools.showCancelableProgressDialog(getResources().getString(R.string.post_comment), mContext);
							try {
								// MODE_REFRESH_LIST becomes 1 only when postCommentStories returns
								// without throwing.
								CommentManager.postCommentStories(mPostCommentCallback, mPhotos.getID(), edittxt_comment.getEditText().getText()+ "", mStickerSelection.stickerID);
								MODE_REFRESH_LIST = 1;
							} catch (Exception e) {
							}
						}else{
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
							Tools.showLoginScreen(PhotoDetailScreen.this,REQUEST_CODE_LOGIN_THEN_COMMENT);
						}
						hideKeyboard(edittxt_comment);
					} else {
						// An empty input clears any stray whitespace before the toast.
						edittxt_comment.setText("");
						Toast.makeText(mContext, getResources().getString(R.string.cant_send_empty_comment), Toast.LENGTH_SHORT).show();
					}
				}
			return false;
			}
		});

		edittxt_comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the keyboard when the comment box loses focus.
				if(!hasFocus)
					hideKeyboard(edittxt_comment);
			}
		});
		
		lay_like_post.setOnClickListener(this);
		iv_comment_btn.setOnClickListener(this);
		
		// Each tap rebuilds and shows a fresh popup through initiatePopupWin. MODEMENU then
		// decides the outcome: at 0 the popup stays and MODEMENU becomes 1, and at 1 the new popup
		// is dismissed at once and MODEMENU returns to 0. Taps alternate between opening and
		// closing. If the panel is expanded it is collapsed, and otherwise it is pinned again.
		iv_control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initiatePopupWin();
				if (panel.isExpanded()) {
					panel.collapsePane();
					isSlideOpened = true;
					if (MODEMENU == 0) {
						MODEMENU = 1;
					} else if (MODEMENU == 1) {
						dismissPopupWindow();
						MODEMENU = 0;
					}
				} else {
					setMarginTopSlide();
					
					isSlideOpened = false;
					if (MODEMENU == 0) {
						MODEMENU = 1;
					} else if (MODEMENU == 1) {
						dismissPopupWindow();
						MODEMENU = 0;
					}
				}
			}
		});
		
		// Positions the panel after the first real layout, because at the setMarginTopSlide call
		// in onCreate the views still report zero sizes. Later layout passes return at once.
		ViewTreeObserver vto = mActivityRoot.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              
			@Override
			public void onGlobalLayout() {
				if (runFirst) {
					setMarginTopSlide();
					runFirst = false;
				}
			} 
		});
		
		// Fetches current likes, counts, liked state and owner. mPhotoDetailCallback applies them.
		if (mPhotos != null) {
			CommentManager.getPhotoDetail(mPhotos.getID(), mPhotoDetailCallback);
		}
		setMarginTopSlide();
		
		mAdview = (AdView) findViewById(R.id.ads);
		// The ad view takes the AdManager singleton built from the application context.
		mAdview.setAdManager(AdManager.getInstance(Tools.getAppContext()));
	}

	/**
	 * Inflates a new overflow popup, replacing any earlier one, 200 dp wide, and wires every item
	 * to its listener. Download and both shares are made visible only for a logged-in user. Delete
	 * is made visible only when the owner's user id equals mUser's id, ignoring case, so it stays
	 * hidden while mUser is null. Items not made visible here keep the visibility set in
	 * popup_screen. Any exception is printed and no popup is shown.
	 */
	private void initiatePopupWin() {

			try {
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 

				View layout = inflater.inflate(R.layout.popup_screen, (ViewGroup) findViewById(R.id.lay_popup_screen)); 
				
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				
				mPopupWindow = new PopupWindow(layout);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setWidth(Tools.dpToPx(PhotoDetailScreen.this, 200));

				Rect location = locateView(mActivityRoot);
				
				lay_delete_from_popular_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_delete_from_popular_btn);
				lay_add_to_popular_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_add_to_popular_btn);
				lay_delete_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_delete_btn);
				lay_spam_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_spam_btn);
				lay_delete_from_popular_btn_pw.setOnClickListener(deleteFromPopular);
				lay_add_to_popular_btn_pw.setOnClickListener(addToPopular);
				lay_delete_btn_pw.setOnClickListener(delPhoto);
				lay_spam_btn_pw.setOnClickListener(spamPhoto);
				lay_download_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_download_btn);
				lay_share_fb_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_sharefb_btn);
				lay_share_tw_btn_pw = (LinearLayout) layout.findViewById(R.id.lay_sharetw_btn);
				
				lay_download_btn_pw.setOnClickListener(downloadPhoto);
				lay_share_fb_btn_pw.setOnClickListener(shareFb);
				lay_share_tw_btn_pw.setOnClickListener(shareTw);
				
				if(LoginManager.getInstance().isLoggedIn()){
					lay_download_btn_pw.setVisibility(View.VISIBLE);
					lay_share_fb_btn_pw.setVisibility(View.VISIBLE);
					lay_share_tw_btn_pw.setVisibility(View.VISIBLE);
					if(LoginManager.getInstance().getOwner() != null && mUser != null) { 
						if (LoginManager.getInstance().getOwner().getUserId().equalsIgnoreCase(mUser.getID())) 
							lay_delete_btn_pw.setVisibility(View.VISIBLE);
					}
				}
				
				// Popular-list moderation is only offered to this account
				if (LoginManager.getInstance().isLoggedIn() && 
					LoginManager.getInstance().getOwner() != null &&
					LoginManager.getInstance().getOwner().getUserId().equalsIgnoreCase("52747958a5e1197711000016"))
				{
					lay_delete_from_popular_btn_pw.setVisibility(View.VISIBLE);
					lay_add_to_popular_btn_pw.setVisibility(View.VISIBLE);
				}
				
				// With BOTTOM | RIGHT gravity the offsets are measured from the bottom-right
				// corner, and y lifts the popup by 50 dp. At density 2.0 with the root's right
				// edge at 1080 px, x is 1080 − 3000 = −1920 and y is 100 px.
				int height = Tools.dpToPx(PhotoDetailScreen.this,50);
				mPopupWindow.showAtLocation(mActivityRoot, Gravity.BOTTOM | Gravity.RIGHT, (location.right - Tools.dpToPx(PhotoDetailScreen.this,1500)), height);
				MLog.i(TAG, "menu height="+mPopupWindow.getHeight()+" height="+height+
				   " location.bottom="+location.bottom+" location.bottom - height = "+(location.bottom - height));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * The result is first given to the active Facebook Session so that its login flow can finish,
	 * and any exception there is ignored when there is no session. Then each request code runs its
	 * follow-up 200 ms later on mHandler if login succeeded, and always clears the pending-click
	 * fields.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}catch(Exception e){}
		
		if(requestCode == REQUEST_CODE_LOGIN){
			try{
				if(resultCode == RESULT_OK){	
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try{
								// Replays the stored tap. A like tap re-enters onClick with
								// lay_like_post and posts the like now that login succeeded.
								mOnClickListenerAfterLogin.onClick(mViewToBeClickAfterLogin);
							}catch(Exception e){}
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
						}
					}, 200);
					
				}else{
					// A cancelled or failed login drops the pending click, so a later login cannot
					// replay it.
					mOnClickListenerAfterLogin = null;
					mViewToBeClickAfterLogin = null;
				}
			}catch(Exception e){}
	    }else if(requestCode == REQUEST_CODE_LOGIN_THEN_COMMENT){
	    	if(resultCode == RESULT_OK){
	    		try{
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try{
								// Login is checked again before posting the text and sticker id
								// still held by the comment box.
								if(Tools.checkLoginUser(mContext)){	
									Tools.showCancelableProgressDialog(getResources().getString(R.string.post_comment), mContext);
									CommentManager.postCommentStories(mPostCommentCallback, mPhotos.getID(), edittxt_comment.getEditText().getText()+ "", mStickerSelection.stickerID);
								}						 
							}catch(Exception e){}
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
						}
					}, 200);
					
				}catch(Exception e){}
	    	}
	    }else if(requestCode == REQUEST_CODE_LOGIN_THEN_SPAM){
	    	if(resultCode == RESULT_OK){
	    		try{
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try{
								// Sends the flag request for the photo, and mSpamCallback reports
								// the outcome.
								CommentManager.postSpamStories(mSpamCallback, mPhotos.getID());
							}catch(Exception e){}
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
						}
					}, 200);
					
				}catch(Exception e){}
	    	}
	    }else if(requestCode == REQUEST_CODE_LOGIN_THEN_UNPUBLISH){
	    	if(resultCode == RESULT_OK){
	    		try{
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
						}
					}, 200);
					
				}catch(Exception e){}
	    	}
	    }else if(requestCode == REQUEST_CODE_LOGIN_THEN_DOWNLOAD){
			if(resultCode == RESULT_OK){
				try{
					mHandler.postDelayed(new Runnable() { 
						
						@Override
						public void run() {
							try{
								// Downloads only if the photo has loaded, because download checks
								// isDownloaded.
								download();
							}catch(Exception e){}
							mOnClickListenerAfterLogin = null;
							mViewToBeClickAfterLogin = null;
						}
					}, 200);
					
				}catch(Exception e){}
			}
	    }
		
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	@Override
	public void onBackPressed() {
		// Back first closes a showing popup and resets MODEMENU, and otherwise finishes. While the
		// panel is expanded, onKeyDown consumes Back first and collapses the panel instead.
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				MODEMENU = 0;
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override	
	protected void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == iv_comment_count) {
			lay_comment_post.setVisibility(View.VISIBLE);
			lay_like_post.setVisibility(View.GONE);
			((TextView) mListView.getEmptyView()).setText(R.string.blank);
			dismissPopupWindow();
			el_comment = createListener();
			if (panel.isExpanded() == false) {
				setMarginTopSlideDown();
				mHandler.postDelayed(new Runnable() {							
					@Override
					public void run() {
						panel.expandPane();
					}
				}, 1);
				
				if (mPhotos != null) {
					mCommentarrayAdapter = new CommentArrayAdapter(mContext, el_comment, mPhotos.getID());
				}
			} else {
				if (MODE == Mode.LIKE) {
					if (mPhotos != null) {
						mCommentarrayAdapter = new CommentArrayAdapter(mContext, el_comment, mPhotos.getID());
					}
				}
			}
			MODE = Mode.COMMENT;
			mListView.setAdapter(mCommentarrayAdapter);
			
		} else if (v == iv_like_count) {
			lay_like_post.setVisibility(View.VISIBLE);
			lay_comment_post.setVisibility(View.GONE);
			((TextView) mListView.getEmptyView()).setText(R.string.blank);
			dismissPopupWindow();
			el_like = createLikeListener();
			if (panel.isExpanded() == false) {
				setMarginTopSlideDown();
				mHandler.postDelayed(new Runnable() {							
					@Override
					public void run() {
						panel.expandPane();
					}
				}, 1);				
				if (mPhotos != null) {
					mLikeArrayAdapter = new LikeArrayAdapter(mContext, el_like, mPhotos.getID());
				}
			} else {
				if (MODE == Mode.COMMENT) {
					if (mPhotos != null) {
						mLikeArrayAdapter = new LikeArrayAdapter(mContext, el_like, mPhotos.getID());
					}
				}
			}
			MODE = Mode.LIKE;
			mListView.setAdapter(mLikeArrayAdapter);
		} else if (v == ivAvatarUser) {
			showProfileScreen();
		}else if(v == lay_like_post){
			// Like toggles the liked state: the current isLiked goes to the server, and
			// responseLike flips the icon and flag from the reply. Without a network or a photo
			// Tools.showPopupWindow is shown instead. A logged-out user's tap is stored and
			// replayed through REQUEST_CODE_LOGIN.
			if(Tools.checkLoginUser(mContext)) {
				Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), PhotoDetailScreen.this);
				
				if(Tools.checkInternetConnection(PhotoDetailScreen.this) && mPhotos != null) {
					CommentManager.postLikeStories(new DefaultListener<CommentData>() {

						@Override
						public void onResponse(CommentData response) {							
							responseLike(0, response, "");
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							responseLike(1, null, error.toString());
						}
					}, mPhotos.getID(), mPhotos.isLiked(), PhotoDetailScreen.this);
					MODE_REFRESH_LIST = 2;
				} else {
					Tools.showPopupWindow(mPhotoDetailScreen);
				}
			} else {
				mOnClickListenerAfterLogin = this;
				mViewToBeClickAfterLogin = v;
				Tools.showLoginScreen(PhotoDetailScreen.this, REQUEST_CODE_LOGIN);
			}			
		} else if(v == iv_comment_btn) {
			// Text or a sticker must be present. Offline posts clear the text and show
			// Tools.showPopupWindow. A logged-out tap is stored for replay after login, as for
			// Like.
			String comment = edittxt_comment.getEditText().getText().toString().trim();
			if (comment.trim().length() <= 0 && mStickerSelection.stickerID.length() <= 0) {
				Toast.makeText(mContext, getResources().getString(R.string.cant_send_empty_comment), Toast.LENGTH_SHORT).show();
			} else {
				if(Tools.checkLoginUser(mContext)) {
					Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), PhotoDetailScreen.this);
					if(Tools.checkInternetConnection(PhotoDetailScreen.this) && mPhotos != null) {
						CommentManager.postCommentStories(mPostCommentCallback, mPhotos.getID(), edittxt_comment.getEditText().getText()+ "", mStickerSelection.stickerID);
						MODE_REFRESH_LIST = 1;
					} else {
						edittxt_comment.setText("");
						Tools.showPopupWindow(mPhotoDetailScreen);
					}
				}else{
					mOnClickListenerAfterLogin = this;
					mViewToBeClickAfterLogin = v;
					Tools.showLoginScreen(PhotoDetailScreen.this,REQUEST_CODE_LOGIN);
				}
				hideKeyboard(edittxt_comment);				
			}
		}
		// Every tap handled here also closes the overflow popup and resets MODEMENU.
		dismissPopupWindow();
		MODEMENU = 0;
	}

	/**
	 * Pins the panel so that only its header strip sits at the bottom of the root: the top margin
	 * is the root's bottom on screen minus the header's height. A root ending at 1920 px with a
	 * 160 px header gives a margin of 1760.
	 */
	private void setMarginTopSlide() {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		Rect location = locateView(mActivityRoot);
		
		Rect locationHeader = locateView(lay_photo_detail_slide_header);
		
		int y = 0;	
		int height = locationHeader.height();
		y = location.bottom - height;
		mlp.setMargins(0, y, 0, 0);
		panel.setLayoutParams(mlp);
	}
	
	/**
	 * Returns dp converted to pixels using the display density. With density 3.0, an input of 50
	 * returns 150. The result is truncated toward zero.
	 */
	public int dpToPx(int dp) {
	    Resources resources = this.getResources();
	    return (int) TypedValue.applyDimension(
	                                TypedValue.COMPLEX_UNIT_DIP,
	                                dp,
	                                resources.getDisplayMetrics()
	                           );
	}

	/**
	 * Opens the panel up to a top margin of mAdsHeight dp, 100 px at density 2.0. The sticker
	 * picker is reset and hidden on the way: its selection is cleared and its container hidden.
	 */
	private void setMarginTopSlideDown() {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		mlp.setMargins(0, dpToPx(mAdsHeight), 0, 0);
		mStickerSelection.rgSelection.clearCheck();
		mStickerSelection.mContainerSticker.setVisibility(View.GONE);
		mStickerSelection.setVisibility(View.GONE);
		panel.setLayoutParams(mlp);
	}

	private void showProfileScreen() {
		// Opens the owner's profile with mUser under "y". Nothing happens while mUser is unknown.
		if (mUser != null) {
			Intent intent = new Intent(PhotoDetailScreen.this, ProfileScreen.class);
			intent.putExtra("y", mUser);
			PhotoDetailScreen.this.startActivity(intent);
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back collapses an expanded panel and is consumed. Any other key, or Back with the panel
		// collapsed, takes the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK && panel.isExpanded()) {
			panel.collapsePane();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Drives the shared loading animation and the list's empty text while an adapter loads. The
	 * empty text follows MODE at the moment the callback fires, not when the listener was made.
	 * createLikeListener builds the same listener for the like list.
	 */
	private AsyncTaskEventListener createListener() {
		return new AsyncTaskEventListener() {

			@Override
			public void onStart() {
				// pb's background is mProgressAnimation, as set in onCreate, so showing pb and
				// starting the animation go together, as do hiding and stopping.
				pb.setVisibility(View.VISIBLE);
				mProgressAnimation.start();
			}

			@Override
			public void onError(String message) {
				// Errors and completion set the same text, and the message argument is not shown.
				if(MODE == Mode.LIKE) {
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_like);
				} else {
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_comment);
				}
				pb.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}

			@Override
			public void onComplete() {
				if(MODE == Mode.LIKE)
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_like);
				else
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_comment);
				pb.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}
		};
	}
	
	/**
	 * Stored in el_like and passed to every LikeArrayAdapter built in onClick and responseLike.
	 */
	private AsyncTaskEventListener createLikeListener() {
		return new AsyncTaskEventListener() {

			@Override
			public void onStart() {
				pb.setVisibility(View.VISIBLE);
				mProgressAnimation.start();
			}

			@Override
			public void onError(String message) {
				if(MODE == Mode.LIKE) {
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_like);
				} else {
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_comment);
				}
				pb.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}

			@Override
			public void onComplete() {
				if(MODE == Mode.LIKE)
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_like);
				else
					((TextView) mListView.getEmptyView()).setText(R.string.be_the_first_to_comment);
				pb.setVisibility(View.GONE);
				mProgressAnimation.stop();
			}
		};
	}
	
	/**
	 * Each overflow action opens a confirmation dialog through setDialogInfoClose with its flag: 3
	 * removes from popular, 2 adds to popular, 0 deletes and 1 flags. A logged-out user gets a
	 * login screen without a request code, so nothing is replayed after login.
	 */
	private View.OnClickListener deleteFromPopular = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Tools.checkLoginUser(mContext)) {
				dismissPopupWindow();
				setDialogInfoClose(PhotoDetailScreen.this.mContext, mContext.getString(R.string.photo_detail), mContext.getString(R.string.delete_from_popular_confirmation_message), 3);
			} else {
				Tools.showLoginScreen(mContext);
			}
		}
	};
	
	private View.OnClickListener addToPopular = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Tools.checkLoginUser(mContext)) {
				dismissPopupWindow();
				setDialogInfoClose(PhotoDetailScreen.this.mContext, mContext.getString(R.string.photo_detail), mContext.getString(R.string.add_to_popular_confirmation_message), 2);
			} else {
				Tools.showLoginScreen(mContext);
			}
		}
	};
	
	private View.OnClickListener delPhoto = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Tools.checkLoginUser(mContext)) {
				dismissPopupWindow();
				setDialogInfoClose(PhotoDetailScreen.this.mContext, mContext.getString(R.string.photo_detail), mContext.getString(R.string.delete_photo_confirmation_message), 0);
			} else {
				Tools.showLoginScreen(mContext);
			}
		}
	};
	
	private View.OnClickListener spamPhoto = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Tools.checkLoginUser(mContext)) {
				dismissPopupWindow();
				setDialogInfoClose(PhotoDetailScreen.this.mContext, mContext.getString(R.string.flag), mContext.getString(R.string.flag_confirmation_message), 1);
			} else {
				Tools.showLoginScreen(mContext);
			}
		}
	};
	
	/**
	 * Downloads at once for a logged-in user. Otherwise login opens with
	 * REQUEST_CODE_LOGIN_THEN_DOWNLOAD, and onActivityResult starts the download on success.
	 */
	private View.OnClickListener downloadPhoto = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Tools.checkLoginUser(mContext)) {
				dismissPopupWindow();
				download();
			} else {
				mOnClickListenerAfterLogin = null;
				mViewToBeClickAfterLogin = null;
				Tools.showLoginScreen(PhotoDetailScreen.this,REQUEST_CODE_LOGIN_THEN_DOWNLOAD);
			}
		}
	};
	
	private View.OnClickListener shareFb = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sharing uploads the bitmap held by the big image view, so it waits for isDownloaded
			// and otherwise shows a loading notice.
			if(isDownloaded) {
				if(Tools.checkLoginUser(mContext)) {
					dismissPopupWindow();
					checkToken(true);
				} else {
					Tools.showLoginScreen(mContext);
				}
			} else {
				Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.loading_image), Style.ALERT);
			}
		}
	};
	
	private View.OnClickListener shareTw = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(isDownloaded) {
				if(Tools.checkLoginUser(mContext)) {
					dismissPopupWindow();
					checkToken(false);
				} else {
					Tools.showLoginScreen(mContext);
				}
			} else {
				Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.loading_image), Style.ALERT);
			}
		}
	};
	
	/**
	 * Dismisses the overflow popup when it is on screen, and resets MODEMENU with it, so the menu
	 * items' own taps leave the next tap on iv_control free to open the menu.
	 */
	private void dismissPopupWindow() {
		if (mPopupWindow != null) {
			if(mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				MODEMENU = 0;
			}
		}
	}
	
	/**
	 * Applies the photo-detail reply only when its status is "OK". It replaces mUser with the
	 * server's user, which the profile link and the delete check then use, and sets the liked flag
	 * and icon, both counts, the nickname with its fallback, the avatar and the date. The avatar
	 * uses the new thumbnail URL when an avatar id is set and the old one otherwise. The caption
	 * still comes from mPhotos. An error leaves the spinners showing. The request is made only
	 * when mPhotos is non-null.
	 */
	DefaultListener<CommentData> mPhotoDetailCallback = new DefaultListener<CommentData>() {

		@Override
		public void onResponse(CommentData response) {
			if(response.getStatus().equals("OK")) {
				mUser = response.getUser();
				mPhotos.setLiked(response.getLiked());
				if (mPhotos.isLiked()) {
					pbLike.setVisibility(View.GONE);
					ivLike.setVisibility(View.VISIBLE);
					ivLike.setImageResource(R.drawable.unlike_icon_selector);
				} else {
					pbLike.setVisibility(View.GONE);
					ivLike.setVisibility(View.VISIBLE);
					ivLike.setImageResource(R.drawable.like_icon_selector);
				}
				pbCommentCount.setVisibility(View.GONE);
				txtComment_count.setVisibility(View.VISIBLE);
				txtComment_count.setText(response.getCommentCount()+"");
				
				pbLikeCount.setVisibility(View.GONE);
				txtLikes_count.setVisibility(View.VISIBLE);
				txtLikes_count.setText(response.getLikesCount()+"");
				
				if(!response.getUser().getNickName().equals("")){
					txtUsernamePhotoDetail.setText(response.getUser().getNickName());
				}else{
					txtUsernamePhotoDetail.setText(getResources().getString(R.string.picstoryuser));
				}
								
				String userAvatarUrl = null;

				if (response.getUser().getAvatarID() != null) {
					userAvatarUrl = response.getUser().getAvatarUserThumbnailUrl();
				} else {
					userAvatarUrl = response.getUser().getOldAvatarUserThumbnailUrl();
				}
								
				ivAvatarUser.setImageUrl(userAvatarUrl, VolleyImageCacheManager.getInstance().getImageLoader());
				
				if (mPhotos.getCaption() != null) {
					txt_caption_photo_detail.setText(Tools.processEmojiToSpannableString(mContext, mPhotos.getCaption(), (int)txt_caption_photo_detail.getTextSize()));
				}
				
				txt_datetime_photo_detail = (AllTextView) findViewById(R.id.txt_datetime_photo_detail);
				if (response.getCreatedAt() != null) {
					txt_datetime_photo_detail.setText(Tools.getDate(response.getCreatedAt()));
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}
	};
	
	/**
	 * flagUpdate 0 carries a like-post reply, 1 a network error, whose text goes unused, and 2 a
	 * reply whose count is refreshed. Loading indicators and the progress dialog are cleared first
	 * in every case.
	 */
	public void responseLike(int flagUpdate, CommentData response, String errString) {
		pb.setVisibility(View.GONE);
		mProgressAnimation.stop();
		Tools.dismissProgressDialog();
		switch (flagUpdate) {
		case 0:
			if(response.getStatus().equals("OK")) {
				if (response.getErrorMessage() == null) { 
					// The icon shows the next action: after a like it becomes the unlike icon.
					// mPhotos.setLiked keeps the flag sent on the next tap in step with the
					// server.
					if (response.getLiked()) {	
						Toast.makeText(mContext, getResources().getString(R.string.like_successful), Toast.LENGTH_SHORT).show();
						pbLike.setVisibility(View.GONE);
						ivLike.setVisibility(View.VISIBLE);
						ivLike.setImageResource(R.drawable.unlike_icon_selector);
						mPhotos.setLiked(true);
					} else {
						Toast.makeText(mContext, getResources().getString(R.string.unlike_successful), Toast.LENGTH_SHORT).show();
						pbLike.setVisibility(View.GONE);
						ivLike.setVisibility(View.VISIBLE);
						ivLike.setImageResource(R.drawable.like_icon_selector);
						mPhotos.setLiked(false);
					}
					
					// Reloads the like list in place. If it was never opened an adapter is built,
					// with el_like possibly still null.
					if (mLikeArrayAdapter == null) {
				    	mLikeArrayAdapter = new LikeArrayAdapter(mContext, el_like, mPhotos.getID());
				    } else {
						mLikeArrayAdapter.retrieveData();
				    }
					
					pbLikeCount.setVisibility(View.GONE);
					txtLikes_count.setVisibility(View.VISIBLE);
					txtLikes_count.setText(response.getLikesCount()+"");
				} else {
					// An "OK" reply that carries an error message is shown as a toast, and the
					// like state is left unchanged.
					Toast.makeText(mContext, response.getErrorMessage()+"", Toast.LENGTH_SHORT).show();
				}
				
			}
			break;
		case 1:
			Toast.makeText(mContext, getResources().getString(R.string.tryagain)+"", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if(response.getStatus().equals("OK")) {
				pbLikeCount.setVisibility(View.GONE);
				txtLikes_count.setVisibility(View.VISIBLE);
				txtLikes_count.setText(response.getLikesCount()+"");
				// Reloads only when a like post set the flag to 2, and clears it so that a later
				// reply does not reload again.
				if(MODE_REFRESH_LIST == 2) {
					if (mLikeArrayAdapter == null) {
						mLikeArrayAdapter = new LikeArrayAdapter(mContext, el_like, mPhotos.getID());
				    } else {
				    	mLikeArrayAdapter.retrieveData();
				    }
					MODE_REFRESH_LIST = 0;
				}
			}
			break;
		}
	}
	
	/**
	 * Uses the same flag scheme as responseLike, for comments. A successful post clears the text,
	 * the sticker id and the sticker preview. The emoji button's tag holds either the chosen
	 * sticker id or "empty".
	 */
	public void responseCommentPost(int flagUpdate, CommentData response, String errString) {
		pb.setVisibility(View.GONE);
		mProgressAnimation.stop();
		Tools.dismissProgressDialog();
		switch (flagUpdate) {
		case 0:
			if(response.getStatus().equals("OK")) {		
				pbCommentCount.setVisibility(View.GONE);
				txtComment_count.setVisibility(View.VISIBLE);
				txtComment_count.setText(response.getCommentCount()+"");
				edittxt_comment.setText("");
				// A successful post reloads the comment list, or builds its adapter if the list
				// was never opened.
				if (mCommentarrayAdapter == null) {
					mCommentarrayAdapter = new CommentArrayAdapter(mContext, el_comment, mPhotos.getID());
			    } else {
					mCommentarrayAdapter.retrieveData();
			    }
				mStickerSelection.stickerID = "";
				edittxt_comment.getButtonEmoji().setImageResource(R.drawable.emoji_selector);
				edittxt_comment.getButtonEmoji().setTag("empty");
				Toast.makeText(mContext, getResources().getString(R.string.comment_post_successful), Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			Toast.makeText(mContext, getResources().getString(R.string.tryagain)+"", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if(response.getStatus().equals("OK")) {
				// Reloads only after a comment post set the flag to 1. The count is updated either
				// way.
				if(MODE_REFRESH_LIST == 1) {
					if (mCommentarrayAdapter == null) {
						mCommentarrayAdapter = new CommentArrayAdapter(mContext, el_comment, mPhotos.getID());
				    } else {
						mCommentarrayAdapter.retrieveData();
				    }
					MODE_REFRESH_LIST = 0;
				}
				pbCommentCount.setVisibility(View.GONE);
				txtComment_count.setVisibility(View.VISIBLE);
				txtComment_count.setText(response.getCommentCount()+"");
			}
			break;
		}
	}
	
	private void hideKeyboard(View v) {
		// Closes the soft keyboard attached to v's window.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
	
	/**
	 * Routes a comment-post reply to flag 0 and a network error to flag 1 of responseCommentPost.
	 */
	DefaultListener<CommentData> mPostCommentCallback = new DefaultListener<CommentData>() {

		@Override
		public void onResponse(CommentData response) {
			responseCommentPost(0, response, "");
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			responseCommentPost(1, null, error.toString());
		}};
		
		/**
		 * Unlike the spam and delete callbacks, any reply counts as success here, without a status
		 * check. The flags passed to responsePost and errorPost follow setDialogInfoClose: 0
		 * delete, 1 flag, 2 add to popular, 3 remove from popular.
		 */
		DefaultListener<CommentData> mPopularCallback = new DefaultListener<CommentData>() {

			@Override
			public void onResponse(CommentData response) {
				responsePost(2);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				errorPost(2);
			}};
			
		DefaultListener<CommentData> mDeleteFromPopularCallback = new DefaultListener<CommentData>() {

			@Override
			public void onResponse(CommentData response) {
				responsePost(3);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				errorPost(3);
			}};
			
		/**
		 * Reports success only when the status is "OK".
		 */
		DefaultListener<CommentData> mSpamCallback = new DefaultListener<CommentData>() {
			@Override
			public void onResponse(CommentData response) {
				if(response.getStatus().equals("OK")) {
					responsePost(1);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				errorPost(1);
			}};
			
			
		DefaultListener<CommentData> mDeleteCallback = new DefaultListener<CommentData>() {
				
			@Override
			public void onResponse(CommentData response) {
				if(response.getStatus().equals("OK")) {
					responsePost(0);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				errorPost(0);
			}};
		
	/**
	 * Asks for confirmation, then on Submit shows a progress dialog and sends the request chosen
	 * by flagButton, with the callback of the same flag. Flags 1 to 3 also require mPhotos. A
	 * logged-out user goes to login with REQUEST_CODE_LOGIN_THEN_UNPUBLISH for flag 0 and
	 * REQUEST_CODE_LOGIN_THEN_SPAM for every other flag.
	 */
	private void setDialogInfoClose(Context context, String title, String message, final int flagButton){

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), context);
				if(Tools.checkLoginUser(context)){
					if (flagButton == 0) {
						CommentManager.postDeleteStories(mDeleteCallback, mPhotos.getID());
					} else if (flagButton == 1 && mPhotos != null) {
						CommentManager.postSpamStories(mSpamCallback, mPhotos.getID());
					} else if (flagButton == 2 && mPhotos != null) {
						CommentManager.postAddToPopularStories(mPopularCallback, mPhotos.getID());
					} else if (flagButton == 3 && mPhotos != null) {
						CommentManager.postDeleteFromPopularStories(mDeleteFromPopularCallback, mPhotos.getID());
					}
				}else{
					mOnClickListenerAfterLogin = null;
					mViewToBeClickAfterLogin = null;
					Tools.showLoginScreen(PhotoDetailScreen.this,flagButton == 0 ? REQUEST_CODE_LOGIN_THEN_UNPUBLISH : REQUEST_CODE_LOGIN_THEN_SPAM);
				}
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Flag 0 means the photo was deleted. It raises the profile-refresh flag, toasts, and closes
	 * this screen with no transition, since overridePendingTransition(0, 0) right after finish
	 * suppresses the animation. Flags 1 to 3 show a success crouton. The progress dialog is
	 * dismissed in every case.
	 */
	public void responsePost(int flagResp) {
		pb.setVisibility(View.GONE);
		mProgressAnimation.stop();
		if (flagResp == 0) {
			GlobalParameter.flagRefreshProfileScreen = 1;
			Toast.makeText(mPhotoDetailScreen, ""+this.mContext.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
			finish();
			PhotoDetailScreen.this.overridePendingTransition(0,0);
		} else if (flagResp == 1) {
			Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.spam_success), Style.INFO);
		} else if (flagResp == 2) {
			Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.add_to_popular_success), Style.INFO);
		} else if (flagResp == 3) {
			Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.delete_from_popular_success), Style.INFO);
		}
		Tools.dismissProgressDialog();
	}

	/**
	 * Shows the failure text for the same flag scheme after clearing the loading indicators.
	 */
	public void errorPost(int flagError) {
		pb.setVisibility(View.GONE);
		mProgressAnimation.stop();
		Tools.dismissProgressDialog();
		if (flagError == 0) {
			Toast.makeText(mPhotoDetailScreen, ""+this.mContext.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
		} else if (flagError == 1) {
			Toast.makeText(mPhotoDetailScreen, ""+this.mContext.getString(R.string.spam_fail), Toast.LENGTH_SHORT).show();
		} else if (flagError == 2) {
			Toast.makeText(mPhotoDetailScreen, ""+this.mContext.getString(R.string.add_to_popular_fail), Toast.LENGTH_SHORT).show();
		} else if (flagError == 3) {
			Toast.makeText(mPhotoDetailScreen, ""+this.mContext.getString(R.string.delete_from_popular_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the loading animation without touching the progress dialog.
	 */
	public void closeProgressBar() {
		pb.setVisibility(View.GONE);
		mProgressAnimation.stop();
	}

	/**
	 * Returns v's bounds in screen coordinates. A view at (0, 60) that is 1080 × 1860 px gives the
	 * rect left 0, top 60, right 1080, bottom 1920. Returns null for a null view, or when
	 * getLocationOnScreen throws a NullPointerException.
	 */
	private static Rect locateView(View v) {
		Rect location = null; 
		int[] loc_int = new int[2]; 
		if (v != null) { 
		    try { 
		    	v.getLocationOnScreen(loc_int); 
		    } catch (NullPointerException npe) { 
		        //Happens when the view doesn't exist on screen anymore. 
		        return location;  
		    } 			    
		    location = new Rect(); 
		    location.left = loc_int[0]; 
		    location.top = loc_int[1]; 
		    location.right = location.left + v.getWidth(); 
		    location.bottom = location.top + v.getHeight(); 
		} 
		return location;  
	}
	
	/**
	 * Otto subscriber registered in onCreate and unregistered in onDestroy. The chosen sticker's id
	 * goes in the emoji button's tag and its bitmap on the button, and the picker is hidden.
	 */
	@Subscribe
	public void onStickerAddedEvent(StickerAddedEvent event) {
		mStickerSelection.setVisibility(View.GONE);
		edittxt_comment.getButtonEmoji().setTag(mStickerSelection.stickerID);
		edittxt_comment.getButtonEmoji().setImageBitmap(event.getBitmap());
	}
	
	/**
	 * A background thread loops while top is nonzero and posts setSelection(0) to the UI thread on
	 * each pass. The scroll listener rewrites top as the list moves, which ends the loop once the
	 * first row sits at 0.
	 */
	private void runScrollUpThread(){
		
		Thread scrollUp = new Thread() {
            @Override 
            public void run() {
            	while (top != 0) {	            		
					try {
						runOnUiThread(new Runnable() {
		            		public void run() {
		            			mListView.setSelection(0);
			            	}
						} );							
						sleep(0, 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}							
            }
        };
        scrollUp.start();
	}
	
	/**
	 * Takes the bitmap from the big image view's drawable, which must be a BitmapDrawable, only
	 * after the photo has loaded.
	 */
	private void download() {
		if(isDownloaded) {
			Bitmap bmp = ((BitmapDrawable)ivPhotoDetailBig.getDrawable()).getBitmap();
			downloadPhoto(bmp);
		} else {
			Tools.showCrouton(mPhotoDetailScreen, mContext.getString(R.string.loading_image), Style.ALERT);
		}
	}
	
	/**
	 * Saves the bitmap as an 80-quality JPEG in a PicStory folder under the public Pictures
	 * directory, creating the folder first and stopping with an alert if that fails. The name is
	 * picstory_ followed by the 14-digit timestamp from the pattern.
	 */
	private void downloadPhoto(Bitmap bmp) {
		MLog.i(TAG, "download photo");
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(isMounted) {
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File mediaStorageDir = new File(path, "PicStory");
			
	        // Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()){
				
	            if (! mediaStorageDir.mkdirs()){
	            	MLog.i(TAG, "failed to create directory");
	            	Tools.showCrouton(mPhotoDetailScreen, "failed to create directory", Style.ALERT);
	                return;
	            } else {
					MLog.i(TAG, "ada");
				}
	        } else {
				MLog.i(TAG, "ada directorynya");
			}
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddhhmmss",Locale.US);
			String timeStamp = timeStampFormat.format(new Date());
	        // Create a media file name
	        File mediaFile = new File(mediaStorageDir + File.separator+ "picstory_" + timeStamp + ".jpg");
			
			try {
				FileOutputStream fos = new FileOutputStream(mediaFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close(); 
				
				// Before KitKat a media-mounted broadcast rescans storage. From KitKat on that
				// broadcast is refused, so only the new file is scanned.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				} else {
				    MediaScannerConnection.scanFile(this, new String[]{mediaFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
				        @Override
				        public void onScanCompleted(String path, Uri uri) {
				        	MLog.i("ExternalStorage", "Scanned " + path + ":");
			                MLog.i("ExternalStorage", "-> uri=" + uri);
				        }
				    });
				}
				// Registers a receiver for scanner-finished broadcasts on file URIs. It only logs,
				// and onDestroy unregisters the receiver stored here.
				IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				filter.addDataScheme("file");
				mBroadcastReceiver = new BroadcastReceiver() {
				    @Override
				    public void onReceive(Context context, Intent intent) {
				    	MLog.i(TAG, "BroadcastReceiver onReceive");
				    }
				};
				registerReceiver(mBroadcastReceiver,filter);
			} catch (FileNotFoundException e) {
				MLog.i(TAG, "File not found: " + e.getMessage());
				Tools.showCrouton(mPhotoDetailScreen, "Error : "+e.getMessage(), Style.ALERT);
			} catch (IOException e) {
				Tools.showCrouton(mPhotoDetailScreen, "Error accessing file : " + e.getMessage(), Style.ALERT);
				MLog.i(TAG, "Error accessing file: " + e.getMessage());
			}
			// Success is reported whenever the file exists after the write attempt.
			if(mediaFile.exists())
				Tools.showCrouton(mPhotoDetailScreen, getResources().getString(R.string.download_photo_successful), Style.INFO);
		} else {
			MLog.i(TAG, "External storage is not mounted READ/WRITE.");
			Tools.showCrouton(mPhotoDetailScreen, "External storage is not mounted READ/WRITE.", Style.ALERT);
		}
	}
	
	/**
	 * Asks for a caption and shares to Facebook or Twitter according to isFb. OK with blank text
	 * sends nothing, and Cancel only dismisses.
	 */
	private void showAddCaptionDialog(final boolean isFb) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		FrameLayout layout = new FrameLayout(mContext);
		final EditText input = new EditText(mContext);
		input.setMinLines(2);
		input.setHint(R.string.text_hint);
		layout.addView(input);
		builder.setView(layout);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					String text = input.getText().toString();
					if(!text.trim().equals("")) {
						if(isFb)
							goShareFB(text.trim());
						else
							goShareTw(text.trim());
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					dialog.dismiss();
					break;
				}
			}
		};
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.show();
	}
	
	/**
	 * With a stored Facebook access token or Twitter token the caption dialog opens at once.
	 * Otherwise this screen becomes LoginManager's update listener and linking starts: Facebook
	 * through a session opened with login UI and call below as its callback, Twitter through
	 * updateWithTwitter. onUpdateFacebookComplete and onUpdateTwitterComplete each run this check
	 * again.
	 */
	private void checkToken(boolean isFb) {
		if (isFb) {
			if ((LoginManager.getInstance().getOwner().getFbData() != null) && (LoginManager.getInstance().getOwner().getFbData().getAccessToken() != null)) {
				showAddCaptionDialog(true);
			} else {
				mOnClickListenerAfterLogin = null;
				mViewToBeClickAfterLogin = null;
				LoginManager.getInstance().setOnUpdateListener(PhotoDetailScreen.this);
				Session.openActiveSession(PhotoDetailScreen.this, true, PhotoDetailScreen.this);
			}
		} else {
			if ((LoginManager.getInstance().getOwner().getTwData() != null) && (LoginManager.getInstance().getOwner().getTwData().getToken() != null)) {
				showAddCaptionDialog(false);
			} else {
				mOnClickListenerAfterLogin = null;
				mViewToBeClickAfterLogin = null;
				LoginManager.getInstance().setOnUpdateListener(PhotoDetailScreen.this);
				LoginManager.getInstance().updateWithTwitter(PhotoDetailScreen.this);
			}
		}
	}
	
	/**
	 * Opens the active session without login UI. Once it is open the upload goes ahead only with
	 * publish_actions granted, and otherwise that permission is requested. The upload sends the
	 * view's bitmap with the caption parameter and ends with a success or failure crouton.
	 */
	private void goShareFB(final String caption) {
		Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), PhotoDetailScreen.this);
		Session.StatusCallback callback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				MLog.i(TAG, "calling session callback");
			    MLog.i(TAG, "session="+session.toString()+" SessionState="+state.toString());
				if (session != null) {
					if(state.isOpened()) {
						List<String> permissions = Session.getActiveSession().getPermissions();
					    if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
					    	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(PhotoDetailScreen.this, Arrays.asList("publish_actions"));
					        Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
					    } else {  					    	
					    	com.facebook.Request request = com.facebook.Request.newUploadPhotoRequest(
							session, ((BitmapDrawable)ivPhotoDetailBig.getDrawable()).getBitmap(), new com.facebook.Request.Callback() {  
								@Override
								public void onCompleted(Response response) {
									MLog.i(TAG, "Response : "+response.getError());
									Tools.dismissProgressDialog();
									if(response.getError() == null)
										Tools.showCrouton(PhotoDetailScreen.this, getResources().getString(R.string.post_photo_successful), Style.INFO);
									else
										Tools.showCrouton(PhotoDetailScreen.this, getResources().getString(R.string.post_photo_fail), Style.ALERT);
								}
							});
							Bundle params = request.getParameters();
							params.putString("caption", caption);
							request.setParameters(params);
				    		com.facebook.Request.executeBatchAsync(request);
					    }
					}
				}
			}
		};
		Session.openActiveSession(PhotoDetailScreen.this, false, callback);
	}
	
	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true.
	 * ["publish_actions"] against ["email"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Authorizes Twitter through SocialAuth. ResponseListener carries the caption and uploads once
	 * authorization completes.
	 */
	private void goShareTw(String caption) {
		Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), PhotoDetailScreen.this);
		ResponseListener rl = new ResponseListener();
		rl.caption = caption;
		socialAuthAdapter = new SocialAuthAdapter(rl);
		socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		socialAuthAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://www.callback.example");
		socialAuthAdapter.authorize(PhotoDetailScreen.this, SocialAuthAdapter.Provider.TWITTER);

	}
		
	/**
	 * Session callback for linking Facebook from checkToken. An exception shows a failure crouton,
	 * but the /me request still runs. With a user returned, the Facebook id, access token and name
	 * go to LoginManager.updateFbData behind a progress dialog.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		Log.d("xxx","Call");
        if (exception != null) {
        	Tools.showCrouton(this, getResources().getString(R.string.connect_fb_failed), Style.ALERT);
        }
        com.facebook.Request request = com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
        	
 		  @Override
 		  public void onCompleted(GraphUser user, Response response) {
 		    if (user != null) {
 		    	String fbId = user.getId();
 		    	String fbName = user.getName();
 		      	Tools.showCancelableProgressDialog(getString(R.string.pleasewait),PhotoDetailScreen.this);
 		    	LoginManager.getInstance().updateFbData(PhotoDetailScreen.this, fbId, session.getAccessToken(), fbName);
 		    	
 		    	try{
 		    		Session s = Session.getActiveSession();
 		    		if(s!=null && s.isOpened()){
 		    			MLog.i(TAG, "Session active & open");
 		    		}
 		    	} catch(Exception e) {
 		    		
 		    	}
 		    }
 		  }
 		});
 		      request.executeAsync();
	}

	@Override
	public void onUpdateFacebookComplete() {
		checkToken(true);
	}

	@Override
	public void onUpdateTwitterComplete() {
		checkToken(false);
	}

	@Override
	public void onError(String message) {
		Tools.showCrouton(this, "Error : "+message, Style.INFO);
	}
	
	/**
	 * Receives the outcome of Twitter authorization. onComplete uploads the view's bitmap with the
	 * caption as "photo.png", and every other outcome just clears the progress dialog.
	 */
	private final class ResponseListener implements DialogListener {
		public String caption = "";
		@Override
		public void onComplete(Bundle values) {
			try {
				socialAuthAdapter.uploadImageAsync(caption, "photo.png", ((BitmapDrawable)ivPhotoDetailBig.getDrawable()).getBitmap(), 0, new UploadImageListener());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(SocialAuthError error) {
			MLog.i(TAG, "Authentication Error: " + error.getMessage());
			Tools.dismissProgressDialog();
			Tools.showCrouton(PhotoDetailScreen.this, error.getMessage(), Style.ALERT);
		}

		@Override
		public void onCancel() {
			MLog.i(TAG, "Authentication Cancelled");
			Tools.dismissProgressDialog();
		}

		@Override
		public void onBack() {
			MLog.i(TAG, "Dialog Closed by pressing Back Key");
			Tools.dismissProgressDialog();
		}
	}
	
	/**
	 * Reports the Twitter upload result and dismisses the progress dialog either way.
	 */
	private final class UploadImageListener implements SocialAuthListener<Integer> {

		@Override	
		public void onError(SocialAuthError e) {
			MLog.i(TAG, "onError = "+e.toString());
			Tools.dismissProgressDialog();
			Tools.showCrouton(PhotoDetailScreen.this, getResources().getString(R.string.post_photo_fail), Style.ALERT);
		}

		@Override
		public void onExecute(String provider, Integer result) {
			MLog.i(TAG, "Photo Uploaded");
			Tools.dismissProgressDialog();
			Tools.showCrouton(PhotoDetailScreen.this, getResources().getString(R.string.post_photo_successful), Style.INFO);
		}
	}
}
