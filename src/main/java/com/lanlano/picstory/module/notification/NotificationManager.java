/*
 * Lazily created singleton that owns the notification table through an ORMLite DAO. Its CRUD
 * methods wrap DAO calls and print SQLExceptions rather than throwing them. addNotification stores
 * a record and then posts a system notification for it. showNotification checks the per-type
 * on/off setting and uses one fixed notification id per type. popAnnouncement shows an
 * announcement URL in a WebView dialog built on the stored context.
 */
package com.lanlano.picstory.module.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.lanlano.picstory.R;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.setting.SettingManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationManager{

	/**
	 * Created by the first getInstance call; later calls return it and ignore their ctx argument,
	 * so the first context is kept.
	 */
	private static NotificationManager mInstance;
	private DatabaseHelper databaseHelper;
	private Dao<NotificationData, Integer> dao;
	private Context ctx;
	
	/**
	 * Used as system notification ids, one per type, so a newer notification replaces the one
	 * already shown for its type; COMMENT is also used as a PendingIntent request code.
	 */
	private final int FOLLOW = 10;
	private final int LIKE = 11;
	private final int COMMENT = 12;
	private final int ANNOUNCEMENT = 13;
	
	
	private NotificationManager(Context ctx){
		this.ctx = ctx;
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(ctx);
			try {
				// The DAO is fetched once here and reused by every later query and update.
				dao = databaseHelper.getSimpleDataDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static NotificationManager getInstance(Context ctx){
		if(mInstance == null){
			mInstance = new NotificationManager(ctx);
		}
		return mInstance;
	}
	
	public void destroy() {
		if (databaseHelper != null) {
			// Releases the ORMLite helper and clears the field; dao keeps its reference.
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
	public void addNotification(NotificationData notificationData){
		try {
			// create inserts the row and sets its generated id. The system notification is posted
			// only if the insert succeeds, since an exception skips that step.
			dao.create(notificationData);
			showNotification(notificationData);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteNotification(NotificationData notificationData){
		try {
			dao.delete(notificationData);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateNotification(NotificationData notificationData){
		try {
			dao.update(notificationData);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public void clearAllNotification(){
		databaseHelper.clearData();
	}
	
	public List<NotificationData> getAllNotification(){
		List<NotificationData> list = new ArrayList<NotificationData>();
		try {
			// Sorted by the "date" column, newest first; on SQLException the empty list made above
			// is returned.
			list = dao.query(dao.queryBuilder().orderBy("date", false).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public void showNotification(NotificationData notificationData){
		Notification noti = new Notification();
		if(notificationData.type.equalsIgnoreCase("LIKE")){
			// Each type is shown only when its setting key ("likeOnOff" and so on) reads "true",
			// compared without case.
			if(SettingManager.readData().get("likeOnOff").equalsIgnoreCase("true")){
				Intent intent = new Intent(ctx, PhotoDetailScreen.class);
				intent.putExtra("x", notificationData);
				// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent carry this record's
				// extras.
				PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
				noti = new NotificationCompat.Builder(ctx)
						.setContentTitle("PicStory")
						.setContentText(notificationData.message)
						.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent).build();
				android.app.NotificationManager notifManager= (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// Adds the default lights, sound and vibration, and clears the notification when
				// it is tapped.
				noti.defaults |= Notification.DEFAULT_LIGHTS; 
				noti.defaults |= Notification.DEFAULT_SOUND; 
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				notifManager.notify(LIKE, noti);
			}
		}else if(notificationData.type.equalsIgnoreCase("COMMENT")){
			if(SettingManager.readData().get("commentOnOff").equalsIgnoreCase("true")){
				Intent intent = new Intent(ctx, PhotoDetailScreen.class);
				intent.putExtra("x", notificationData);
				PendingIntent pIntent = PendingIntent.getActivity(ctx, COMMENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				noti = new NotificationCompat.Builder(ctx)
						.setContentTitle("PicStory")
						.setContentText(notificationData.message)
						.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent).build();
				android.app.NotificationManager notifManager= (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				noti.defaults |= Notification.DEFAULT_LIGHTS; 
				noti.defaults |= Notification.DEFAULT_SOUND; 
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				notifManager.notify(COMMENT, noti);
			}
		}else if(notificationData.type.equalsIgnoreCase("ANNOUNCEMENT")){
			if(SettingManager.readData().get("announcementOnOff").equalsIgnoreCase("true")){
				// Tapping the announcement notification opens AnnouncementPopDialog with the
				// record's url as the "url" extra.
				Intent intent = new Intent(ctx, AnnouncementPopDialog.class);
				intent.putExtra("url", notificationData.url);
				PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				noti = new NotificationCompat.Builder(ctx)
						.setContentTitle("PicStory").setContentText(notificationData.message)
						.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent).build();
				android.app.NotificationManager notifManager= (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				noti.defaults |= Notification.DEFAULT_LIGHTS; 
				noti.defaults |= Notification.DEFAULT_SOUND; 
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				notifManager.notify(ANNOUNCEMENT, noti);
			}
		}else if(notificationData.type.equalsIgnoreCase("FOLLOW")){
			if(SettingManager.readData().get("followOnOff").equalsIgnoreCase("true")){
				Intent intent = new Intent(ctx, ProfileScreen.class);
				intent.putExtra("x", notificationData);
				PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
				noti = new NotificationCompat.Builder(ctx)
						.setContentTitle("PicStory")
						.setContentText(notificationData.message)
						.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent).build();
				android.app.NotificationManager notifManager= (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				noti.defaults |= Notification.DEFAULT_LIGHTS; 
				noti.defaults |= Notification.DEFAULT_SOUND; 
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				notifManager.notify(FOLLOW, noti);
			}
		}
		
	}
	public void popAnnouncement(String url){
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle(ctx.getResources().getString(R.string.new_announcement));

		WebView wv = new WebView(ctx);
		
		// The plugin setting is applied only below JELLY_BEAN_MR2, the versions where that
		// WebSettings option still takes effect.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
            wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript and scripted window opening are on, and a WebChromeClient handles the page's
        // browser-chrome requests such as JavaScript dialogs.
        wv.setWebChromeClient(new WebChromeClient());
        wv.loadUrl(url);
        // Keep link navigation inside the dialog's WebView
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true tells the WebView the navigation was handled here, after the view
                // loaded it itself.
                return true;
            }
        });
        alert.setView(wv);
        
		// The empty handler relies on AlertDialog's default behavior of dismissing the dialog when
		// a button is pressed.
		alert.setNegativeButton(ctx.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alert.show();
		
	}
	
}
