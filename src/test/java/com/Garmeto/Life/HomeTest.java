/*
 * Robolectric tests of the logged-in screens against the local Parse backend. Each test creates
 * real rows with blocking saves, seeds the preferences a login would leave, builds an activity,
 * then polls with waitFor until the background Parse callbacks have changed views, preferences or
 * rows. They cover the home tabs and unread badge, the points page, redeem checks, push handling,
 * the account and profile screens, invites and two plain screens. Activities started by the
 * screens are checked through the intents the shadows record, not run.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HomeTest extends AppTest {

	/** A logged-in user: a UserMaster row and the preferences that Splash_new.validateLogin writes for it. */
	static ParseObject logIn(int points) throws Exception {
		// A unique address keeps rows that other tests leave on the shared backend from matching
		// this user's queries.
		String email = uniqueEmail("home");
		ParseObject user = new ParseObject("UserMaster");
		user.put("Email", email);
		user.put("Fname", "Ann");
		user.put("Lname", "Lee");
		user.put("PointsEarned", points);
		user.put("Country", "Australia");
		user.put("Institution", "Bay Labs");
		user.save();
		// These keys are the ones the screens read for a logged-in user. commit() writes
		// synchronously, so they are in place before any activity is built.
		prefs().edit().putString("userid", email).putString("password", "pw1").putString("ObjectId", user.getObjectId())
				.putString("Fname", "Ann").putString("Lname", "Lee").putString("Points", String.valueOf(points))
				.putString("Country", "Australia").putString("Institution", "Bay Labs").putString("CustomerType", "Academic Researcher")
				.putString("functionType", "Student").putBoolean("isNewGiftMsgShown", true).putString("DualLogin", "1").commit();
		return user;
	}

	/** A Messages row for the user, expiring in the given number of days. */
	static ParseObject message(ParseObject user, String title, int type, int days) throws Exception {
		ParseObject m = new ParseObject("Messages");
		// Two addressees, so a delete has to remove only this user's address.
		m.put("messageToArray", Arrays.asList(user.getString("Email"), "other@test.example"));
		m.put("messageTitle", title);
		m.put("messageDetails", title + " text");
		m.put("messageFrom", "Rewards team");
		m.put("messageType", type);
		// days times 86400000 ms; a negative count gives a row that has already expired, so -1
		// means one day ago.
		m.put("messageExpiry", new Date(System.currentTimeMillis() + days * 86400000L));
		m.save();
		return m;
	}

	@Test
	public void homeTabsShowCappedPointsAndUnreadBadge() throws Exception {
		// 9500 is above the 9000 cap checked below.
		ParseObject user = logIn(9500);
		message(user, "One", 2, 5);
		message(user, "Two", 2, 5);
		// Already expired, so it is not fetched: only the two live messages make the badge read 2.
		message(user, "Old", 2, -1);
		HomeTab home = Robolectric.buildActivity(HomeTab.class).setup().get();
		ShadowTabHost tabs = Shadow.extract(home.getTabHost());
		// The tag and expected activity of each of the four tabs, in tab order.
		String[][] expected = { { "Scan", "HomePage" }, { "Manual Entry", "EnterProductTab" }, { "My Account", "Messages" }, { "Try Products", "TryProductsTab" } };
		for (String[] tab : expected) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tab[0]));
			assertEquals("com.Garmeto.Life." + tab[1], spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("Messages", home.label.get(2).getText().toString());
		assertEquals(0, home.getTabHost().getCurrentTab());
		// The badge is filled by a background query, so it is polled.
		waitFor(() -> HomeTab.badge.getVisibility() == View.VISIBLE);
		assertEquals("2", HomeTab.badge.getText().toString());

		// the Points tab: UserMaster points, capped at 9000 and saved so
		HomePage points = Robolectric.buildActivity(HomePage.class).setup().get();
		TextView shown = points.findViewById(R.id.homepoints);
		// The cap applies both to the view and to the saved PointsEarned value and the "Points"
		// preference.
		waitFor(() -> "9000".equals(shown.getText().toString()));
		waitFor(() -> ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getInt("PointsEarned") == 9000);
		assertEquals("9000", prefs().getString("Points", null));
		// 9000 points are expected to select the level8000full image.
		assertEquals(R.drawable.level8000full, shadowOf(((ImageView) points.findViewById(R.id.sample_image_row)).getDrawable()).getCreatedFromResId());
		// HomePage is expected to start Parse's PushService.
		assertEquals("com.parse.PushService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// a push being opened (any extras) selects Messages once; the tab the user picks then stays on resume
		ActivityController<HomeTab> pushed = Robolectric.buildActivity(HomeTab.class, new Intent().putExtra("com.parse.Data", "{}")).setup();
		HomeTab opened = pushed.get();
		assertEquals(2, opened.getTabHost().getCurrentTab());
		opened.getTabHost().setCurrentTab(0);
		// Pausing and resuming must not select Messages again.
		pushed.pause().resume();
		assertEquals(0, opened.getTabHost().getCurrentTab());
	}

	@Test
	public void pointsTabShowsNoticesSpecialMessageAndInstrument() throws Exception {
		ParseObject user = logIn(2000);
		String email = user.getString("Email");
		// A TmpPwdFlag of "1" is expected to produce the temporary-password toast.
		user.put("TmpPwdFlag", "1");
		user.save();
		// A type-6 message is expected as the special message on the Points tab, with the HTML of
		// its details shown as plain text.
		ParseObject special = message(user, "Tap Register Instrument", 6, 3);
		special.put("messageDetails", "<b>Register Instrument</b> for service points");
		special.save();
		// An instrument enabled for service points; its points, serial and flag are expected in
		// the preferences.
		ParseObject ins = new ParseObject("UserInstruments");
		ins.put("PrimaryOwner", email);
		ins.put("InstrumentName", "Cycler");
		ins.put("SerialNumber", "SN-7");
		ins.put("EnabledForServicePoints", true);
		ins.put("servicepoints", 300);
		ins.save();
		// false makes HomePage show the one-time gift-options notice.
		prefs().edit().putBoolean("isNewGiftMsgShown", false).commit();
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("temporary password"));
		TextView title = home.findViewById(R.id.spl_msg_title);
		waitFor(() -> title.getVisibility() == View.VISIBLE);
		assertEquals("Register Instrument for service points", ((TextView) home.findViewById(R.id.spl_msg_content)).getText().toString());
		waitFor(() -> "300".equals(prefs().getString("ServicePoints", null)));
		assertEquals("SN-7", prefs().getString("ServicePointInstrumentSerial", null));
		assertTrue(prefs().getBoolean("EnabledForServicePoints", false));
		// Tapping the special message is expected to open the account screen on its instruments
		// tab.
		title.performClick();
		assertEquals("instruments", shadowOf(home).getNextStartedActivity().getStringExtra("to"));

		// the one-time gift-options notice
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("gift options"));
		// Accepting is expected to save GiftPreference "Lab" on the row and set the flag so the
		// notice is not shown again.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> prefs().getBoolean("isNewGiftMsgShown", false));
		assertEquals("Lab", ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getString("GiftPreference"));

		// Each pair is a button id and the index of the class it should open.
		for (int[] button : new int[][] { { R.id.invite, 0 }, { R.id.myaccount, 1 }, { R.id.pointshistory1, 2 } }) {
			home.findViewById(button[0]).performClick();
			assertEquals(new Class<?>[] { Invite.class, MyAccountTab.class, HistoryEdited.class }[button[1]].getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void redeemChecksCustomerTypeThenAsksJobFunction() throws Exception {
		ParseObject user = logIn(1200);
		// A customer type that may not redeem. functionType is removed so the job-function dialog
		// is needed later in the test.
		prefs().edit().putString("CustomerType", "Healthcare Professional").remove("functionType").commit();
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		Button redeem = home.findViewById(R.id.redeembutton2);
		redeem.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ineligible"));
		// Nothing is started for an ineligible type.
		assertNull(shadowOf(home).getNextStartedActivity());

		prefs().edit().putString("CustomerType", "Academic Researcher").commit();
		redeem.performClick();
		// The chooser is a support DialogFragment found by its tag once it has been shown.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("customer_type_chooser_dialog") != null);
		DialogFragment chooser = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("customer_type_chooser_dialog");
		ListView functions = chooser.getDialog().findViewById(R.id.customer_type_list);
		String first = functions.getAdapter().getItem(0).toString();
		// Picking the first function is expected to save it to the preferences at once and to the
		// row in the background.
		functions.performItemClick(null, 0, 0);
		assertEquals(first, prefs().getString("functionType", null));
		waitFor(() -> first.equals(ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getString("functionType")));

		// With both the type and the function set, redeem opens RedeemPoints.
		redeem.performClick();
		assertEquals(RedeemPoints.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void jobFunctionDialogSurvivesSavingTheScreen() throws Exception {
		logIn(1200);
		prefs().edit().remove("functionType").commit();
		ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class).setup();
		home.get().findViewById(R.id.redeembutton2).performClick();
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("customer_type_chooser_dialog") != null);
		// the app goes to the background: its saved state is written into a parcel
		Bundle saved = new Bundle();
		// writeToParcel throws if any saved value cannot be parcelled, so the test passes when
		// these lines complete.
		home.pause().saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.recycle();
	}

	@Test
	public void pushKeepsAlertAndOpensHomeTab() throws Exception {
		logIn(10);
		// The action Parse's receiver handles for an incoming push; the alert text is expected in
		// PushReceiver.payLoad.
		Intent push = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"alert\":\"New gifts\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		waitFor(() -> "New gifts".equals(PushReceiver.payLoad));
		// MyReceiver's notification has the app's icon, and needs no channel for the app's target
		List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(R.drawable.ic_launcher, shown.get(0).getSmallIcon().getResId());
		// Before Android O, notifications need no channel.
		assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
		// the opened push starts this activity with the push's extras (TaskStackBuilder, which Robolectric does not record)
		Intent open = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", "{\"alert\":\"New gifts\"}");
		// getActivity decides which screen an opened push starts.
		assertEquals(HomeTab.class, new MyReceiver().getActivity(RuntimeEnvironment.getApplication(), open));
		RuntimeEnvironment.getApplication().sendBroadcast(open);
		// The broadcast is only run to completion, because the activity it starts is not recorded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void myAccountShowsProfileAndPhotoThenLogsOut() throws Exception {
		ParseObject user = logIn(10);
		// A small PNG, uploaded and set as the user's Photo.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		ParseFile photo = new ParseFile("me.png", png.toByteArray());
		photo.save();
		user.put("Photo", photo);
		user.save();
		// parseOnlyUser should show the migrate link, and AskLater must survive the logout.
		prefs().edit().putBoolean("parseOnlyUser", true).putBoolean("AskLater", true).commit();
		MyAccountTab tab = Robolectric.buildActivity(MyAccountTab.class).setup().get();
		assertEquals(0, tab.getTabHost().getCurrentTab());
		tab.getTabHost().setCurrentTab(1);
		assertEquals("Instruments", tab.getTabHost().getCurrentTabTag());
		// The "to" extra "instruments" opens the second tab directly.
		assertEquals(1, Robolectric.buildActivity(MyAccountTab.class, new Intent().putExtra("to", "instruments")).setup().get().getTabHost().getCurrentTab());
		MyAccount profile = Robolectric.buildActivity(MyAccount.class).setup().get();
		assertEquals("Ann", ((TextView) profile.findViewById(R.id.myfirstname1)).getText().toString());
		assertEquals(user.getString("Email"), ((TextView) profile.findViewById(R.id.myemail1)).getText().toString());
		File cached = new File(android.os.Environment.getExternalStorageDirectory(), "/Pictures/LifeTechnologies/myPicture.png");
		// MyAccount is expected to save the downloaded photo to this file in the background.
		waitFor(cached::exists);
		TextView migrate = profile.findViewById(R.id.migrate);
		assertEquals(View.VISIBLE, migrate.getVisibility());
		migrate.performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(MigrateAccount.class.getName(), next.getComponent().getClassName());
		// The stored password is expected to be handed to MigrateAccount.
		assertEquals("pw1", next.getStringExtra("password"));

		// Creates the message database, so the logout can be seen deleting it.
		new com.example.database.DatabaseHelper(tab, null, null, 1).closeDatabase();
		tab.findViewById(R.id.logoutbutton).performClick();
		assertEquals(Login_new.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tab.isFinishing());
		// Logout is expected to clear userid but keep DualLogin and AskLater, and to delete the
		// photo file and the message database.
		assertNull(prefs().getString("userid", null));
		assertEquals("1", prefs().getString("DualLogin", null));
		assertTrue(prefs().getBoolean("AskLater", false));
		assertFalse(cached.exists());
		assertFalse(tab.getDatabasePath("Messagedatabase").exists());
	}

	@Test
	public void editProfileSavesPhotoNameAndKeepsWebPassword() throws Exception {
		ParseObject user = logIn(10);
		// The country is expected to come from the preferences and reach the row on save.
		prefs().edit().putString("Country", "Sweden").commit();
		ParseObject scan = new ParseObject("ScannedProducts");
		scan.put("Email", user.getString("Email"));
		scan.put("Fname", "Ann Lee");
		scan.save();
		EditAccount edit = Robolectric.buildActivity(EditAccount.class).setup().get();
		edit.findViewById(R.id.takePhoto).performClick();
		// The camera result is simulated with a 60x60 bitmap in the "data" extra.
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, shot);
		// The photo is processed in the background, so the test waits for its bytes.
		waitFor(() -> edit.byteArray != null);
		((EditText) edit.findViewById(R.id.firstname)).setText("Jo");
		edit.findViewById(R.id.save).performClick();
		waitFor(edit::isFinishing);
		ParseObject saved = ParseQuery.getQuery("UserMaster").get(user.getObjectId());
		assertEquals("Jo", saved.getString("Fname"));
		assertEquals("Sweden", saved.getString("Country"));
		assertTrue(saved.getParseFile("Photo") != null);
		// The full name on the user's earlier ScannedProducts rows is expected to follow the new
		// first name.
		waitFor(() -> "Jo Lee".equals(ParseQuery.getQuery("ScannedProducts").get(scan.getObjectId()).getString("Fname")));
		assertEquals("Jo", prefs().getString("Fname", null));
		// Without parseOnlyUser, the stored web password is expected to stay unchanged.
		assertEquals("pw1", prefs().getString("password", null));
	}

	@Test
	public void editProfileChecksItsFields() throws Exception {
		ParseObject user = logIn(10);
		prefs().edit().putBoolean("parseOnlyUser", true).commit();
		EditAccount edit = Robolectric.buildActivity(EditAccount.class).setup().get();
		EditText first = edit.findViewById(R.id.firstname);
		first.setText("");
		edit.findViewById(R.id.save).performClick();
		// An empty first name is reported in the field's hint, not in a toast.
		assertEquals("Please enter your firstname", first.getHint().toString());

		first.setText("Jo");
		((Spinner) edit.findViewById(R.id.employee_type)).setSelection(0);
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please select employee type", ShadowToast.getTextOfLatestToast());

		((Spinner) edit.findViewById(R.id.employee_type)).setSelection(1);
		((EditText) edit.findViewById(R.id.repeatpassword)).setText("other");
		edit.findViewById(R.id.save).performClick();
		assertEquals("Passwords do not match.", ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.newpassword)).setText("pw2");
		((EditText) edit.findViewById(R.id.repeatpassword)).setText("pw2");
		Spinner country = edit.findViewById(R.id.countrylist1);
		// United States is chosen by its index in country_array, which should reveal the state
		// spinner.
		country.setSelection(Arrays.asList(edit.getResources().getStringArray(R.array.country_array)).indexOf("United States"));
		waitFor(() -> edit.findViewById(R.id.statespinner).isShown());
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please select a state", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// A failed check saves nothing, so the row still has the old name.
		assertEquals("Ann", ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getString("Fname"));

		// a save that the server refuses (the row is gone) keeps the screen open and says so
		user.delete();
		((Spinner) edit.findViewById(R.id.statespinner)).setSelection(1);
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> "Sorry, Could not save your details".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
	}

	@Test
	public void inviteChecksTheAddressAndRecordsTheInvite() throws Exception {
		ParseObject user = logIn(10);
		// The referral points come from the SystemParams row, as a login would store them; the
		// title is expected to show 250.
		ParseObject referral = ParseQuery.getQuery("SystemParams").whereEqualTo("FieldName", "ReferralPoint").getFirst();
		prefs().edit().putString("ReferralPoint", referral.getString("FieldValue")).commit();
		Invite invite = Robolectric.buildActivity(Invite.class).setup().get();
		assertEquals("Get 250 bonus points", ((TextView) invite.findViewById(R.id.title)).getText().toString());
		EditText address = invite.findViewById(R.id.ins_serial);
		address.setText("not an address");
		invite.findViewById(R.id.submit).performClick();
		assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());

		String friend = uniqueEmail("friend");
		address.setText(friend);
		((EditText) invite.findViewById(R.id.message)).setText("Join us");
		invite.findViewById(R.id.submit).performClick();
		// The invite goes out through a chooser that wraps the mail intent.
		Intent chooser = nextStarted(invite);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(friend, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Join us"));
		// The InviteList row is expected only after the chooser returns a result.
		shadowOf(invite).receiveResult(chooser, Activity.RESULT_OK, null);
		ParseQuery<ParseObject> rows = ParseQuery.getQuery("InviteList").whereEqualTo("invitee", friend);
		waitFor(() -> rows.count() == 1);
		ParseObject row = rows.getFirst();
		assertEquals(user.getString("Email"), row.getString("user"));
		assertEquals("Join us", row.getString("msg"));
		assertFalse(row.getBoolean("registered") || row.getBoolean("bonusGiven"));

		// The same address is refused a second time, and the user's own address is refused as an
		// existing user.
		invite.findViewById(R.id.submit).performClick();
		waitFor(() -> "Sorry, the user is already invited".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		address.setText(user.getString("Email"));
		invite.findViewById(R.id.submit).performClick();
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("is an existing user"));
	}

	@Test
	public void aboutAndNotificationsOpenByIntent() {
		// Both screens are expected to build and show with no extras.
		assertTrue(Robolectric.buildActivity(About.class).setup().get().getWindow().getDecorView().isShown());
		assertTrue(Robolectric.buildActivity(Notifications.class).setup().get().getListView() != null);
	}
}
