/*
 * Lets a signed-in user edit their profile. onCreate fills the form from default shared
 * preferences. On Save, validateData checks the fields, and saveToParse writes them to a Parse
 * "UserMaster" object keyed by the stored ObjectId, then copies the same values back into
 * preferences. A profile photo can come from the camera or the gallery: onActivityResult decodes
 * it, and SavePhotoTask scales it into PNG bytes in byteArray and a file on external storage.
 * saveToParse uploads those bytes before saving the object, and fields such as fname, custType and
 * stateSelected carry values from validateData into saveToParse.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class EditAccount extends Activity {

	/**
	 * sdRoot plus dir locate the cached picture "myPicture.png"; onCreate, onActivityResult and
	 * SavePhotoTask all build the same path from them.
	 */
	private File sdRoot;
	private String dir;
	private EditText emailfield, fnamefield, lnamefield, institutionfield,
			deptEdit, building_edit, street_edit, city_edit, zip_edit;
	private String instrumentNow, countryNow, objectId, custType, giftPref;
	private String fname, lname, email, institution, country, password;
	private EditText newpasswordfield, repeatpasswordfield;
	/**
	 * blank and match are recomputed by each validateData call; parseOnlyUser comes from
	 * preferences and decides whether the password fields are shown and checked.
	 */
	private boolean match, blank, parseOnlyUser;
	private Context context;
	Bitmap photo;
	private ProgressDialog pg;
	/**
	 * PNG bytes of the scaled photo, set by SavePhotoTask on its background thread; saveToParse
	 * uploads a photo only when this is non-null.
	 */
	byte[] byteArray;
	ParseObject UserMaster;
	private Button save, takephoto, choose;
	private ImageView profilepic;
	private Spinner countrylist, stateSpinner, customerTypeSpinner;
	String photoPath;
	SharedPreferences prefs;
	/**
	 * stateSelected stays null unless the state spinner is visible and a real state was picked;
	 * saveToParse then writes "" to Parse and null to preferences.
	 */
	private String stateSelected = null, stateNow = null;
	private String department, building, streetAddress, city, zip;
	/**
	 * Set true once validation sees a matching new password that differs from the stored one;
	 * nothing in this class resets it to false.
	 */
	private boolean passwordChanged = false;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Drops the in-memory photo and its bytes. onActivityResult runs after the activity resumes,
	 * so a camera or gallery result is encoded again after this clearing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		photo = null;
		byteArray = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.editaccount);

		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// objectId names the existing UserMaster row; saveToParse sets it on a new ParseObject so
		// the save targets that row.
		objectId = prefs.getString("ObjectId", null);
		 
		fnamefield = (EditText) findViewById(R.id.firstname);
		fnamefield.setText(prefs.getString("Fname", ""));
		lnamefield = (EditText) findViewById(R.id.lastname);
		lnamefield.setText(prefs.getString("Lname", ""));
		emailfield = (EditText) findViewById(R.id.ins_serial);
		emailfield.setText(prefs.getString("userid", ""));
		// The email is shown read-only, and validateData sends this same value back as Email.
		emailfield.setFocusable(false);
		
		institutionfield = (EditText) findViewById(R.id.institutionedit);
		institutionfield.setText(prefs.getString("Institution", ""));
		instrumentNow = prefs.getString("InstrumentTitle", null);
		countryNow = prefs.getString("Country", null);
		stateNow = prefs.getString("State", null);

		takephoto = (Button) findViewById(R.id.takePhoto);
		choose = (Button) findViewById(R.id.choose);
		profilepic = (ImageView) findViewById(R.id.profile);

		countrylist = (Spinner) findViewById(R.id.countrylist1);
		newpasswordfield = (EditText) findViewById(R.id.newpassword);
		// Both password fields are prefilled with the stored password, so leaving them alone
		// passes the match check without setting passwordChanged.
		newpasswordfield.setText(prefs.getString("password", ""));
		repeatpasswordfield = (EditText) findViewById(R.id.repeatpassword);
		repeatpasswordfield.setText(prefs.getString("password", ""));
		stateSpinner = (Spinner) findViewById(R.id.statespinner);
		customerTypeSpinner = (Spinner) findViewById(R.id.employee_type);
		
		giftPref = prefs.getString("GiftPreference", null);
		
		deptEdit = (EditText) findViewById(R.id.dept_edit);
		building_edit = (EditText) findViewById(R.id.building_edit);
		street_edit = (EditText) findViewById(R.id.streetaddress_edit);
		city_edit = (EditText) findViewById(R.id.city_edit);
		zip_edit = (EditText) findViewById(R.id.zipcode);

		parseOnlyUser = prefs.getBoolean("parseOnlyUser", false);

		// Users not flagged parseOnlyUser don't see the password inputs, their prompt or the
		// country label; validateData then skips the password check and sets match true.
		if (!parseOnlyUser) {
			newpasswordfield.setVisibility(View.GONE);
			repeatpasswordfield.setVisibility(View.GONE);

			TextView countryTxt = (TextView) findViewById(R.id.country_txt_view);
			countryTxt.setVisibility(View.GONE);
			TextView passwordPrompt = (TextView) findViewById(R.id.textView7);
			passwordPrompt.setVisibility(View.GONE);
		}

		// Shows the previously saved profile picture if the file exists; a failure is only logged,
		// leaving the layout's image.
		sdRoot = Environment.getExternalStorageDirectory();
		dir = "/Pictures/LifeTechnologies/";
		try {
			File photo = new File(sdRoot, dir + "myPicture.png");
			if (photo.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(photo.getAbsolutePath());
				profilepic.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		department = prefs.getString("Address1", null);
		building = prefs.getString("Address2", null);
		streetAddress = prefs.getString("Address3", null);
		city = prefs.getString("City", null);
		zip = prefs.getString("Zip", null);
		
		// Each address field is filled only when a stored value exists, otherwise the layout's
		// text stays.
		if (department != null)
			deptEdit.setText(department);

		if (building != null)
			building_edit.setText(building);

		if (streetAddress != null)
			street_edit.setText(streetAddress);

		if (city != null)
			city_edit.setText(city);

		if (zip != null)
			zip_edit.setText(zip);
		
		// The state spinner is visible only for "united states" (any case), and the zip keyboard
		// is plain text for "canada" and numeric otherwise. validateData checks isShown on the
		// state spinner, so this visibility decides whether a state is required.
		countrylist.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (countrylist.getSelectedItem().toString()
						.equalsIgnoreCase("united states"))
					((Spinner) findViewById(R.id.statespinner))
							.setVisibility(View.VISIBLE);
				else
					((Spinner) findViewById(R.id.statespinner))
							.setVisibility(View.GONE);
				
				if (countrylist.getSelectedItem().toString()
						.equalsIgnoreCase("canada"))
					zip_edit.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					zip_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The listener is registered first so that selecting the stored country here also runs it
		// and sets state visibility and zip input. When countryNow is null or unmatched, no item
		// equals it and the default selection stays.
		for (int i = 0; i < countrylist.getCount(); i++) {
			if (countrylist.getAdapter().getItem(i).equals(countryNow)) {
				countrylist.setSelection(i);
				break;
			}
		}

		// Restores the stored state the same way; with no stored state the spinner keeps its first
		// item.
		if (stateNow != null) {
			for (int i = 0; i < stateSpinner.getCount(); i++) {
				if (stateSpinner.getAdapter().getItem(i).equals(stateNow)) {
					stateSpinner.setSelection(i);
					break;
				}
			}
		}
		
		// Any type other than "Other" sets giftPref to "Lab", and "Other" keeps the current value;
		// validateData sets "Lab" again before each save.
		customerTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(customerTypeSpinner.getSelectedItem().toString()
						.equalsIgnoreCase("Other")){ 
					
				} else giftPref = "Lab"; 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The stored customer type is matched against the adapter items, like country and state
		// above.
		custType = prefs.getString("CustomerType", null);
		if (custType != null) {
			for (int i = 0; i < customerTypeSpinner.getCount(); i++) {
				if (customerTypeSpinner.getAdapter().getItem(i).equals(custType)) {
					customerTypeSpinner.setSelection(i);
					break;
				}
			}
		}
		
		save = (Button) findViewById(R.id.save);

		// validateData calls saveToParse only when every check passes and a network is available.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateData();
			}
		});

		// Shows the placeholder, then asks the camera for a picture with request code 0, which
		// onActivityResult handles.
		takephoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profilepic.setImageDrawable(getResources().getDrawable(
						R.drawable.person));

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 0);

			}
		});

		// Opens the gallery with request code 1; onActivityResult reads the chosen image's file
		// path.
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profilepic.setImageDrawable(getResources().getDrawable(
						R.drawable.person));

				Intent pickPhoto = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickPhoto, 1);
			}
		});
	}

	/**
	 * Copies form values into fields and sets blank for any missing required value. Each failing
	 * field gets a red hint and takes focus, so the last failing one keeps focus: with empty first
	 * name and institution, focus ends on institution.
	 */
	protected void validateData() {
		giftPref = "Lab";
		blank = false;
		custType = customerTypeSpinner.getSelectedItem().toString();
		
		// "--" is the spinner's unselected entry; it counts as blank and custType becomes null.
		if (custType == null || custType.equalsIgnoreCase("--")) {
			custType = null;
			blank = true;
			Toast.makeText(getBaseContext(), "Please select employee type",
					Toast.LENGTH_LONG).show();
		}
		
		if (!fnamefield.getText().toString().equals("")) {
			fname = fnamefield.getText().toString();
		} else {
			blank = true;
			fnamefield.setHintTextColor(Color.RED);
			fnamefield.setHint("Please enter your firstname");
			fnamefield.requestFocus();
		}

		if (!lnamefield.getText().toString().equals("")) {
			lname = lnamefield.getText().toString();
		} else {
			blank = true;
			lnamefield.setHintTextColor(Color.RED);
			lnamefield.setHint("Please enter your lastname");
			lnamefield.requestFocus();
		}

		if (!emailfield.getText().toString().equals("")) {

			email = emailfield.getText().toString();
		} else {
			blank = true;

			emailfield.setText("");
			emailfield.setHintTextColor(Color.RED);
			emailfield.setHint("Please enter a valid email");
			emailfield.requestFocus();

		}

		// Address parts are read without checks, so empty strings are allowed and saved as "".
		department = deptEdit.getText().toString();
		building = building_edit.getText().toString();
		streetAddress = street_edit.getText().toString();
		city = city_edit.getText().toString();
		zip = zip_edit.getText().toString();

		if (!institutionfield.getText().toString().equals("")) {
			institution = institutionfield.getText().toString();
		} else {
			blank = true;
			institutionfield.setHintTextColor(Color.RED);
			institutionfield.setHint("Please enter your institution");
			institutionfield.requestFocus();
		}

		if (countrylist != null) {
			country = countrylist.getSelectedItem().toString();
		} else {
			blank = true;
			countrylist.requestFocus();
		}

		// isShown is true only while the spinner and its parents are visible, that is when United
		// States is selected; the "select state" entry counts as blank.
		if (stateSpinner.isShown()) {
			if (!stateSpinner.getSelectedItem().toString()
					.equalsIgnoreCase("select state")) {
				stateSelected = stateSpinner.getSelectedItem().toString();
			} else {
				blank = true;
				Toast.makeText(context, "Please select a state",
						Toast.LENGTH_LONG).show();
			}
		}
		// Both fields must be non-empty and equal. A mismatch clears both and sets match false
		// without setting blank, while an empty field sets blank.
		if (parseOnlyUser) {
			if (!newpasswordfield.getText().toString().equals("")
					&& !repeatpasswordfield.getText().toString().equals("")) {

				if (newpasswordfield.getText().toString()
						.equals(repeatpasswordfield.getText().toString())) {
					match = true;
					password = repeatpasswordfield.getText().toString();
					// Comparing with the stored password means re-saving an unchanged password
					// does not set TmpPwdFlag.
					if(!newpasswordfield.getText().toString().equals(prefs.getString("password", null)))
						passwordChanged = true;

				} else {
					match = false;
					newpasswordfield.setText("");
					repeatpasswordfield.setText("");
					newpasswordfield.setHintTextColor(Color.RED);
					repeatpasswordfield.setHintTextColor(Color.RED);
					newpasswordfield.setHint("New password");
					repeatpasswordfield.setHint("Re-enter password");
					Toast.makeText(getBaseContext(),
							"Passwords do not match.", Toast.LENGTH_SHORT)
							.show();

				}

			} else {
				blank = true;
				newpasswordfield.setHintTextColor(Color.RED);
				repeatpasswordfield.setHintTextColor(Color.RED);
				newpasswordfield.setHint("New password");
				repeatpasswordfield.setHint("Re-enter password");

			}

		} else
			match = true;

		// Saving needs no blanks, matching passwords and an active network; otherwise only the
		// hints and toasts above show.
		if (!blank && match) {
			if (isOnline()) {
				saveToParse();
			} else {
				Toast.makeText(getBaseContext(),
						"Sorry, No network connection", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Shows a progress dialog, then queries UserMaster rows whose Email equals userId. If rows
	 * exist it only closes the dialog, if none exist it calls saveToParse, and on a query error
	 * nothing further happens.
	 */
	private void checkUserExists(final String userId) {
		pg = ProgressDialog.show(this, "", "Loading...", true,
				true);

		if (userId != null) {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
			query.whereEqualTo("Email", userId);
			query.findInBackground(new FindCallback<ParseObject>() {
				 
				@Override
				public void done(List<ParseObject> resultList, ParseException e) {
					if (e == null) {
						if(resultList.size() > 0) {
							pg.cancel();
						} else {
							saveToParse();
						}
					} 
				}
			});
		}
	}
 
	/**
	 * Builds a UserMaster object with the stored objectId, so the save targets that row with the
	 * fields put here; optional fields are put only when non-null. The Parse save runs in the
	 * background, while the preference writes below happen right away, before its callback reports
	 * the outcome.
	 */
	protected void saveToParse() {
		pg = ProgressDialog.show(this, "", "Saving...", true,
				true);

		UserMaster = new ParseObject("UserMaster");
		UserMaster.setObjectId(objectId);

		UserMaster.put("Fname", fname);
		if(password != null && !password.isEmpty())
			UserMaster.put("Password", password);
		UserMaster.put("Lname", lname);
		UserMaster.put("Email", email);
		if(department != null)
			UserMaster.put("Address1", department);
		if(building != null)
			UserMaster.put("Address2", building);
		if(streetAddress != null)
			UserMaster.put("Address3", streetAddress);
		if(city != null)
			UserMaster.put("City", city);
		if(zip != null)
			UserMaster.put("Pincode", zip);
		
		UserMaster.put("Institution", institution);
		UserMaster.put("Country", country);
		// "0" is written to TmpPwdFlag only when the password was changed in this activity.
		if(passwordChanged)
			UserMaster.put("TmpPwdFlag", "0");
		// State is always written, as the chosen value or "", so picking a country other than
		// United States replaces a stored state.
		if(stateSelected != null)
			UserMaster.put("State", stateSelected);
		else
			UserMaster.put("State", "");

		if(custType != null)
			UserMaster.put("customerType", custType);
		if(giftPref != null)
			UserMaster.put("GiftPreference", giftPref);

		// The photo file is uploaded first and only then set as "Photo" and the object saved, so
		// the object refers to an uploaded file.
		if (byteArray != null) {
			final ParseFile parseFile = new ParseFile("picture.png", byteArray);

			if (parseFile.isDataAvailable()) {
				parseFile.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						UserMaster.put("Photo", parseFile);

						UserMaster.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								// The dialog closes on both outcomes, but the activity finishes
								// only on success, leaving the form open for another try.
								pg.cancel();
								if (e == null) {
									Log.e("Photo", "Saved in UserMaster");
								} else {
									e.printStackTrace();
									Toast.makeText(context, "Sorry, Could not save your details",
											Toast.LENGTH_LONG).show();
									return;
								}

								EditAccount.this.finish();
							}
						});
					}

				});

			}
		} else {
			// Without a new photo the object is saved directly, with the same dialog, toast and
			// finish handling.
			UserMaster.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					pg.cancel();

					if (e == null) {
						Log.e("================", "Saved in UserMaster");
					} else {
						e.printStackTrace();
						Toast.makeText(context, "Sorry, Could not save your details",
								Toast.LENGTH_LONG).show();
						return;
					}

					EditAccount.this.finish();

				}
			});

		}

		// Preferences mirror the saved values so onCreate shows them the next time the screen
		// opens.
		SharedPreferences.Editor ed = prefs.edit();

		ed.putString("userid", email);
		if (password != null)
			ed.putString("password", password);
		ed.putString("Fname", fname);
		ed.putString("Lname", lname);
		ed.putString("Address1", department);
		ed.putString("Address2", building);
		ed.putString("Address3", streetAddress);
		ed.putString("Institution", institution);
		ed.putString("Country", country);
		ed.putString("City", city);
		ed.putString("CustomerType", custType);
		if(giftPref != null)
			ed.putString("GiftPreference", giftPref);
		// With no state chosen, putString with null removes the "State" key.
		if (stateSelected != null)
			ed.putString("State", stateSelected);
		else
			ed.putString("State", null);
		ed.putString("Zip", (zip !=null) ? zip : "");

		// prefs still holds the old names because the editor isn't applied yet. The comparison
		// ignores case, so "ann" to "Ann" calls nothing, while "Ann" to "Anna" calls the cloud
		// function with the full name and email and only logs the result.
		if (!fname.equalsIgnoreCase(prefs.getString("Fname",
				null))
				|| !lname.equalsIgnoreCase(prefs
						.getString("Lname", null))) {

			// Update the name on the user's scanned products
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("newname", fname + " " + lname);
			params.put("email", email);
			ParseCloud.callFunctionInBackground("updateScannedProductNames",
					params, new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							if (e == null) {
								Log.e("updateScannedProductNames", "Success");
							} else {
								Log.e("updateScannedProductNames", "Failed");
							}
						}
					});

		}

		// apply schedules the write to disk, and commit then writes the same edits synchronously.
		ed.apply();
		ed.commit();
	}

	/**
	 * Returns false for null, otherwise whether the whole text matches the platform's
	 * EMAIL_ADDRESS pattern.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * returns false.
	 */
	public boolean isOnline() {// method to check if the device is connected to
								// internet
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Code 0 is the camera, whose thumbnail comes in the "data" extra. Code 1 is the gallery,
	 * resolved to a file path through the MediaStore DATA column, decoded at reduced size and
	 * turned upright for a 90-degree EXIF tag. Both pass the bitmap to SavePhotoTask.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {
				try {
					Log.e("camera photo", "-------------------------------");
					// Without an output URI the camera returns only a small thumbnail bitmap in
					// the extras.
					photo = (Bitmap) data.getExtras().get("data");

					new SavePhotoTask().execute(photo);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "Sorry, Could not load photo",
							Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(context, "Sorry, Could not load photo",
						Toast.LENGTH_LONG).show();

		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				try {
					Log.e("photo from gallery", "-------------------------------");
					Uri selectedImage = data.getData();
					String selectedImagePath = null;

					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					selectedImagePath = cursor.getString(columnIndex);
					cursor.close();

					System.out.println(selectedImagePath);

					File f = new File(selectedImagePath);
					ExifInterface exif = null;
					FileInputStream fs = null;
					try {
						fs = new FileInputStream(f);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 2 keeps every second pixel in each dimension, so a 2000x1500
					// image decodes as 1000x750.
					options.inSampleSize = 2;
					try {
						photo = BitmapFactory.decodeStream(fs, null, options);
						photoPath = selectedImagePath;
					} catch (Exception e) {
						Toast.makeText(
								context,
								"Sorry, Could not load file. Please select another image",
								Toast.LENGTH_LONG).show();
						return;
					}

					try {
						exif = new ExifInterface(selectedImagePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only the 90-degree EXIF orientation is corrected; other orientations stay as
					// decoded.
					try {
						String orientString = exif
								.getAttribute(ExifInterface.TAG_ORIENTATION);
						System.out.println(orientString);
						if (orientString != null && Integer.parseInt(orientString) ==  ExifInterface.ORIENTATION_ROTATE_90) {
							Matrix matrix = new Matrix();
							matrix.postRotate(90); // rotate clockwise by 90 degrees
							photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
									photo.getHeight(), matrix, true);

						}

						// The bitmap is saved whether or not it was rotated.
						new SavePhotoTask().execute(photo);
					} catch (Exception e) {
						Toast.makeText(
								context,
								"Sorry, Could not load file. Please select another image",
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				Toast.makeText(
						context,
						"Sorry, Could not load file. Please select another image",
						Toast.LENGTH_LONG).show();

		} else {
			// Any other result, such as a cancelled pick, puts the saved picture back over the
			// placeholder the button showed.
			try {
				File photo = new File(sdRoot, dir + "myPicture.png");
				if (photo.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(photo
							.getAbsolutePath());
					profilepic.setImageBitmap(bmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the DATA column of the first row for a content URI; managedQuery ties the cursor to
	 * the activity's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Scales the bitmap into PNG bytes in byteArray and replaces myPicture.png with them. It
	 * returns the file path, or null on a write error, and onPostExecute shows the file in the
	 * profile view.
	 */
	class SavePhotoTask extends AsyncTask<Bitmap, String, String> {
		String fileName = "myPicture.png";

		@Override
		protected void onPreExecute() {
			Toast.makeText(getBaseContext(), "Saving picture...",
					Toast.LENGTH_SHORT).show();

		}

		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// Unfiltered scaling to exactly 80x80 ignores aspect ratio, so a 160x120 thumbnail
				// is squeezed to 80x80; PNG ignores the quality value of 100.
				bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 80, 80, false);
				bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, bos);
				byteArray = bos.toByteArray();

			} catch (Exception e) { 
			}

			// mkdirs creates the Pictures folder path if it is missing before the file is written.
			File f = new File(sdRoot, dir);
			f.mkdirs();

			File photo = new File(sdRoot, dir + fileName);

			if (photo.exists()) {
				photo.delete();
			}
			FileOutputStream fo;
			try {
				// This sets the activity's photoPath field, which is the same one the gallery
				// branch sets.
				photoPath = photo.getPath();
				fo = new FileOutputStream(photoPath);
				fo.write(byteArray);
				fo.close();
				Log.e("Picture", "Saved");
			} catch (Exception e) {
				// On failure the returned path is null; new File(null) then throws in
				// onPostExecute, whose catch shows the error toast.
				photoPath = null;
				Log.e("Register", "Exception in saving picutre", e);
			}
			return photoPath;
		}

		@Override
		protected void onPostExecute(String photoPath) {
			try {

				File file = new File(photoPath);
				ImageView image = (ImageView) findViewById(R.id.profile);
				image.setImageURI(Uri.fromFile(file));

			} catch (Exception e) {
				Toast.makeText(
						context,
						"Sorry, Could not load file. Please select another image",
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
