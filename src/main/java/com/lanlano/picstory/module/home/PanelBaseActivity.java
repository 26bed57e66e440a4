/*
 * Base activity for screens with a sliding side menu: onCreate sets the theme before the
 * superclass runs, puts a SideMenuFragment behind the content, and configures the shared sm panel
 * that MenuAdapter and subclasses toggle.
 */
package com.lanlano.picstory.module.home;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lanlano.picstory.R;

public class PanelBaseActivity extends SlidingFragmentActivity {

	protected Fragment mFrag;
	private SlidingMenu.CanvasTransformer mTransformer;
	public SlidingMenu sm;

	public static PanelBaseActivity mPanelBaseActivity;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.panel_menu);
		// After a restore the fragment manager has already re-added the menu fragment, so it is
		// looked up rather than added twice.
		if (savedInstanceState != null) {
			try {
				mFrag = getSupportFragmentManager().findFragmentById(
						R.id.panel_menu);
			} catch (Exception e) {

			}
		}

		if (mFrag == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new SideMenuFragment();
			t.replace(R.id.panel_menu, mFrag);
			t.commit();
		}

		mTransformer = new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Shrinks the menu as it closes: percentOpen 0 gives 0.75, 0.5 gives 0.875 and 1
				// gives full size, always scaled about the canvas centre.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		};

		sm = getSlidingMenu();
		sm.setFadeEnabled(true);
		sm.setFadeDegree(0.35f);
		sm.setBehindOffsetRes(R.dimen.panel_offset);
		sm.setShadowWidthRes(R.dimen.panel_shadow_width);
		sm.setShadowDrawable(R.drawable.panel_right_shadow);
		sm.setBehindCanvasTransformer(mTransformer);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.invalidate();

	}

	public void listenerPanelHome() {
		sm.toggle(true);
	}

	public void showContentku() {
		sm.showContent();
	}

	public void updateSideMenu() {
		if (mFrag != null) {
			// Assumes mFrag is a SideMenuFragment, which holds when it was created in onCreate.
			SideMenuFragment s = (SideMenuFragment) mFrag;
			s.updateUI();
		}
	}

	

}
