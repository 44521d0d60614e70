/*
 * Robolectric tests that drive the points-redemption screens against a Parse backend, from the
 * gift list through the card, lab-gift and training screens. logIn seeds a UserMaster row and the
 * preferences that the screens read when they are set up, so each test calls it before building
 * any screen. The screens are then built with Robolectric, either with the extras that the list
 * sends or from the intent a tap on the list started. The tests tap through dialogs and toasts,
 * polling with waitFor because server saves finish asynchronously. Afterwards they re-query the
 * server by the user's email to check balances, order rows, redemption rows and mail rows.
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
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Redeeming points: the gift list, catalogue gift cards (the rewards-catalogue stand-in), lab gifts, training. */
public class RedeemTest extends AppTest {

	/** A logged-in user: a UserMaster row and the preferences that Login_new and Splash_new write for it. */
	static ParseObject logIn(int points, String country, String giftPref) throws Exception {
		// The email is both the server row's Email and the "userid" preference, so later queries
		// keyed on it see only this user's rows, provided uniqueEmail gives a new address on each
		// call.
		String email = uniqueEmail("redeem");
		ParseObject user = new ParseObject("UserMaster");
		user.put("Email", email);
		user.put("PointsEarned", points);
		user.put("PointsRedeemed", 0);
		user.put("Country", country);
		// Saved before the preferences are written, because a Parse object has no objectId until
		// it is saved.
		user.save();
		// Points are kept as strings, so 2000 is stored as "2000", and the tests compare the
		// balance after redemption in the same form. GiftRedeemsPerDay "2" is the limit the
		// daily-limit test reaches. commit writes synchronously, so a screen built next sees these
		// values.
		prefs().edit().putString("userid", email).putString("ObjectId", user.getObjectId()).putString("Fname", "Ann")
				.putString("Lname", "Lee").putString("Points", String.valueOf(points)).putString("PointsRedeemed", "0")
				.putString("Country", country).putString("Institution", "Bay Labs").putString("CustomerType", "Academic")
				.putString("GiftPreference", giftPref).putString("GiftRedeemsPerDay", "2").commit();
		return user;
	}

	/**
	 * Runs a fresh server query on each call, so inside waitFor every poll sees rows saved since
	 * the last one.
	 */
	static List<ParseObject> rows(String className, String key, Object value) throws Exception {
		return ParseQuery.getQuery(className).whereEqualTo(key, value).find();
	}

	/**
	 * Re-reads the row by objectId, so fields reflect what the server holds now rather than the
	 * local copy.
	 */
	static ParseObject fresh(ParseObject row) throws Exception {
		return ParseQuery.getQuery(row.getClassName()).get(row.getObjectId());
	}

	/** Waits until the latest dialog (a loading one) is gone. */
	static void loaded() throws Exception {
		// The dialog is captured once, before polling. If no dialog exists the wait ends at once,
		// and it relies on the loading dialog being the latest one after setup.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> loading == null || !loading.isShowing());
	}

	/** Waits for a showing dialog whose title or message holds the text. */
	static AlertDialog dialog(String text) throws Exception {
		// A one-element array lets the lambda hand back the dialog it matched, since a lambda can
		// only capture effectively final locals.
		AlertDialog[] d = new AlertDialog[1];
		// Title and message are joined with a space, so the text may match either one.
		waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& (shadowOf(d[0]).getTitle() + " " + shadowOf(d[0]).getMessage()).contains(text));
		return d[0];
	}

	static void click(AlertDialog d, int which) {
		// Idling the main looper runs work posted by the button, such as a dismiss or the next
		// dialog, so the caller sees its result at once.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(String toast) throws Exception {
		// Only the latest toast counts, and equals on the expected text also copes with there
		// being no toast yet.
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static RedeemPoints giftList(int count) throws Exception {
		// setup runs create, start and resume, but the list fills asynchronously, so the count is
		// taken only after loaded.
		RedeemPoints screen = Robolectric.buildActivity(RedeemPoints.class).setup().get();
		loaded();
		// The count depends on how many server gift rows match the stored preference; the "Lab"
		// preference gives 9 in these tests.
		assertEquals(count, screen.getListView().getAdapter().getCount());
		return screen;
	}

	static View row(RedeemPoints screen, int i) {
		ListView list = screen.getListView();
		// Each call builds a new row view with no convertView, so rows outside the visible area
		// can be read too.
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Linear scan by label, returning -1 when no row has that text.
	 */
	static int position(RedeemPoints screen, String gift) {
		for (int i = 0; i < screen.getListView().getAdapter().getCount(); i++)
			if (text(row(screen, i), R.id.giftcardtext).equals(gift))
				return i;
		return -1;
	}

	/** Taps the gift of that name in the list, and returns the screen that it opens. */
	static Intent choose(RedeemPoints screen, String gift) {
		int i = position(screen, gift);
		// The list's click listener gets the row view, its position and an id equal to the
		// position.
		screen.getListView().performItemClick(row(screen, i), i, i);
		// getNextStartedActivity is null when the tap started nothing, which the tests use to
		// detect a refused gift.
		return shadowOf(screen).getNextStartedActivity();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// The decor view covers the whole window, so ids anywhere in the content are found.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** GiftSelected as RedeemPoints opens it; waits for the catalogue price, then taps Redeem. */
	static GiftSelected redeemCard(String name, String points, String catalogId, boolean physical) throws Exception {
		// The extras are the ones the gift list sends to this screen: gift name, points as a
		// string, catalogid, socketid "4021" and isPhysical.
		GiftSelected gift = Robolectric.buildActivity(GiftSelected.class, new Intent().putExtra("gcard", name).putExtra("gcardpoints", points)
				.putExtra("catalogid", catalogId).putExtra("socketid", "4021").putExtra("isPhysical", physical)).setup().get();
		// Tapping before the loading dialog closes would race the lookup the screen starts on
		// creation.
		loaded();
		// The tap only starts the flow; callers then wait for the warrant dialog or a refusal
		// toast.
		gift.findViewById(R.id.redeembutton1).performClick();
		return gift;
	}

	/** LabGift as RedeemPoints opens it; waits for the discount-code lookup, then taps submit. */
	static LabGift redeemLabGift(String name, String points, String type, boolean physical) throws Exception {
		// The image extra is "-", and the description repeats the gift name.
		LabGift gift = Robolectric.buildActivity(LabGift.class, new Intent().putExtra("gcard", name).putExtra("gcardpoints", points)
				.putExtra("giftType", type).putExtra("isPhysical", physical).putExtra("image", "-")
				.putExtra("description", name).putExtra("instruction", "Collect it at the front desk.")).setup().get();
		loaded();
		gift.findViewById(R.id.submit_button).performClick();
		return gift;
	}

	/** Fills the address dialog (department, state, zip; the rest fixed) and taps Proceed. */
	static void address(AlertDialog d, String department, String country, String state, String zip) {
		// getView returns the custom layout set on the dialog, which holds the address fields.
		View v = shadowOf(d).getView();
		((EditText) v.findViewById(R.id.department_edit_text)).setText(department);
		((EditText) v.findViewById(R.id.building_edit_text)).setText("B2");
		((EditText) v.findViewById(R.id.institution_edit_text)).setText("Bay Labs");
		((EditText) v.findViewById(R.id.address_edit_text)).setText("1 Main St");
		((EditText) v.findViewById(R.id.city_edit_text)).setText("Austin");
		// Both spinners are set by the label's index in its string array, so the labels passed in
		// must appear in those arrays.
		Spinner countries = v.findViewById(R.id.country_spinner), states = v.findViewById(R.id.state_spinner);
		countries.setSelection(Arrays.asList(v.getResources().getStringArray(R.array.country_array)).indexOf(country));
		states.setSelection(Arrays.asList(v.getResources().getStringArray(R.array.state_array)).indexOf(state));
		((EditText) v.findViewById(R.id.zip_edit_text)).setText(zip);
		// The click also idles the looper, so a validation toast from Proceed is already the
		// latest when the caller checks it.
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void giftListForCountryPreferenceAndCustomerTypeGreysWhatIsTooDear() throws Exception {
		// With a balance of 2000 and the "Lab" preference, the list shows 9 gifts.
		logIn(2000, "United States", "Lab");
		// the preference that the gift-options notice writes lists the lab gifts and the gift cards: not China's card,
		// not the "Industry" one
		RedeemPoints screen = giftList(9);
		assertEquals("2000", text(screen, R.id.pointsbalance1));
		assertEquals("Lab shoutout on our AB or twitter channels", text(row(screen, 0), R.id.giftcardtext));
		// The row whose cost exceeds the 2000 balance is painted LTGRAY; the affordable 1000-point
		// card row keeps no background.
		View cheap = row(screen, position(screen, "Starbucks $10 Card")), dear = row(screen, position(screen, "Amazon $25 Gift Card"));
		assertNull(cheap.getBackground());
		assertEquals(Color.LTGRAY, ((ColorDrawable) dear.getBackground()).getColor());
		// The info button opens a dialog with the gift's description.
		cheap.findViewById(R.id.info).performClick();
		dialog("A Starbucks card code, e-mailed.");

		// A tap on a greyed row starts no screen.
		assertNull(choose(screen, "Amazon $25 Gift Card"));
		Intent card = choose(screen, "Starbucks $10 Card");
		assertEquals(GiftSelected.class.getName(), card.getComponent().getClassName());
		assertEquals("SBX-10", card.getStringExtra("catalogid"));
		assertEquals("4021", card.getStringExtra("socketid"));
		assertEquals("1000", card.getStringExtra("gcardpoints"));
		// The default passed is true, so a false here can only come from the extra the list set.
		assertFalse(card.getBooleanExtra("isPhysical", true));
	}

	@Test
	public void notApprovedAndMissingEmploymentTypeStopTheGiftList() throws Exception {
		logIn(2000, "United States", "Lab");
		// With isApproved false in preferences the list still shows all 9 gifts, but a tap opens
		// the validation dialog instead of a screen.
		prefs().edit().putBoolean("isApproved", false).commit();
		RedeemPoints screen = giftList(9);
		assertNull(choose(screen, "Lab shoutout on our AB or twitter channels"));
		dialog("Validation of your account is required");

		// no gift matches: the message, with no loading dialog over it
		prefs().edit().putString("GiftPreference", "individual").commit();
		// A preference that no gift matches shows the error text, and the loading dialog must
		// already be dismissed.
		RedeemPoints none = Robolectric.buildActivity(RedeemPoints.class).setup().get();
		waitFor(() -> none.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With CustomerType removed, confirming the dialog opens EditAccount and finishes the
		// list.
		prefs().edit().remove("CustomerType").putString("GiftPreference", "Lab").commit();
		RedeemPoints lab = Robolectric.buildActivity(RedeemPoints.class).setup().get();
		click(dialog("You must select an employment type"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(EditAccount.class.getName(), nextStarted(lab).getComponent().getClassName());
		assertTrue(lab.isFinishing());
	}

	@Test
	public void catalogueGiftCardOrderMovesPointsAndMailsTheOrderNumber() throws Exception {
		ParseObject user = logIn(3000, "United States", "Lab");
		String email = user.getString("Email");
		// 3000 points less the 2500-point card leaves 500, which the server and the preferences
		// must both show.
		GiftSelected gift = redeemCard("Amazon $25 Gift Card", "2500", "AMZ-25", false);
		// The order is placed only after the warrant dialog is accepted.
		click(dialog("I warrant that I will use this item"), AlertDialog.BUTTON_POSITIVE);
		click(dialog("Coupon has been mailed to " + email), AlertDialog.BUTTON_POSITIVE);
		assertEquals(HomeTab.class.getName(), nextStarted(gift).getComponent().getClassName());

		// Polled because the balance save is asynchronous; PointsRedeemed goes from 0 to 2500.
		waitFor(() -> fresh(user).getInt("PointsEarned") == 500);
		assertEquals(2500, fresh(user).getInt("PointsRedeemed"));
		assertEquals("500", prefs().getString("Points", null));
		assertEquals("2500", prefs().getString("PointsRedeemed", null));
		waitFor(() -> rows("GiftCardOrders", "email", email).size() == 1 && rows("SentMail", "to", email).size() == 1);
		ParseObject order = rows("GiftCardOrders", "email", email).get(0);
		String number = order.getString("orderID");
		// The numeric orderID links three rows: the order, the redemption row's CouponRefNo and
		// the mail's coupon.
		assertTrue(number.matches("\\d+"));
		assertEquals("AMZ-25", order.getString("catalogID"));
		assertEquals("Pending", order.getString("status"));
		waitFor(() -> rows("ScannedProducts", "CouponRefNo", number).size() == 1);
		ParseObject redeemed = rows("ScannedProducts", "CouponRefNo", number).get(0);
		// Flag 2 marks a gift-card redemption; the daily-limit test seeds rows with the same flag.
		assertEquals(2, redeemed.getInt("Flag"));
		assertEquals(email, redeemed.getString("Email"));
		ParseObject mail = rows("SentMail", "to", email).get(0);
		assertEquals("mailGiftCard", mail.getString("function"));
		assertEquals(number, mail.getString("coupon"));
		assertEquals("Ann Lee", mail.getString("username"));
		// the order_place call is logged by a save of its own, which nothing above waits for
		ParseQuery<ParseObject> logged = ParseQuery.getQuery("APIRequestHistory").whereEqualTo("email", email).orderByAscending("createdAt");
		waitFor(() -> logged.count() == 2);
		List<ParseObject> calls = logged.find();
		assertEquals(Arrays.asList("view_item", "order_place"), Arrays.asList(calls.get(0).getString("method"), calls.get(1).getString("method")));
		// The order call's checksum is 40 lowercase hex digits.
		assertTrue(calls.get(1).getString("checksum").matches("[0-9a-f]{40}"));
		assertTrue(calls.get(1).getString("log").contains(number));
	}

	@Test
	public void physicalGiftCardAsksTheAddressUntilComplete() throws Exception {
		// 6000 less the 5000-point physical card leaves 1000.
		ParseObject user = logIn(6000, "United States", "Lab");
		String email = user.getString("Email");
		redeemCard("JB Hifi $50 Gift Card", "5000", "JBH-50", true);
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		// Each failed Proceed shows a toast and the address dialog again. An empty department is
		// refused first, then "Select State" for the United States; the complete address is
		// accepted.
		address(dialog("Address"), "", "United States", "Texas", "73301");
		assertEquals("Please enter your department", ShadowToast.getTextOfLatestToast());
		address(dialog("Address"), "Biology", "United States", "Select State", "73301");
		assertEquals("Please select your state", ShadowToast.getTextOfLatestToast());
		address(dialog("Address"), "Biology", "United States", "Texas", "73301");
		dialog("Coupon will be mailed to your address");

		waitFor(() -> fresh(user).getInt("PointsEarned") == 1000);
		// The zip and state reach the server row as Pincode and State; the department is stored in
		// the Address1 preference.
		assertEquals("73301", fresh(user).getString("Pincode"));
		assertEquals("Texas", fresh(user).getString("State"));
		assertEquals("73301", prefs().getString("Zip", null));
		assertEquals("Biology", prefs().getString("Address1", null));
		waitFor(() -> rows("GiftCardOrders", "email", email).size() == 1);
	}

	@Test
	public void giftCardRulesPointsApprovalRefusedOrderAndDailyLimit() throws Exception {
		ParseObject user = logIn(3000, "United States", "Lab");
		String email = user.getString("Email");
		// The preferences still say 3000, but the server's 1000 is checked against the 2500 cost,
		// and the preference is then overwritten with 1000.
		user.put("PointsEarned", 1000); // the server's balance counts, not the stored one
		user.save();
		GiftSelected poor = redeemCard("Amazon $25 Gift Card", "2500", "AMZ-25", false);
		await("Sorry you don't have enough points to redeem this gift.");
		assertTrue(poor.isFinishing());
		assertEquals("1000", prefs().getString("Points", null));

		user.put("PointsEarned", 6000);
		// Approval is read from the server row here, not from preferences.
		user.put("isApproved", false);
		user.save();
		redeemCard("Amazon $25 Gift Card", "2500", "AMZ-25", false);
		dialog("Validation of your account is required");

		// the catalogue refuses the order: nothing moves, the answer is kept
		user.put("isApproved", true);
		user.save();
		// The catalogue refuses this order, so its logged answer holds "not available", the
		// balance stays 6000 and no order row is written.
		redeemCard("Paypal $50 Transfer", "5000", "PPL-50", false);
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		dialog("unable to redeem your gift at this time");
		waitFor(() -> rows("APIRequestHistory", "email", email).stream()
				.anyMatch(r -> "order_place".equals(r.getString("method")) && r.getString("log").contains("not available")));
		assertEquals(6000, fresh(user).getInt("PointsEarned"));
		assertTrue(rows("GiftCardOrders", "email", email).isEmpty());

		// Two Flag 2 rows for this email reach the limit of 2 per day, so a third card is refused
		// before any order.
		for (int i = 0; i < 2; i++) {
			ParseObject earlier = new ParseObject("ScannedProducts");
			earlier.put("Email", email);
			earlier.put("Flag", 2);
			earlier.save();
		}
		redeemCard("Amazon $25 Gift Card", "2500", "AMZ-25", false);
		dialog("We only allow 2 gift card redemptions per day");
	}

	@Test
	public void labGiftFromTheListGetsAReferenceCodeAndConfirmation() throws Exception {
		ParseObject user = logIn(1000, "United States", "Lab");
		String email = user.getString("Email");
		// giftType "shoutout" is set by the list, and the lab-gift screen is built from that
		// intent.
		Intent opened = choose(giftList(9), "Lab shoutout on our AB or twitter channels");
		assertEquals("shoutout", opened.getStringExtra("giftType"));
		LabGift gift = Robolectric.buildActivity(LabGift.class, opened).setup().get();
		loaded();
		gift.findViewById(R.id.submit_button).performClick();
		click(dialog("I warrant that I will use this item"), AlertDialog.BUTTON_POSITIVE);
		// The confirmation screen is built from the intent that the lab-gift screen started.
		LabGiftConfirm confirm = Robolectric.buildActivity(LabGiftConfirm.class, nextStarted(gift)).setup().get();
		assertEquals("Send us a photo of your lab.", text(confirm, R.id.reward_text));
		// The reference code is "LT" followed by four uppercase letters or digits.
		String code = text(confirm, R.id.ref_code).replace("Reference Code ", "");
		assertTrue(code.matches("LT[A-Z0-9]{4}"));

		// the order, the points and the history row are saved in one batch, whose parts the server runs in parallel
		waitFor(() -> rows("ScannedProducts", "CouponRefNo", code).size() == 1 && rows("SentMail", "to", email).size() == 1
				&& fresh(user).getInt("PointsEarned") == 500 && rows("GiftCardOrders", "email", email).size() == 1);
		assertEquals(2, rows("ScannedProducts", "CouponRefNo", code).get(0).getInt("Flag"));
		assertEquals(500, fresh(user).getInt("PointsEarned"));
		assertEquals(500, fresh(user).getInt("PointsRedeemed"));
		assertEquals(code, rows("GiftCardOrders", "email", email).get(0).getString("orderID"));
		ParseObject mail = rows("SentMail", "to", email).get(0);
		assertEquals("mailNewConsumerGifts", mail.getString("function"));
		assertEquals(code, mail.getString("coupon"));
		// Close returns to HomeTab.
		confirm.findViewById(R.id.close_button).performClick();
		assertEquals(HomeTab.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void discountGiftUsesTheCountrysCodeOrTheSalesRep() throws Exception {
		String discount = "$100 off your next order of $500 or greater*";
		// Canada has a current discount code, so the discount mail goes straight to the user.
		String canadian = logIn(2000, "Canada", "Lab").getString("Email");
		LabGift withCode = redeemLabGift(discount, "1500", "discount", false);
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		// nextStarted is called only to wait for the screen the redemption opens.
		nextStarted(withCode);
		waitFor(() -> rows("SentMail", "to", canadian).size() == 1);
		assertEquals("mailGiftCardProductDiscount", rows("SentMail", "to", canadian).get(0).getString("function"));

		// the United States' code has expired: the sales rep is asked for
		String american = logIn(2000, "United States", "Lab").getString("Email");
		// A second logIn overwrites the same preference keys, so the screens now act for the
		// American user.
		LabGift noCode = redeemLabGift(discount, "1500", "discount", false);
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog rep = dialog("Please enter email of your sales rep");
		((EditText) shadowOf(rep).getView().findViewById(R.id.dialogeditText1)).setText("not-an-address");
		click(rep, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter valid email", ShadowToast.getTextOfLatestToast());
		assertTrue(rows("ScannedProducts", "Email", american).isEmpty());

		// The refused dialog is gone, so the flow is started again from the submit button.
		noCode.findViewById(R.id.submit_button).performClick();
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		rep = dialog("Please enter email of your sales rep");
		((EditText) shadowOf(rep).getView().findViewById(R.id.dialogeditText1)).setText("rep@norvale.example");
		click(rep, AlertDialog.BUTTON_POSITIVE);
		nextStarted(noCode);
		waitFor(() -> rows("ScannedProducts", "Email", american).size() == 1);
		// The rep's email is stored on the redemption row, and the mail goes to the rep with the
		// user in useremail.
		assertEquals("rep@norvale.example", rows("ScannedProducts", "Email", american).get(0).getString("salesRepEmail"));
		waitFor(() -> rows("SentMail", "useremail", american).size() == 1);
		assertEquals("rep@norvale.example", rows("SentMail", "useremail", american).get(0).getString("to"));
	}

	@Test
	public void physicalLabGiftNeedsEnoughPointsAndAnAddress() throws Exception {
		// 500 points against an 800-point gift: a toast is shown and the screen finishes.
		ParseObject user = logIn(500, "Canada", "Lab");
		String email = user.getString("Email");
		LabGift poor = redeemLabGift("Lab coffee mugs (set of 4)", "800", "mugs", true);
		await("Sorry you don't have enough points to redeem this gift.");
		assertTrue(poor.isFinishing());

		// With 1000 points the gift is allowed, and 1000 less 800 leaves 200.
		user.put("PointsEarned", 1000);
		user.save();
		LabGift mugs = redeemLabGift("Lab coffee mugs (set of 4)", "800", "mugs", true);
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		// For Canada "Select State" passes the state check, but an empty zip is refused.
		address(dialog("Address"), "Biology", "Canada", "Select State", "");
		assertEquals("Please enter your zip code", ShadowToast.getTextOfLatestToast());
		address(dialog("Address"), "Biology", "Canada", "Select State", "K1A 0B1");
		nextStarted(mugs);
		waitFor(() -> fresh(user).getInt("PointsEarned") == 200);
		assertEquals("K1A 0B1", fresh(user).getString("Pincode"));
		assertEquals("K1A 0B1", prefs().getString("Zip", null));
		waitFor(() -> rows("SentMail", "useremail", email).size() == 1);
		assertEquals("mailNewPhysicalGifts", rows("SentMail", "useremail", email).get(0).getString("function"));
	}

	@Test
	public void trainingCouponIsMailedAndServiceNeedsEnoughPoints() throws Exception {
		// 1200 less the 1000-point training leaves 200, which is below the cost of the service
		// gift tried later.
		ParseObject user = logIn(1200, "United States", "Lab");
		String email = user.getString("Email");
		RedeemPoints list = giftList(9);
		Intent opened = choose(list, "25% off in-person qPCR training");
		assertEquals(Training.class.getName(), opened.getComponent().getClassName());
		Training training = Robolectric.buildActivity(Training.class, opened).setup().get();
		// The description text is the coupon code, which must match the redemption row and the
		// mail.
		String code = text(training, R.id.gift_description);
		training.findViewById(R.id.submit_button).performClick();
		click(dialog("Congratulations! Your coupon has been mailed"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(HomeTab.class.getName(), nextStarted(training).getComponent().getClassName());
		waitFor(() -> fresh(user).getInt("PointsEarned") == 200 && rows("SentMail", "to", email).size() == 1
				&& rows("ScannedProducts", "CouponRefNo", code).size() == 1);
		assertEquals(1000, fresh(user).getInt("PointsRedeemed"));
		assertEquals("mailGiftCardTraining", rows("SentMail", "to", email).get(0).getString("function"));
		assertEquals(code, rows("SentMail", "to", email).get(0).getString("coupon"));

		// The list is reused; with 200 points the service is refused, and no second mail is sent.
		Training service = Robolectric.buildActivity(Training.class, choose(list, "15% off qPCR instrument compliance service")).setup().get();
		service.findViewById(R.id.submit_button).performClick();
		await("Sorry you don't have enough points to redeem this gift.");
		assertTrue(service.isFinishing());
		assertEquals(1, rows("SentMail", "to", email).size());
	}

	@Test
	public void giftWithNoCardTypeIsConfirmedOnlyOnceItsOrderIsSaved() throws Exception {
		// A giftType made from nanoTime means only this Gifts3 row matches the preference, so the
		// list shows 1 gift.
		String type = "tour" + System.nanoTime();
		ParseObject tour = new ParseObject("Gifts3");
		tour.put("giftName", "Lab tour");
		tour.put("giftPoints", 400);
		tour.put("giftType", type);
		tour.put("countryName", "All Countries");
		tour.save();
		ParseObject user = logIn(1000, "United States", type);
		LabGift gift = Robolectric.buildActivity(LabGift.class, choose(giftList(1), "Lab tour")).setup().get();
		loaded();
		// no account row for the stored address, then none when the order is saved: no confirmation, the balance stays
		prefs().edit().putString("userid", uniqueEmail("none")).commit();
		gift.findViewById(R.id.submit_button).performClick();
		await("Sorry, Could not redeem this gift. Please try later.");
		// The email is real but the ObjectId is not, so the order save fails: a second toast, no
		// screen started, and Points stays "1000".
		prefs().edit().putString("userid", user.getString("Email")).putString("ObjectId", "missing" + type).commit();
		gift.findViewById(R.id.submit_button).performClick();
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		// Two toasts shown in this test: the first failure's and this one.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNull(shadowOf(gift).getNextStartedActivity());
		assertEquals("1000", prefs().getString("Points", null));

		// With the real ObjectId the gift goes through, and 1000 less 400 leaves 600.
		prefs().edit().putString("ObjectId", user.getObjectId()).commit();
		gift.findViewById(R.id.submit_button).performClick();
		click(dialog("I warrant"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(LabGiftConfirm.class.getName(), nextStarted(gift).getComponent().getClassName());
		assertEquals("600", prefs().getString("Points", null));
	}

	static void tap(View v) {
		// Down and up at the same point (1,1) inside the view make the view perform its click.
		// Idling runs the posted click before the next tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trainingIsRedeemedOnceAndNotWhenTheAccountOrItsSaveFails() throws Exception {
		ParseObject user = logIn(1200, "United States", "Lab");
		String email = user.getString("Email");
		prefs().edit().putString("userid", uniqueEmail("none")).commit();
		// Only the gift name and its points are passed to the screen.
		Training training = Robolectric.buildActivity(Training.class, new Intent().putExtra("gcard", "25% off in-person qPCR training")
				.putExtra("gcardpoints", "1000")).setup().get();
		View submit = training.findViewById(R.id.submit_button);
		// The stored userid has no account row, so the first tap fails with a toast.
		submit.performClick();
		await("Sorry, Could not redeem this gift. Please try later.");

		prefs().edit().putString("userid", email).putString("ObjectId", "missing" + email).commit();
		submit.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// The failed save leaves the balance and the mail rows unchanged.
		assertEquals("1200", prefs().getString("Points", null));
		assertTrue(rows("SentMail", "to", email).isEmpty());

		// a second tap while the first redemption runs redeems nothing more
		prefs().edit().putString("ObjectId", user.getObjectId()).commit();
		// Two taps in a row; the result shows 1000 redeemed once, leaving 1200 less 1000 = 200,
		// not a second deduction.
		tap(submit);
		tap(submit);
		click(dialog("Congratulations! Your coupon has been mailed"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> rows("SentMail", "to", email).size() == 1);
		assertEquals(1000, fresh(user).getInt("PointsRedeemed"));
		assertEquals(200, fresh(user).getInt("PointsEarned"));
	}
}
