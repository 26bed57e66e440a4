/*
 * Feeds a pager a fixed set of 13 PlaceFragment pages, each created from its index.
 * getItemPosition returns POSITION_NONE, so on notifyDataSetChanged every page counts as moved and
 * is re-instantiated. getIconResId returns 0 for every index, so the indicator gets no icon.
 */
package com.lanlano.picstory.module.place;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private Context _context;

    public ViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this._context=context;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return PlaceFragment.newInstance(_context,position);
    }

    @Override
    public int getCount() {
        return 13;
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

}
