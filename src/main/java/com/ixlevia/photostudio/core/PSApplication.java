/*
 * Keeps a static reference to itself, set in onCreate, so static helpers can reach the one
 * Settings object and the resources. execute posts each callback through a new Handler on the main
 * looper.
 */
package com.ixlevia.photostudio.core;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

/**
 * The application: holds the settings kept across starts and runs deferred work.
 */
public class PSApplication extends Application {
	private static PSApplication instance;
	private Settings settings;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance and isLandscape work for every component created afterwards;
		// before onCreate they see null.
		instance = this;
		settings = new Settings(getSharedPreferences("settings", MODE_PRIVATE));
	}

	public static PSApplication getInstance() {
		return instance;
	}

	public Settings getSettings() {
		return settings;
	}

	public static boolean isLandscape() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The open editor listens for texture and shape changes made elsewhere in the app.
	 */
	public static boolean isBroadcastListeningEnabled() {
		return true;
	}

	/**
	 * Runs the callback later on the main thread, never inside this call.
	 */
	public static void execute(final Callback callback) {
		// post only queues the task, even when called on the main thread, so the callback runs
		// after the caller returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onComplete();
			}
		});
	}
}
