/*
 * Robolectric tests of browsing and requesting product samples, plus the helpers that
 * SamplesFeedbackTest imports. logIn writes a UserMaster row and the preferences the screens read.
 * screen builds a tab's activity by hand under a TryProductsTab parent. rows, lines, position and
 * click read the samples_list of whichever screen is passed in. dialog and contactsRecord poll
 * until their target appears, because network work finishes in the background.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamplesTest extends AppTest {
	/**
	 * A JSON-lines file the stub backend appends contact records to. The path is relative to the
	 * working directory the tests run in.
	 */
	static final Path CONTACTS = Paths.get("stubs/backend/.run/contacts.jsonl");

	/** A logged-in user in the country: a UserMaster row and the preferences that sign-in writes. */
	static ParseObject logIn(String country, int points) throws Exception {
		// A unique e-mail per call keeps each test's rows apart on the shared backend.
		String email = uniqueEmail("samples");
		ParseObject user = new ParseObject("UserMaster");
		user.put("Email", email);
		user.put("PointsEarned", points);
		user.save();
		// Points mirrors PointsEarned as a string. IntroShown true skips the intro screen unless a
		// test resets it.
		prefs().edit().putString("userid", email).putString("ObjectId", user.getObjectId()).putString("Points", String.valueOf(points))
				.putString("Country", country).putString("Fname", "Ann").putString("Lname", "Lee").putString("Address1", "Biology")
				.putString("Address2", "Hall 2").putString("Address3", "1 Main St").putString("City", "Springfield")
				.putString("State", "California").putString("Zip", "90001").putString("Institution", "Bay Labs")
				.putString("SamplesExpiryDays", "30").putString("ProdSampleReviewBonus", "100").putBoolean("IntroShown", true).commit();
		return user;
	}

	/** The showing AlertDialog (not a progress dialog) with the title. */
	static AlertDialog dialog(String title) throws Exception {
		// The one-element array lets the lambda record its result. If several dialogs match, the
		// last one found wins.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// getShownDialogs keeps dialogs that were already closed, so isShowing filters them
			// out. ProgressDialog is excluded because it is also an AlertDialog.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The screen of one of TryProductsTab's tabs. Robolectric's TabHost starts no child activities, so the
	 * tab's intent is built here with the tab as its parent, as a TabActivity would host it.
	 */
	static Activity screen(TryProductsTab tab, String tag) {
		// The tab's spec, looked up by its tag, gives the intent the tab would start.
		Intent content = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// Only two classes are handled. Any component not ending in MySamples is built as
		// AvailableProductSamples.
		Class<? extends Activity> type = content.getComponent().getClassName().endsWith("MySamples") ? MySamples.class : AvailableProductSamples.class;
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, content);
		// The parent is set before setup(), so getParent() already returns the tab while the
		// screen is created.
		shadowOf(screen.get()).setParent(tab);
		return screen.setup().get();
	}

	static Activity screen(String tag) {
		// Builds a fresh TryProductsTab on every call, so each screen gets its own tab.
		return screen(Robolectric.buildActivity(TryProductsTab.class).setup().get(), tag);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows a list shows, once it has some (or the empty message shows). */
	static List<View> rows(Activity screen) throws Exception {
		ListView list = screen.findViewById(R.id.samples_list);
		// Either a non-empty adapter or a visible available_error ends the wait. The view is
		// checked for null first.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				|| screen.findViewById(R.id.available_error) != null && screen.findViewById(R.id.available_error).getVisibility() == View.VISIBLE);
		List<View> rows = new ArrayList<>();
		// The loop guard turns a null adapter into an empty list. Each row view is built fresh
		// through getView with no view to reuse.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/** Each row's first line with its second: the backend lists the samples, and so the categories, in no set order. */
	static Map<String, String> lines(List<View> rows) {
		// A HashMap keyed by the first line, so rows sharing a first line keep only the last one's
		// second line.
		Map<String, String> lines = new HashMap<>();
		for (View row : rows)
			lines.put(text(row, R.id.line1), text(row, R.id.line2));
		return lines;
	}

	/** The position of the row whose first line is the text. */
	static int position(List<View> rows, String line1) {
		for (int i = 0; i < rows.size(); i++)
			if (text(rows.get(i), R.id.line1).equals(line1))
				return i;
		// Fails the test, naming the missing row, instead of returning a bad position.
		throw new AssertionError("no row " + line1);
	}

	static void click(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.samples_list);
		// The clicked view is built fresh, and the position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static JSONObject contactsRecord(String email) throws Exception {
		JSONObject[] found = new JSONObject[1];
		// The whole file is reread on each attempt. The match is a substring test, and the last
		// matching line wins.
		waitFor(() -> {
			if (Files.exists(CONTACTS))
				for (String line : Files.readAllLines(CONTACTS))
					if (line.contains(email))
						found[0] = new JSONObject(line);
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void browseShowsTheCountrysCategoriesAfterTheIntro() throws Exception {
		logIn("United States", 1000);
		// Resetting the flag makes the tab start the intro.
		prefs().edit().putBoolean("IntroShown", false).commit();
		TryProductsTab tab = Robolectric.buildActivity(TryProductsTab.class).setup().get();
		Activity available = screen(tab, "Available Samples");
		Intent intro = nextStarted(tab);
		assertEquals(ProductSampleIntro.class.getName(), intro.getComponent().getClassName());
		ProductSampleIntro first = Robolectric.buildActivity(ProductSampleIntro.class, intro).setup().get();
		// The intro sets the flag itself, so it shows only once.
		assertTrue(prefs().getBoolean("IntroShown", false));
		first.findViewById(R.id.get_started).performClick();
		assertTrue(first.isFinishing());

		// one row a category, with its count; the expired and the Germany-only samples are left out
		List<View> rows = rows(available);
		// Two categories remain after the filters. Their counts are 2 and 1.
		assertEquals(2, rows.size());
		assertEquals(Map.of("PCR Reagents", "2 products available for sampling", "Consumables", "1 product available for sampling"), lines(rows));

		// Opened from help, the intro shows close and hides get started.
		tab.findViewById(R.id.help).performClick();
		ProductSampleIntro again = Robolectric.buildActivity(ProductSampleIntro.class, nextStarted(tab)).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.close).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.get_started).getVisibility());

		// Back on the samples screen asks before quitting.
		available.onBackPressed();
		assertEquals("Are you sure you want to quit ?", shadowOf(dialog("Quit")).getMessage().toString());
	}

	@Test
	public void countryAndExpiryFilterTheSamples() throws Exception {
		logIn("Germany", 1000);
		List<View> rows = rows(screen("Available Samples"));
		assertEquals(2, rows.size());
		// Germany sees a different set of categories from the United States.
		assertEquals(Set.of("Consumables", "Electrophoresis"), lines(rows).keySet());

		logIn("Japan", 1000);
		Activity none = screen("Available Samples");
		assertTrue(rows(none).isEmpty());
		// With no samples, no adapter is set at all, not even an empty one.
		assertNull(((ListView) none.findViewById(R.id.samples_list)).getAdapter());
	}

	@Test
	public void requestSampleClaimsItOnceAndTellsTheContactsService() throws Exception {
		ParseObject user = logIn("United States", 1000);
		String email = user.getString("Email");
		Activity available = screen("Available Samples");
		// Looked up by name because categories come back in no set order.
		int pcr = position(rows(available), "PCR Reagents");
		click(available, pcr);
		Intent category = nextStarted(available);
		AvailableProductSamplesInnerLevel inner = Robolectric.buildActivity(AvailableProductSamplesInnerLevel.class, category).setup().get();
		List<View> samples = rows(inner);
		assertEquals(2, samples.size());
		int mix = position(samples, "PCR Master Mix 1 mL");
		// The claim costs 200 points, which is separate from the 150 feedback points.
		assertEquals("200 points", text(samples.get(mix), R.id.line2));
		assertEquals("150 feedback points", text(samples.get(mix), R.id.sample_feedback_points));
		assertEquals(View.GONE, samples.get(mix).findViewById(R.id.sample_feedback_text).getVisibility());
		click(inner, mix);
		Intent request = nextStarted(inner);
		assertEquals("SMP-1001", request.getStringExtra("partNumber"));
		assertEquals("150", request.getStringExtra("sampleFeedbackPoints"));

		RequestSample form = Robolectric.buildActivity(RequestSample.class, request).setup().get();
		assertEquals("Ann", ((EditText) form.findViewById(R.id.firstname_edit)).getText().toString());
		assertEquals("California", ((Spinner) form.findViewById(R.id.state_spinner)).getSelectedItem());
		CheckBox optIn = form.findViewById(R.id.terms_and_conditions);
		// The opt-in box appears only after a wait.
		waitFor(() -> optIn.getVisibility() == View.VISIBLE);
		assertTrue(optIn.getText().toString().contains("optional"));
		form.findViewById(R.id.submit_button).performClick();
		assertTrue(shadowOf(dialog("Request Sample")).getMessage().toString().contains("PCR Master Mix 1 mL"));

		ParseObject claim = ParseQuery.getQuery("ProdSamplesClaimed").whereEqualTo("userEmail", email).getFirst();
		assertEquals("SMP-1001", claim.getString("partNumber"));
		assertEquals(150, claim.getInt("sampleFeedbackPoints"));
		assertFalse(claim.getBoolean("feedbackSubmitted"));
		// The address is joined from the preferences that logIn wrote.
		assertEquals("Biology, Hall 2, 1 Main St, Springfield California, 90001, United States", claim.getString("address"));
		// 1000 − 200 = 800.
		assertEquals(800, ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getInt("PointsEarned"));
		assertEquals("800", prefs().getString("Points", null)); // the 9000 cap reads it next
		ParseObject deducted = ParseQuery.getQuery("ScannedProducts").whereEqualTo("Email", email).getFirst();
		assertEquals("200", deducted.getString("CouponPoints"));
		// The deduction is recorded as a ScannedProducts row with Flag 3.
		assertEquals(3, deducted.getInt("Flag"));
		JSONObject contact = contactsRecord(email);
		assertEquals("SMP-1001", contact.getString("partNumber"));
		assertEquals("Bay Labs", contact.getString("institution"));
		assertEquals("1", contact.getString("terms"));
		assertTrue(contact.getBoolean("secure")); // personal data goes over https

		// back on the category, the claimed sample says so and opens nothing
		click(available, pcr);
		AvailableProductSamplesInnerLevel again = Robolectric.buildActivity(AvailableProductSamplesInnerLevel.class, nextStarted(available)).setup().get();
		List<View> claimed = rows(again);
		mix = position(claimed, "PCR Master Mix 1 mL");
		assertEquals(View.VISIBLE, claimed.get(mix).findViewById(R.id.sample_feedback_text).getVisibility());
		click(again, mix);
		assertEquals("You have already requested this sample", ShadowToast.getTextOfLatestToast());
		// A sample already claimed starts no request form.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void requestFormChecksFieldsAndMandatoryOptIn() throws Exception {
		// Germany hides the state spinner, and here the terms box must be ticked.
		ParseObject user = logIn("Germany", 1000);
		Intent request = new Intent().putExtra("sampleName", "Filter Pipette Tips").putExtra("samplePoints", "50")
				.putExtra("sampleCategory", "Consumables").putExtra("partNumber", "SMP-2001").putExtra("sampleFeedbackPoints", "25");
		RequestSample form = Robolectric.buildActivity(RequestSample.class, request).setup().get();
		CheckBox optIn = form.findViewById(R.id.terms_and_conditions);
		waitFor(() -> optIn.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.state_spinner).getVisibility());
		View submit = form.findViewById(R.id.submit_button);
		EditText city = form.findViewById(R.id.city_editText);
		// Clearing the prefilled city makes the first check fail.
		city.setText("");
		submit.performClick();
		assertEquals("Please enter your city", ShadowToast.getTextOfLatestToast());
		city.setText("Berlin");
		submit.performClick();
		assertEquals("Please confirm your acceptance of the terms", ShadowToast.getTextOfLatestToast());

		// in the United States the state must be chosen
		Spinner country = form.findViewById(R.id.country_spinner);
		Spinner state = form.findViewById(R.id.state_spinner);
		// The country is chosen by its index in the resource array.
		country.setSelection(java.util.Arrays.asList(form.getResources().getStringArray(R.array.country_array)).indexOf("United States"));
		// Idling the main looper lets the spinner's selection callback run, which shows or hides
		// the state spinner.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, state.getVisibility());
		// Index 0 counts as no state chosen.
		state.setSelection(0);
		submit.performClick();
		assertEquals("Please select your state", ShadowToast.getTextOfLatestToast());

		country.setSelection(java.util.Arrays.asList(form.getResources().getStringArray(R.array.country_array)).indexOf("Germany"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		optIn.setChecked(true);
		submit.performClick();
		dialog("Request Sample");
		assertEquals("0", contactsRecord(user.getString("Email")).getString("terms"));
		// The country chosen on the form is saved to the UserMaster row.
		assertEquals("Germany", ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getString("Country"));
	}
}
