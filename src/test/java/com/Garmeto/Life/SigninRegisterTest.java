/*
 * Robolectric tests of sign-up, driven through the SigninTest helpers (login, next, splash, rows,
 * dropRows, userRow, type, dialog). Page data travels between screens as the pg1data list extra,
 * and instruments as pg2data. The tests build each next screen from the intent the last one
 * started. Each test checks what the final page saved to UserMaster and the preferences, and
 * whether the splash screen signs back in with it.
 */
package com.Garmeto.Life;

import static com.Garmeto.Life.SigninTest.PRIYA;
import static com.Garmeto.Life.SigninTest.dialog;
import static com.Garmeto.Life.SigninTest.dropRows;
import static com.Garmeto.Life.SigninTest.login;
import static com.Garmeto.Life.SigninTest.next;
import static com.Garmeto.Life.SigninTest.rows;
import static com.Garmeto.Life.SigninTest.splash;
import static com.Garmeto.Life.SigninTest.type;
import static com.Garmeto.Life.SigninTest.userRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.Alnodor.Life.R;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sign-up: Register, its hand-on through InstrumentAdd2, and RegisterPage3 from Register and from Login_new. */
public class SigninRegisterTest extends AppTest {
	/**
	 * Fills every RegisterPage3 field and then presses next. Index 0 in either spinner is refused
	 * as no choice.
	 */
	static void answer(RegisterPage3 page, String institution, int empType, int function, boolean terms) {
		type(page, R.id.institution, institution);
		((Spinner) page.findViewById(R.id.employee_type)).setSelection(empType);
		((Spinner) page.findViewById(R.id.function_qualifier_spinner)).setSelection(function);
		((CheckBox) page.findViewById(R.id.termscheckbox)).setChecked(terms);
		page.findViewById(R.id.nextpage).performClick();
	}

	@Test
	public void webUserWithoutRowSignsUpOnRegisterPage3() throws Exception {
		// Removing the row makes the web login go to sign-up instead of Home.
		dropRows(PRIYA);
		Intent next = nextStarted(login(PRIYA, "Helix!2024"));
		List<CharSequence> pg1 = next.getCharSequenceArrayListExtra("pg1data");
		// The page data has 13 entries. The institution entry holds "NA" and both entries after
		// the password are null.
		assertEquals(Arrays.asList("Priya", "Raman", PRIYA, "NA", "India", "Helix!2024", null, null, "14 Science Park Road",
				"Phase 2", "Whitefield", "Bengaluru", "560066"), pg1);
		assertEquals(PRIYA, next.getStringExtra("lifetechUsername"));
		RegisterPage3 page = Robolectric.buildActivity(RegisterPage3.class, next).setup().get();
		// The "NA" institution shows as an empty field, unlike "Cell Lab" in the Register flow.
		assertEquals("", ((EditText) page.findViewById(R.id.institution)).getText().toString());
		answer(page, "Genome Institute", 1, 2, true);
		assertEquals(HomeTab.class.getName(), next(page));
		ParseObject row = rows("UserMaster", PRIYA).get(0);
		// Seven fields are joined so a single assertion covers them.
		assertEquals("Priya Raman Genome Institute India Bengaluru 560066 Whitefield", String.join(" ", row.getString("Fname"),
				row.getString("Lname"), row.getString("Institution"), row.getString("Country"), row.getString("City"),
				row.getString("Pincode"), row.getString("Address3")));
		String[] empTypes = page.getResources().getStringArray(R.array.emp_type), functions = page.getResources().getStringArray(R.array.function_qualifier);
		assertEquals(empTypes[1], row.getString("customerType"));
		assertEquals(functions[2], row.getString("functionType"));
		// The web user's row keeps an empty password and starts with 0 points.
		assertEquals("", row.getString("Password"));
		assertEquals(0, row.getInt("PointsEarned"));
		assertEquals(row.getObjectId(), prefs().getString("ObjectId", null));
		assertEquals(empTypes[1], prefs().getString("CustomerType", null));
		// The installation is tagged with the new user's e-mail.
		assertEquals(List.of(PRIYA), ParseInstallation.getCurrentInstallation().getList("Email"));
		// the saved login signs in again at the next launch, reading the new row
		assertEquals(HomeTab.class.getName(), splash().getComponent().getClassName());
		assertEquals("Genome Institute", prefs().getString("Institution", null));
	}

	@Test
	public void registerPage3AsksForWhatIsMissing() throws Exception {
		String email = uniqueEmail("page3");
		// Only eight entries: no address, as Register passes it.
		ArrayList<CharSequence> pg1 = new ArrayList<CharSequence>(Arrays.asList("Ann", "Lee", email, "NA", "Canada", "pw", null, null));
		RegisterPage3 page = Robolectric.buildActivity(RegisterPage3.class, new Intent().putExtra("pg1data", pg1)).setup().get();
		// A lone space counts as no institution.
		answer(page, " ", 1, 1, true);
		assertEquals("Please enter your institution", ShadowToast.getTextOfLatestToast());
		answer(page, "Lab", 0, 1, true);
		assertEquals("Please select employee type", ShadowToast.getTextOfLatestToast());
		answer(page, "Lab", 1, 0, true);
		assertEquals("Please select your job function", ShadowToast.getTextOfLatestToast());
		answer(page, "Lab", 1, 1, false);
		assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());
		// No page was started and no row was saved after any of the refusals.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(rows("UserMaster", email).isEmpty());
		// MyAccount, MessageDetails and Instrument call it before any decode
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With outWidth and outHeight left at 0, the size is 1. For 400 by 400 shrunk to 100 by
		// 100, it is 4.
		assertEquals(1, RegisterPage3.calculateInSampleSize(options, 100, 100));
		options.outWidth = options.outHeight = 400;
		assertEquals(4, RegisterPage3.calculateInSampleSize(options, 100, 100));
	}

	static Register fillRegister(String email) {
		// loginstatus false opens Register as a new sign-up.
		Register register = Robolectric.buildActivity(Register.class, new Intent().putExtra("loginstatus", false)).setup().get();
		type(register, R.id.firstname, "Ann");
		type(register, R.id.lastname, "Lee");
		// With a null e-mail, the field keeps what Register filled in.
		if (email != null)
			type(register, R.id.ins_serial, email);
		type(register, R.id.institutionedit, "Cell Lab");
		((Spinner) register.findViewById(R.id.countrylist1)).setSelection(Arrays.asList(register.getResources().getStringArray(R.array.country_array)).indexOf("Canada"));
		type(register, R.id.newpassword, "pw6");
		type(register, R.id.repeatpassword, "pw6");
		return register;
	}

	@Test
	public void registerChecksFieldsAndHandsOnToInstruments() throws Exception {
		// The Google account added here is what Register prefills as the e-mail.
		String device = uniqueEmail("device"), taken = uniqueEmail("taken");
		userRow(taken, "Password", "pw");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(device, "com.google"));
		Register register = Robolectric.buildActivity(Register.class, new Intent().putExtra("loginstatus", false)).setup().get();
		assertEquals(device, ((EditText) register.findViewById(R.id.ins_serial)).getText().toString());
		register.findViewById(R.id.nextpage).performClick();
		// An empty first name is reported in the field's hint, not a toast.
		assertEquals("Please enter your firstname", ((EditText) register.findViewById(R.id.firstname)).getHint().toString());
		assertNull(shadowOf(register).getNextStartedActivity());

		register = fillRegister(taken);
		register.findViewById(R.id.nextpage).performClick();
		// The positive button goes to Login_new with the taken e-mail saved as userid.
		dialog("is already registered").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Login_new.class.getName(), next(register));
		assertEquals(taken, prefs().getString("userid", null));

		register = fillRegister(null);
		register.findViewById(R.id.takePhoto).performClick();
		Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
		// The camera intent shows up both as started for a result and as started.
		assertEquals(camera, shadowOf(register).getNextStartedActivity());
		shadowOf(register).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
		File photo = new File(Environment.getExternalStorageDirectory(), "/Pictures/LifeTechnologies/myPicture.png");
		// The returned 200 by 150 bitmap is written to this file in the background.
		waitFor(photo::exists);
		register.findViewById(R.id.nextpage).performClick();
		Intent next = nextStarted(register);
		assertEquals(InstrumentAdd.class.getName(), next.getComponent().getClassName());
		// The photo path fills the seventh entry, and the last entry stays null.
		assertEquals(Arrays.asList("Ann", "Lee", device, "Cell Lab", "Canada", "pw6", photo.getPath(), null), next.getCharSequenceArrayListExtra("pg1data"));
	}

	@Test
	public void signUpFromRegisterEndsInRegisterPage3() throws Exception {
		// nanoTime keeps the instrument name and serial unique across runs.
		String email = uniqueEmail("signup"), instrument = "Signin cycler " + System.nanoTime(), serial = "SG" + System.nanoTime();
		ArrayList<CharSequence> pg1 = new ArrayList<CharSequence>(Arrays.asList("Ann", "Lee", email, "Cell Lab", "Canada", "pw7", null, null));
		Intent intent = new Intent().putExtra("pg1data", pg1).putExtra("pg2data", new ArrayList<String>(List.of(instrument)))
				.putExtra("images", new ArrayList<CharSequence>(List.of("http://127.0.0.1/none.png")));
		InstrumentAdd2 add = Robolectric.buildActivity(InstrumentAdd2.class, intent).setup().get();
		// The list fills asynchronously, so the serial field exists only after the wait.
		waitFor(() -> ((ListView) add.findViewById(R.id.list)).getChildCount() > 0);
		((EditText) ((ListView) add.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.instrument_serial)).setText(serial);
		add.findViewById(R.id.reg_button).performClick();
		Intent next = nextStarted(add);
		assertEquals(RegisterPage3.class.getName(), next.getComponent().getClassName());
		// RegisterPage3 opens once the instruments are saved
		waitFor(() -> ParseQuery.getQuery("UserInstruments").whereEqualTo("SerialNumber", serial).count() > 0);
		ParseObject owned = ParseQuery.getQuery("UserInstruments").whereEqualTo("SerialNumber", serial).getFirst();
		assertEquals(List.of(email), owned.getList("Users"));

		RegisterPage3 page = Robolectric.buildActivity(RegisterPage3.class, next).setup().get();
		// The institution from the page data is prefilled.
		assertEquals("Cell Lab", ((EditText) page.findViewById(R.id.institution)).getText().toString());
		answer(page, "Cell Lab", 2, 1, true);
		assertEquals(HomeTab.class.getName(), next(page));
		ParseObject row = rows("UserMaster", email).get(0);
		// The Register password is kept, unlike the empty one of the web user.
		assertEquals("pw7", row.getString("Password"));
		assertEquals(0, row.getInt("PointsEarned"));
		assertTrue(prefs().getBoolean("parseOnlyUser", false));
		// the new legacy account signs in with its e-mail and password (DualLogin as SystemParams hold it)
		prefs().edit().putString("DualLogin", "1").commit();
		assertEquals(HomeTab.class.getName(), splash().getComponent().getClassName());
		assertEquals("Ann", prefs().getString("Fname", null));
	}
}
