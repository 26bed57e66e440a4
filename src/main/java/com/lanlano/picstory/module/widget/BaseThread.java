/*
 * Runs runIteration() on its own thread until interrupted. waitFor and wakeUp share one lock and
 * one flag, so another thread can cut a pause short.
 */
package com.lanlano.picstory.module.widget;

/**
 * Thread that runs runIteration() over and over until it is interrupted. An iteration pauses with
 * waitFor(ms); wakeUp() ends that pause early.
 */
public abstract class BaseThread extends Thread {

	private final Object mLock = new Object();
	private boolean mWakeUp = false;

	public BaseThread(String name) {
		super(name);
	}

	protected abstract void runIteration();

	@Override
	public void run() {
		while (!isInterrupted()) {
			runIteration();
		}
	}

	/**
	 * Sleeps up to ms milliseconds, or less when wakeUp() is called meanwhile.
	 */
	protected void waitFor(long ms) {
		synchronized (mLock) {
			// The deadline is fixed once, so each early return from wait() only recomputes the
			// time left. For example, waitFor(1000) that returns at 400 ms without wakeUp waits
			// 600 ms more.
			long end = System.currentTimeMillis() + ms;
			long left = ms;
			while (!mWakeUp && left > 0) {
				try {
					mLock.wait(left);
				} catch (InterruptedException e) {
					// Sets the interrupt flag again, which the exception cleared, so run() sees
					// isInterrupted() and stops after this iteration.
					interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			// The flag is cleared under the lock, so one wakeUp ends one pause. A wakeUp made
			// while no pause runs ends the next waitFor at once.
			mWakeUp = false;
		}
	}

	public void wakeUp() {
		synchronized (mLock) {
			mWakeUp = true;
			mLock.notifyAll();
		}
	}
}
