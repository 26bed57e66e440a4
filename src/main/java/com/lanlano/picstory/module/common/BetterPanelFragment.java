package com.lanlano.picstory.module.common;

import com.lanlano.picstory.module.home.PanelBaseActivity;

/**
 * Base of the app's activities that carry the sliding side menu (home, profile, search, settings,
 * login screens, about). The menu and its helpers come from PanelBaseActivity.
 */
public class BetterPanelFragment extends PanelBaseActivity {
}
