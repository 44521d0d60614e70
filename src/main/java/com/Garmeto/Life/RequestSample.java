/*
 * Collects and checks a postal address for a sample the user redeems with points, then records the
 * claim. onCreate fills the form from default SharedPreferences and intent extras, and loads every
 * OptInMessage row from Parse. getOptInMessage matches the chosen country against those rows to
 * show or hide the consent checkbox and to set mandatoryFlag. On submit, validate gates the
 * request, the form values are copied into the shared String fields, and addPoints saves the user
 * row, a ScannedProducts entry and the claim in one background batch. Only after that save
 * succeeds is the local balance lowered, the address sent by AsyncPost as a pipe-joined HTTP GET,
 * and the confirmation dialog shown.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class RequestSample extends Activity {
	private TextView sample_text, sample_points;
	private EditText fname_edit, lname_edit, building_edit, department_edit,
			street1_edit, city_edit, zip_code_edit;
	private Spinner state_spinner, country_spinner;
	private ImageView sample_image;
	private Button submit;
	private CheckBox terms_conditions;
	private SharedPreferences prefs;
	/**
	 * Address fields shared by onCreate, the submit handler, addPoints and AsyncPost; they hold
	 * the stored preferences until submit overwrites them with the form contents.
	 */
	protected String fname, lname, street1, city, state, country, zipCode;
	private String department, building;
	private String userEmail;
	/**
	 * Stays null until the OptInMessage query succeeds; the country listener skips the opt-in
	 * update while it is null, because getOptInMessage iterates it.
	 */
	protected List<ParseObject> optInMessageObjects;
	private ProgressDialog pg;
	private String sampleName, samplePoints, sampleFeedbackPoints, sampleCategory, imageUrl,
			expiresIn, partNumber, userObjectId,institution;
	/**
	 * Written only by getOptInMessage when a row matches; validate blocks submission on an
	 * unchecked visible checkbox only when this is true.
	 */
	private boolean mandatoryFlag = false;
	/**
	 * Base request URL; AsyncPost appends the URL-encoded, pipe-delimited record to it.
	 */
	private String URL="https://beta.contacts.example/contact-database/data-service.rb?function=ADD&key=REAGENT_REWARDS_SAMPLING&data=";
	/**
	 * Sent as the opt-in field of the AsyncPost record; starts as "1" and becomes "0" when the
	 * visible checkbox is ticked at submit.
	 */
	private String terms="1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.request_sample);

		sample_text = (TextView) findViewById(R.id.sample_name);
		sample_points = (TextView) findViewById(R.id.sample_points);
		fname_edit = (EditText) findViewById(R.id.firstname_edit);
		lname_edit = (EditText) findViewById(R.id.lastname_edit);
		building_edit = (EditText) findViewById(R.id.building_edit);
		department_edit = (EditText) findViewById(R.id.department_edit);
		street1_edit = (EditText) findViewById(R.id.street1_edit);
		city_edit = (EditText) findViewById(R.id.city_editText);
		state_spinner = (Spinner) findViewById(R.id.state_spinner);
		country_spinner = (Spinner) findViewById(R.id.country_spinner);
		zip_code_edit = (EditText) findViewById(R.id.zipcode_edit);

		sample_image = (ImageView) findViewById(R.id.sample_image);
		submit = (Button) findViewById(R.id.submit_button);
		terms_conditions = (CheckBox) findViewById(R.id.terms_and_conditions);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Either value is null if the preference was never written; userObjectId selects the
		// UserMaster row that addPoints updates.
		userEmail = prefs.getString("userid", null);
		userObjectId = prefs.getString("ObjectId", null);

		// All extras arrive as Strings; samplePoints and sampleFeedbackPoints are later parsed
		// with Integer.valueOf, so they must hold decimal integers.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sampleName = extras.getString("sampleName");
			samplePoints = extras.getString("samplePoints");
			sampleCategory = extras.getString("sampleCategory");
			imageUrl = extras.getString("imageUrl");
			expiresIn = extras.getString("expiresIn");
			partNumber = extras.getString("partNumber");
			sampleFeedbackPoints = extras.getString("sampleFeedbackPoints");

			sample_text.setText(sampleName);
			sample_points.setText(samplePoints + " points");

			// Picasso loads the image off the main thread and sets it on the view when done.
			Picasso.with(this).load(imageUrl).into(sample_image);

		}
		fname = prefs.getString("Fname", "");
		lname = prefs.getString("Lname", "");
		// Preference keys map as Address1 to department, Address2 to building and Address3 to
		// street; addPoints writes back under the same keys.
		department = prefs.getString("Address1", "");
		building = prefs.getString("Address2", "");
		street1 = prefs.getString("Address3", "");
		city = prefs.getString("City", "");
		state = prefs.getString("State", "");
		country = prefs.getString("Country", "");
		zipCode = prefs.getString("Zip", "");
		// Defaults to "NA"; it is only read here and passed through to AsyncPost.
		institution= prefs.getString("Institution","NA");

		fname_edit.setText(fname);
		lname_edit.setText(lname);
		department_edit.setText(department);
		building_edit.setText(building);
		street1_edit.setText(street1);
		city_edit.setText(city);
		zip_code_edit.setText(zipCode);

		// Selects the stored state in the spinner by exact string match; if no entry matches,
		// index 0 stays selected.
		if (state != null) {
			if (!state.isEmpty()) {
				String[] stateArray = getResources().getStringArray(
						R.array.state_array);
				int set = 0;
				for (int i = 0; i < stateArray.length; i++) {
					if (stateArray[i].equals(state)) {
						set = i;
						break;
					}

				}
				state_spinner.setSelection(set);
			}
		}

		if (country != null) {
			if (!country.isEmpty()) {
				String[] countryArray = getResources().getStringArray(
						R.array.country_array);
				int set = 0;

				for (int i = 0; i < countryArray.length; i++) {
					if (countryArray[i].equals(country)) {
						set = i;
						break;
					}

				}
				country_spinner.setSelection(set);
				// The state spinner is shown only when the selected country equals "united
				// states", ignoring case; validate and submit skip the state when it is hidden.
				if (!country_spinner.getSelectedItem().toString().equalsIgnoreCase("united states")) {
					state_spinner.setVisibility(View.GONE);
					
				} else {
					state_spinner.setVisibility(View.VISIBLE);
				}
			}

		}

		// Keeps state visibility and the country field in step with the spinner, and refreshes the
		// opt-in checkbox once the messages have loaded.
		country_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (!country_spinner.getSelectedItem().toString().equalsIgnoreCase("united states")) {
							state_spinner.setVisibility(View.GONE);
							
						} else {
							state_spinner.setVisibility(View.VISIBLE);
						}
						country = country_spinner.getSelectedItem().toString();

						if (optInMessageObjects != null) {
							String optInMessage = getOptInMessage(country);
							if (optInMessage != null) {
								terms_conditions.setText(optInMessage);

								terms_conditions.setVisibility(View.VISIBLE);
							} else {
								terms_conditions.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// validate shows a toast for the first missing field and returns false, so nothing
				// below runs and no progress dialog appears.
				if (validate()) {
					pg = ProgressDialog.show(RequestSample.this, "",
							"Loading...", true, true);

					fname = fname_edit.getText().toString();
					lname = lname_edit.getText().toString();
					street1 = street1_edit.getText().toString();
					department = department_edit.getText().toString();
					building = building_edit.getText().toString();
					city = city_edit.getText().toString();
					// isShown is false when the spinner is GONE, so a non-US address sends an
					// empty state rather than a stale selection.
					if (state_spinner.isShown()) {
						state = state_spinner.getSelectedItem().toString();
					} else {
						state = "";
					}
					country = country_spinner.getSelectedItem().toString();
					zipCode = zip_code_edit.getText().toString();
					if (terms_conditions.getVisibility() == View.VISIBLE) {
						if (terms_conditions.isChecked()) {
							terms="0";
						}
					}

					ParseObject samplesClaimed = new ParseObject(
							"ProdSamplesClaimed");
					samplesClaimed.put("sampleCategory", sampleCategory);
					samplesClaimed.put("sampleName", sampleName);
					samplesClaimed.put("sampleCategory", sampleCategory);
					samplesClaimed.put("userEmail", userEmail);
					samplesClaimed.put("samplePoints", samplePoints);
					samplesClaimed.put("feedbackSubmitted", false);

					if (imageUrl != null) {
						samplesClaimed.put("sampleImage", imageUrl);
					}

					samplesClaimed.put("partNumber", partNumber);
					// Stored as a number, unlike samplePoints, which is saved as the raw String.
					samplesClaimed.put("sampleFeedbackPoints", Integer.valueOf(sampleFeedbackPoints));
					// Example: department "Biology", building "B2", street "1 Main St", city
					// "Paris", state "", zip "75001", country "France" gives "Biology, B2, 1 Main
					// St, Paris , 75001, France".
					samplesClaimed.put(
							"address",
							department + ", " + building + ", " + street1
									+ ", " + city + " " + state + ", "
									+ zipCode + ", " + country);

					addPoints(samplesClaimed);
				}
			}
		});

		// Download the opt-in messages and the countries they apply to
		pg = ProgressDialog.show(RequestSample.this, "", "Loading...", true,
				true);
		// Fetches every OptInMessage row; the progress dialog shown just before is cancelled in
		// the callback whether or not the query fails.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"OptInMessage");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> optInList, ParseException e) {
				// pg is shared with the submit flow, so the dialog is cancelled only if it is
				// still showing.
				if (pg != null) {
					if (pg.isShowing()) {
						pg.cancel();
					}
				}

				// On error optInMessageObjects stays null and the checkbox is left untouched,
				// which also keeps the country listener from updating it.
				if (e == null) {
					optInMessageObjects = optInList;
					// country is the stored preference here, or the spinner value if the listener
					// has already run.
					String optInMessage = getOptInMessage(country);
					if (optInMessage != null) {
						terms_conditions.setText(optInMessage);
						terms_conditions.setVisibility(View.VISIBLE);
					} else {
						terms_conditions.setVisibility(View.GONE);
					}
				}

			}
		});
	}

	/**
	 * Converts the country name with getCountryCode, then scans rows in list order; the first row
	 * whose "country" JSON array contains the code, ignoring case, wins. It returns that row's
	 * message and sets mandatoryFlag from it, or returns null when no row matches. Example:
	 * "Germany" becomes "de" and matches a row whose array is ["de","at"]. optInMessageObjects
	 * must be non-null.
	 */
	protected String getOptInMessage(String country) {
		String msg = null;
		country = getCountryCode(country);
		for (int i = 0; i < optInMessageObjects.size(); i++) {
			ParseObject object = optInMessageObjects.get(i);
			boolean msgFlag = false;
			JSONArray countryArray = optInMessageObjects.get(i).getJSONArray(
					"country");
			for (int j = 0; j < countryArray.length(); j++) {
				try {
					Log.e("country comparison", countryArray.getString(j));
					if (countryArray.getString(j).equalsIgnoreCase(country)) {
						msgFlag = true;
						break;
					}
				} catch (Exception e) {
					// A bad array entry is logged and skipped, so the remaining entries are still
					// compared.
					e.printStackTrace();
				}
			}
			if (msgFlag) {
				msg = object.getString("message");
				mandatoryFlag = object.getBoolean("mandatoryFlag");
				break;
			}
		}
		return msg;
	}

	/**
	 * Maps the listed country names, ignoring case, to lower-case two-letter codes; "United
	 * Kingdom" gives "uk". Any other name, including the empty string, is returned unchanged.
	 * country_long must not be null.
	 */
	public String getCountryCode(String country_long) {
		String country=country_long;
		if (country_long.equalsIgnoreCase("Australia")) {
			country = "au";
		}else if(country_long.equalsIgnoreCase("Austria")){
			country = "at";
		}else if(country_long.equalsIgnoreCase("Belgium")){
			country = "be";
		}else if(country_long.equalsIgnoreCase("Canada")){
			country = "ca";
		}else if(country_long.equalsIgnoreCase("China")){
			country = "cn";
		}else if(country_long.equalsIgnoreCase("Czech Republic")){
			country = "cz";
		}else if(country_long.equalsIgnoreCase("Denmark")){
			country = "dk";
		}else if(country_long.equalsIgnoreCase("Finland")){
			country = "fi";
		}else if(country_long.equalsIgnoreCase("France")){
			country = "fr";
		}else if(country_long.equalsIgnoreCase("Germany")){
			country = "de";
		}else if(country_long.equalsIgnoreCase("Hong Kong")){
			country = "hk";
		}else if(country_long.equalsIgnoreCase("Hungary")){
			country = "hu";
		}else if(country_long.equalsIgnoreCase("Luxembourg")){
			country = "lu";
		}else if(country_long.equalsIgnoreCase("Mexico")){
			country = "mx";
		}else if(country_long.equalsIgnoreCase("Netherlands")){
			country = "nl";
		}else if(country_long.equalsIgnoreCase("Norway")){
			country = "no";
		}else if(country_long.equalsIgnoreCase("New Zealand")){
			country = "nz";
		}else if(country_long.equalsIgnoreCase("Portugal")){
			country = "pt";
		}else if(country_long.equalsIgnoreCase("Poland")){
			country = "pl";
		}else if(country_long.equalsIgnoreCase("Slovakia")){
			country = "sk";
		}else if(country_long.equalsIgnoreCase("Spain")){
			country = "es";
		}else if(country_long.equalsIgnoreCase("Singapore")){
			country = "sg";
		}else if(country_long.equalsIgnoreCase("Sweden")){
			country = "se";
		}else if(country_long.equalsIgnoreCase("Switzerland")){
			country = "ch";
		}else if(country_long.equalsIgnoreCase("Taiwan")){
			country = "tw";
		}else if(country_long.equalsIgnoreCase("United Kingdom")){
			country = "uk";
		}else if(country_long.equalsIgnoreCase("United States")){
			country = "us";
		}else if(country_long.equalsIgnoreCase("South Korea")){
			country = "kr";
		}
		
		
		return country;
	}

	/**
	 * Checks fields in a fixed order and reports only the first failure by toast. The state is
	 * required only while its spinner is visible, and the opt-in fails only when the checkbox is
	 * visible, unchecked and mandatoryFlag is set. Reaching the final return means a check failed.
	 */
	protected boolean validate() {

		if (fname_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your firstname",
					Toast.LENGTH_SHORT).show();
		} else if (lname_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your lastname",
					Toast.LENGTH_SHORT).show();
		} else if (department_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(),
					"Please enter your department name", Toast.LENGTH_SHORT)
					.show();
		} else if (building_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your building name",
					Toast.LENGTH_SHORT).show();
		} else if (street1_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your street name",
					Toast.LENGTH_SHORT).show();
		} else if (city_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your city",
					Toast.LENGTH_SHORT).show();
		} else if (state_spinner.getVisibility()== View.VISIBLE && state_spinner.getSelectedItem().toString()
				.equalsIgnoreCase("select state")) {
			Toast.makeText(getBaseContext(), "Please select your state",
					Toast.LENGTH_SHORT).show();
		} else if (country_spinner.getSelectedItem().toString()
				.equalsIgnoreCase("select country")) {
			Toast.makeText(getBaseContext(), "Please select your country",
					Toast.LENGTH_SHORT).show();
		} else if (zip_code_edit.getText().length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your zipcode",
					Toast.LENGTH_SHORT).show();
		} else if (terms_conditions.getVisibility() == View.VISIBLE) {
			if (!terms_conditions.isChecked() && mandatoryFlag) {
				Toast.makeText(getBaseContext(),
						"Please confirm your acceptance of the terms",
						Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	/**
	 * Performs a blocking GET and returns only the first line of the body decoded as UTF-8, or
	 * null on any I/O or protocol error. Android rejects network calls on the main thread, so
	 * callers must run it in the background as AsyncPost does.
	 */
	protected String httpGetReq(String URL) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet get=new HttpGet(URL);
		try {
			 HttpResponse response = httpclient.execute(get);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			return reader.readLine();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after readLine has consumed the first line, releasing the client's connections
			// on both success and failure.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	/**
	 * Builds a UserMaster object with only an objectId, so saving updates that existing row.
	 * Address fields are put only when non-empty, so blanks do not overwrite stored values. The
	 * points are deducted with Parse's server-side increment: samplePoints "500" increments
	 * PointsEarned by -500.
	 */
	private void addPoints(ParseObject samplesClaimed) {
		ParseObject userMaster = new ParseObject("UserMaster");
		userMaster.setObjectId(userObjectId);
		if (department != null && !department.isEmpty()) {
			userMaster.put("Address1", department);
		}
		if (building != null && !building.isEmpty()) {
			userMaster.put("Address2", building);
		}
		if (street1 != null && !street1.isEmpty()) {
			userMaster.put("Address3", street1);
		}
		if (city != null && !city.isEmpty()) {
			userMaster.put("City", city);
		}
		if (state != null && !state.isEmpty()) {
			userMaster.put("State", state);
		}
		if (country != null && !country.isEmpty()) {
			userMaster.put("Country", country);
		}
		if (zipCode != null && !zipCode.isEmpty()) {
			userMaster.put("Pincode", zipCode);
		}

		userMaster.increment("PointsEarned",
				0 - Integer.valueOf(samplePoints).intValue());

		// Records the deduction; for part "1234" CouponName becomes "Product Sample Request -
		// Points Deducted (Part # 1234)".
		ParseObject scannedProducts = new ParseObject("ScannedProducts");

		scannedProducts.put("CouponName", "Product Sample Request" + " - "
				+ "Points Deducted" + " " + "(Part # " + partNumber + ")");
		scannedProducts.put("CouponPoints", samplePoints);
		scannedProducts.put("Email", userEmail);
		scannedProducts.put("Flag", 3);

		// All three objects go to a single saveAllInBackground call, whose callback reports one
		// error for the batch.
		ArrayList<ParseObject> parseObjects = new ArrayList<ParseObject>();
		parseObjects.add(userMaster);
		parseObjects.add(scannedProducts);
		parseObjects.add(samplesClaimed);

		// The address is saved locally before the server result is known, so the form prefills
		// with it next time even if the save fails.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("Address1", department);
		ed.putString("Address2", building);
		ed.putString("Address3", street1);
		ed.putString("City", city);
		ed.putString("State", state);
		ed.putString("Country", country);
		ed.putString("Zip", zipCode);
		ed.commit();

		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {

			@Override
			public void done(ParseException e) {

				if (pg.isShowing()) {
					pg.dismiss();
				}

				if (e == null) {
					SharedPreferences.Editor ed = prefs.edit();
					// The cached balance is a String; "1200" minus samplePoints "500" stores
					// "700".
					ed.putString("Points", String.valueOf(Integer.valueOf(prefs.getString("Points", "0")) - Integer.valueOf(samplePoints)));
					ed.commit();
					// Arguments are positional and must match AsyncPost's indices: salutation and
					// phone are sent empty, and department fills the room slot.
					new AsyncPost().execute("",fname,lname,institution,userEmail,"",street1,building,department,city,state,country,zipCode,partNumber);
					
					showRequestSubmittedMessage();
				} else {
					// Request submit failed
					// Show Toast message

					Toast.makeText(getBaseContext(),
							"Request submission failed", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Shows a confirmation dialog whose OK button finishes this activity, returning to the
	 * previous screen.
	 */
	protected void showRequestSubmittedMessage() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Request Sample");
		b.setMessage("Your request for "
				+ sampleName
				+ " has been submitted. It can take upto 3-4 weeks for you to receive your sample.");

		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestSample.this.finish();
			}
		});
		AlertDialog d = b.create();
		d.show();
	}
	
	/**
	 * Raw AsyncTask that takes fourteen positional Object arguments, each converted with toString,
	 * so none may be null. It builds a pipe-delimited record, appends it URL-encoded to the outer
	 * URL and sends it with httpGetReq on a background thread. It also reads the outer terms field
	 * when the record is built.
	 */
	class AsyncPost extends AsyncTask{
		
		private String salutation,firstname,lastname,institution,email,phone,street,building,room,city,state,country,code,partNumber;
		@Override
		protected Object doInBackground(Object... params) {
			salutation=params[0].toString();
			firstname=params[1].toString();
			lastname=params[2].toString();
			institution=params[3].toString();
			email=params[4].toString();
			phone=params[5].toString();
			street=params[6].toString();
			building=params[7].toString();
			room=params[8].toString();
			city=params[9].toString();
			state=params[10].toString();
			country=params[11].toString();
			code=params[12].toString();
			partNumber=params[13].toString();
			Log.e("----street----------", street+"---------------");
			Log.e("----building----------", building+"---------------");
			Log.e("----room----------", room+"---------------");
			Log.e("----city----------", city+"---------------");
			Log.e("----state----------", state+"---------------");
			Log.e("----country----------", country+"---------------");
			Log.e("----state----------", state+"---------------");
			Log.e("----state----------", code+"---------------");
			// The current epoch time in milliseconds is sent as the last data field.
			String date = String.valueOf(System.currentTimeMillis());
			String data="";
			// The production record has sixteen fields; the other branch appends "TEST RECORD" as
			// a seventeenth.
			if(Credentials.production)
			{
				data=salutation+"|"+firstname+"|"+lastname+"|"+institution+"|"+email+"|"+phone+"|"+street+"|"+building+"|"+room+"|"+city+"|"+state+"|"+country+"|"+code+"|"+partNumber+"|"+terms+"|"+date;
			}else{
				data=salutation+"|"+firstname+"|"+lastname+"|"+institution+"|"+email+"|"+phone+"|"+street+"|"+building+"|"+room+"|"+city+"|"+state+"|"+country+"|"+code+"|"+partNumber+"|"+terms+"|"+date+"|"+"TEST RECORD";
			}
			String requestUrl=URL;
			try {
				// UTF-8 support is required on every Java platform, so the catch is not expected
				// to run.
				requestUrl=URL+URLEncoder.encode(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return httpGetReq(requestUrl);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The response is only logged when it contains the success text, ignoring case; a null
			// or other result produces no message to the user.
			if(result!=null && result.toString().toLowerCase().contains("successfully added data"))
			{
				Log.e("Successfully added data","");
			}
		}
		
	}
}
