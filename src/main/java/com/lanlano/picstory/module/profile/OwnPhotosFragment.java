/*
 * Lets the owner pick one of their own photos and returns it to the caller; EditProfileScreen
 * starts it for a result. A portrait, full-screen grid is filled by a ProfileArrayAdapter for the
 * logged-in owner's user id. Tapping a cell stores its position in the adapter's
 * mSelectedItemPosition and redraws the grid. Apply returns the chosen Photo under "data" with
 * RESULT_OK, or shows an alert while the position is -1; Cancel just finishes.
 */
package com.lanlano.picstory.module.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.story.Photo;

import de.keyboardsurfer.android.widget.crouton.Style;

public class OwnPhotosFragment extends SherlockFragmentActivity implements View.OnClickListener {

    private GridView mPhotoGrid;
    private ProfileArrayAdapter mPhotoAdapter;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_NoActionBar);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.own_photos_fragment);
         context = this;
        Point point = Tools.getGridSize(context);

        // The cell size is the x value from Tools.getGridSize, and no event listener is passed.
        mPhotoAdapter = new ProfileArrayAdapter(context, null, this, LoginManager.getInstance().getOwner().getUserId(), point.x);
        mPhotoGrid = (GridView) findViewById(R.id.gvGallery);
        mPhotoGrid.setAdapter(mPhotoAdapter);
        mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Only the most recent tap is kept; notifying the adapter redraws the grid so it
                // can reflect the new selection.
                mPhotoAdapter.mSelectedItemPosition = position;
                mPhotoAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.ivApply).setOnClickListener(this);
        findViewById(R.id.ivCancel).setOnClickListener(this);

        mPhotoAdapter.retrieveData(0, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCancel:
                // Finishing without setResult means the caller receives RESULT_CANCELED.
                finish();
                break;
            case R.id.ivApply:
                // -1 means no cell has been tapped yet.
                if (mPhotoAdapter.mSelectedItemPosition == -1) {
                    Tools.showCrouton(this, getResources()
                            .getString(R.string.select_photo),
                            Style.ALERT);
                } else {
                    Intent data = new Intent();
                    // The Photo at the selected position goes back in extra "data", which
                    // EditProfileScreen.onActivityResult reads.
                    Photo photo = mPhotoAdapter.getStory(mPhotoAdapter.mSelectedItemPosition);
                    data.putExtra("data", photo);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the cell size from Tools.getGridSize for the new configuration and passes it
        // to the adapter before the grid is refreshed.
        Point point = Tools.getGridSize(context);
        if (mPhotoAdapter != null && mPhotoGrid != null){
            mPhotoAdapter.setItemSize(point.x);
            mPhotoGrid.refreshDrawableState();
        }
        super.onConfigurationChanged(newConfig);
    }
}
