/*
 * onCreate runs before any activity or service of the process, so the static state it fills is
 * ready when screens read it. The app context is set first, because RequestManager falls back on
 * Tools.getAppContext; the screen metrics, Volley queues and image cache follow. The lifecycle
 * callbacks then write the resumed activity's class name into Tools.
 */
package com.lanlano.picstory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;

/**
 * Start of the app process: sets what the screens and managers take for granted (app context,
 * screen metrics, Volley queues and image loaders) and tracks the resumed activity for
 * Tools.getForegroundActivity.
 */
public class PicstoryApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Tools.setAppContext(this);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Taken once at start; Tools.getDisplay returns it.
		GlobalParameter.mScreensize = metrics;

		RequestManager.init(this);
		// An eighth of the heap for the memory image cache (in bytes).
		VolleyImageCacheManager.getInstance().init(this, (int) (Runtime.getRuntime().maxMemory() / 8));

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				Tools.setForegroundActivity(activity.getClass().getName());
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// Cleared only if the pausing activity is the one recorded, so a pause that
				// arrives after the next activity's resume does not erase its name.
				if (activity.getClass().getName().equals(Tools.getForegroundActivity(activity)))
					Tools.setForegroundActivity(null);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
