/*
 * Runs the home screen, which shows one category of photo stories in a pull-to-refresh grid, with
 * a banner ad, a scroll-to-top button and a navigation bar that slides out of view as the user
 * drags the grid. Each load goes through mStoryAdapter.retrieveData(category), and the adapter
 * reports progress back through the listener built by createListener, which hides the spinner and
 * redraws the grid. Touch events on the grid feed showHideNavigation through startY. The bar's
 * offset is bounded by mQuickReturnHeight, which is measured on each layout pass. The scroll
 * listener writes the field top, which the scroll-to-top thread polls until it reads zero.
 */
package com.lanlano.picstory.module.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanlano.ad.AdListener;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.AdView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.frame.FrameFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.setting.SettingManager;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.StoryArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class StoryFragment extends BetterPanelFragment implements
        View.OnClickListener, AdListener, LoginManager.OnCheckSessionListener {

    private FrameLayout mNavigationBar;

    /**
     * Current vertical offset of the navigation bar in pixels, carried between touch moves.
     * showHideNavigation keeps it between 0 (fully shown) and mQuickReturnHeight.
     */
    private int mNavigationLastY = 0;
    /**
     * Height of the navigation bar, refreshed on every global layout. It stays 0 until the first
     * layout, so before then the bar cannot be moved away from offset 0.
     */
    private int mQuickReturnHeight;
    /**
     * Used only on Honeycomb and older, where the bar is moved by a zero-length TranslateAnimation
     * that keeps its end state, instead of by setTranslationY.
     */
    private TranslateAnimation mAnim;

    /**
     * Category that reloads and refreshes ask the adapter for. Defaults to POPULAR and may be
     * replaced by the "category" intent extra or by loadCategory.
     */
    StoryArrayAdapter.StoryCategory mTabPosition = StoryArrayAdapter.StoryCategory.POPULAR;

    private ImageView mProgress;
    private AnimationDrawable mProgressAnimation;
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;

    private StoryArrayAdapter mStoryAdapter;

    private Handler mHandler = new Handler();

    private ImageView ivCreate;
    private ImageView ivUp;
    private ImageView ivMenu;

    /**
     * Request code that onActivityResult matches to recognise a returning login screen.
     */
    private final int REQUEST_CODE_LOGIN_FOR_FOLLOWING = 0x01;
    /**
     * Pixel top of the first visible grid child, written by the scroll listener on the UI thread
     * and polled by the thread in runScrollUpThread. Any nonzero value means the grid is not
     * scrolled to the start. When the grid has no children, the previous value is kept.
     */
    private int top = 0;

    private AsyncTaskEventListener mAsyncListener;

    // Banner ad
    private AdView mAdView;

    // Ad on first item
    private View mAdOnFirstItem = null;
    private AdView mAdOnFirstItemAdView = null;

    private Context mContext;
    private int mFlagRefresh = 0;// 0: disable move tabs into Following 1: enable move tabs into Following
    /**
     * Y of the last touch point handled. It is set on ACTION_DOWN and after each applied move, so
     * every delta in showHideNavigation is measured from the previous step rather than from where
     * the gesture began.
     */
    private int startY;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Bypass the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.home_fragment);

        // A relaunch from onCheckSessionComplete carries this extra. The activity then finishes at
        // once without building its views, so every view field stays null in that instance.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            finish();
        } else {
            mContext = this;
            mNavigationBar = (FrameLayout) findViewById(R.id.navigationBar);

            ivMenu = (ImageView) findViewById(R.id.ivMenu);
            ivCreate = (ImageView) findViewById(R.id.ivCreate);
            ivUp = (ImageView) findViewById(R.id.ivUp);

            mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gvStory);
            mGridView = mPullRefreshGridView.getRefreshableView();

            mProgress = (ImageView) findViewById(R.id.progressbar);
            // The progress view's background must be an AnimationDrawable, or this cast throws.
            mProgressAnimation = (AnimationDrawable) mProgress.getBackground();
            mProgressAnimation.start();

            mAsyncListener = createListener();

            Point point = Tools.getGridSize(this);

            // The grid cell size comes from the x of Tools.getGridSize. onConfigurationChanged
            // recomputes it the same way.
            mStoryAdapter = new StoryArrayAdapter(this, mAsyncListener, point.x);

            LayoutInflater.from(this).inflate(R.layout.story_ads_item, null);

            AllTextView tvEmptyView = (AllTextView) findViewById(R.id.emptylist);
            mGridView.setEmptyView(tvEmptyView);
            ((TextView) mGridView.getEmptyView()).setText(R.string.blank);
            // pull to refresh
            mPullRefreshGridView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridView> refreshView) {

                            // Pull-down reloads the current category; the completion or error
                            // callback later calls onRefreshComplete to close the pull header.
                            mProgress.setVisibility(View.VISIBLE);
                            mProgressAnimation.start();

                            mStoryAdapter.retrieveData(mTabPosition);
                        }

                        // Pulling up loads nothing.
                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<GridView> refreshView) {

                        }
                    });

            initBrowseMenu();

            // A missing extra leaves the POPULAR default in place. An extra of the wrong type
            // throws in the cast, and the exception is swallowed, so the default is kept then too.
            try {
                StoryArrayAdapter.StoryCategory cat = (StoryArrayAdapter.StoryCategory) getIntent().getSerializableExtra( "category" );
                if(cat!=null){
                    mTabPosition = cat;
                }
            } catch (Exception e) {
            }
            MLog.i(getClass().getSimpleName(), "category="+mTabPosition.toString());

            // The first load starts before the adapter is attached to the grid; results show once
            // the listener notifies the adapter.
            mStoryAdapter.retrieveData(mTabPosition);
            mGridView.setAdapter(mStoryAdapter);

            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass, so the limit for hiding the bar follows
                            // any change in its height.
                            mQuickReturnHeight = mNavigationBar.getHeight();
                        }
                    });

            // Returns false so the grid and the pull-to-refresh wrapper still receive and handle
            // each touch.
            mGridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startY = (int) event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            showHideNavigation((int) event.getY());
                            break;

                        default:
                            break; 
                    }
                    return false;
                }
            });

            /*
             * Scroll to Top
             */
            mGridView
                    .setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view,
                                int scrollState) {

                        }

                        // Example: after scrolling, the first child's top is -120, so top becomes
                        // -120 and the up button is shown. When the first row sits flush again at
                        // 0, the button is hidden. The isShown checks avoid setting a visibility
                        // that is already in place.
                        @Override
                        public void onScroll(AbsListView view,
                                int firstVisibleItem, int visibleItemCount,
                                int totalItemCount) {

                            if (mGridView.getChildCount() > 0) {
                                View firstView = mGridView.getChildAt(0);
                                top = firstView.getTop();
                            }
                            if (top != 0) {
                                if (!ivUp.isShown()) {
                                    ivUp.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (ivUp.isShown()) {
                                    ivUp.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
            mGridView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {

                            // Any exception from looking up or opening the item is ignored, so a
                            // tap that maps to no photo does nothing.
                            try {
                                Photo photoData = mStoryAdapter.getStory(position);
                                launchPhotoDetail(photoData);
                            } catch (Exception e) {

                            }

                        }
                    });

            ivUp.setOnClickListener(this);
            ivMenu.setOnClickListener(this);
            ivCreate.setOnClickListener(this);
            // When the menu opens, the navigation bar is put back at offset 0, fully in view. It
            // uses the same two-way split by platform version as showHideNavigation.
            sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                @SuppressLint("NewApi")
                @Override
                public void onOpened() {

                    int translationY = 0;

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                        mAnim = new TranslateAnimation(0, 0, translationY,
                                translationY);
                        mAnim.setFillAfter(true);
                        mAnim.setDuration(0);
                        mNavigationBar.startAnimation(mAnim);
                    } else {
                        mNavigationBar.setTranslationY(translationY);
                    }

                }
            });

            // check session validation
            LoginManager.getInstance().setCheckSessionListener(this);
            // The session is only checked when a non-empty session id is stored. The answer
            // arrives in onCheckSessionComplete, because this activity was registered as the
            // listener just before.
            if (Tools.getSessionID() != null
                    && Tools.getSessionID().length() > 0) {
                LoginManager.getInstance().checkSession();
            }

            mAdView = (AdView) findViewById(R.id.ads);
            mAdView.setAdManager(AdManager.getInstance(Tools.getAppContext()));
            mAdView.setAdListener(this);

            findViewById(R.id.ivRefresh).setOnClickListener(this);

        }
    }

    /**
     * Recomputes the cell size from the new screen size. The null check covers an instance that
     * finished early in onCreate, where the adapter and grid were never created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Point point = Tools.getGridSize(this);
        if (mStoryAdapter != null && mGridView != null) {
            mStoryAdapter.setItemSize(point.x);
            mGridView.refreshDrawableState();
        }
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    private void showHideNavigation(int toY) {
        // A positive deltaY means the finger moved down since the last step. That lowers the
        // offset toward 0 and brings the bar back; a negative deltaY raises the offset toward
        // mQuickReturnHeight. Example with a height of 100 and an offset of 0: a move from 500 to
        // 460 gives a delta of -40 and an offset of 40. A later move from 460 to 480 gives a delta
        // of 20 and an offset of 20.
        int deltaY = toY - startY;
        int translationY = 0;
        boolean scrollingUp = false;
        if(deltaY > 0) {
            scrollingUp = true;
        }

        if(scrollingUp) {
            translationY = mNavigationLastY - deltaY;
            if(translationY < 0) {
                translationY = 0;
            }
            mNavigationLastY = translationY;
        } else {
            // While the bar is fully shown, upward moves smaller than 3 px are ignored as jitter.
            // startY is not updated on this path, so small moves add up until they pass the
            // threshold.
            if ((mNavigationLastY == 0) && deltaY > -3) {
                Log.d("Touch", "Skipped");
                return;
            }
            translationY = mNavigationLastY - deltaY;
            if (translationY > mQuickReturnHeight) {
                translationY = mQuickReturnHeight;
            }
            mNavigationLastY = translationY;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            mAnim = new TranslateAnimation(0, 0, translationY, translationY);
            mAnim.setFillAfter(true);
            mAnim.setDuration(0);
            mNavigationBar.startAnimation(mAnim);
            Log.d("QuickReturn", "animate footer:" + translationY);
        } else {
            mNavigationBar.setTranslationY(translationY);
            Log.d("QuickReturn", "setTranslationY:" + (translationY)
                    + " height:" + mQuickReturnHeight);
        }

        // Moves the reference point so the next delta counts only the new movement.
        startY = toY;
    }

    /**
     * Builds the callbacks that the adapter calls around each load. A load that errors and one
     * that completes both close the pull header, stop the spinner and notify the adapter, so the
     * grid redraws with whatever data it now holds.
     */
    private AsyncTaskEventListener createListener() {

        return new AsyncTaskEventListener() {

            @Override
            public void onStart() {
                mProgress.setVisibility(View.VISIBLE);
                mProgressAnimation.start();
            }

            @Override
            public void onError(String errorMsg) {
                mPullRefreshGridView.onRefreshComplete();
                mProgress.setVisibility(View.GONE);
                mProgressAnimation.stop();

                // ERROR Allow user to retry
                mStoryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                // The no-argument completion is treated as a completion with load-more left on.
                onComplete(false);
            }

            @Override
            public void onComplete(boolean stopLoadMore) {
                mPullRefreshGridView.onRefreshComplete();
                mProgress.setVisibility(View.GONE);
                mProgressAnimation.stop();

                mStoryAdapter.notifyDataSetChanged();
                if (stopLoadMore) {
                    // When the adapter reports that no more pages follow, the adapter is set again
                    // on the pull-to-refresh view.
                    mPullRefreshGridView.setAdapter(mStoryAdapter);
                }
            }

        };
    }

    /**
     * Builds a string adapter from the first three entries of the main_menu array; the array needs
     * at least three items or this throws. Closed rows get 20 px of left padding. Drop-down rows
     * also get 20 px of vertical padding, black text and a selection background.
     */
    public void initBrowseMenu() {
        String[] items = getResources().getStringArray(R.array.main_menu);

        List<String> list = new ArrayList<String>();
        list.add(items[0]);
        list.add(items[1]);
        list.add(items[2]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.panel_spinner, list) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                ((TextView) v).setPadding(20, 0, 0, 0);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                v.setBackgroundResource(R.drawable.selection_flag_button);
                ((TextView) v).setTextColor(getResources().getColor(
                        R.color.black));
                ((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                ((TextView) v).setPadding(20, 20, 0, 20);

                return v;
            }

        };
	}

    /*****************************************************
     * Side Menu Method
     *****************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        sm.showContent(false);
    }

    /**
     * After a successful login for the following feed, waits 200 ms on the main thread and then
     * loads FOLLOWING and refreshes the side menu. mTabPosition is not changed here, so a later
     * pull-down reloads the previous category. Any exception is only printed.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        try {
            if ((requestCode == REQUEST_CODE_LOGIN_FOR_FOLLOWING)
                    && resultCode == Activity.RESULT_OK) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {

                            mProgress.setVisibility(View.VISIBLE);
                            mProgressAnimation.start();

                            mStoryAdapter
                                    .retrieveData(StoryArrayAdapter.StoryCategory.FOLLOWING);
                            mStoryAdapter.notifyDataSetChanged();

                            updateSideMenu();
                        }
                    }, 200);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the flag is 1 and a user is logged in, the following feed is loaded and the flag is
        // cleared, so this happens once per setting.
        if (mFlagRefresh == 1) {
            if (Tools.checkLoginUser(mContext)) {
                mStoryAdapter
                        .retrieveData(StoryArrayAdapter.StoryCategory.FOLLOWING);
                mFlagRefresh = 0;
            }
        }

        HashMap<String, String> userSettingMap = SettingManager
                .readData();
        // The tutorial is shown only when the stored value is "false". The value is switched to
        // "true" and saved before the tutorial is shown, so it appears once. If the key is
        // missing, it is never shown.
        if (userSettingMap.get("homeTutorialShown") != null) {
            if (userSettingMap.get("homeTutorialShown").equalsIgnoreCase("false")) {
                userSettingMap.put("homeTutorialShown", "true");
                SettingManager.saveData(userSettingMap);

                Tools.showHomeTutorial(this);
            }
        }

        // The side menu is refreshed on every resume, including the first.
        updateSideMenu();
    }

    /**
     * A null photo is ignored; otherwise the photo is passed to the detail screen under the extra
     * key "y".
     */
    public void launchPhotoDetail(final Photo photo) {
        if (photo != null) {
            Intent photoDetailIntent = new Intent(this,
                    PhotoDetailScreen.class);
            photoDetailIntent.putExtra("y", photo);
            startActivity(photoDetailIntent);
        }
    }

    /********************************
     * Advertisement Listener
     ********************************/
    @Override
    public void onCustomAdLoaded(AdView adView) {
        // Reacts only to the ad meant for the grid, not to the banner. The loaded view is handed
        // to the adapter at a random slot from 0 to PAGE_SIZE - 1; with a PAGE_SIZE of 20 that is
        // 0 to 19.
        if (adView == mAdOnFirstItemAdView) {
            // ADVERTISEMENT ON FIRST PLACE
            mStoryAdapter.mFirstView = mAdOnFirstItem;

            // PICK RANDOM POSITION BETWEEN 0 and PAGE_SIZE - 1
            Random r = new Random();
            mStoryAdapter.mFirstViewPosition = r.nextInt(Const.PAGE_SIZE);

            mStoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdLoaded() {
        // The banner takes space only after an ad has loaded. onNoAd and onAdFailed hide it again.
        mAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoAd() {
        mAdView.setVisibility(View.GONE);
    }

    /*****************************************
     * OnCheckSessionListener Callback Method
     **************************************/
    @Override
    public void onCheckSessionComplete(String response, String errorMsg) {

        // If the stored "accountWarned" value is "false", it is saved as "true" and the local flag
        // is set, which suppresses the warning dialog for this call. If the stored value is
        // already "true" or the key is absent, an ACCOUNT_WARNED response shows the dialog.
        // ACCOUNT_DISABLED always shows it.
        boolean accountWarned = false;
        HashMap<String, String> userSettingMap = SettingManager
                .readData();
        if (userSettingMap.get("accountWarned") != null) {
            if (userSettingMap.get("accountWarned").equalsIgnoreCase("false")) {
                userSettingMap.put("accountWarned", "true");
                SettingManager.saveData(userSettingMap);

                accountWarned = true;
            }
        }

        // Check Session
        if (response.equalsIgnoreCase("ACCOUNT_DISABLED") || (accountWarned == false &&
                response.equalsIgnoreCase("ACCOUNT_WARNED"))) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle("PicStory");
            dialog.setMessage(errorMsg);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            // For a disabled account, pressing Ok starts this activity again with
                            // CLEAR_TOP and the "Exit me" extra, so the new instance finishes at
                            // once in onCreate, and this one finishes as well.
                            if(response.equalsIgnoreCase("ACCOUNT_DISABLED")) {
                                Intent intent = new Intent(StoryFragment.this,
                                        StoryFragment.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("Exit me", true);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
            dialog.show();
        }
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onAdFailed(String errorMsg) {
        mAdView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoading() {
    }

    /**
     * The refresh button is matched by id because no field holds it. It reloads the current
     * category with the spinner shown.
     */
    @Override
    public void onClick(View v) {
        if (v == ivUp) {
            ivUp.setVisibility(View.GONE);
            runScrollUpThread();
        } else if (v == ivMenu) {
            listenerPanelHome();
        } else if (v == ivCreate) {
            Intent frameIntent = new Intent(this, FrameFragment.class);
            startActivity(frameIntent);
        } else if (v.getId() == R.id.ivRefresh) {
            mProgress.setVisibility(View.VISIBLE);
            mProgressAnimation.start();

            mStoryAdapter.retrieveData(mTabPosition);
        }
    }

    /**
     * A background thread posts setSelection(0) to the UI thread every 10 ms for as long as top is
     * nonzero. It stops once the scroll listener records the first row flush at 0. Several posts
     * can be queued before that happens.
     */
    private void runScrollUpThread() {
        new Thread() {

            @Override
            public void run() {
                while (top != 0) {
                    try {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mGridView.setSelection(0);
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

    /**
     * Does nothing when the category is already shown. Otherwise it shows the spinner, picks a new
     * random slot for the grid ad in 0 to PAGE_SIZE - 1, and loads the new category.
     */
    public void loadCategory(StoryArrayAdapter.StoryCategory cat) {
        if (!mTabPosition.equals(cat)) {
            mTabPosition = cat;

            mProgress.setVisibility(View.VISIBLE);
            mProgressAnimation.start();

            // PICK RANDOM POSITION BETWEEN 0 and PAGE_SIZE - 1
            Random r = new Random();
            mStoryAdapter.mFirstViewPosition = r.nextInt(Const.PAGE_SIZE);

            mStoryAdapter.retrieveData(mTabPosition);
        }
    }
}
