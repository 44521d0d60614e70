/*
 * Shows the signed-in user's profile, read from the default shared preferences, together with a
 * cached profile picture, as the Profile tab hosted by MyAccountTab. onCreate binds the views and
 * the preferences object. onResume runs after it and on every return to the screen, and refills
 * each field so edits saved elsewhere appear. When no picture file exists on external storage,
 * onResume looks up the user's UserMaster record in Parse by email and shows the downloaded photo.
 * It then hands the photo to SavePhotoTask, which writes an 80x80 PNG to the same path that
 * onCreate and later resumes read.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MyAccount extends Activity{
	
	
	private TextView lname;
	private TextView fname;
	private TextView email;
	private TextView institution;
	private TextView country;
	private TextView address_label;
	private TextView department_label;
	private TextView building_label;
	private TextView city_label;
	private TextView zip_text_label;
	private TextView address_text_view, city_text_view, zip_text, department_text_view, building_text_view;
	/**
	 * Raw address values read in onResume: department, building and address3 come from the
	 * Address1, Address2 and Address3 keys. userId holds the email that is used as the Parse
	 * lookup key.
	 */
	private String building,address3,department,city,zipCode, userId;

	private TextView title;
	private ImageView profilepic;
	private ImageView instrumentImage;
	/**
	 * sdRoot and dir are set in onCreate and shared by onResume and SavePhotoTask, so the picture
	 * is always read and written at one path.
	 */
	private File sdRoot;
	private String dir;
	SharedPreferences prefs;
	private ProgressDialog pg;
	private TextView empTypeText;
	private String giftPreference;
	private String empType;
	private TextView stateText;
	private ImageView empInfo;
	private AlertDialog myAlertDialog;
	private TextView migrate_text;
	private TextView giftPref;

	protected String state;

	protected String myfirstname;

	protected String mylastname;

	protected String myemail;

	protected String myinstitution;

	protected String mycountry;

	protected String mygiftpref;

	protected String mytitle;

	protected String firstname;

	private final String QUANTSTUDIO = "QuantStudio\u2122 12K Flex Real-Time PCR System";
	private final String HTREALTIMEPCR = "7900 HT Real-Time pCR system";
	private final String FASTREALTIMEPCR = "7500 Fast Real-Time PCR System";
	private final String REALTIMEPCR = "7500 Real-Time PCR System";
	private final String STEPONEPLUS = "StepOnePlus\u2122 Real-Time PCR System";
	private final String VIIA = "ViiA\u2122 7 Real-Time PCR System";
	private final String BIOTROVE = "BioTrove NT Cycler";
	private final String PCR7300 = "7300 Real-time PCR System";
	private final String PCR7000 = "7000 Real-time PCR System";

	@Override
	public void onStart() {
		super.onStart();
		
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

	
	@Override
	public void onBackPressed() {
		
		// This activity runs as tab content, so back presses are forwarded to the hosting tab
		// activity instead of being handled here.
		getParent().onBackPressed();
		
	}
	@Override
	public void onResume(){
		super.onResume();
		// prefs is assigned in onCreate, which the lifecycle runs before onResume, so it is set
		// here. Every lookup defaults to null, and a TextView given null text shows it as empty.
		userId = prefs.getString("userid", null);
		address3 = prefs.getString("Address3", null);
		department = prefs.getString("Address1", null);
		building = prefs.getString("Address2", null);
		city = prefs.getString("City", null);
		zipCode = prefs.getString("Zip", null);
		
		fname.setText(prefs.getString("Fname", null));
		lname.setText(prefs.getString("Lname", null));
		email.setText(prefs.getString("userid", null));
		institution.setText(prefs.getString("Institution", null));
		country.setText(prefs.getString("Country", null));
		// The state is only shown for users in the United States
		if(prefs.getString("State", null)!=null && prefs.getString("Country", null)!=null && prefs.getString("Country", null).equalsIgnoreCase("united states"))
		{((TextView)findViewById(R.id.s)).setVisibility(View.VISIBLE);
		stateText.setVisibility(View.VISIBLE);

		stateText.setText(prefs.getString("State", null));	
		}
		else
		{
			((TextView)findViewById(R.id.s)).setVisibility(View.GONE);
			stateText.setVisibility(View.GONE);
		}
		
		// Users flagged as existing only in Parse see the migrate link, whose click handler from
		// onCreate opens MigrateAccount.
		if (prefs.getBoolean("parseOnlyUser", false) ) {
			migrate_text.setVisibility(View.VISIBLE);

		} else {
			migrate_text.setVisibility(View.GONE);
		}
	
		// CustomerType goes into empTypeText and GiftPreference into giftPref, two different views.
		// An empty or missing value leaves the view's existing text unchanged.
		empType = prefs.getString("CustomerType", null);
		if (null != empType && !empType.isEmpty()) {
			empTypeText.setText(empType);
		}
        giftPreference = prefs.getString("GiftPreference", null);
        
		if (null != giftPreference  && !giftPreference.isEmpty()) {
			giftPref.setText(giftPreference);
		}
		// Department and building are hidden along with their labels when the value is null, empty
		// or contains the literal text anyType{}. For example, a stored value of anyType{} hides
		// both views rather than showing that text.
		if (null != department && !(department.isEmpty()) && !department.contains("anyType{}")) {
			department_text_view.setText(department);
			department_text_view.setVisibility(View.VISIBLE);
			department_label.setVisibility(View.VISIBLE);
		} else {
			department_text_view.setVisibility(View.GONE);
			department_label.setVisibility(View.GONE);
		}
		if (null != building && !building.isEmpty() && !building.contains("anyType{}")) {
			building_text_view.setText(building);
			building_text_view.setVisibility(View.VISIBLE);
			building_label.setVisibility(View.VISIBLE);
		} else {
			building_text_view.setVisibility(View.GONE);
			building_label.setVisibility(View.GONE);
		}
		
		// Address3 and city skip the anyType{} check and are hidden only when null or empty.
		if (null != address3 && !address3.isEmpty()) {
			address_text_view.setText(address3);
			address_text_view.setVisibility(View.VISIBLE);
			address_label.setVisibility(View.VISIBLE);
		} else {
			address_text_view.setVisibility(View.GONE);
			address_label.setVisibility(View.GONE);
		}
		if (null != city && !city.isEmpty()) {
			city_text_view.setText(city);
			city_text_view.setVisibility(View.VISIBLE);
			city_label.setVisibility(View.VISIBLE);
		} else {
			city_text_view.setVisibility(View.GONE);
			city_label.setVisibility(View.GONE);
		}
		
		// Zip also treats a single space as absent: " " hides the zip row, while two spaces would
		// still show it.
		if (null != zipCode && !zipCode.isEmpty()&& !zipCode.equals(" ")) {
			zip_text.setText(zipCode);
			zip_text.setVisibility(View.VISIBLE);
			zip_text_label.setVisibility(View.VISIBLE);
		} else {
			zip_text.setVisibility(View.GONE);
			zip_text_label.setVisibility(View.GONE);
		}
		
				// Without a stored user id there is nothing to look up, so the picture stays as it
				// was set in onCreate or by the layout.
				if (null != userId) {

					// This is the same path onCreate and SavePhotoTask use; java.io.File resolves
					// the leading slash in dir under sdRoot.
					File photo = new File(sdRoot, dir + "myPicture.png");
					if (photo.exists()) {
						Bitmap bmp = BitmapFactory.decodeFile(photo.getAbsolutePath());
						profilepic.setImageBitmap(bmp);
					} else {
						// No cached picture; fetch it from Parse and cache it locally
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
						// Matches on the Email column. Only the first matching record's Photo is
						// used, and an empty result leaves the picture unchanged.
						query.whereEqualTo("Email", userId);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> resultList, ParseException e) {
								if (e == null) {

									if (resultList.size() > 0) {
										try {
											ParseFile photo = (ParseFile) resultList.get(0).get("Photo");

											if (null != photo) {

												photo.getDataInBackground(new GetDataCallback() {

													@Override
													public void done(byte[] data,ParseException e) {
														if (e == null) {
															BitmapFactory.Options bfo = new BitmapFactory.Options();
															// The first pass reads only the image dimensions
															// without allocating pixels, so a sample size can be
															// chosen before the full decode.
															bfo.inJustDecodeBounds = true;
															BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
															// A 100x100 target is passed to
															// RegisterPage3.calculateInSampleSize, and the
															// second decode then loads the bitmap reduced by
															// that factor.
															bfo.inSampleSize = RegisterPage3.calculateInSampleSize(bfo, 100, 100);
															bfo.inJustDecodeBounds = false;
															Bitmap b = BitmapFactory.decodeByteArray(data, 0,data.length, bfo);
															profilepic.setImageBitmap(b);
															// The bitmap is shown at once and saved in the
															// background, so later resumes find the file and
															// skip the network query.
															new SavePhotoTask().execute(b);
														}

														else {

															Log.e(".........",
																	"Parse Exception");
															e.printStackTrace();
														}

													}

												});
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										} catch (OutOfMemoryError e2) {

										}
									}
								} else {
									e.printStackTrace();
								}
							}
						});
					}
				}
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myaccount);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		fname = (TextView)findViewById(R.id.myfirstname1);
		lname = (TextView)findViewById(R.id.mylastname1);
		email = (TextView)findViewById(R.id.myemail1);
		institution = (TextView)findViewById(R.id.myinstitution1);
		country = (TextView)findViewById(R.id.mycountry1);
		empTypeText = (TextView)findViewById(R.id.mygiftpreference1);
		profilepic = (ImageView)findViewById(R.id.imageView22);
		stateText = (TextView) findViewById(R.id.state);
		empInfo = (ImageView) findViewById(R.id.emp_info);	
		migrate_text = (TextView) findViewById(R.id.migrate);
		giftPref = (TextView) findViewById(R.id.giftPref);
		address_label = (TextView) findViewById(R.id.address3_txt_view);
		city_label = (TextView) findViewById(R.id.city_txt_view);
		address_text_view = (TextView) findViewById(R.id.address3);
		city_text_view = (TextView) findViewById(R.id.city);
		department_text_view = (TextView) findViewById(R.id.department);
		department_label = (TextView) findViewById(R.id.department_txt_view);
		building_text_view = (TextView) findViewById(R.id.building);
		building_label = (TextView) findViewById(R.id.building_txt_view);
		zip_text = (TextView) findViewById(R.id.zipcode);
		zip_text_label = (TextView) findViewById(R.id.zip_txt_view);
		
		
		
		sdRoot = Environment.getExternalStorageDirectory();
		dir = "/Pictures/LifeTechnologies/";


		// Shows a cached picture right away at creation; onResume repeats this check and fetches
		// from Parse when the file is missing.
		File photo = new File(sdRoot, dir + "myPicture.png");
		if (photo.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(photo.getAbsolutePath());
			profilepic.setImageBitmap(bmp);
		}
		
		empInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmpInfoDialog();
			}
		});

		migrate_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the stored email and password along with the account-type flags; either
				// extra is null when its key is missing.
				Intent i = new Intent(MyAccount.this, MigrateAccount.class);
				i.putExtra("ParseUser", true);
				i.putExtra("LifetechUser", false);
				i.putExtra("email", prefs.getString("userid", null));
				i.putExtra("password", prefs.getString("password", null));
				startActivity(i);
				

			}
		});
		
	

	}
	

	
	/**
	 * Returns false when there is no active network, since getActiveNetworkInfo then gives null.
	 * Returns true while that network is connected or still connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	
	class SavePhotoTask extends AsyncTask<Bitmap, String, String> {
		/**
		 * Writes the first bitmap given to execute, scaled to 80x80 without filtering, as a PNG.
		 * PNG is lossless, so the quality value of 100 has no effect. The result is the file path,
		 * or null when scaling or compressing throws.
		 */
		String fileName = "myPicture.png";
		private String photoPath;
		private byte[] byteArray;

		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 80, 80, false);
			
				bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
			} catch (Exception e) {
				Log.e("MyAccount", "Exception");
				e.printStackTrace();
				return null;
			}
			

			// If scaling or compressing throws, nothing is written, so the next resume fetches the
			// picture again.
			byteArray = stream.toByteArray();
			
			
			// mkdirs creates the Pictures/LifeTechnologies folders on the first save and does
			// nothing when they already exist.
			File mkDir = new File(sdRoot, dir);
			mkDir.mkdirs();
			File photo = new File(sdRoot, dir + fileName);
			// Deleting first means the old file is gone even if the new write then fails, so the
			// next resume fetches the picture again.
			if (photo.exists()) {
				photo.delete();
			}

			try {
				  photoPath = photo.getPath();
				FileOutputStream fos = new FileOutputStream(photoPath);
				fos.write(byteArray);
				fos.close();
				Log.e("Picture", "Saved");
			}

			catch (Exception e) {
				Log.e("Register", "Exception in saving picutre", e);
			}

			// photoPath is assigned before the write, so it is returned even when the write
			// throws.
			return photoPath;
		}

	
	}
	
	/**
	 * The builder uses the hosting tab activity as its context, and the dialog's only button, OK,
	 * cancels it.
	 */
	protected void showEmpInfoDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getParent());
		b.setTitle("Info");

		b.setMessage("The term Healthcare Professionals includes individuals (including clinical or non-clinical physicians, physician assistants, nurses, technicians, research coordinators, administrators and purchasing personnel, etc.) "
				+ "and entities (including hospitals, rehabilitation centers, nursing facilities, home health agencies, clinics and group purchasing organizations, managed care organizations, physician group practices, medical directors for "
				+ "health insurance organizations, etc.) and their employees and representatives who are involved in the actual provision of health care services. The term Government Official includes anyone who acts in an official capacity for "
				+ "or on behalf of a government entity, department or agency.");
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog d = b.create();
		d.show();
	}
}
