/*
 * Reports a tab change as the previous and current EditTab.Tab or, through the boolean
 * constructor, a share flag with both tabs left null.
 */
package com.lanlano.picstory.module.edit;

public class TabSelectedEvent {

	private EditTab.Tab mLastTab;
	private EditTab.Tab mTab;
	private boolean share = false;

	public TabSelectedEvent(EditTab.Tab lastTab, EditTab.Tab currentTab) {
		mLastTab = lastTab;
		mTab = currentTab;
	}

	public TabSelectedEvent(boolean share) {
		this.share = share;
	}

	public EditTab.Tab getLastTab() {
		return mLastTab;
	}

	public EditTab.Tab getTab() {
		return mTab;
	}

	public boolean isShare() {
		return share;
	}

}
