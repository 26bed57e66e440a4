/*
 * Notification list screen built on NotificationManager. Each refresh reloads the stored list,
 * marks unread entries read, refills the adapter and shows the empty text when nothing is left. A
 * long press or Clear changes storage first and then refreshes, so the list always mirrors the
 * database.
 */
package com.lanlano.picstory.module.notification;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.module.common.BetterPanelFragment;

import java.util.List;

/**
 * Lists the stored notifications, newest first, as NotificationManager returns them; a tap opens
 * the photo, profile or announcement (NotificationArrayAdapter). Shown notifications are marked
 * read; a long press deletes one and Clear deletes all. The side menu's count follows.
 */
public class NotificationScreen extends BetterPanelFragment {

	private NotificationManager nm;
	private NotificationArrayAdapter mAdapter;
	private TextView tvEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_screen);

		nm = NotificationManager.getInstance(this);

		tvEmpty = (TextView) findViewById(R.id.tvNotificationEmpty);
		ListView lv = (ListView) findViewById(R.id.lvNotification);
		// The starting list is shown as loaded; onResume's refresh then marks the entries read.
		mAdapter = new NotificationArrayAdapter(this, nm.getAllNotification(), nm);
		lv.setAdapter(mAdapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is removed from storage, and refresh rebuilds the list instead of
				// removing the row from the adapter.
				nm.deleteNotification(mAdapter.getItem(position));
				refresh();
				// Returning true consumes the long press, so it is not also handled as a tap.
				return true;
			}
		});

		findViewById(R.id.tvNotificationMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sm.toggle(true);
			}
		});
		findViewById(R.id.tvNotificationClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nm.clearAllNotification();
				refresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pushes that arrived while another screen was in front are shown too.
		refresh();
	}

	private void refresh() {
		List<NotificationData> list = nm.getAllNotification();
		for (NotificationData nd : list) {
			// Only unread entries are written back, so each notification is updated in storage at
			// most once.
			if (!nd.readstate) {
				nd.readstate = true;
				nm.updateNotification(nd);
			}
		}
		// The adapter is emptied and refilled from the reloaded list, so deleted entries vanish.
		mAdapter.clear();
		mAdapter.addAll(list);
		mAdapter.notifyDataSetChanged();
		tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		// The side menu is updated after the read flags are saved, so its count reflects them.
		updateSideMenu();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
