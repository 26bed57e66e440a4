/*
 * run is final, so every subclass lowers its thread's priority before runImpl starts; on a pool
 * thread that priority stays for the tasks that follow.
 */
package com.lanlano.picstory.common.task;

import android.os.Process;

/**
 * Base of the bitmap work run on Tools.getMultiThreadExecutorService(): runs runImpl at
 * background priority. Work cancelled through its Future is interrupted; runImpl checks
 * isInterrupted before handing a result to the UI.
 */
public abstract class BitmapThreadRunnable implements Runnable {

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		runImpl();
	}

	public abstract void runImpl();

	protected boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}
}
