/*
 * Stores the outcome of one job. await polls every 10 ms for up to 30 seconds, idling the main
 * looper so that posted callbacks run. success or failure then asserts which way the job went.
 */
package com.vallazo;

import android.os.Looper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A callback that the test waits for, running the main looper as the app's host does. */
class Result<T> implements CallBack<T> {
	/**
	 * volatile so that the polling loop sees a write made from any thread.
	 */
	volatile boolean done;
	volatile T value;
	volatile int code;
	volatile String msg;

	@Override
	public void onSuccess(T t) {
		value = t;
		done = true;
	}

	@Override
	public void onFailure(int errorCode, String msg) {
		code = errorCode;
		this.msg = msg;
		done = true;
	}

	Result<T> await() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no callback", done);
		return this;
	}

	T success() throws InterruptedException {
		await();
		// A success that carries null counts as a failure here, reported with code 0 unless
		// onFailure also ran.
		assertTrue("failed with " + code + " " + msg, value != null);
		return value;
	}

	int failure() throws InterruptedException {
		await();
		assertTrue("succeeded with " + value, value == null);
		return code;
	}
}
