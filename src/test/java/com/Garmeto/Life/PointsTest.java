/*
 * Tests claiming points for a sales order: entering its number in EnterProduct2, reviewing
 * ProductList2 and finishing in ProductInfo. The claims cover promos, a referral bonus, the
 * 9000-point cap, service-point and Supply Center limits, and account locking. The static helpers
 * are shared with PointsCodesTest. signIn writes a UserMaster row and the preferences the screens
 * read, tabScreen hosts a screen under EnterProductTab, and dialogSaying waits for a matching
 * alert. Orders come from fixed data at the SalesOrderLink preference and stay claimed between
 * runs, so each test first clears ScannedProducts rows for its order.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** Adding points by sales-order number, against the sales-order stand-in and the seeded ProductList and Promos1. */
public class PointsTest extends AppTest {
	/** A new user in California with these points: the UserMaster row and the preferences that sign-in leaves. */
	static ParseObject signIn(String name, int points) throws Exception {
		// The unique email keeps users from different tests and runs apart. The stored points and
		// location are what the screens check against, such as the California state that orders
		// for other places fail.
		ParseObject user = new ParseObject("UserMaster");
		user.put("Email", uniqueEmail(name));
		user.put("PointsEarned", points);
		user.save();
		// Every call overwrites the same preference keys, so the user signed in last is the one
		// the screens act for.
		prefs().edit().putString("userid", user.getString("Email")).putString("Fname", name).putString("Lname", "Test")
				.putString("ObjectId", user.getObjectId()).putString("Points", String.valueOf(points))
				.putString("Country", "United States").putString("State", "California").putString("ReferralPoint", "250")
				.putString("userCreatedAt", new Date().toString()).putString("SalesOrderLink", "http://127.0.0.1/salesorder/").commit();
		return user;
	}

	/** The orders come from a fixed data file, so each test first removes earlier claims of its order. */
	static void clearOrder(String no) throws Exception {
		// Deletes the order's rows for every user, because a product already claimed by anyone is
		// refused or shared.
		ParseObject.deleteAll(new ParseQuery<ParseObject>("ScannedProducts").whereEqualTo("SalesOrderNumber", no).find());
	}

	/** A screen of EnterProductTab, built with the tab as its parent (Robolectric's TabHost starts no tab content). */
	static <T extends Activity> T tabScreen(Class<T> screen) {
		EnterProductTab tab = Robolectric.buildActivity(EnterProductTab.class).setup().get();
		T child = Robolectric.buildActivity(screen).setup().get();
		// Setting the tab as parent lets the child's calls to getParent() reach EnterProductTab,
		// as they would when the tab started it.
		shadowOf((Activity) child).setParent(tab);
		return child;
	}

	static void enter(EnterProduct2 entry, String no) {
		((EditText) entry.findViewById(R.id.salesorderno)).setText(no);
		entry.findViewById(R.id.next).performClick();
	}

	/** Enters the order and opens the product list that the app starts. */
	static ProductList2 productList(String no) throws Exception {
		EnterProduct2 entry = tabScreen(EnterProduct2.class);
		enter(entry, no);
		return Robolectric.buildActivity(ProductList2.class, nextStarted(entry)).setup().get();
	}

	/** The list row of a part, built as the list builds it. */
	static View row(ProductList2 list, String part) {
		// Each row is built through the adapter and matched on its "Part # " text. An
		// AssertionError naming the part is thrown if none matches.
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list.getListView());
			if (((TextView) row.findViewById(R.id.partnumbers)).getText().toString().equals("Part # " + part)) {
				return row;
			}
		}
		throw new AssertionError("no row " + part);
	}

	static AlertDialog dialogSaying(String text) throws Exception {
		// Only the latest alert is checked, and it must be showing with a message containing text.
		// An earlier dialog that has been replaced never matches.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent next(Activity list) throws Exception {
		list.findViewById(R.id.prodlistnext).performClick();
		return nextStarted(list);
	}

	/** The user's claimed rows of the order by part number. */
	static List<ParseObject> rows(String no) throws Exception {
		// Filtered by the signed-in user and sorted by productID, so index 0 is the lowest part
		// number, such as P100 before P200.
		return new ParseQuery<ParseObject>("ScannedProducts").whereEqualTo("SalesOrderNumber", no)
				.whereEqualTo("Email", prefs().getString("userid", null)).orderByAscending("productID").find();
	}

	static int pointsOf(ParseObject user) throws Exception {
		return new ParseQuery<ParseObject>("UserMaster").get(user.getObjectId()).getInt("PointsEarned");
	}

	@Test
	public void claimOrderSavesProductsAndGivesReferralBonus() throws Exception {
		clearOrder("1001");
		// The inviter signs in first so that the claimer, signed in second, owns the preferences.
		// The InviteList row links the two with the bonus not yet given.
		ParseObject inviter = signIn("inviter", 300);
		ParseObject user = signIn("claimer", 1000);
		ParseObject invite = new ParseObject("InviteList");
		invite.put("invitee", user.getString("Email"));
		invite.put("user", inviter.getString("Email"));
		invite.put("bonusGiven", false);
		invite.save();

		ProductList2 list = productList("1001");
		assertEquals("275", ((TextView) list.findViewById(R.id.totalpoints)).getText().toString()); // 4 x 50 + 25 x 30 / 10
		View plates = row(list, "P200");
		plates.findViewById(R.id.prodnamebox).performClick(); // untick, then tick again: the order quantity stays
		plates.findViewById(R.id.prodnamebox).performClick();
		// Setting P100's quantity to 3 gives 3 x 50 + 75 = 225. The idle runs the update the
		// dialog posts to the main looper.
		row(list, "P100").findViewById(R.id.pencil).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.dialogeditText1)).setText("3");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("225", ((TextView) list.findViewById(R.id.totalpoints)).getText().toString());
		Intent info = next(list);
		assertEquals("225", info.getStringExtra("pts"));

		// Sorted by part: P100 has 150 points for quantity 3, and P200 has 75 for 25. The
		// claimer's total becomes 1000 + 225 = 1225.
		List<ParseObject> rows = rows("1001");
		assertEquals(2, rows.size());
		assertEquals("150", rows.get(0).getString("Points"));
		assertEquals(3, rows.get(0).getInt("QuantityClaimed"));
		assertEquals("75", rows.get(1).getString("Points"));
		assertEquals(25, rows.get(1).getInt("QuantityClaimed"));
		assertEquals("Harbor Labs", rows.get(1).getString("ShipToName"));
		assertEquals(1, rows.get(1).getInt("Flag"));
		assertEquals(1225, pointsOf(user));

		ProductInfo done = Robolectric.buildActivity(ProductInfo.class, info).setup().get();
		assertEquals("225", ((TextView) done.findViewById(R.id.points)).getText().toString());
		// Opening ProductInfo pays the referral: the inviter goes from 300 to 550, the
		// ReferralPoint of 250, and bonusGiven turns true.
		waitFor(() -> new ParseQuery<ParseObject>("InviteList").get(invite.getObjectId()).getBoolean("bonusGiven"));
		assertEquals(550, pointsOf(inviter));
		done.findViewById(R.id.submit_button).performClick();
		assertEquals(HomeTab.class.getName(), nextStarted(done).getComponent().getClassName());
	}

	@Test
	public void promosAddOrMultiplyOnlyWithinTheirDates() throws Exception {
		clearOrder("1002");
		ParseObject user = signIn("promo", 0);
		Intent info = next(productList("1002"));
		// 180 + 180 + 10 = 370 in total. The bonus of 220 is the 100 added to P300 plus the 120
		// that tripling adds to P400.
		assertEquals("370", info.getStringExtra("pts"));
		assertEquals(220, info.getIntExtra("bonus", 0));
		List<ParseObject> rows = rows("1002");
		assertEquals("180", rows.get(0).getString("Points")); // P300: 2 x 40 + 100 added
		assertEquals("Addition", rows.get(0).getString("bonusType"));
		assertEquals("100", rows.get(0).getString("productBonus"));
		assertEquals("180", rows.get(1).getString("Points")); // P400: 3 x 20, times 3
		assertEquals("Multiplication", rows.get(1).getString("bonusType"));
		assertEquals("120", rows.get(1).getString("productBonus"));
		assertEquals("10", rows.get(2).getString("Points")); // P500: its promo has ended
		assertNull(rows.get(2).getString("productBonus"));
		assertEquals(370, pointsOf(user));
	}

	@Test
	public void quantityTypedWithEnterCountsOnceAndTooLargeIsRejected() throws Exception {
		signIn("enter", 0);
		ProductList2 list = productList("1001");
		row(list, "P100").findViewById(R.id.pencil).performClick();
		EditText qty = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogeditText1);
		// Eleven digits exceed the int range. The value is refused with a toast and the total is
		// unchanged.
		qty.setText("99999999999");
		qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Please enter valid quantity", ShadowToast.getTextOfLatestToast());
		qty.setText("3");
		qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter pressed twice after a valid quantity applies the edit once, so the total is 225
		// and not counted again.
		qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("225", ((TextView) list.findViewById(R.id.totalpoints)).getText().toString()); // 3 x 50 + 75, once
	}

	@Test
	public void eachEntryTabHasItsOwnTag() {
		TabHost host = Robolectric.buildActivity(EnterProductTab.class).setup().get().getTabHost();
		String first = host.getCurrentTabTag();
		// Returning to each tab by its tag lands on its own index only if the two tags differ.
		host.setCurrentTab(1);
		String second = host.getCurrentTabTag();
		host.setCurrentTabByTag(first);
		assertEquals(0, host.getCurrentTab());
		host.setCurrentTabByTag(second);
		assertEquals(1, host.getCurrentTab());
	}

	@Test
	public void wrongCountryStateOrOrderCountsUntilTheAccountLocks() throws Exception {
		ParseObject user = signIn("locked", 0);
		EnterProduct2 entry = tabScreen(EnterProduct2.class);
		// Canada, Texas, no catalogue product: each counts, though an order with lines first resets the count; then unknown orders
		String[] bad = { "1003", "1004", "1009", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		for (String no : bad) {
			// The previous alert is kept so that each loop waits for a new dialog, not the last
			// one again.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			enter(entry, no);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
					&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("invalid"));
		}
		assertNull(shadowOf(entry).getNextStartedActivity());
		// Even a valid order is refused once the failures have added up. Instead, the locked
		// screen starts in a new task.
		enter(entry, "1001");
		Intent locked = nextStarted(entry);
		assertEquals(AccountLocked.class.getName(), locked.getComponent().getClassName());
		assertTrue((locked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // else CLEAR_TASK clears nothing
		waitFor(() -> new ParseQuery<ParseObject>("UserMaster").get(user.getObjectId()).getBoolean("lockAccount"));
		// lockAccount records its mail after it has saved the lock
		waitFor(() -> new ParseQuery<ParseObject>("SentMail").whereEqualTo("function", "lockAccount")
				.whereEqualTo("to", user.getString("Email")).count() == 1);
	}

	@Test
	public void claimedProductsAreDuplicatesOrSharedWithTheFirstClaimant() throws Exception {
		clearOrder("1006");
		ParseObject first = signIn("first", 0);
		// The first user claims order 1006. Entering it again as the same user is refused as
		// already added.
		next(productList("1006"));

		productList("1006").findViewById(R.id.prodlistnext).performClick();
		dialogSaying("already been added.");

		ParseObject second = signIn("second", 0);
		ProductList2 list = productList("1006");
		list.findViewById(R.id.prodlistnext).performClick();
		// For a second user the products count as claimed by others. OK mails the first claimant,
		// and nothing is saved or paid to the second user.
		dialogSaying("have already been added by other users").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new ParseQuery<ParseObject>("SentMail").whereEqualTo("function", "sendSharingNotification")
				.whereEqualTo("to", first.getString("Email")).count() == 1);
		assertEquals(0, rows("1006").size());
		assertEquals(0, pointsOf(second));
	}

	@Test
	public void pointsStopAt9000TakingTheBonusFirst() throws Exception {
		clearOrder("1008");
		// Starting at 8900, the claim pays 100 to reach exactly 9000. The dialog reports the 80
		// points lost, and pointsExceeded makes ProductInfo show maxptstext.
		ParseObject user = signIn("capped", 8900);
		ProductList2 list = productList("1008");
		list.findViewById(R.id.prodlistnext).performClick();
		dialogSaying("lose out on 80 points").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent info = nextStarted(list);
		assertEquals("100", info.getStringExtra("pts"));
		assertEquals(20, info.getIntExtra("bonus", 0));
		assertTrue(info.getBooleanExtra("pointsExceeded", false));
		ParseObject row = rows("1008").get(0);
		assertEquals("100", row.getString("Points")); // 80 + 100 bonus, less the 80 beyond 9000
		assertEquals("20", row.getString("productBonus"));
		assertEquals(9000, pointsOf(user));
		ProductInfo done = Robolectric.buildActivity(ProductInfo.class, info).setup().get();
		assertEquals(View.VISIBLE, done.findViewById(R.id.maxptstext).getVisibility());

		clearOrder("1008");
		// With the user at 9000, the next claim of the same order shows title_text instead of
		// paying anything.
		ProductList2 full = productList("1008");
		full.findViewById(R.id.prodlistnext).performClick();
		waitFor(() -> full.findViewById(R.id.title_text).getVisibility() == View.VISIBLE);
	}

	@Test
	public void servicePointsStopAtTheInstrumentMaximum() throws Exception {
		clearOrder("1007");
		signIn("service", 0);
		ParseObject instrument = new ParseObject("UserInstruments");
		instrument.put("servicepoints", 9800);
		instrument.save();
		prefs().edit().putString("ServicePointInstrumentObjectId", instrument.getObjectId()).putBoolean("EnabledForServicePoints", true)
				.putString("ServicePoints", "9800").putString("ServicePointInstrument", "Cycler").commit();
		// The instrument already holds 9800 of the 10000 maximum, so only 200 service points are
		// paid and the instrument is set to 10000, while the claim's points are still 500.
		ProductList2 list = productList("1007");
		list.findViewById(R.id.prodlistnext).performClick();
		dialogSaying("maximum service points of 10000").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent info = nextStarted(list);
		assertEquals(200, info.getIntExtra("ServicePoints", 0));
		assertEquals("500", info.getStringExtra("pts"));
		assertEquals(10000, new ParseQuery<ParseObject>("UserInstruments").get(instrument.getObjectId()).getInt("servicepoints"));

		// reaching the maximum exactly loses nothing and writes the service row
		clearOrder("1007");
		String email = signIn("serviceexact", 0).getString("Email");
		instrument.put("servicepoints", 9500);
		instrument.save();
		prefs().edit().putString("ServicePoints", "9500").commit(); // the service-point instrument stays set from above
		// From 9500, the 500 service points reach 10000 exactly. No dialog appears, and a "Service
		// Points" row records the 500.
		assertEquals(500, next(productList("1007")).getIntExtra("ServicePoints", 0));
		ParseQuery<ParseObject> service = new ParseQuery<ParseObject>("ScannedProducts").whereEqualTo("Email", email).whereStartsWith("CouponName", "Service Points");
		waitFor(() -> service.count() == 1);
		assertEquals("500", service.getFirst().getString("CouponPoints"));
		assertEquals(10000, new ParseQuery<ParseObject>("UserInstruments").get(instrument.getObjectId()).getInt("servicepoints"));

		// stored service points beyond the maximum and no service-point instrument: after OK the claim is still saved
		clearOrder("1007");
		signIn("servicenone", 0);
		// With no service-point instrument and a stored 10200, the maximum dialog still appears,
		// and after OK the claim of 500 goes through.
		prefs().edit().remove("ServicePointInstrumentObjectId").putBoolean("EnabledForServicePoints", false).putString("ServicePoints", "10200").commit();
		ProductList2 none = productList("1007");
		none.findViewById(R.id.prodlistnext).performClick();
		dialogSaying("maximum service points").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("500", nextStarted(none).getStringExtra("pts"));
	}

	@Test
	public void supplyCenterFlagFollowsTheProductAndItsPointsHaveALimit() throws Exception {
		clearOrder("1005");
		signIn("supply", 0);
		ProductList2 list = productList("1005");
		// Unticking P100 leaves only P800, whose saved row carries scFlag true.
		row(list, "P100").findViewById(R.id.prodnamebox).performClick(); // only the Supply Center product is claimed
		next(list);
		List<ParseObject> rows = rows("1005");
		assertEquals(1, rows.size());
		assertEquals("P800", rows.get(0).getString("productID"));
		assertTrue(rows.get(0).getBoolean("scFlag"));

		clearOrder("1010");
		signIn("supplyfull", 0);
		// An earlier Supply Center row of 1800 points makes order 1010 exceed the Supply Center
		// limit. The claim is refused and no rows are saved.
		ParseObject earlier = new ParseObject("ScannedProducts");
		earlier.put("Email", prefs().getString("userid", null));
		earlier.put("Flag", 1);
		earlier.put("scFlag", true);
		earlier.put("Points", "1800");
		earlier.save();
		ProductList2 full = productList("1010");
		full.findViewById(R.id.prodlistnext).performClick();
		dialogSaying("maximum Supply Center points");
		assertEquals(0, rows("1010").size());
	}
}
