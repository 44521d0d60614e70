package com.Garmeto.Life;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.Parse;

import org.junit.After;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app starts from its manifest (CrashReporter connects Parse to the local backend
 * that stubs/backend/start runs); Parse answers on the main looper, so waits idle it.
 */
@RunWith(AppTest.Runner.class)
@Config(application = AppTest.Installed.class)
public abstract class AppTest {
	/**
	 * Robolectric, with the Apache HTTP client that RequestSample calls taken whole from the library: android-all
	 * holds a few classes of that package (an older SSLSocketFactory among them) that would mix with it over https.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	/**
	 * The app as installed on a device, where the manifest's normal permissions are granted before it starts:
	 * Parse sets up its saveEventually queue at start only if it may read the network state.
	 */
	public static class Installed extends CrashReporter {
		@Override
		public void onCreate() {
			shadowOf(this).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
			super.onCreate();
		}
	}

	@After
	public void resetParse() throws Exception {
		// the next test's application initializes Parse again
		java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting");
	}

	/** Waits until the activity starts another, and returns that intent. */
	protected static Intent nextStarted(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** An address no other test uses. */
	protected static String uniqueEmail(String name) {
		return name + System.nanoTime() + "@test.example";
	}
}
