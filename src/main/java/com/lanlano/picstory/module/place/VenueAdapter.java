/*
 * Supplies one list row per VenueGroup, showing its name and the address of its Location and
 * sliding the row in from the right. Every call inflates a new venuerow view instead of reusing
 * convertView. Any exception while filling the row is caught and ignored, so whatever view was
 * built up to that point is still returned.
 */
package com.lanlano.picstory.module.place;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Animate;

import java.util.List;

public class VenueAdapter extends ArrayAdapter<VenueGroup> {

    private static final String className = "[PicStory] " + VenueAdapter.class.getName();
    /**
     * Static and shared by all instances; it is reassigned from the current activity on every
     * getView call.
     */
    private static LayoutInflater mInflater = null;
    private Activity mActivity;

    public VenueAdapter(Activity activity, List<VenueGroup> cat) {
        super(activity, 0, cat);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            mInflater = mActivity.getLayoutInflater();
            // Handles positions past the end of the list by returning an empty row without calling
            // getItem.
            if (position >= getCount()) {
                Log.d(className, "ups...");
                convertView = mInflater.inflate(R.layout.venuerow, null);
            } else {
                // Inflate the custom row layout.
                convertView = mInflater.inflate(R.layout.venuerow, null);
                TextView tvnome=(TextView)convertView.findViewById(R.id.tvname);
                tvnome.setText(getItem(position).getName());

                Location loc=getItem(position).getLocation();

                TextView tvindirizzo=(TextView)convertView.findViewById(R.id.tvaddress);
                tvindirizzo.setText(loc.getAddress());

                LinearLayout ll=(LinearLayout)convertView.findViewById(R.id.ll);
                new Animate(mActivity, R.anim.slide_in_right, ll, false);
            }
        } catch (Exception e) {
        }
        return convertView;
    }
}
