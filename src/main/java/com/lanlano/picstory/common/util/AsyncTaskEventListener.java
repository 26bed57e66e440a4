/*
 * Adapters call onStart, then one of the end methods. Subclasses implement the three abstract
 * ones, and onComplete(boolean) forwards to onComplete() unless overridden.
 */
package com.lanlano.picstory.common.util;

/**
 * Progress of a list load, told by the adapters to their screen: onStart when a request goes out,
 * then onComplete or onError.
 */
public abstract class AsyncTaskEventListener {

	public abstract void onStart();

	public abstract void onError(String message);

	public abstract void onComplete();

	/**
	 * Completion with a flag from the adapter (e.g. whether it is the first page, or whether the
	 * list needs to be attached again). Listeners that don't care get onComplete().
	 */
	public void onComplete(boolean flag) {
		onComplete();
	}
}
