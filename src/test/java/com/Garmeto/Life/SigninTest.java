/*
 * Tests the sign-in screens under Robolectric against the backend that ParseQuery reaches. The
 * screens covered are Splash_new, Login_new, ForgotPassword_new and MigrateAccount. Each test
 * first saves UserMaster, ScannedProducts or InstrumentGroup rows and sometimes login prefs. It
 * then builds a screen, types into its fields and clicks, and waits for the activity it starts, a
 * dialog or a toast. Last it checks prefs(), the installation's Email list and the backend rows.
 * userRow deletes earlier rows for an email, and nanoTime or uniqueEmail values keep asserted
 * names apart between runs.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.Alnodor.Life.R;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Sign-in: auto-login, web and legacy login, forgot password, migration (users of stubs/backend/data/users.json). */
public class SigninTest extends AppTest {
	/**
	 * Emails of web accounts the backend already knows; the tests sign them in with passwords that
	 * only appear below, and one is reached through the login name "tlind".
	 */
	static final String MARA = "mara.okafor@lab.example", TOMAS = "tomas.lind@univ.example", PRIYA = "priya.raman@genomics.example";

	/** A fresh UserMaster row: the SOAP users' rows are dropped first, as each test needs its own. */
	static ParseObject userRow(String email, Object... fields) throws Exception {
		// Deleting every matching row first means exactly one UserMaster row exists for the email
		// once this returns, so fields set by an earlier test never leak in.
		dropRows(email);
		ParseObject row = new ParseObject("UserMaster");
		row.put("Email", email);
		row.put("Fname", "Fn");
		row.put("Lname", "Ln");
		// The varargs are key/value pairs: userRow(x, "Password", "pw1", "PointsEarned", 5) puts
		// Password=pw1 and PointsEarned=5; an odd count throws ArrayIndexOutOfBoundsException, a
		// non-String key ClassCastException.
		for (int i = 0; i < fields.length; i += 2)
			row.put((String) fields[i], fields[i + 1]);
		// Saved before returning so the screen's queries find it; the returned row lets a test
		// change it later, as with lockAccount.
		row.save();
		return row;
	}

	static void dropRows(String email) throws Exception {
		for (ParseObject row : rows("UserMaster", email))
			row.delete();
	}

	static List<ParseObject> rows(String className, String email) throws Exception {
		// Exact match on the Email column, for any class that has one; find() returns all matches,
		// not just the first.
		return ParseQuery.getQuery(className).whereEqualTo("Email", email).find();
	}

	/** A ScannedProducts row (points history) with a name of its own. */
	static String history(String email) throws Exception {
		ParseObject row = new ParseObject("ScannedProducts");
		// nanoTime makes the CouponName unique, so a migration test can pick out this row among
		// older history under the target email.
		String name = "signin " + System.nanoTime();
		row.put("Email", email);
		row.put("CouponName", name);
		row.save();
		return name;
	}

	/**
	 * A user row whose SerialNo equals this serialNo makes sign-in copy groupPoints into the
	 * InstrumentGroupPoints pref as a string (700 becomes "700").
	 */
	static void instrumentGroup(String serial, int points) throws Exception {
		ParseObject group = new ParseObject("InstrumentGroup");
		group.put("serialNo", serial);
		group.put("groupPoints", points);
		group.save();
	}

	static String next(Activity activity) throws Exception {
		// Class name of the started activity, for comparing with X.class.getName().
		return nextStarted(activity).getComponent().getClassName();
	}

	/** Waits for a showing dialog whose message holds the text. */
	static AlertDialog dialog(String text) throws Exception {
		// A one-element array lets the lambda keep the dialog it found; String.valueOf turns a
		// null message into "null" instead of throwing, so polling goes on.
		AlertDialog[] d = new AlertDialog[1];
		waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& String.valueOf(shadowOf(d[0]).getMessage()).contains(text));
		return d[0];
	}

	static void toast(String text) throws Exception {
		// Exact match on the latest toast, polled because the text appears only after the click's
		// work completes.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static Login_new login(String user, String password) {
		// setup() runs the activity through create, start and resume, so the fields exist before
		// typing; results are read afterwards with next, dialog or toast.
		Login_new login = Robolectric.buildActivity(Login_new.class).setup().get();
		type(login, R.id.username1, user);
		type(login, R.id.password, password);
		login.findViewById(R.id.loginbutton1).performClick();
		return login;
	}

	static Intent splash() throws Exception {
		Splash_new splash = Robolectric.buildActivity(Splash_new.class).setup().get();
		// Advances the main looper 600 ms so the splash's posted work runs before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return nextStarted(splash);
	}

	/**
	 * Writes the prefs a previous sign-in leaves behind; legacy true with a null web login models
	 * a legacy account, and DualLogin "1" is the mode that admits legacy accounts.
	 */
	static void saveLogin(String userid, String password, String webLogin, boolean legacy) {
		prefs().edit().putString("userid", userid).putString("password", password).putString("lifetechusername", webLogin)
				.putBoolean("parseOnlyUser", legacy).putString("DualLogin", "1").commit();
	}

	static List<?> installationEmails() {
		return ParseInstallation.getCurrentInstallation().getList("Email");
	}

	@Test
	public void splashSignsSavedWebLoginIn() throws Exception {
		// A fresh serial per run means the user's SerialNo matches only the group saved next.
		String serial = "SG" + System.nanoTime();
		userRow(MARA, "PointsEarned", 120, "SerialNo", serial, "functionType", "Lab Manager");
		instrumentGroup(serial, 700);
		// Right password with a saved web login: the splash goes to HomeTab and copies the row's
		// fields into prefs as strings (PointsEarned 120 becomes "120").
		saveLogin(MARA, "Reagent-42", MARA, false);
		assertEquals(HomeTab.class.getName(), splash().getComponent().getClassName());
		assertEquals("120", prefs().getString("Points", null));
		assertEquals("700", prefs().getString("InstrumentGroupPoints", null));
		assertEquals("Lab Manager", prefs().getString("functionType", null));
		assertEquals(MARA, prefs().getString("lifetechusername", null));
	}

	@Test
	public void splashSignsLegacyLoginInUnlessLocked() throws Exception {
		String legacy = uniqueEmail("legacy");
		ParseObject row = userRow(legacy, "Password", "pw1", "PointsEarned", 5);
		saveLogin(legacy, "pw1", null, true);
		assertEquals(HomeTab.class.getName(), splash().getComponent().getClassName());
		assertTrue(prefs().getBoolean("parseOnlyUser", false));
		assertEquals("5", prefs().getString("Points", null));
		// Locking the same row and starting the splash again shows the lock is read on each start;
		// the AccountLocked intent is then built to prove that screen starts.
		row.put("lockAccount", true);
		row.save();
		Intent locked = splash();
		assertEquals(AccountLocked.class.getName(), locked.getComponent().getClassName());
		Robolectric.buildActivity(AccountLocked.class, locked).setup();
	}

	@Test
	public void splashSendsFailedOrOfflineLoginToLogin() throws Exception {
		// A wrong saved password sends the splash to Login_new rather than HomeTab.
		saveLogin(MARA, "wrong", MARA, false);
		assertEquals(Login_new.class.getName(), splash().getComponent().getClassName());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network from here on; the splash then passes Internet=false, and Login_new
		// shows the offline toast when built from that intent.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent next = splash();
		assertFalse(next.getBooleanExtra("Internet", true));
		Robolectric.buildActivity(Login_new.class, next).setup();
		assertEquals("No Network Connectivity.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLoginTagsInstallationWithResolvedEmail() throws Exception {
		String serial = "SG" + System.nanoTime();
		userRow(TOMAS, "PointsEarned", 40, "SerialNo", serial);
		instrumentGroup(serial, 300);
		// Signing in by login name keeps the typed name as lifetechusername but the resolved email
		// as userid, and tags the installation with that email only.
		assertEquals(HomeTab.class.getName(), next(login("tlind", "Pipette7")));
		assertEquals(TOMAS, prefs().getString("userid", null));
		assertEquals("tlind", prefs().getString("lifetechusername", null));
		assertEquals("Pipette7", prefs().getString("password", null));
		assertEquals("300", prefs().getString("InstrumentGroupPoints", null));
		assertEquals(serial, prefs().getString("Serial", null));
		assertEquals(List.of(TOMAS), installationEmails());
	}

	@Test
	public void legacyLoginOffersMigrationOrLater() throws Exception {
		String legacy = uniqueEmail("legacy");
		userRow(legacy, "Password", "pw2");
		// The prefs copy of DualLogin must be "1" for the legacy path that shows the migration
		// dialogs.
		prefs().edit().putString("DualLogin", "1").commit();
		Login_new login = login(legacy, "pw2");
		// Yes to both dialogs opens MigrateAccount, handing it the typed credentials and
		// ParseUser=true.
		dialog("older version of the app").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog("migrate all points").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent migrate = nextStarted(login);
		assertEquals(MigrateAccount.class.getName(), migrate.getComponent().getClassName());
		assertTrue(migrate.getBooleanExtra("ParseUser", false));
		assertEquals(legacy, migrate.getStringExtra("email"));
		assertEquals("pw2", migrate.getStringExtra("password"));

		// The same account shows both dialogs again, so the first pass left the row unchanged;
		// answering no to the migrate question goes home with AskLater set.
		login = login(legacy, "pw2");
		dialog("older version of the app").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog("migrate all points").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeTab.class.getName(), next(login));
		assertTrue(prefs().getBoolean("AskLater", false));
		assertTrue(prefs().getBoolean("parseOnlyUser", false));
		assertEquals(legacy, prefs().getString("userid", null));
	}

	@Test
	public void legacyLoginNoGoesHomeAndUnknownUserIsRefused() throws Exception {
		String legacy = uniqueEmail("legacy");
		userRow(legacy, "Password", "pw3");
		prefs().edit().putString("DualLogin", "1").commit();
		Login_new login = login(legacy, "pw3");
		// No, then the neutral button on the register dialog, still signs the legacy user in and
		// tags the installation with its email.
		dialog("older version of the app").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog("Register option").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(HomeTab.class.getName(), next(login));
		assertEquals(List.of(legacy), installationEmails());

		// where only web accounts are kept ("0"), "No" stays on the screen, and a web login after it is not a legacy one
		ParseObject dual = ParseQuery.getQuery("SystemParams").whereEqualTo("FieldName", "DualLogin").getFirst();
		// The backend SystemParams and the prefs copy both switch to "0"; the finally block puts
		// the backend value back to "1" so later tests see dual login again.
		dual.put("FieldValue", "0");
		dual.save();
		try {
			// A fresh row for the web account that signs in from the same screen.
			userRow(MARA);
			prefs().edit().putString("DualLogin", "0").commit();
			login = login(legacy, "pw3");
			dialog("only login using").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			dialog("you must have a Norvale Sciences account").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			type(login, R.id.username1, MARA);
			type(login, R.id.password, "Reagent-42");
			login.findViewById(R.id.loginbutton1).performClick();
			assertEquals(HomeTab.class.getName(), next(login));
			// parseOnlyUser turns false, so a web login clears the legacy flag.
			assertFalse(prefs().getBoolean("parseOnlyUser", true));
		} finally {
			dual.put("FieldValue", "1");
			dual.save();
		}

		// A wrong password and an unknown email get the same toast; resetting ShadowToast between
		// them stops the first toast from satisfying the second wait.
		login(legacy, "wrong");
		toast("Invalid username or password. Please try again");
		ShadowToast.reset();
		login(uniqueEmail("nobody"), "pw3");
		toast("Invalid username or password. Please try again");
	}

	@Test
	public void forgotPasswordMailsLegacyAccountANewPassword() throws Exception {
		String legacy = uniqueEmail("forgot");
		ParseObject row = userRow(legacy, "Password", "old1");
		ForgotPassword_new forgot = Robolectric.buildActivity(ForgotPassword_new.class, new Intent()).setup().get();
		type(forgot, R.id.emailedit, legacy);
		forgot.findViewById(R.id.submit).performClick();
		dialog("Your password has been emailed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button closes the screen; PasswordReset in prefs marks the reset.
		waitFor(forgot::isFinishing);
		assertTrue(prefs().getBoolean("PasswordReset", false));
		row.fetch();
		// The Password is replaced, TmpPwdFlag set to "1", and the SentMail row carries that same
		// new password, so the mailed value matches the stored one.
		assertFalse(row.getString("Password").equals("old1"));
		assertEquals("1", row.getString("TmpPwdFlag"));
		ParseObject mail = ParseQuery.getQuery("SentMail").whereEqualTo("to", legacy).getFirst();
		assertEquals("resetPasswordMailer", mail.getString("function"));
		assertEquals(row.getString("Password"), mail.getString("password"));
	}

	@Test
	public void forgotPasswordRefusesLockedWebUnknownAndEmpty() throws Exception {
		String locked = uniqueEmail("locked"), web = uniqueEmail("web");
		// This row has no lockAccount field, yet the last submit below expects AccountLocked for
		// it.
		userRow(locked, "Password", "R.R.1");
		// An empty Password marks a web account, as MigrateAccount leaves one (see the migrate
		// test).
		userRow(web, "Password", "");
		ForgotPassword_new forgot = Robolectric.buildActivity(ForgotPassword_new.class, new Intent()).setup().get();
		// An empty field is refused at once, so the toast is read without waiting.
		forgot.findViewById(R.id.submit).performClick();
		assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
		type(forgot, R.id.emailedit, web);
		forgot.findViewById(R.id.submit).performClick();
		toast("This is a Northwind Labs account");
		type(forgot, R.id.emailedit, uniqueEmail("nobody"));
		forgot.findViewById(R.id.submit).performClick();
		dialog("Your email is invalid");
		type(forgot, R.id.emailedit, locked);
		forgot.findViewById(R.id.submit).performClick();
		assertEquals(AccountLocked.class.getName(), next(forgot));
		// None of the refused cases sent mail.
		assertEquals(0, ParseQuery.getQuery("SentMail").whereContainedIn("to", List.of(locked, web)).count());
	}

	static MigrateAccount migrate(String legacy, String password) {
		// The same extras Login_new passes when migration is accepted.
		Intent intent = new Intent().putExtra("ParseUser", true).putExtra("email", legacy).putExtra("password", password);
		return Robolectric.buildActivity(MigrateAccount.class, intent).setup().get();
	}

	static void migrateTo(MigrateAccount migrate, String webLogin, String password) {
		type(migrate, R.id.ins_serial, webLogin);
		type(migrate, R.id.password, password);
		migrate.findViewById(R.id.migrate_button).performClick();
	}

	@Test
	public void migrateMovesLegacyAccountToWebAccount() throws Exception {
		// With no UserMaster row for the web account, migration has to create it from the legacy
		// row.
		dropRows(TOMAS);
		String legacy = uniqueEmail("migrate");
		userRow(legacy, "Password", "pw4", "PointsEarned", 30);
		String done = history(legacy);
		MigrateAccount migrate = migrate(legacy, "pw4");
		migrateTo(migrate, "tlind", "Pipette7");
		assertEquals(Splash_new.class.getName(), next(migrate));
		ParseObject row = rows("UserMaster", TOMAS).get(0);
		assertEquals(30, row.getInt("PointsEarned"));
		// The new row keeps the legacy points, with Password empty as for web accounts; the legacy
		// row is gone and its history now lists the web email.
		assertEquals("", row.getString("Password"));
		assertTrue(rows("UserMaster", legacy).isEmpty());
		assertTrue(rows("ScannedProducts", TOMAS).stream().anyMatch(r -> done.equals(r.getString("CouponName"))));
		assertEquals(TOMAS, prefs().getString("userid", null));
		assertEquals("tlind", prefs().getString("lifetechusername", null));
		assertFalse(prefs().getBoolean("parseOnlyUser", true));
		assertEquals(List.of(TOMAS), installationEmails());
	}

	@Test
	public void migrateMergesIntoExistingWebAccountAfterWrongPassword() throws Exception {
		// Merging adds the counts: 100 + 50 gives 150 earned, 10 + 5 gives 15 redeemed.
		userRow(PRIYA, "PointsEarned", 100, "PointsRedeemed", 10);
		String legacy = uniqueEmail("merge");
		userRow(legacy, "Password", "pw5", "PointsEarned", 50, "PointsRedeemed", 5);
		String done = history(legacy);
		MigrateAccount migrate = migrate(legacy, "pw5");
		migrateTo(migrate, PRIYA, "wrong");
		// A wrong password only toasts; the screen stays open for the second try with the same
		// fields.
		toast("Invalid username/password. Please try again");
		migrateTo(migrate, PRIYA, "Helix!2024");
		assertEquals(Splash_new.class.getName(), next(migrate));
		ParseObject row = rows("UserMaster", PRIYA).get(0);
		assertEquals(150, row.getInt("PointsEarned"));
		assertEquals(15, row.getInt("PointsRedeemed"));
		assertTrue(rows("UserMaster", legacy).isEmpty());
		// History rows are moved to the web email, not copied.
		assertTrue(rows("ScannedProducts", legacy).isEmpty());
		assertTrue(rows("ScannedProducts", PRIYA).stream().anyMatch(r -> done.equals(r.getString("CouponName"))));
		assertEquals(PRIYA, prefs().getString("userid", null));
	}
}
