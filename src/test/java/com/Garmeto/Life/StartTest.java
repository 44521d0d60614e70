package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.Alnodor.Life.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartTest extends AppTest {
	@Test
	public void newInstallCopiesSystemParamsAndOpensLogin() throws Exception {
		Splash_new splash = Robolectric.buildActivity(Splash_new.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Login_new.class.getName(), next.getComponent().getClassName());
		waitFor(() -> "1".equals(prefs().getString("DualLogin", null)));
	}

	@Test
	public void loginWithEmptyFieldsAsksForThem() {
		Login_new login = Robolectric.buildActivity(Login_new.class).setup().get();
		((Button) login.findViewById(R.id.loginbutton1)).performClick();
		assertEquals("Please enter Userid/Password.", ShadowToast.getTextOfLatestToast());
	}
}
