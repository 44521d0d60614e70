/*
 * Registers the instruments picked on the previous page against the current user in the Parse
 * UserInstruments class and, outside sign-up, grants a one-time instrument bonus. onCreate keeps
 * only the names not marked "--" and lists each one with a serial field and a primary checkbox.
 * With a primary row checked, the register button runs lookForMyPrimaryInstruments and then
 * setMeAsPrimaryOwner to claim ownership; with none checked, checkForEnabledInstruments allows at
 * most one instrument into the service program. Both paths end in saveInstrumentUserAndGiveBonus,
 * which adds the user to each row, saves, stores the service-point instrument in shared
 * preferences and finishes. Each step starts inside the previous step's Parse callback, so their
 * order is fixed.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InstrumentAdd2 extends Activity {

	/**
	 * Instrument names from the previous page, index-aligned with images; an entry of "--" marks
	 * an empty slot and is dropped in onCreate.
	 */
	private ArrayList<String> pg2Data;
	private ArrayList<CharSequence> images;
	private Button register_instrument;
	protected String serialNumber;
	private ArrayList<String> instrumentNames;
	private ArrayList<String> instrumentImages;
	private InstrumentAddAdapter adapter;
	private ListView list;

	/**
	 * Number of rows enabled for service points, reset and recounted on each
	 * checkForEnabledInstruments call.
	 */
	private int enabledInstrumentCount;
	private LayoutInflater inflater;
	/**
	 * Rows matched by the entered serials on the first successful non-primary register click; once
	 * set, later clicks reuse it without querying again.
	 */
	private List<ParseObject> userInstrumentObjects;

	private String userId;

	protected String servicePointInstrument;
	private String servicePointInstrumentSerial;
	/**
	 * Human-readable list of the enabled rows, built for the refusal alerts.
	 */
	private String enabledInstruments;

	/**
	 * Batch collected and saved by saveToParse.
	 */
	private ArrayList<ParseObject> parseObjects;
	private String userObjectId;
	private SharedPreferences prefs;

	/**
	 * Bonus points parsed from a string preference; a non-numeric value makes Integer.valueOf
	 * throw in onCreate.
	 */
	private Integer bonus = 0;

	/**
	 * Service-point instrument values written to preferences after a successful save; they stay
	 * null or false when no path assigns them.
	 */
	private String servicePointInstrumentObjectId = null;

	private Context context;
	protected ArrayList<String> serialNumbers;
	private ArrayList<EditText> serialEdits;
	protected boolean enabledForServicePoints;
	/**
	 * Non-null only during sign-up; it decides both the bonus and where the activity goes after
	 * saving.
	 */
	private ArrayList<CharSequence> pg1Data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instrument_add);
		context = this;
		list = (ListView) findViewById(R.id.list);
		instrumentNames = new ArrayList<String>();
		instrumentImages = new ArrayList<String>();
		inflater = LayoutInflater.from(context);
		parseObjects = new ArrayList<ParseObject>();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userObjectId = prefs.getString("ObjectId", null);
		userId = prefs.getString("userid", null);

		bonus = Integer.valueOf(prefs.getString("InstrumentGroupBonus", "0"));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pg2Data = extras.getStringArrayList("pg2data");
			images = extras.getCharSequenceArrayList("images");
			// a sign-up (Register, InstrumentAdd) hands on its first page: the user is its e-mail, created by RegisterPage3
			pg1Data = extras.getCharSequenceArrayList("pg1data");
			// During sign-up the third entry, lowercased, replaces the stored userid as the
			// identity used by every query below.
			if (pg1Data != null)
				userId = pg1Data.get(2).toString().toLowerCase();
			serialEdits = new ArrayList<EditText>();
			// Keeps names and images aligned: for pg2Data [A, --, B] and images [a, x, b], names
			// become [A, B] and images [a, b]. The images list must be at least as long as
			// pg2Data.
			for (int i = 0; i < pg2Data.size(); i++) {
				if (!pg2Data.get(i).equals("--")) {
					instrumentImages.add(images.get(i).toString());
					instrumentNames.add(pg2Data.get(i));
				}
			}

			adapter = new InstrumentAddAdapter(context, instrumentNames,
					instrumentImages);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Tapping a row hides the soft keyboard opened for the serial field.
					UI.hideKeyboard(InstrumentAdd2.this.context, arg1);
				}
			});
		}
		register_instrument = (Button) findViewById(R.id.reg_button);

		register_instrument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				serialNumbers = new ArrayList<String>();
				// The adapter's own list is taken by reference, so it holds the latest text of
				// every row, aligned with instrumentNames, with "" for a row left blank.
				serialNumbers = adapter.getSerialNumbers();
				if (adapter.getPrimaryInstrumentPosition() != -1) {

					// Only the primary row needs a serial; for example, rows [A, B] with B primary
					// and serials ["", "X1"] pass, while ["X1", ""] scroll to B and show the
					// alert.
					if (serialNumbers
							.get(adapter.getPrimaryInstrumentPosition())
							.length() > 0) {
						lookForMyPrimaryInstruments();
					} else {
						list.setSelection(adapter
								.getPrimaryInstrumentPosition());
						UI.showOKAlert( context,
								"Serial number is mandatory for primary instrument",null);
					}
				} else {
					if (userInstrumentObjects == null) {
						ParseQuery<ParseObject> userInstruments = new ParseQuery<ParseObject>(
								"UserInstruments");
						// Blank serials are part of the list, so rows stored with an empty serial
						// also match.
						userInstruments.whereContainedIn("SerialNumber",
								serialNumbers);
						UI.showProgress(context);
						userInstruments
								.findInBackground(new FindCallback<ParseObject>() {

									@Override
									public void done(
											List<ParseObject> objects,
											ParseException e) {
										UI.hideProgress();
										if (e == null) {
											userInstrumentObjects = objects;
											checkForEnabledInstruments(userInstrumentObjects);
										} else {
											// On failure nothing is cached, so the next click runs
											// the query again.
											e.printStackTrace();
										}

									}
								});
					} else {
						checkForEnabledInstruments(userInstrumentObjects);
					}

				}
			}
		});
	}

	/**
	 * Counts rows whose EnabledForServicePoints is true and branches on that count: zero saves
	 * straight away, more than one ends in an alert whose OK closes the activity, and exactly one
	 * first checks whether the user already has an enabled instrument.
	 */
	private void checkForEnabledInstruments(
			final List<ParseObject> userInstrumentObjects) {
		
		enabledInstrumentCount = 0;
		final ArrayList<Integer> enabledIndex = new ArrayList<Integer>();
		enabledInstruments = "";
		for (int i = 0; i < userInstrumentObjects.size(); i++) {
			if (userInstrumentObjects.get(i).get("EnabledForServicePoints") != null &&
					userInstrumentObjects.get(i).getBoolean("EnabledForServicePoints")) {

				enabledIndex.add(i);
				// Appends "Name Serial #123, " per enabled row, so the text keeps a trailing comma
				// and space.
				enabledInstruments += userInstrumentObjects.get(i).getString(
						"InstrumentName")
						+ " Serial #"
						+ userInstrumentObjects.get(i).getString("SerialNumber")
						+ ", ";
				enabledInstrumentCount++;
			}
		}
		if (enabledInstrumentCount == 1) {
			Debug.showLog("----enabled instrument count = 1");
			ParseQuery<ParseObject> primaryOwner = new ParseQuery<ParseObject>(
					"UserInstruments");
			// The two queries are joined with or: rows whose PrimaryOwner is the user, or whose
			// Users array contains the user, both limited to enabled rows.
			primaryOwner.whereEqualTo("PrimaryOwner", userId);
			primaryOwner.whereEqualTo("EnabledForServicePoints", true);
			ParseQuery<ParseObject> user = new ParseQuery<ParseObject>(
					"UserInstruments");
			user.whereEqualTo("Users",userId );
			user.whereEqualTo("EnabledForServicePoints", true);

			List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
			queries.add(user);
			queries.add(primaryOwner);
			ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
			UI.showProgress(context);
			mainQuery
					.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> liParseObjects,
								ParseException e) {
							UI.hideProgress();
							// Any enabled row already tied to the user refuses the add; OK on the
							// alert finishes the activity.
							if (e == null && liParseObjects.size() > 0) {
								enabledInstrumentCount += liParseObjects.size();
	                             
								UI.showOKAlert( context,
										"You can only add one instrument to be part of service rewards program. "
												+ enabledInstruments
												+ " is already part of the program. Please contact help@service.example for any changes.",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												finish();
											}
										});
							} else if (e == null) {
								Debug.showLog("------------- no eligible instruments added earlier--------------");
								// Index 0 always exists here because exactly one row was counted
								// as enabled; that row becomes the service-point instrument saved
								// to preferences later.
								servicePointInstrumentObjectId = userInstrumentObjects
										.get(enabledIndex.get(0)).getObjectId();
								servicePointInstrument = userInstrumentObjects
										.get(enabledIndex.get(0)).getString(
												"InstrumentName");
								servicePointInstrumentSerial = userInstrumentObjects
										.get(enabledIndex.get(0)).getString(
												"SerialNumber");
								enabledForServicePoints = userInstrumentObjects
										.get(enabledIndex.get(0)).getBoolean(
												"EnabledForServicePoints");
								saveInstrumentUserAndGiveBonus();
							} else {
								e.printStackTrace();
							}

						}
					});
		} else if (enabledInstrumentCount > 1) {
			Debug.showLog("Enabled ins count " +enabledIndex.size() );
			UI.showOKAlert(context,
					"You can add only one instrument that is eligible for the service program. "
							+ enabledInstruments
							+ " is(are) already part of the program. Please contact help@service.example for any changes.",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});

		} else {
			// With no enabled row the service-point fields are left as they are before saving.
			saveInstrumentUserAndGiveBonus();
		}
	}
	
	/**
	 * Fetches every row the user is primary owner of. The scan stops at the first enabled row and
	 * refuses with an alert; each non-enabled row it passes has PrimaryOwner cleared in memory
	 * only, and those rows are handed to setMeAsPrimaryOwner.
	 */
	protected void lookForMyPrimaryInstruments() {
		ParseQuery<ParseObject> userInstruments = new ParseQuery<ParseObject>(
				"UserInstruments");
		userInstruments.whereEqualTo("PrimaryOwner", userId);
		UI.showProgress(context);
		userInstruments.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				UI.hideProgress();
				if (e == null) {
					Debug.showLog("My primary instrument exists");
					boolean enabled = false;
					int enabledPosition = -1;
					for (int i = 0; i < objects.size(); i++) {
						if (objects.get(i).getBoolean("EnabledForServicePoints")) {
							enabled = true;
							enabledPosition = i;
							break;

						} else {
							Debug.showLog("Set my primary owner " +objects.get(i).getString("InstrumentName") + " as null");
							// JSONObject.NULL makes the save write a null value to PrimaryOwner,
							// releasing the user's earlier primary instrument.
							objects.get(i).put("PrimaryOwner", JSONObject.NULL);
						}
					}
					if (enabled) {
						UI.showOKAlert( context,
								"You are trying to add more than one instruments to the service rewards program. "
										+ "You already have "
										+ objects.get(enabledPosition)
												.getString("InstrumentName")
										+ " added to your service program account. Please contact help@service.example if you have any questions.",null);
					} else {
						// the cleared rows are saved with the claim, only once it is accepted
						setMeAsPrimaryOwner(objects);
					}
				} else {
					// A query error is handled like having no primary instruments yet.
					setMeAsPrimaryOwner(new ArrayList<ParseObject>());
				}

			}
		});

	}

	/**
	 * Looks up the first row with the primary row's name and serial. An unowned row, or one
	 * already owned by this user, is claimed; a row owned by someone else gets an alert; when no
	 * row is found, getFirstInBackground reports an error and a new row is created. The claimed or
	 * new row is saved in one batch with the rows cleared earlier, and only success continues to
	 * saveInstrumentUserAndGiveBonus.
	 */
	protected void setMeAsPrimaryOwner(final List<ParseObject> myPrimaryInstruments) {
		ParseQuery<ParseObject> userInstruments = new ParseQuery<ParseObject>(
				"UserInstruments");
		userInstruments.whereEqualTo("InstrumentName", adapter
				.getItem(adapter.getPrimaryInstrumentPosition()));
		userInstruments.whereEqualTo("SerialNumber",
				serialNumbers.get(adapter.getPrimaryInstrumentPosition()));
		UI.showProgress(context);
		userInstruments.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject object, ParseException e) {
				UI.hideProgress();
				if (e == null && object != null) {
					if (object.getString("PrimaryOwner") ==  null || object.getString("PrimaryOwner").isEmpty() || object.getString("PrimaryOwner").equals(userId)) {
						// Iterates over a copy so removal does not break the loop; if the matched
						// row was also among the cleared ones, that stale copy is dropped so the
						// batch carries a single version, the one with this user as owner.
						for (ParseObject mine : new ArrayList<ParseObject>(myPrimaryInstruments))
							if (mine.getObjectId().equals(object.getObjectId()))
								myPrimaryInstruments.remove(mine);
						myPrimaryInstruments.add(object);
						object.put("PrimaryOwner", userId);
						// The claimed row becomes the service-point instrument even when it is not
						// enabled, in which case enabledForServicePoints is stored as false.
						servicePointInstrumentObjectId = object.getObjectId();
						servicePointInstrument = object
								.getString("InstrumentName");
						enabledForServicePoints = object
								.getBoolean("EnabledForServicePoints");
						servicePointInstrumentSerial = object
								.getString("SerialNumber");
						UI.showProgress(context);
						ParseObject.saveAllInBackground(myPrimaryInstruments, new SaveCallback() {	
							@Override
							public void done(ParseException arg0) {
								UI.hideProgress();
								if(arg0 ==null){
									saveInstrumentUserAndGiveBonus();
								}else{
									UI.showToast(context, "Add Instrument(s) failed");
								}
								
							}
						});
					} else {
						UI.showOKAlert(context,
								"The instrument you are trying to add already has a primary owner assigned. Please contact help@service.example if you have any questions.",null);
					}
				} else {
					// A new row carries no EnabledForServicePoints, so the service-point fields
					// are not assigned on this path.
					final ParseObject newObject = new ParseObject(
							"UserInstruments");
					newObject.put("PrimaryOwner", userId);
					newObject.put("SerialNumber",
							serialNumbers.get(adapter
									.getPrimaryInstrumentPosition()));
					newObject.put("InstrumentName", adapter.getPrimaryInstrument());
					myPrimaryInstruments.add(newObject);
					UI.showProgress(context);
					ParseObject.saveAllInBackground(myPrimaryInstruments, new SaveCallback() {



						@Override
						public void done(ParseException arg0) {
							UI.hideProgress();
							if(arg0 ==null){
								saveInstrumentUserAndGiveBonus();
							}else{
								UI.showToast(context, "Add Instrument(s) failed");
							}
							
						}
					});
				}
			}
		});
	}

	/**
	 * Fetches rows whose name is among the listed names and whose serial is among the entered
	 * serials, adds the user once to each row's Users array, creates rows for listed names with no
	 * match, then saves everything in one batch.
	 */
	private void saveInstrumentUserAndGiveBonus() {
		ParseQuery<ParseObject> userInstruments = new ParseQuery<ParseObject>(
				"UserInstruments");
		// The two conditions are applied separately, so a row qualifies if its name and its serial
		// each appear somewhere in the lists, not necessarily at the same index.
		userInstruments.whereContainedIn("InstrumentName", instrumentNames);
		userInstruments.whereContainedIn("SerialNumber", serialNumbers);
		UI.showProgress(context);
		userInstruments.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				UI.hideProgress();
				if (e == null) {
					for (int i = 0; i < objects.size(); i++) {
						objects.get(i).addUnique("Users", userId);
					}
					// Names are compared ignoring case; for names [A, B] and only A found, a new
					// row is created for B with serialNumbers[1] and the user in Users.
					if ((objects.size() < instrumentNames.size())) {
						List<ParseObject> restOfTheObjects = new ArrayList<ParseObject>();
						for (int i = 0; i < instrumentNames.size(); i++) {
							boolean contains = false;
							for (int j = 0; j < objects.size(); j++) {
								if (instrumentNames.get(i).equalsIgnoreCase(
										objects.get(j).getString(
												"InstrumentName"))) {
									contains = true;
									break;
								}
							}
							if (!contains) {
								ParseObject newObject = new ParseObject(
										"UserInstruments");
								newObject.put("InstrumentName",
										instrumentNames.get(i));
								newObject.put("SerialNumber",
										serialNumbers.get(i));
								newObject.add("Users", userId);
								restOfTheObjects.add(newObject);
							}

						}
						objects.addAll(restOfTheObjects);
					}
					UI.showProgress(context);
					ParseObject.saveAllInBackground(objects,
							new SaveCallback() {	
								@Override
								public void done(ParseException arg0) {
									UI.hideProgress();
									if(arg0 ==null){
										// The bonus is granted only outside sign-up; during
										// sign-up the flow continues to RegisterPage3 with the
										// first page's data.
										if (pg1Data == null)
											giveInstrumentBonus();
										SharedPreferences.Editor ed = prefs.edit();
										ed.putBoolean("InstrumentAdded", true);
										// A null id string here has the same effect as removing
										// the key from preferences.
										ed.putString("ServicePointInstrumentObjectId",
												servicePointInstrumentObjectId);
										ed.putString("ServicePointInstrument", servicePointInstrument);
										ed.putString("ServicePointInstrumentSerial",
												servicePointInstrumentSerial);
										ed.putBoolean("EnabledForServicePoints",
												enabledForServicePoints);
										// commit writes synchronously, so the values are stored
										// before the activity finishes.
										ed.commit();
										Toast.makeText(
												InstrumentAdd2.this.context,
												"New Instrument(s) added successfully",
												Toast.LENGTH_LONG).show();
										if (pg1Data != null)
											startActivity(new Intent(context, RegisterPage3.class).putExtra("pg1data", pg1Data));
										setResult(Activity.RESULT_OK);
										finish();
									}else{
										UI.showToast(context, "Add Instrument(s) failed");
									}
									
								}
							});

				} else {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Grants the bonus at most once per user: only when no ScannedProducts row with this Email and
	 * coupon name exists does it create one and increment PointsEarned on the user's UserMaster
	 * row by bonus. Both go in one batch with no callback, so a failure is not reported.
	 */
	private void giveInstrumentBonus() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"ScannedProducts");
		query.whereEqualTo("Email", prefs.getString("userid", "NA"));
		query.whereEqualTo("CouponName",
				"Bonus point for instrument selection");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> scores, ParseException e) {
				if (e == null) {
					if (scores.isEmpty()) {
						ArrayList<ParseObject> objects = new ArrayList<ParseObject>();
						ParseObject scn = new ParseObject("ScannedProducts");
						scn.put("CouponName", "Bonus point for instrument selection");
						scn.put("CouponPoints", String.valueOf(bonus));
						// Reads the userid preference, not the field; they agree here because this
						// only runs when pg1Data is null.
						scn.put("Email", prefs.getString("userid", "NA"));
						scn.put("Flag", 3);
						objects.add(scn);
						ParseObject userMaster = new ParseObject("UserMaster");
						// Setting the objectId makes the save update the existing row, and
						// increment is applied on the server without fetching it first.
						userMaster.setObjectId(userObjectId);
						userMaster.increment("PointsEarned", bonus);
						objects.add(userMaster);
						ParseObject.saveAllInBackground(objects);

					}
				}
			}
		});

	}

	/**
	 * Calls the cloud function createInstrumentGroupEntry with the first page-2 name and
	 * serialNumber; a non-null result other than the text "Error" is treated as an InstrumentGroup
	 * objectId and passed to saveToParse.
	 */
	private void createInsGrp() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("instrumentTitle", pg2Data.get(0));
		params.put("serialNo", serialNumber);
		final ProgressDialog pg = ProgressDialog.show(context, "", "Loading...");
		ParseCloud.callFunctionInBackground("createInstrumentGroupEntry",
				params, new FunctionCallback<Object>() {

					@Override
					public void done(Object object, ParseException e) {
						pg.dismiss();
						if (e == null) {
							if (object != null
									&& !object.toString().equals("Error")) {
								saveToParse(object);
							} else {
								
								Toast.makeText(context, "Sorry! Registration error. Please try again",Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(context,
									"Sorry! Registration error. Please try again",
									Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	/**
	 * Saves in one batch a bonus ScannedProducts row, the user's UserMaster update with serial and
	 * instrument title, and a groupPoints increment on the InstrumentGroup whose id came from the
	 * cloud call, then updates the locally stored points.
	 */
	protected void saveToParse(final Object object) {
		final ProgressDialog pg = ProgressDialog.show(context, "", "Loading...");
		ParseObject scn = new ParseObject("ScannedProducts");
		scn.put("CouponName", "Bonus point for instrument selection");

		scn.put("CouponPoints", String.valueOf(bonus));

		scn.put("Email", prefs.getString("userid", "NA"));
		scn.put("Flag", 3);
		parseObjects.add(scn);

		ParseObject userMaster = new ParseObject("UserMaster");
		userMaster.setObjectId(userObjectId);
		userMaster.put("SerialNo", serialNumber);
		userMaster.increment("PointsEarned", bonus);
		userMaster.put("InstrumentTitle", pg2Data.get(0));

		parseObjects.add(userMaster);
		ParseObject obj = new ParseObject("InstrumentGroup");
		obj.setObjectId(object.toString());
		obj.increment("groupPoints", bonus);
		parseObjects.add(obj);

		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {

			@Override
			public void done(ParseException e) {
				pg.dismiss();
				if (e == null) {
					showMessage();
					// Points is kept as a string: with "150" and a bonus of 50 the stored value
					// becomes "200"; a non-numeric value makes Integer.valueOf throw.
					int points = Integer.valueOf(prefs.getString("Points", "0"));
					points += bonus;
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("InstrumentTitle", pg2Data.get(0));
					ed.putString("Serial", serialNumber);
					ed.putString("InstrumentGroupObjectId", object.toString());
					ed.putString("InstrumentGroupPoints", "0");
					ed.putString("Points", String.valueOf(points));
					ed.apply();
					ed.commit();
				} else {
					Toast.makeText(
							context,
							"Sorry! Instrument Registration error. Please try again",
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * Confirms the registration; OK returns RESULT_OK to the caller and closes the activity.
	 */
	private void showMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Register Instrument");
		builder.setMessage("Instrument registration successful. You have earned 200 bonus points.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Shows each instrument with its image, a serial field and a primary checkbox, and keeps the
	 * typed serials in its own list aligned with instrumentNames by position. At most one position
	 * is primary, with -1 meaning none.
	 */
	class InstrumentAddAdapter extends BaseAdapter {

		private ArrayList<String> instrumentNames;
		private ArrayList<String> instrumentImages;
		private int primary = -1;
		private LayoutInflater inflater;
		private ArrayList<String> serialNumbers;
		InstrumentAddHolder holder;

		public InstrumentAddAdapter(Context c,
				ArrayList<String> instrumentNames,
				ArrayList<String> instrumentImages) {
			this.instrumentNames = instrumentNames;
			this.instrumentImages = instrumentImages;
			inflater = LayoutInflater.from(c);
			// Pre-filled with "" so the watcher can replace entries by index and untouched rows
			// read as blank.
			serialNumbers = new ArrayList<String>();
			for (int i = 0; i < this.instrumentNames.size(); i++) {
				serialNumbers.add("");
			}
		}

		@Override
		public int getCount() {
			return instrumentNames.size();
		}

		@Override
		public String getItem(int i) {
			return instrumentNames.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public int getPrimaryInstrumentPosition() {
			return primary;
		}

		/**
		 * Returns null when no primary row is checked.
		 */
		public String getPrimaryInstrument(){
			return  (primary != -1) ?instrumentNames.get(primary): null;
		}
		public ArrayList<String> getSerialNumbers() {
			return serialNumbers;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			// A fresh row is inflated on every call instead of reusing convertView, so each row
			// view gets exactly one watcher.
			holder = new InstrumentAddHolder();
			View v = inflater.inflate(R.layout.instrument_selection_row, null);

			holder.instrumentName = (TextView) v.findViewById(R.id.instrument_name);

			holder.instrumentImage = (ImageView) v.findViewById(R.id.instrument_image);

			holder.instrumentSerial = (EditText) v.findViewById(R.id.instrument_serial);

			holder.primary = (CheckBox) v.findViewById(R.id.checkbox_primary_instrument);

			holder.watcher = new SerialEditWatcher();
			holder.instrumentName.setText(instrumentNames.get(position));
			Picasso.with(InstrumentAdd2.this.context)
					.load(instrumentImages.get(position).toString())
					.placeholder(getResources().getDrawable(R.drawable.productplaceholder))
					.into(holder.instrumentImage);
			if (primary >= 0 && primary == position) {
				holder.primary.setChecked(true);
			} else {
				holder.primary.setChecked(false);
			}
			final int pos = position;
			holder.primary.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checking a box moves primary to that row, and the redraw unchecks every
					// other box; unchecking it sets primary back to -1.
					if (((CheckBox) v).isChecked()) {
						primary = pos;
					} else {
						primary = -1;
					}
					notifyDataSetChanged();
				}
			});
			holder.watcher.setTarget(pos);

			// The stored text is restored before the watcher is attached, so this setText does not
			// write back into serialNumbers.
			holder.instrumentSerial.setText(serialNumbers.get(pos));

			holder.instrumentSerial.addTextChangedListener(holder.watcher);
			return v;
		}
		class SerialEditWatcher implements TextWatcher {
			private int target;

			public void setTarget(int target) {
				this.target = target;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Remove then add at the same index replaces the entry while keeping size and
				// positions unchanged.
				serialNumbers.remove(target);
				serialNumbers.add(target, s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		}
	}

	/**
	 * Holds the views of one row while getView fills them in.
	 */
	static class InstrumentAddHolder {
		TextView instrumentName;
		ImageView instrumentImage;
		EditText instrumentSerial;
		CheckBox primary;
		InstrumentAddAdapter.SerialEditWatcher watcher;
	}
}
