/*
 * Tests rewards codes, the points history screens and the product lists built from scanned text.
 * The helpers create unclaimed PromoCodes rows, type a code into EnterPromoCode hosted under the
 * entry tab, and read ClaimStatus back from the store. Sign-in, dialog waiting and points lookups
 * come from PointsTest, and each test signs in a fresh user. Codes such as SPRING-OLD, USED-CODE
 * and ZERO-CODE, and catalogue parts such as P100, are not created here and must already be in the
 * store. Asynchronous results are awaited with waitFor or dialogSaying.
 */
package com.Garmeto.Life;

import static com.Garmeto.Life.PointsTest.dialogSaying;
import static com.Garmeto.Life.PointsTest.pointsOf;
import static com.Garmeto.Life.PointsTest.signIn;
import static com.Garmeto.Life.PointsTest.tabScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Rewards codes, the points history screens and scanned text. */
public class PointsCodesTest extends AppTest {
	/**
	 * The row starts unclaimed (ClaimStatus "0") and valid from the epoch until end. The nanoTime
	 * suffix keeps each PromoCode unique, so a code claimed in an earlier run is never reused.
	 */
	static ParseObject code(int points, Date end) throws Exception {
		ParseObject code = new ParseObject("PromoCodes");
		code.put("PromoCode", "CODE" + System.nanoTime());
		code.put("ClaimStatus", "0");
		code.put("Points", points);
		code.put("PromoStartDate", new Date(0));
		code.put("PromoEndDate", end);
		code.save();
		return code;
	}

	static ParseObject code(int points) throws Exception {
		// 86400000 ms is one day, so the default code stays valid until this time tomorrow.
		return code(points, new Date(System.currentTimeMillis() + 86400000L));
	}

	static EnterPromoCode codeTab() {
		return tabScreen(EnterPromoCode.class);
	}

	/**
	 * Only types the code and presses next. It does not wait, so the caller must wait for whatever
	 * the screen does next.
	 */
	static void type(EnterPromoCode screen, String code) {
		((EditText) screen.findViewById(R.id.promocode)).setText(code);
		screen.findViewById(R.id.next).performClick();
	}

	/** Enters the code and answers OK to the dialog that says so. */
	static void redeem(EnterPromoCode screen, String code, String answer) throws Exception {
		// Presses OK only after a dialog containing answer is showing, so each redeem also checks
		// the screen's reply.
		type(screen, code);
		dialogSaying(answer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static String claimStatus(ParseObject code) throws Exception {
		// Fetched again from the store, because the screen updates the row through its own query
		// and not through this object.
		return new ParseQuery<ParseObject>("PromoCodes").get(code.getObjectId()).getString("ClaimStatus");
	}

	@Test
	public void redeemingACodeAddsItsPoints() throws Exception {
		// 100 + 150 = 250. The claim also marks the code "1" and writes a ScannedProducts row with
		// Flag 3 and the points as text. The LogPromoCode entry is saved later, so it is polled
		// for.
		ParseObject user = signIn("redeem", 100);
		ParseObject code = code(150);
		redeem(codeTab(), code.getString("PromoCode"), "earned 150 promotional points");
		assertEquals("1", claimStatus(code));
		assertEquals(250, pointsOf(user));
		List<ParseObject> rows = new ParseQuery<ParseObject>("ScannedProducts").whereEqualTo("Email", user.getString("Email")).find();
		assertEquals("Temporary Promotion", rows.get(0).getString("CouponName"));
		assertEquals(3, rows.get(0).getInt("Flag"));
		assertEquals("150", rows.get(0).getString("CouponPoints"));
		waitFor(() -> new ParseQuery<ParseObject>("LogPromoCode").whereEqualTo("Email", user.getString("Email"))
				.whereEqualTo("Successful", true).count() == 1);
	}

	@Test
	public void codeRulesRefuseAndFiveFailuresLockTheAccount() throws Exception {
		signIn("blocked", 0);
		// BlockedUsers is a comma-separated list. The user's id is put after another entry, so the
		// check must find it anywhere in the list, not only at the start.
		prefs().edit().putString("BlockedUsers", "x@test.example," + prefs().getString("userid", null)).commit();
		type(codeTab(), "ANY");
		dialogSaying("blocked from using Rewards Code");

		signIn("monthly", 0);
		// Two Flag 3 "Temporary Promotion" rows already reach the limit of 2, so even a new, valid
		// code is refused.
		for (int i = 0; i < 2; i++) {
			ParseObject earlier = new ParseObject("ScannedProducts");
			earlier.put("Email", prefs().getString("userid", null));
			earlier.put("Flag", 3);
			earlier.put("CouponName", "Temporary Promotion");
			earlier.save();
		}
		type(codeTab(), code(10).getString("PromoCode"));
		dialogSaying("maximum limit(2) of Rewards Codes");

		// Starting at 8950: 100 would make 9050, over 9000, and is refused. 40 makes 8990. Another
		// 50 would make 9040 and is refused, which shows the cap counts the 40 just earned.
		ParseObject user = signIn("rules", 8950);
		EnterPromoCode screen = codeTab();
		redeem(screen, "SPRING-OLD", "expired");
		redeem(screen, "USED-CODE", "already been claimed");
		redeem(screen, "ZERO-CODE", "not recogonized");
		redeem(screen, "NO-SUCH-CODE", "not recogonized");
		ParseObject tooMany = code(100);
		redeem(screen, tooMany.getString("PromoCode"), "Maximum points you can earn is 9000");
		ParseObject fits = code(40);
		redeem(screen, fits.getString("PromoCode"), "earned 40 promotional points");
		assertEquals("1", claimStatus(fits));
		assertEquals("0", claimStatus(tooMany)); // a refused code is not claimed with the next one
		// the cap counts the points just earned
		redeem(screen, code(50).getString("PromoCode"), "Maximum points you can earn is 9000");
		assertEquals(8990, pointsOf(user));
		// An end date one second in the past makes a freshly created code expired.
		redeem(screen, code(50, new Date(System.currentTimeMillis() - 1000)).getString("PromoCode"), "expired");

		type(screen, "NO-SUCH-CODE"); // the fifth failure was the last
		// Instead of a dialog, the locked screen starts with FLAG_ACTIVITY_NEW_TASK, and the lock
		// reaches UserMaster asynchronously.
		Intent locked = nextStarted(screen);
		assertEquals(AccountLocked.class.getName(), locked.getComponent().getClassName());
		assertTrue((locked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		waitFor(() -> new ParseQuery<ParseObject>("UserMaster").get(user.getObjectId()).getBoolean("lockAccount"));
	}

	@Test
	public void historyGroupsMonthsAndLabelsRows() throws Exception {
		ParseObject user = signIn("history", 400);
		String email = user.getString("Email");
		List<ParseObject> rows = new ArrayList<ParseObject>();
		// Sixty gift-card rows (Flag 2) are saved before one promo (Flag 3) and one product (Flag
		// 1), so the product is the newest row and comes first.
		for (int i = 0; i < 60; i++) {
			ParseObject row = new ParseObject("ScannedProducts");
			row.put("Email", email);
			row.put("Flag", 2);
			row.put("CouponName", "Gift card " + i);
			row.put("CouponPoints", "10");
			row.put("CouponRefNo", "G" + i);
			rows.add(row);
		}
		ParseObject.saveAll(rows);
		ParseObject promo = new ParseObject("ScannedProducts");
		promo.put("Email", email);
		promo.put("Flag", 3);
		promo.put("CouponName", "Temporary Promotion");
		promo.put("CouponPoints", "150");
		promo.put("CouponRefNo", "SPRING");
		promo.save();
		ParseObject product = new ParseObject("ScannedProducts");
		product.put("Email", email);
		product.put("Flag", 1);
		// "&reg;" is shown as ® in the row, so the product name is decoded as HTML.
		product.put("ProductName", "TaqPro&reg; Polymerase Kit");
		product.put("productID", "P100");
		product.put("Points", "200");
		product.put("Quantity", 4);
		product.put("QuantityClaimed", 4);
		product.put("DeductedPoints", "0");
		product.put("SalesOrderNumber", "2001");
		product.put("ScannedTime", "10:00 01.01.2025");
		product.save();

		HistoryEdited history = Robolectric.buildActivity(HistoryEdited.class).setup().get();
		ExpandableListView lv = history.findViewById(R.id.expandable);
		waitFor(() -> lv.getExpandableListAdapter() != null);
		ExpandableListAdapter months = lv.getExpandableListAdapter();
		// the month of the newest row, not of this moment, which may already be in the next month
		assertEquals(new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(product.getCreatedAt()),
				((TextView) months.getGroupView(0, true, null, lv).findViewById(R.id.month)).getText().toString());
		// The month holds 62 rows but shows 60 at first, so the history loads one page of 60. The
		// "load more" step below brings the count to 62.
		assertEquals(60, months.getChildrenCount(0));
		View first = months.getChildView(0, 0, false, null, lv);
		// The product row reads "quantity - name (Part # id)", and Flag 1 rows are labelled
		// Earned.
		assertEquals("4 - TaqPro\u00ae Polymerase Kit (Part # P100)", ((TextView) first.findViewById(R.id.ScannedProdname1)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.redeemed)).getText().toString().startsWith("Earned"));
		View code = months.getChildView(0, 1, false, null, lv);
		// A Flag 3 row shows its CouponRefNo as a coupon number and counts as earned. The Flag 2
		// gift row below is labelled Redeemed.
		assertEquals("Coupon # SPRING", ((TextView) code.findViewById(R.id.deducted)).getText().toString());
		assertTrue(((TextView) code.findViewById(R.id.redeemed)).getText().toString().startsWith("Earned"));
		View gift = months.getChildView(0, 2, false, null, lv);
		assertTrue(((TextView) gift.findViewById(R.id.redeemed)).getText().toString().startsWith("Redeemed"));
		assertEquals("400", ((TextView) history.findViewById(R.id.lifetimepoints)).getText().toString());

		View more = history.findViewById(R.id.loadmore);
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		more.performClick();
		// Loading more builds a new adapter, so the test waits for a different adapter whose month
		// holds all 62 rows.
		waitFor(() -> lv.getExpandableListAdapter() != months && lv.getExpandableListAdapter().getChildrenCount(0) == 62);

		History plain = Robolectric.buildActivity(History.class).setup().get();
		// The plain History list shows 10 of the user's rows.
		waitFor(() -> plain.getListView().getAdapter() != null && plain.getListView().getAdapter().getCount() == 10);
		ScannedProducts scanned = Robolectric.buildActivity(ScannedProducts.class).setup().get();
		ListView scannedList = scanned.findViewById(android.R.id.list);
		waitFor(() -> scannedList.getAdapter() != null);
		View scannedRow = scannedList.getAdapter().getView(0, null, scannedList);
		// The ScannedProducts screen prefixes the stored ScannedTime text with "Scanned on: ".
		assertEquals("Scanned on: 10:00 01.01.2025", ((TextView) scannedRow.findViewById(R.id.timestamp)).getText().toString());
		RewardPoints reward = Robolectric.buildActivity(RewardPoints.class).setup().get();
		waitFor(() -> "400".contentEquals(((TextView) reward.findViewById(R.id.lifetimepoints)).getText()));
	}

	@Test
	public void scannedTextFindsCatalogueProductsAndSavesThem() throws Exception {
		ParseObject user = signIn("scan", 100);
		// Each line is matched by part number. P100 is in the catalogue and P999 is not, and the
		// number at the end of a line is read as its quantity.
		Intent scan = new Intent().putExtra("text", "INVOICE 77\nP100 TaqPro kit 3\nP999 Unknown item 1\nTotal 150");
		ProcessAbbyyText abbyy = Robolectric.buildActivity(ProcessAbbyyText.class, scan).setup().get();
		waitFor(() -> abbyy.getListAdapter() != null);
		ListAdapter found = abbyy.getListAdapter();
		assertEquals(1, found.getCount());
		View row = found.getView(0, null, abbyy.getListView());
		assertEquals("TaqPro\u00ae Polymerase Kit", ((TextView) row.findViewById(R.id.processtext)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.productqty)).getText().toString());
		row.findViewById(R.id.processnamebox).performClick();
		abbyy.findViewById(R.id.processlistnext).performClick();
		Intent chosen = nextStarted(abbyy);
		// One ticked P100 row with quantity 3 gives 3 x 50 = 150, at the 50 per unit that
		// PointsTest's order totals use.
		assertEquals(150, chosen.getIntExtra("totalpoints", 0));
		ProductInfoScan save = Robolectric.buildActivity(ProductInfoScan.class, chosen).setup().get();
		// Saving adds the 150 to the user's 100, making 250, and writes one ScannedProducts row
		// with Points "150".
		save.findViewById(R.id.buttonprodinfo).performClick();
		waitFor(() -> pointsOf(user) == 250);
		waitFor(() -> new ParseQuery<ParseObject>("ScannedProducts").whereEqualTo("Email", user.getString("Email"))
				.whereEqualTo("Points", "150").count() == 1);

		// a product is listed when two words of the text name it: not the Calibration Kit, nor the Wash Buffer, with one each
		ProcessText text = Robolectric.buildActivity(ProcessText.class,
				new Intent().putExtra("text", "Order TaqPro Polymerase Kit\nand buffer")).setup().get();
		ListAdapter named = text.getListAdapter();
		waitFor(() -> named.getCount() > 0);
		assertEquals(1, named.getCount());
		View taq = named.getView(0, null, text.getListView());
		assertEquals("TaqPro\u00ae Polymerase Kit", ((TextView) taq.findViewById(R.id.processtext)).getText().toString());
		taq.findViewById(R.id.processnamebox).performClick();
		text.findViewById(R.id.processlistnext).performClick();
		Intent picked = nextStarted(text);
		// With no quantity in the text, one unit is assumed, so P100 gives its 50 points.
		assertEquals(50, picked.getIntExtra("totalpoints", 0));
		Robolectric.buildActivity(ProductInfoScan.class, picked).setup();
	}

	@Test
	public void scannedTextWithNoProductOffersTheAddPointsTab() throws Exception {
		signIn("none", 100);
		ProcessAbbyyText abbyy = Robolectric.buildActivity(ProcessAbbyyText.class, new Intent().putExtra("text", "P999 Unknown item 1")).setup().get();
		dialogSaying("No products found. Enter Manually?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the "Enter Manually" answer, HomeTab opens on tab index 1.
		HomeTab home = Robolectric.buildActivity(HomeTab.class, nextStarted(abbyy)).setup().get();
		assertEquals(1, home.getTabHost().getCurrentTab());
	}

	@Test
	public void scannedTextKeepsItsRowsAndSelectionInLine() throws Exception {
		signIn("pick", 0);
		ActivityController<ProcessAbbyyText> screen = Robolectric.buildActivity(ProcessAbbyyText.class,
				new Intent().putExtra("text", "P100 TaqPro kit 2\nP400 RT 1\nP300 Master mix 2")).create().start().resume();
		ProcessAbbyyText abbyy = screen.get();
		// The list has not loaded yet, so nothing is selected and only a toast answers.
		abbyy.findViewById(R.id.processlistnext).performClick(); // before the list has loaded: no idling yet
		assertEquals("Please select a product", ShadowToast.getTextOfLatestToast());
		waitFor(() -> abbyy.getListAdapter() != null);
		screen.pause().resume(); // e.g. screen off and on
		ListAdapter found = abbyy.getListAdapter();
		// Pausing and resuming must not load the rows again or add them twice, so there are still
		// 3.
		assertEquals(3, found.getCount());
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = found.getView(i, null, abbyy.getListView());
			rows[i].findViewById(R.id.processnamebox).performClick();
		}
		rows[2].findViewById(R.id.processnamebox).performClick(); // unticks the second row of quantity 2
		abbyy.findViewById(R.id.processlistnext).performClick();
		Intent chosen = nextStarted(abbyy);
		// The extras list the ticked rows in order, with points per unit: P100 (2 units, 50) and
		// P400 (1 unit, 20). The unticked P300 row is left out.
		assertEquals(Arrays.asList("2", "1"), chosen.getCharSequenceArrayListExtra("quantity"));
		assertEquals(Arrays.asList("50", "20"), chosen.getCharSequenceArrayListExtra("points"));
	}

	@Test
	public void screensLeftWhileLoadingShowNothingLater() throws Exception {
		signIn("leaving", 0);
		// no idling before they are left, so no answer has arrived yet
		Robolectric.buildActivity(History.class).create().start().resume().pause(); // the history screen finishes on pause
		Robolectric.buildActivity(ProcessAbbyyText.class, new Intent().putExtra("text", "P999 Unknown item 1")).create().start().resume()
				.pause().stop().destroy();
		// Three seconds of wall-clock time let the queries of both left screens answer. No dialog
		// is showing afterwards, so answers arriving after a screen is gone are dropped.
		long until = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > until); // the answers arrive meanwhile
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}
}
