/*
 * Checks a first start and the data the backend serves. A fresh Splash_new opens Login_new and
 * copies DualLogin into prefs, and an empty login is refused with a toast. The last test gathers
 * every image URL named by the ProductList, Instruments and ProdSamples rows and by a catalog
 * search, then reads each one as an image.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.Alnodor.Life.R;
import com.example.rewardsapi.Api;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StartTest extends AppTest {
	@Test
	public void newInstallCopiesSystemParamsAndOpensLogin() throws Exception {
		Splash_new splash = Robolectric.buildActivity(Splash_new.class).setup().get();
		// Lets the splash's posted work run 600 ms of looper time before reading the started
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Login_new.class.getName(), next.getComponent().getClassName());
		// Polled because the DualLogin copy can land after the login screen has already started.
		waitFor(() -> "1".equals(prefs().getString("DualLogin", null)));
	}

	@Test
	public void loginWithEmptyFieldsAsksForThem() {
		Login_new login = Robolectric.buildActivity(Login_new.class).setup().get();
		((Button) login.findViewById(R.id.loginbutton1)).performClick();
		assertEquals("Please enter Userid/Password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyImageThatTheDataNamesIsAnImage() throws Exception {
		List<String> urls = new ArrayList<String>();
		for (ParseObject product : ParseQuery.getQuery("ProductList").find())
			urls.add(product.getString("ProductImage"));
		for (ParseObject instrument : ParseQuery.getQuery("Instruments").find())
			urls.add(instrument.getParseFile("image").getUrl());
		// Samples without a category image are filtered out by whereExists.
		for (ParseObject sample : ParseQuery.getQuery("ProdSamples").whereExists("sampleCategoryImg").find())
			urls.add(((ParseFile) sample.get("sampleCategoryImg")).getUrl());
		Api.socketid = "4021"; // as GiftSelected sets it from the gifts' socketID
		// The reply is walked down search_catalog_response, search_catalog_result and items to the
		// CatalogItem array, and each item's image_75 URL is collected.
		JSONArray cards = new Api(RuntimeEnvironment.getApplication()).searchCatalog("", "100000", "").getJSONObject("search_catalog_response")
				.getJSONObject("search_catalog_result").getJSONObject("items").getJSONArray("CatalogItem");
		for (int i = 0; i < cards.length(); i++)
			urls.add(cards.getJSONObject(i).getString("image_75"));
		// Expects 19 URLs over the four sources; adding or removing a row in any of them fails
		// here before any image is fetched.
		assertEquals(8 + 5 + 2 + 4, urls.size());
		for (String url : urls)
			assertNotNull(url, ImageIO.read(new URL(url)));
	}
}
