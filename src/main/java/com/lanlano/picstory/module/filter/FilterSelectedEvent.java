/*
 * Bus message that FilterSelection2 posts, carrying the filter the user picked.
 */
package com.lanlano.picstory.module.filter;

public class FilterSelectedEvent {
	private Filter filter;

	public FilterSelectedEvent(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return this.filter;
	}

}
