/*
 * Hosts the editor's main tab bar: five tabs for adjusting, frames, filters, stickers and text,
 * each backed by a view built once in setupTabHost. Switching tabs maps the TabHost index to a Tab
 * value and posts a TabSelectedEvent with the previous and new tab on the shared bus, then
 * remembers the new tab for the next switch. A separate share icon posts a TabSelectedEvent built
 * from true instead. The context passed in must be an Activity, since the constructor casts it.
 */
package com.lanlano.picstory.module.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Utils;
import com.lanlano.picstory.module.filter.FilterSelection2;
import com.lanlano.picstory.module.frame.FrameSelection2;
import com.lanlano.picstory.module.sticker.StickerSelection2;
import com.lanlano.picstory.module.text.TextSettings;

public class EditTab extends FrameLayout {

	private TabHost mTabHost;
	private Activity context;
	private final String TAG = getClass().getSimpleName();	
	private Tab mLastTab = null;
	private Tab mTab;
	
	public enum Tab { Edit, Filter, Design, Text, Sticker, Shape }

	private static final String[] tabTags = { "Edit", "Design", "Filter", "Sticker", "Text" };

	@SuppressLint("NewApi")
	public EditTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View v = LayoutInflater.from(context).inflate(R.layout.edit_tab, this);
		this.context = (Activity) context;
		setupTabHost();
		// Dividers are hidden only when Utils.hasHoneycomb is true, since setShowDividers does not
		// exist on older platform levels.
		if (Utils.hasHoneycomb()) {
			mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		}

		ImageView iv = (ImageView) v.findViewById(R.id.iv_share);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusProvider.getInstance().post(new TabSelectedEvent(true));
			}
		});
	}

	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		final EditAdjust adjust = new EditAdjust(context, null);
		final StickerSelection2 sticker = new StickerSelection2(context);
		final FilterSelection2 filter = new FilterSelection2(context);
		final FrameSelection2 frame = new FrameSelection2(context);
		final TextSettings text = new TextSettings(context);

		// The order tabs are added sets their indices, which the switch in onTabChanged relies on:
		// index 1 is Design because the frame view is added second.
		setupTabContent(tabTags[0], adjust);
		setupTabContent(tabTags[1], frame);
		setupTabContent(tabTags[2], filter);
		setupTabContent(tabTags[3], sticker);
		setupTabContent(tabTags[4], text);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int i = mTabHost.getCurrentTab();
				MLog.i(TAG, "onTabChanged " + i);
				switch (i) {
				case 0:
					mTab = Tab.Edit;
					break;
				case 1:
					mTab = Tab.Design;
					break;
				case 2:
					mTab = Tab.Filter;
					break;
				case 3:
					mTab = Tab.Sticker;
					break;
				case 4:
					mTab = Tab.Text;
					break;
				}
				// mLastTab is null on the first switch; it is updated only after posting, so
				// subscribers see both the old and the new tab.
				BusProvider.getInstance().post(new TabSelectedEvent(mLastTab, mTab));
				mLastTab = mTab;
			}
		});
	}

	public void setupTabContent(String tag, final View view) {
		View tabview = createTabItemView(mTabHost.getContext(), tag);
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return view;
			}
		});

		mTabHost.addTab(spec);
	}

	private static View createTabItemView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.edit_tab_item, null);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_tabTitle);
		TextView tv = (TextView) view.findViewById(R.id.tabTitle);
		// A tag of "Share" gets the white share icon with the text hidden; any other tag is shown
		// as text with the icon hidden.
		if (text.equals("Share")) {
			iv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			iv.setImageResource(R.mipmap.icon_share_white);
		} else {
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
			tv.setText(text);
		}
		return view;
	}

}
