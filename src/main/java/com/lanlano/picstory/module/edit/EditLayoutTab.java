/*
 * Builds a two-tab inner editor, inflating edit_inner_tab and filling its TabHost with an
 * EditAdjust page and an EditBorder page. Each tab gets an icon-only indicator from
 * edit_inner_tab_item, and tabTags and tabIcon are read by the same index, so they must stay in
 * step.
 */
package com.lanlano.picstory.module.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lanlano.picstory.R;

public class EditLayoutTab extends FrameLayout {
	private TabHost mTabHost;
	private EditAdjust editAdjust;
	private EditBorder editBorder;

	private static final String[] tabTags = { "Edit", "Border" };
	private static final int[] tabIcon = { R.mipmap.icon_edit, R.mipmap.icon_border };

	public EditLayoutTab(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.edit_inner_tab, this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab because this TabHost is not hosted by a TabActivity.
		mTabHost.setup();

		mTabHost.getTabWidget().setDividerDrawable(R.mipmap.edit_tab_divider);
		editAdjust = new EditAdjust(context, null);
		editBorder = new EditBorder(context, null);

		setupTabContent(tabTags[0], createTabItemView(context, tabIcon[0]), editAdjust);
		setupTabContent(tabTags[1], createTabItemView(context, tabIcon[1]), editBorder);

	}

	private void setupTabContent(String tag, View tabItem, final View tabContent) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabItem).setContent(new TabHost.TabContentFactory() {

			@Override
			public View createTabContent(String tag) {				
				return tabContent;
			}
		});

		mTabHost.addTab(spec);
	}

	private static View createTabItemView(Context context, int iconResId) {
		View view = LayoutInflater.from(context).inflate(R.layout.edit_inner_tab_item, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabItem);
		iv.setImageResource(iconResId);
		return view;
	}

}
