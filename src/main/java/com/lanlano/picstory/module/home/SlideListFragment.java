/*
 * Provides a list-based side panel with a remote logo and a header row holding a create-new
 * button. onCreateView inflates the layout, loads the logo and inflates the header view, which
 * cannot be attached yet; onActivityCreated, once the list view exists, adds that header and makes
 * its button start FrameFragment.
 */
package com.lanlano.picstory.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request.Priority;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.frame.FrameFragment;

public class SlideListFragment extends ListFragment {

    /**
     * Held between onCreateView and onActivityCreated, because the list is only reachable after
     * the view has been created.
     */
    private View mheaderView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View list_root = inflater.inflate(R.layout.panel_menu_list, null);
        NetworkImageView iv = (NetworkImageView)list_root.findViewById(R.id.imglogo);
        iv.setResize(true);
        iv.setImageUrl("http://cdn.example/assets/drawable/xxhdpi/picstory_logo.png", 
        		VolleyImageCacheManager.getInstance().getImageLoaderEx(), Priority.HIGH);
        mheaderView  = inflater.inflate(R.layout.panel_menu_header, null);
        
        return list_root;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView needs the view returned by onCreateView, so the header is attached here
        // rather than during inflation.
        if (mheaderView!=null)getListView().addHeaderView(mheaderView);
    	ImageView imgCreateNew = (ImageView)mheaderView.findViewById(R.id.imgCreateNew);
    	imgCreateNew.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// FrameFragment is started as an activity through an Intent from the hosting
				// activity.
				Intent intent = new Intent(getActivity(), FrameFragment.class);
				startActivity(intent);
			}
		});
    }
    
}
