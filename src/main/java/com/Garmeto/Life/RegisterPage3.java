package com.Garmeto.Life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Last page of a sign-up. "pg1data" holds first name, last name, e-mail, institution, country, password, photo path and
 * state (Register, 8 items; after InstrumentAdd2) and then Address1-3, City and Zip (Login_new, 13 items, for a web
 * account with no UserMaster row; institution "NA"). This page asks for the institution, the employment type, the job
 * function and the terms, creates the UserMaster row, fills the preferences as Login_new.getVariablesFromParse does
 * and opens HomeTab.
 */
public class RegisterPage3 extends Activity {
	private ArrayList<CharSequence> pg1data;
	private String lifetechUsername;
	private EditText institutionField;
	private Spinner empType, jobFunction;
	private CheckBox termsCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registerpage3);
		pg1data = getIntent().getCharSequenceArrayListExtra("pg1data");
		// only Login_new names the web login: its users sign in through the SOAP service, not a UserMaster password
		lifetechUsername = getIntent().getStringExtra("lifetechUsername");
		institutionField = (EditText) findViewById(R.id.institution);
		empType = (Spinner) findViewById(R.id.employee_type);
		jobFunction = (Spinner) findViewById(R.id.function_qualifier_spinner);
		termsCheckBox = (CheckBox) findViewById(R.id.termscheckbox);
		if (item(3) != null && !item(3).equals("NA"))
			institutionField.setText(item(3));
		findViewById(R.id.nextpage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	/** pg1data's item at index, or null when it is absent. */
	private String item(int index) {
		return pg1data != null && index < pg1data.size() && pg1data.get(index) != null ? pg1data.get(index).toString() : null;
	}

	protected void register() {
		final String institution = institutionField.getText().toString().trim();
		// the first entry of each spinner is its prompt
		String missing = institution.isEmpty() ? "Please enter your institution"
				: empType.getSelectedItemPosition() == 0 ? "Please select employee type"
				: jobFunction.getSelectedItemPosition() == 0 ? "Please select your job function"
				: !termsCheckBox.isChecked() ? "Please accept the terms and conditions" : null;
		if (missing != null) {
			UI.showToast(this, missing);
			return;
		}
		final String email = item(2).toLowerCase();
		final ParseObject user = new ParseObject("UserMaster");
		user.put("Email", email);
		user.put("Password", lifetechUsername == null ? item(5) : "");
		user.put("Institution", institution);
		user.put("customerType", empType.getSelectedItem().toString());
		user.put("functionType", jobFunction.getSelectedItem().toString());
		user.put("PointsEarned", 0);
		user.put("PointsRedeemed", 0);
		String[] fields = { "Fname", "Lname", null, null, "Country", null, null, "State", "Address1", "Address2", "Address3", "City", "Pincode" };
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && item(i) != null)
				user.put(fields[i], item(i));
		}
		UI.showProgress(this);
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				UI.hideProgress();
				if (e != null) {
					UI.showToast(RegisterPage3.this, "Sorry! Registration error. Please try again");
					return;
				}
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RegisterPage3.this).edit();
				ed.putString("userid", email);
				ed.putString("password", item(5));
				if (lifetechUsername != null)
					ed.putString("lifetechusername", lifetechUsername);
				else
					ed.putBoolean("parseOnlyUser", true);
				ed.putString("State", item(7));
				ed.putString("Points", "0");
				ed.putString("PointsRedeemed", "0");
				ed.putString("ObjectId", user.getObjectId());
				ed.putString("CustomerType", user.getString("customerType"));
				ed.putString("functionType", user.getString("functionType"));
				ed.putString("GiftPreference", null);
				ed.putString("Country", item(4));
				ed.putString("Fname", item(0));
				ed.putString("Lname", item(1));
				ed.putString("Institution", institution);
				ed.putString("userCreatedAt", user.getCreatedAt().toString());
				ed.putString("InstrumentTitle", "");
				ed.putString("Address1", item(8));
				ed.putString("Address2", item(9));
				ed.putString("Address3", item(10));
				ed.putString("City", item(11));
				ed.putString("Zip", item(12));
				ed.putBoolean("isApproved", true);
				ed.putBoolean("isNewGiftMsgShown", false);
				ed.putString("Serial", null);
				ed.putString("InstrumentGroupPoints", "0");
				ed.commit();
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				installation.addUnique("Email", email);
				installation.saveEventually();
				startActivity(new Intent(RegisterPage3.this, HomeTab.class));
				finish();
			}
		});
	}

	/** The power of two to decode a picture of options' bounds with, to reach at least reqWidth x reqHeight; 1 for bounds of 0. */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2, halfWidth = options.outWidth / 2;
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
