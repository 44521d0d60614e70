package com.Garmeto.Life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start example (README): plays the device. Boots the app from its manifest, launches its launcher activity,
 * idles the main looper while the backend answers, and prints each screen that it reaches.
 */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null && intent.getComponent() != null) {
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
			intent = null;
			for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				intent = shadowOf(screen).getNextStartedActivity();
			}
		}
	}
}
