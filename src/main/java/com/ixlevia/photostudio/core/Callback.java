/*
 * A single no-argument method that PSApplication.execute posts to the main looper.
 */
package com.ixlevia.photostudio.core;

/**
 * Work handed to PSApplication.execute, run once it is the main thread's turn.
 */
public interface Callback {
	void onComplete();
}
