package com.lanlano.picstory.module.common;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's full-screen activities that have no side menu (photo detail, editor, gallery,
 * sharing, profile editing, browser). They need a Sherlock theme, which they set before onCreate.
 */
public class BetterFragment extends SherlockFragmentActivity {
}
