/*
 * Reads the Parse application id, client key and server URL from the application's manifest
 * meta-data and initializes Parse with them when the process starts. It also creates one analytics
 * tracker lazily and shares it.
 */
package com.Garmeto.Life;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.Alnodor.Life.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

/**
 * The application: connects Parse to the server that the manifest's meta-data names, and holds the analytics tracker.
 */
public class CrashReporter extends Application {
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		Bundle settings;
		try {
			settings=getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package always exists, so this is not expected; it is rethrown
			// unchecked rather than letting the app run without Parse.
			throw new IllegalStateException(e);
		}
		Parse.initialize(new Parse.Configuration.Builder(this)
		.applicationId(settings.getString("com.parse.APPLICATION_ID"))
		.clientKey(settings.getString("com.parse.CLIENT_KEY"))
		.server(settings.getString("com.parse.SERVER_URL"))
		.build());
	}

	/**
	 * Synchronized, so simultaneous first calls still create only one tracker from the
	 * global_tracker configuration.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker=GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
}
