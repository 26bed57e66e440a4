/*
 * Runs an app widget that shows up to 16 nearby story thumbnails, with a refresh button and a
 * progress bar. loadData is reached from onEnabled, a refresh tap or the hourly ClockThread, and
 * has StoryArrayData fetch the NEARBY feed; the listener from createListener answers with
 * START_FETCHED, STOP_FETCHED or DATA_FETCHED broadcasts. After data arrives, GetThumbTask caches
 * each thumbnail under its slot index and sends THUMB_FETCHED, which onReceive turns into an image
 * and a click intent for that slot. Static fields share the context, adapter, listener and clock
 * thread across receiver instances.
 */
package com.lanlano.picstory.module.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.story.Photo;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PicstoryWidgetProvider extends AppWidgetProvider {

	private final String TAG = PicstoryWidgetProvider.class.getSimpleName();
	/**
	 * Static, so one clock thread serves every provider instance in the process; it is created or
	 * woken only inside the CLOCK_THREAD_LOCK block in loadData.
	 */
	private static ClockThread mClockThread;
	private static final Object CLOCK_THREAD_LOCK = new Object();
	// Update every hour
	private static final long DELAY_MS = 1000 * 60 * 60;	
	public static final String REFRESH="refresh";
	public static final String START_FETCHED="com.lanlano.picstory.module.widget.START_FETCHED";
	public static final String STOP_FETCHED="com.lanlano.picstory.module.widget.STOP_FETCHED";
	public static final String DATA_FETCHED="com.lanlano.picstory.module.widget.DATA_FETCHED";
	public static final String THUMB_FETCHED="com.lanlano.picstory.module.widget.THUMB_FETCHED";
	/**
	 * Holds whichever context last came through onEnabled, onUpdate or a refresh tap. loadData and
	 * the listener use it.
	 */
	public static Context mContext;
	public static StoryArrayData mStoryAdapter ;
	public static AsyncTaskEventListener mAsyncListener;
	RemoteViews mRemoteViews;
	/**
	 * There are 16 thumbnail slots. THUMB_FETCHED indexes into this array, and GetThumbTask stops
	 * at 16 to stay in range.
	 */
	int[] mViewIds = {
			R.id.iv1,
			R.id.iv2,
			R.id.iv3,
			R.id.iv4,
			R.id.iv5,
			R.id.iv6,
			R.id.iv7,
			R.id.iv8,
			R.id.iv9,
			R.id.iv10,
			R.id.iv11,
			R.id.iv12,
			R.id.iv13,
			R.id.iv14,
			R.id.iv15,
			R.id.iv16
	};
	@Override
	public void onEnabled(Context context) {
		MLog.i(TAG, "onEnabled");
		mContext = context;
		loadData();
	}
	
	@Override	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MLog.i(TAG, "onUpdate");
		mContext = context;
		final int N = appWidgetIds.length; 
		if(mRemoteViews==null){
			mRemoteViews=new RemoteViews(context.getPackageName(), R.layout.widget_nearby);			
		}
		
		// Every widget id gets the same views, which carry only the refresh click intent;
		// thumbnails arrive later through THUMB_FETCHED.
		for (int i=0; i<N; i++) {
			buildLayout(context, mRemoteViews);
			appWidgetManager.updateAppWidget(appWidgetIds[i], mRemoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.i(TAG, "onReceive");
		super.onReceive(context, intent);
		// A fresh RemoteViews is built per broadcast and holds only the change for this action, so
		// it is merged into the widget's views rather than replacing them.
		RemoteViews remoteViews= new RemoteViews(context.getPackageName(),R.layout.widget_nearby);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, PicstoryWidgetProvider.class);
		String action = intent.getAction();
		MLog.i(TAG, "action: "+action);
		if(action!=null){
			if(action.equals(PicstoryWidgetProvider.DATA_FETCHED)){
				remoteViews.setViewVisibility(R.id.progressbar, View.GONE);
			}else if(action.equals(PicstoryWidgetProvider.START_FETCHED)){
				remoteViews.setViewVisibility(R.id.progressbar, View.VISIBLE);
			}else if(action.equals(PicstoryWidgetProvider.STOP_FETCHED)){
				remoteViews.setViewVisibility(R.id.progressbar, View.GONE);
			}else if(action.equals(REFRESH)){
				mContext = context;
				loadData();
			}else if(action.equals(PicstoryWidgetProvider.THUMB_FETCHED)){
				// The index defaults to 0 when the extra is missing and must be below 16 to fit
				// mViewIds; updateThumb always sets it.
				int index = intent.getIntExtra("index", 0);
				int viewId = mViewIds[index];
				Bitmap bitmap = VolleyImageCacheManager.getInstance().getImageCache().getBitmap(String.valueOf(index));
				remoteViews.setImageViewBitmap(viewId, bitmap);
				Intent clickIntent = new Intent(context, PicstoryWidgetProvider.class);
				// The slot number becomes the action, so the slots' PendingIntents differ by
				// action and do not collapse into one, even though all use request code 0; a tap
				// reaches openPhotoDetail through the final else.
				clickIntent.setAction(String.valueOf(index));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
				int [] appWidgetIds = mgr.getAppWidgetIds(cn);
				mgr.notifyAppWidgetViewDataChanged(appWidgetIds, viewId);
			}else{				
				// Any other action is treated as a slot number. Non-numeric actions, such as
				// standard widget broadcasts already handled by super, fail to parse there and are
				// only logged.
				openPhotoDetail(context,action);				
			}			
		}
		mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(cn), remoteViews);
	}

	private void buildLayout(Context context, RemoteViews rv) {
		Intent intentRefresh = new Intent(context, PicstoryWidgetProvider.class);
		intentRefresh.setAction(REFRESH);
		PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0,	intentRefresh,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.ivrefresh, pendingIntentRefresh);
	}
	
	/**
	 * Relies on mContext having already been set by onEnabled, onUpdate or a refresh tap. The
	 * adapter and listener are created once and reused on later loads.
	 */
	private void loadData(){
		MLog.i(TAG, "loadData");
		// retrieveData fetches the NEARBY feed again and clears the list first when a connection
		// is available.
		if(mStoryAdapter!=null){
			mStoryAdapter.retrieveData(StoryArrayData.FeedMode.NEARBY);
		}else{
			if(mAsyncListener==null){
				mAsyncListener = createListener();
			}
			mStoryAdapter = new StoryArrayData(mContext, mAsyncListener);		
			mStoryAdapter.retrieveData(StoryArrayData.FeedMode.NEARBY);
		}
		
		// The lock keeps concurrent callers, such as the clock thread and a refresh broadcast,
		// from starting two ClockThreads; an existing thread gets wakeUp instead.
		synchronized(CLOCK_THREAD_LOCK) {
		if (mClockThread==null) {
            mClockThread = new ClockThread(mContext);
            mClockThread.start();
		}else{
			mClockThread.wakeUp();
		}		
	}
	
	}
	
	private void openPhotoDetail(Context ctx, String action) {
		try {
			// The action is the slot index from the THUMB_FETCHED branch. Slot i shows the
			// thumbnail of stories.get(i) from GetThumbTask, so the same index picks the photo.
			int i = Integer.valueOf(action);
    		Intent clickIntent = new Intent(ctx, PhotoDetailScreen.class);
    		clickIntent.putExtra("y", mStoryAdapter.getStories().get(i));
    		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		ctx.startActivity(clickIntent);
    	} catch (NumberFormatException nfe) {
			MLog.i(TAG, nfe.getMessage());
		} catch (NullPointerException npe) {
	   	    MLog.i(TAG, npe.getMessage());
		} catch (IndexOutOfBoundsException e) {
			MLog.i(TAG, e.getMessage());
		}
	}

	/**
	 * Its runIteration checks whether the wall-clock hour has changed since the last check, calls
	 * loadData if so, and then waits.
	 */
	private class ClockThread extends BaseThread {

		/**
		 * Seconds to wait between checks. It grows by 5 per iteration up to 30, so the waits run
		 * 5, 10, 15, 20, 25 and then 30 seconds.
		 */
		private int mNotHomeDelay=0;
		/**
		 * 0 means no hour has been recorded yet, so the first iteration only stores the current
		 * hour and does not reload.
		 */
		private long mLastHour=0;

		public ClockThread(Context context) {
			super("ClockThread");
		}

		@Override
		protected void runIteration() {
			long now = System.currentTimeMillis();
			boolean needUpdate = false;
			if (mNotHomeDelay<30) {
				mNotHomeDelay+=5;
			}
			// Whole DELAY_MS periods (hours) since the epoch.
			// Example: at 3 h 59 min 58 s, hour = 3 and msToNextHour = 2000 ms, so the wait is
			// 2000 ms rather than 5000.
			long hour = now/DELAY_MS;
			long msToNextHour = DELAY_MS - (now - DELAY_MS*hour);
			if (mLastHour==0) {
				mLastHour=hour;
			} else if (mLastHour!=hour) {
				mLastHour=hour;
				needUpdate=true;
			}
			long waitNext = mNotHomeDelay * 1000;
			// Caps the wait at the time left in the hour, so the check lands at the hour boundary
			// instead of up to 30 seconds late.
			if (msToNextHour<waitNext) {
				waitNext = msToNextHour;
			}
			if (needUpdate) {
				loadData();
			}
			if (waitNext>0) {
				waitNext = waitNext - (System.currentTimeMillis() - now);
				waitFor(waitNext);
			}
		}

	}

	private AsyncTaskEventListener createListener() {
		
		return  new AsyncTaskEventListener() {
			Intent widgetUpdateIntent = new Intent();
			@Override
			public void onStart() {
				widgetUpdateIntent.setAction(START_FETCHED);
				mContext.sendBroadcast(widgetUpdateIntent);
			}
			
			@Override
			public void onError(String message){
				widgetUpdateIntent.setAction(STOP_FETCHED);
				mContext.sendBroadcast(widgetUpdateIntent);
			}
			
			@Override
			public void onComplete() {
				MLog.i(TAG, "story size " + mStoryAdapter.getStories().size());
				widgetUpdateIntent.setAction(DATA_FETCHED);
				mContext.sendBroadcast(widgetUpdateIntent);
				// Thumbnails are fetched only on success; onError sends STOP_FETCHED and stops
				// there.
				downloadThumbnails();	
				
			}
		};
	}
	
	private void downloadThumbnails(){
		MLog.i(TAG, "updateData");
		GetThumbTask task = new GetThumbTask();
		task.execute();
	}
	
	public class GetThumbTask extends AsyncTask<Void,String,Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Only queues requests, so the task ends quickly. At most 16 stories are taken because
			// mViewIds has 16 slots.
			for (int i = 0; i < mStoryAdapter.getStories().size() && i < 16; i++) {
				getThumb(i, mStoryAdapter.getStories().get(i));
			}
			return null;
		}
		
		private void getThumb(final int index, final Photo photo){
			
			ImageRequest ir = new ImageRequest(photo.getThumbnailImageUrl(),
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							if (bitmap != null) {				
								// Keys the cache by slot index, so each new load overwrites the
								// previous bitmap for that slot.
								VolleyImageCacheManager.getInstance().getImageCache()
										.putBitmap(String.valueOf(index), bitmap);
									// publishProgress hands the index to onProgressUpdate, which
									// runs on the main thread and calls updateThumb.
									publishProgress(String.valueOf(index));
								}
								
							}
						
					}, 0, 0, null, null);

			RequestManager.getRequestQueue().add(ir);
		}
		
		@Override
		protected void onProgressUpdate(String...progress) {
			super.onProgressUpdate(progress);
			updateThumb(Integer.parseInt(progress[0]));
		}
		
	}
	
	private void updateThumb(int idx){
		Intent widgetUpdateIntent = new Intent();
		widgetUpdateIntent.putExtra("index", idx);
		widgetUpdateIntent.setAction(THUMB_FETCHED);
		mContext.sendBroadcast(widgetUpdateIntent);
		
	}

}
