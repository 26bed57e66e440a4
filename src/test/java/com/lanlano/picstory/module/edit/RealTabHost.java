package com.lanlano.picstory.module.edit;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run in the tests instead of Robolectric's stand-in ShadowTabHost,
 * which answers getTabWidget() with null while a layout is being inflated and never shows a tab's
 * content. The editor's EditTab and EditLayoutTab set their tabs up in their constructors.
 * Use with @Config(shadows = { RealTabHost.class, RealTabHost.Spec.class }).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Android's own TabSpec, so setIndicator and setContent reach the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
