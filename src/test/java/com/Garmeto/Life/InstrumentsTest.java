/*
 * Runs the instrument screens end to end under Robolectric against a Parse backend: the list of
 * the user's instruments, picking from the catalogue and registering, editing serials and primary
 * ownership, and the refusals each screen shows. Each test first calls logIn to create a
 * UserMaster row and write the preferences the screens read, then seeds UserInstruments rows with
 * record. It then drives the activities by clicking their views and checks the stored rows, the
 * preferences and the toasts. Saves and queries finish asynchronously, so assertions sit behind
 * waitFor conditions, and static state such as Instrument.adapter and HomePage.loginStatus is read
 * or set directly.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstrumentsTest extends AppTest {
	/**
	 * A second holder or owner, so a test can tell rows that belong to the logged-in user from
	 * rows that belong to someone else.
	 */
	private static final String OTHER = "other@test.example";
	/**
	 * Replaced by every logIn call, so in a test that logs in twice, any record and assertion
	 * after the second call refers to the new user.
	 */
	private String user;

	/** A logged-in user: a UserMaster row, the preferences the login writes, and the bonus Splash_new copies from SystemParams. */
	private ParseObject logIn() throws Exception {
		user = uniqueEmail("ins");
		ParseObject master = new ParseObject("UserMaster");
		master.put("Email", user);
		master.put("PointsEarned", 0);
		master.save();
		// The bonus comes from the SystemParams row whose FieldName is InstrumentGroupBonus, so
		// the tests need that row to exist in the backend.
		String bonus = ParseQuery.getQuery("SystemParams").whereEqualTo("FieldName", "InstrumentGroupBonus").getFirst().getString("FieldValue");
		// commit() writes synchronously, so an activity built right after this call already sees
		// userid, ObjectId and the bonus.
		prefs().edit().putString("userid", user).putString("ObjectId", master.getObjectId()).putString("InstrumentGroupBonus", bonus).commit();
		return master;
	}

	/**
	 * A null serial or owner leaves that field unset instead of storing null; the list shows that
	 * case as "No Serial Number" or an empty owner. The users array becomes Users in the given
	 * order, and the save blocks until it is done.
	 */
	private static ParseObject record(String name, String serial, String owner, boolean enabled, String... users) throws Exception {
		ParseObject o = new ParseObject("UserInstruments");
		o.put("InstrumentName", name);
		if (serial != null)
			o.put("SerialNumber", serial);
		if (owner != null)
			o.put("PrimaryOwner", owner);
		o.put("EnabledForServicePoints", enabled);
		o.put("Users", Arrays.asList(users));
		o.save();
		return o;
	}

	private static String serial() {
		// A nanoTime suffix keeps serials apart between calls and between runs, so find(serial)
		// matches only the row this test made.
		return "SN" + System.nanoTime();
	}

	/**
	 * Returns the first match only, so it relies on serial() giving each row its own serial.
	 */
	private static ParseObject find(String serial) throws Exception {
		return ParseQuery.getQuery("UserInstruments").whereEqualTo("SerialNumber", serial).getFirst();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row that shows the name once the list shows count rows. */
	private static View row(ListView list, int count, int nameId, String name) throws Exception {
		// Waits for the full count first, because children appear only after the adapter is filled
		// and laid out. Only attached children are scanned, and an AssertionError carrying the
		// name is thrown when none matches.
		waitFor(() -> list.getChildCount() == count);
		for (int i = 0; i < count; i++)
			if (text(list.getChildAt(i), nameId).equals(name))
				return list.getChildAt(i);
		throw new AssertionError(name);
	}

	/** Waits for the alert that says the text and answers OK. */
	private static void answer(String text) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Looks only at the latest dialog and matches a substring, so a fragment such as
			// "already has a primary owner" is enough.
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static InstrumentAdd2 add2(Intent intent, int rows) throws Exception {
		InstrumentAdd2 add = Robolectric.buildActivity(InstrumentAdd2.class, intent).setup().get();
		// One child per picked instrument is expected before the test types serials into the rows.
		waitFor(() -> ((ListView) add.findViewById(R.id.list)).getChildCount() == rows);
		return add;
	}

	/**
	 * Builds the extras that InstrumentAdd hands on: names in pg2data and one image URL per name
	 * at the same index. The URL points at the local host, so no real image loads; both lists are
	 * ArrayLists because putExtra takes those.
	 */
	private static Intent picked(String... names) {
		ArrayList<String> pg2 = new ArrayList<String>(Arrays.asList(names));
		ArrayList<CharSequence> images = new ArrayList<CharSequence>();
		for (String n : names)
			images.add("http://127.0.0.1/none.png");
		return new Intent().putExtra("pg2data", pg2).putExtra("images", images);
	}

	@Test
	public void listShowsMyInstrumentsAndServicePointInstrument() throws Exception {
		logIn();
		String owned = serial();
		// An enabled instrument with a serial that the user owns, a shared one without serial or
		// owner, and one held only by OTHER, which must not be listed.
		record("PCR Cycler 96", owned, user, true, user);
		record("Cell Counter C1", null, null, false, OTHER, user);
		record("Gene Sequencer GS3", serial(), OTHER, true, OTHER);
		Instrument list = Robolectric.buildActivity(Instrument.class).setup().get();
		ListView view = list.getListView();
		// The two rows can appear before the image URLs are resolved, and "-" marks a URL that is
		// still missing, so the test waits for both.
		waitFor(() -> view.getChildCount() == 2 && !Instrument.adapter.getImageUrls().contains("-"));
		Map<String, String> shown = new HashMap<String, String>();
		// Rows are keyed by name because their order is not asserted.
		for (int i = 0; i < 2; i++)
			shown.put(text(view.getChildAt(i), R.id.ins_name), text(view.getChildAt(i), R.id.ins_serial) + "|" + text(view.getChildAt(i), R.id.primary_ownwer_id_text));
		// The owner text is "You" for the user's own primary and empty when there is no owner; a
		// missing serial shows as "No Serial Number".
		assertEquals(Map.of("PCR Cycler 96", "Serial Number: " + owned + "|You", "Cell Counter C1", "No Serial Number|"), shown);
		for (int i = 0; i < 2; i++)
			assertTrue(Instrument.adapter.getImageUrls().get(i).endsWith(Instrument.adapter.getInstruments().get(i).toLowerCase().replace(' ', '-') + ".png"));
		assertEquals("PCR Cycler 96", prefs().getString("ServicePointInstrument", null));
		assertEquals(owned, prefs().getString("ServicePointInstrumentSerial", null));
		assertTrue(prefs().getBoolean("EnabledForServicePoints", false));
		list.findViewById(R.id.reg_instrument).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(InstrumentAdd.class.getName(), next.getComponent().getClassName());
		// The register button passes on the names already listed, here two, as instrumentNames.
		assertEquals(2, next.getStringArrayListExtra("instrumentNames").size());

		// a user with one instrument that has a serial gets it as the service-point instrument
		logIn();
		String only = serial();
		// Neither enabled nor owned, yet as the user's only instrument with a serial it still
		// becomes the service-point instrument; the wait is needed because no view is read.
		record("Flow Cytometer FC2", only, null, false, user);
		Robolectric.buildActivity(Instrument.class).setup();
		waitFor(() -> only.equals(prefs().getString("ServicePointInstrumentSerial", null)));
		assertEquals("Flow Cytometer FC2", prefs().getString("ServicePointInstrument", null));
	}

	@Test
	public void addPicksFilteredInstrumentsAndRegistersThemWithBonusOnce() throws Exception {
		ParseObject master = logIn();
		String mine = serial(), shared = serial();
		record("Cell Counter C1", shared, null, false, OTHER);
		HomePage.loginStatus = false;
		InstrumentAdd add = Robolectric.buildActivity(InstrumentAdd.class, new Intent().putExtra("instrumentNames", new ArrayList<String>())).setup().get();
		ListView catalogue = add.getListView();
		// With no filter the catalogue shows five entries; choosing "PCR" in the spinner narrows
		// it to two.
		waitFor(() -> catalogue.getChildCount() == 5);
		Spinner type = add.findViewById(R.id.type);
		type.setSelection(((ArrayAdapter<String>) type.getAdapter()).getPosition("PCR"));
		View pcr = row(catalogue, 2, R.id.RegisterPage2Instrumenttitle, "PCR Cycler 96");
		catalogue.performItemClick(pcr, catalogue.indexOfChild(pcr), 0);
		// Position 0 brings back the full list, and the PCR pick survives the filter change, as
		// the white title text shows.
		type.setSelection(0);
		View counter = row(catalogue, 5, R.id.RegisterPage2Instrumenttitle, "Cell Counter C1");
		catalogue.performItemClick(counter, catalogue.indexOfChild(counter), 0);
		assertEquals(Color.WHITE, ((TextView) row(catalogue, 5, R.id.RegisterPage2Instrumenttitle, "PCR Cycler 96").findViewById(R.id.RegisterPage2Instrumenttitle)).getCurrentTextColor());
		add.findViewById(R.id.registerpage2select).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		List<String> names = new ArrayList<String>();
		// pg2data may hold "--" placeholders, so they are dropped before comparing the names,
		// while the image index is still looked up in the unfiltered list.
		for (String n : next.getStringArrayListExtra("pg2data"))
			if (!n.equals("--"))
				names.add(n);
		assertEquals(List.of("Cell Counter C1", "PCR Cycler 96"), names);
		ArrayList<CharSequence> images = next.getCharSequenceArrayListExtra("images");
		assertTrue(images.get(next.getStringArrayListExtra("pg2data").indexOf("PCR Cycler 96")).toString().endsWith("pcr-cycler-96.png"));

		// the serials, the primary (absent, so created) and the user added to the matched record
		InstrumentAdd2 add2 = add2(next, 2);
		ListView rows = add2.findViewById(R.id.list);
		((EditText) rows.getChildAt(0).findViewById(R.id.instrument_serial)).setText(shared);
		((EditText) rows.getChildAt(1).findViewById(R.id.instrument_serial)).setText(mine);
		rows.getChildAt(1).findViewById(R.id.checkbox_primary_instrument).performClick();
		add2.findViewById(R.id.reg_button).performClick();
		waitFor(add2::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add2).getResultCode());
		assertEquals("New Instrument(s) added successfully", ShadowToast.getTextOfLatestToast());
		// Hands InstrumentAdd2's result back to InstrumentAdd, which then finishes with RESULT_OK
		// as well.
		shadowOf(add).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// the bonus row and the points are saved in one batch, whose parts the server runs in parallel
		waitFor(() -> master.fetch().getInt("PointsEarned") == 500 && ParseQuery.getQuery("ScannedProducts").whereEqualTo("Email", user).count() == 1);
		ParseObject created = find(mine);
		// The created row carries the name, the user as primary owner, and only the user in Users.
		assertEquals(List.of("PCR Cycler 96", user, List.of(user)), List.of(created.getString("InstrumentName"), created.getString("PrimaryOwner"), created.getList("Users")));
		// The matched row gains the user and keeps OTHER.
		assertEquals(Set.of(OTHER, user), new HashSet<Object>(find(shared).getList("Users")));
		List<ParseObject> bonus = ParseQuery.getQuery("ScannedProducts").whereEqualTo("Email", user).find();
		// The bonus row keeps its points as the string "500" and uses Flag 3.
		assertEquals(List.of("Bonus point for instrument selection", "500", 3), List.of(bonus.get(0).getString("CouponName"), bonus.get(0).getString("CouponPoints"), bonus.get(0).getInt("Flag")));

		// adding an instrument again gives no second bonus and no second entry in Users
		InstrumentAdd2 again = add2(picked("Cell Counter C1"), 1);
		((EditText) ((ListView) again.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.instrument_serial)).setText(shared);
		again.findViewById(R.id.reg_button).performClick();
		waitFor(again::isFinishing);
		// Idles the main looper for 1.5 s in 50 ms steps, so any late callback would have run
		// before the negative assertions; a wait condition alone cannot show that something never
		// happened.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Set.of(OTHER, user), new HashSet<Object>(find(shared).getList("Users")));
		assertEquals(1, ParseQuery.getQuery("ScannedProducts").whereEqualTo("Email", user).count());
		assertEquals(500, master.fetch().getInt("PointsEarned"));
	}

	@Test
	public void addRefusesPrimaryWithoutSerialOwnedTargetAndSecondEnabledInstrument() throws Exception {
		logIn();
		String enabled = serial(), owned = serial(), myPrimary = serial();
		// The user's own primary (not enabled), an enabled instrument the user already holds, an
		// enabled one held by OTHER, and one owned by OTHER.
		record("PCR Cycler 96", myPrimary, user, false, user);
		record("Flow Cytometer FC2", serial(), null, true, user);
		record("Gene Sequencer GS3", enabled, null, true, OTHER);
		record("PCR Cycler 384", owned, OTHER, false, OTHER);
		InstrumentAdd2 add = add2(picked("Gene Sequencer GS3", "PCR Cycler 384"), 2);
		ListView rows = add.findViewById(R.id.list);
		View primary = rows.getChildAt(1).findViewById(R.id.checkbox_primary_instrument);
		// Ticks primary on a row with no serial typed, which the first alert refuses.
		primary.performClick();
		add.findViewById(R.id.reg_button).performClick();
		answer("Serial number is mandatory for primary instrument");

		((EditText) rows.getChildAt(1).findViewById(R.id.instrument_serial)).setText(owned);
		add.findViewById(R.id.reg_button).performClick();
		answer("already has a primary owner");
		// After the refusal both owners are unchanged.
		assertEquals(OTHER, find(owned).getString("PrimaryOwner"));
		assertEquals(user, find(myPrimary).getString("PrimaryOwner")); // a refused claim keeps the user's own primary

		// A second click unticks primary. Row 0 now names an enabled instrument while the user
		// already holds Flow Cytometer FC2, which is enabled, so the screen refuses and finishes
		// after OK.
		primary.performClick();
		((EditText) rows.getChildAt(0).findViewById(R.id.instrument_serial)).setText(enabled);
		add.findViewById(R.id.reg_button).performClick();
		answer("You can only add one instrument to be part of service rewards program");
		waitFor(add::isFinishing);
		assertEquals(List.of(OTHER), find(enabled).getList("Users"));

		// an accepted claim clears the user's earlier primary
		String free = serial();
		// A new serial with primary ticked creates a row owned by the user and clears PrimaryOwner
		// on the user's earlier primary.
		InstrumentAdd2 claim = add2(picked("PCR Cycler 384"), 1);
		View only = ((ListView) claim.findViewById(R.id.list)).getChildAt(0);
		((EditText) only.findViewById(R.id.instrument_serial)).setText(free);
		only.findViewById(R.id.checkbox_primary_instrument).performClick();
		claim.findViewById(R.id.reg_button).performClick();
		waitFor(claim::isFinishing);
		assertEquals(user, find(free).getString("PrimaryOwner"));
		assertEquals(null, find(myPrimary).getString("PrimaryOwner"));
	}

	@Test
	public void editUntickMovesSerialAndSetsPrimary() throws Exception {
		logIn();
		String left = serial(), old = serial(), moved = serial(), chosen = serial();
		// left is shared with OTHER and will be unticked, old will get a new serial, and chosen is
		// enabled and will get the primary tick.
		record("PCR Cycler 96", left, null, false, OTHER, user);
		record("Cell Counter C1", old, null, false, user);
		record("Gene Sequencer GS3", chosen, null, true, user);
		MyAccountTab tab = Robolectric.buildActivity(MyAccountTab.class, new Intent().putExtra("to", "instruments")).setup().get();
		// the Instruments tab's content, as the tab host starts it
		Robolectric.buildActivity(Instrument.class).setup();
		// Waits for all three adapter entries before clicking edit, so the started InstrumentEdit
		// gets three rows.
		waitFor(() -> Instrument.adapter.getCount() == 3);
		tab.findViewById(R.id.editbutton).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		InstrumentEdit edit = Robolectric.buildActivity(InstrumentEdit.class, next).setup().get();
		ListView list = edit.findViewById(R.id.instrument_edit_list);
		// Unticking the selection box takes the user off that shared row.
		row(list, 3, R.id.instrument_name, "PCR Cycler 96").findViewById(R.id.selection_box).performClick();
		((EditText) row(list, 3, R.id.instrument_name, "Cell Counter C1").findViewById(R.id.instrument_serial)).setText(moved);
		row(list, 3, R.id.instrument_name, "Gene Sequencer GS3").findViewById(R.id.primary_checkbox).performClick();
		edit.findViewById(R.id.save_changes).performClick();
		// A serial change takes the user off the old row and adds them to a row with the new
		// serial, so the test waits for both sides.
		waitFor(() -> ParseQuery.getQuery("UserInstruments").whereEqualTo("SerialNumber", moved).count() == 1
				&& !find(old).getList("Users").contains(user));
		assertEquals(List.of("Cell Counter C1", List.of(user)), List.of(find(moved).getString("InstrumentName"), find(moved).getList("Users")));
		assertFalse(find(left).getList("Users").contains(user));
		assertEquals(user, find(chosen).getString("PrimaryOwner"));
		// finish() comes from a save callback that the main looper may not have run yet
		waitFor(edit::isFinishing);
		// saved once, after the new serial's lookup
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		// Only one toast is shown in the whole span, so the save ran only once.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void editCreatesTheRecordThatNoneHoldsWithItsPrimary() throws Exception {
		logIn();
		String gone = serial(), typed = serial();
		// the row's record has since changed elsewhere: none holds its name and serial
		Intent intent = new Intent().putExtra("Instruments", new ArrayList<String>(List.of("Cell Counter C1")))
				.putExtra("Serials", new ArrayList<String>(List.of(gone))).putExtra("Images", new ArrayList<String>(List.of("-")))
				.putExtra("PrimaryOwners", new ArrayList<String>(List.of("(empty)"))).putExtra("EnabledForServicePoints", new boolean[] { false });
		InstrumentEdit edit = Robolectric.buildActivity(InstrumentEdit.class, intent).setup().get();
		ListView list = edit.findViewById(R.id.instrument_edit_list);
		((EditText) row(list, 1, R.id.instrument_name, "Cell Counter C1").findViewById(R.id.instrument_serial)).setText(typed);
		row(list, 1, R.id.instrument_name, "Cell Counter C1").findViewById(R.id.primary_checkbox).performClick();
		// No row holds this name and the old serial, so saving with the typed serial and the
		// primary tick creates one.
		edit.findViewById(R.id.save_changes).performClick();
		waitFor(edit::isFinishing);
		ParseObject created = find(typed);
		assertEquals(List.of("Cell Counter C1", user, List.of(user)), List.of(created.getString("InstrumentName"), created.getString("PrimaryOwner"), created.getList("Users")));
	}

	@Test
	public void addReportsAFailedSave() throws Exception {
		logIn();
		String held = serial();
		// a record this user may read but not write, so its save fails
		ParseObject o = new ParseObject("UserInstruments");
		o.put("InstrumentName", "Cell Counter C1");
		o.put("SerialNumber", held);
		// Public read without write lets the user find the row while the save that adds them
		// fails.
		ParseACL readOnly = new ParseACL();
		readOnly.setPublicReadAccess(true);
		o.setACL(readOnly);
		o.save();
		InstrumentAdd2 add = add2(picked("Cell Counter C1"), 1);
		((EditText) ((ListView) add.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.instrument_serial)).setText(held);
		add.findViewById(R.id.reg_button).performClick();
		waitFor(() -> "Add Instrument(s) failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		// After the failure the activity stays open and InstrumentAdded is not set.
		assertFalse(prefs().getBoolean("InstrumentAdded", false));
	}

	@Test
	public void instrumentWithoutImageIsListedAndPicked() throws Exception {
		logIn();
		// a catalogue entry with no image that only this test's session reads, so other runs' catalogues stay as seeded
		ParseUser viewer = new ParseUser();
		viewer.setUsername(user);
		viewer.setPassword("pw");
		// signUp also makes viewer the current user, and the ACL below lets only viewer read or
		// write the entry.
		viewer.signUp();
		String name = "Bare " + serial();
		ParseObject bare = new ParseObject("Instruments");
		bare.put("name", name);
		bare.setACL(new ParseACL(viewer));
		bare.save();
		try {
			record(name, serial(), null, false, user);
			record("PCR Cycler 96", serial(), null, false, user);
			Robolectric.buildActivity(Instrument.class).setup();
			// Waits for both rows while at most one "-" remains, which has to belong to the bare
			// entry.
			waitFor(() -> Instrument.adapter.getCount() == 2 && Instrument.adapter.getImageUrls().indexOf("-") == Instrument.adapter.getImageUrls().lastIndexOf("-"));
			assertEquals("-", Instrument.adapter.getImageUrls().get(Instrument.adapter.getInstruments().indexOf(name)));

			HomePage.loginStatus = false;
			InstrumentAdd add = Robolectric.buildActivity(InstrumentAdd.class, new Intent().putExtra("instrumentNames", new ArrayList<String>())).setup().get();
			ListView catalogue = add.getListView();
			// The catalogue now shows the five seeded entries plus the bare one.
			View row = row(catalogue, 6, R.id.RegisterPage2Instrumenttitle, name);
			catalogue.performItemClick(row, catalogue.indexOfChild(row), 0);
			add.findViewById(R.id.registerpage2select).performClick();
			Intent next = shadowOf(add).getNextStartedActivity();
			// The "-" image marker is passed on unchanged in the images extra.
			assertEquals("-", next.getCharSequenceArrayListExtra("images").get(next.getStringArrayListExtra("pg2data").indexOf(name)).toString());
		} finally {
			// Deleted while viewer is still logged in, since only viewer may write it; logging out
			// afterwards keeps viewer out of later tests.
			bare.delete();
			ParseUser.logOut();
		}
	}

	@Test
	public void editKeepsTwoOfOneModelApartAndMatchesUserIdsExactly() throws Exception {
		logIn();
		String a = serial(), b = serial(), mine = serial(), theirs = serial();
		record("PCR Cycler 96", a, null, false, user);
		record("PCR Cycler 96", b, null, false, user);
		record("Cell Counter C1", mine, null, false, user);
		// Two rows of one model with different serials must both stay with the user, and the last
		// row's only holder contains the user's id as a substring.
		record("Cell Counter C1", theirs, null, false, "jo" + user); // holds the user's id as a substring
		MyAccountTab tab = Robolectric.buildActivity(MyAccountTab.class, new Intent().putExtra("to", "instruments")).setup().get();
		Robolectric.buildActivity(Instrument.class).setup();
		waitFor(() -> Instrument.adapter.getCount() == 3 && !Instrument.adapter.getImageUrls().contains("-"));
		for (int i = 0; i < 3; i++)
			assertTrue(Instrument.adapter.getImageUrls().get(i).endsWith(Instrument.adapter.getInstruments().get(i).toLowerCase().replace(' ', '-') + ".png"));
		tab.findViewById(R.id.editbutton).performClick();
		InstrumentEdit edit = Robolectric.buildActivity(InstrumentEdit.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		ListView list = edit.findViewById(R.id.instrument_edit_list);
		((EditText) row(list, 3, R.id.instrument_name, "Cell Counter C1").findViewById(R.id.instrument_serial)).setText(theirs);
		edit.findViewById(R.id.save_changes).performClick();
		waitFor(() -> find(theirs).getList("Users").contains(user) && !find(mine).getList("Users").contains(user));
		// Both ids end up as separate entries, so ids are matched as whole entries.
		assertEquals(Set.of("jo" + user, user), new HashSet<Object>(find(theirs).getList("Users")));
		Set<String> kept = new HashSet<String>();
		// whereEqualTo on the array field Users matches rows whose array contains the user.
		for (ParseObject o : ParseQuery.getQuery("UserInstruments").whereEqualTo("InstrumentName", "PCR Cycler 96").whereEqualTo("Users", user).find())
			kept.add(o.getString("SerialNumber"));
		assertEquals(Set.of(a, b), kept);
		waitFor(edit::isFinishing);
	}

	@Test
	public void editChecksPrimaryChoices() throws Exception {
		logIn();
		// Four rows: the user's enabled primary, a free row that is not enabled, an enabled row
		// owned by OTHER, and the user's row that is not enabled.
		Intent intent = new Intent().putExtra("Instruments", new ArrayList<String>(List.of("Mine on", "Free", "Taken", "Mine off")))
				.putExtra("Serials", new ArrayList<String>(List.of("A1", "B1", "C1", "D1")))
				.putExtra("Images", new ArrayList<String>(List.of("-", "-", "-", "-")))
				.putExtra("PrimaryOwners", new ArrayList<String>(List.of(user, "(empty)", OTHER, user)))
				.putExtra("EnabledForServicePoints", new boolean[] { true, false, true, false });
		InstrumentEdit edit = Robolectric.buildActivity(InstrumentEdit.class, intent).setup().get();
		ListView list = edit.findViewById(R.id.instrument_edit_list);
		View mine = row(list, 4, R.id.instrument_name, "Mine on");
		assertEquals("You", text(mine, R.id.primary_owner_id_text));
		row(list, 4, R.id.instrument_name, "Free").findViewById(R.id.primary_checkbox).performClick();
		// Free is also not enabled, yet the already-have check answers first, so that check comes
		// before the enabled check.
		answer("You already have a Primary Instrument");
		row(list, 4, R.id.instrument_name, "Taken").findViewById(R.id.primary_checkbox).performClick();
		answer("This instrument already has a Primary Owner");
		row(list, 4, R.id.instrument_name, "Mine off").findViewById(R.id.primary_checkbox).performClick();
		// The user owns this row, but it is not enabled, so the tick is refused.
		answer("This instrument is not enabled for Service Points");
		row(list, 4, R.id.instrument_name, "Mine on").findViewById(R.id.selection_box).performClick();
		// Unticking the selection box of the user's own primary is refused.
		answer("Sorry, you cannot remove a primary instrument");
	}
}
