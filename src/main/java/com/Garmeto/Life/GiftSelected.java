/*
 * Shows one reward item passed in by the caller, checks whether the user may redeem it, and places
 * the order. onCreate reads the item name, points cost and catalog and socket ids from the intent
 * extras and the saved shipping address from default shared preferences, then starts ViewItem to
 * fetch the item's catalog price into catalogItemPrice. A redeem tap reads the user's points and
 * approval from UserMaster, then counts the last day's redemptions in ScannedProducts, before a
 * confirmation dialog; physical items also pass through an address dialog. AsyncSave then places
 * the order with that price, records it, moves points on the server and in preferences, and
 * callCloudCode asks a cloud function to mail the coupon.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.example.rewardsapi.Api;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftSelected extends Activity {
	protected String city;
	protected String address;
	SharedPreferences prefs;
	private Button redeem;
	private AlertDialog myAlertDialog;
	/**
	 * Copied from the first UserMaster row on each redeem tap and compared against the item's
	 * cost.
	 */
	private int pointsEarned;
	/**
	 * ccode starts empty and receives the order number from AsyncSave, which callCloudCode sends
	 * as the coupon value.
	 */
	private String giftcardpoints,userid,ccode="";
	private TextView gcard,gpoints;
	private String giftcard, socketID,catalogid;
	/**
	 * Read as text from the GiftRedeemsPerDay preference and parsed with Integer.valueOf only when
	 * the daily count is compared, so it must hold an integer by then.
	 */
	private String redeemsPerDay;
	/**
	 * Set by AsyncSave to the order time formatted as hh:mm MM.dd.yyyy and stored as ScannedTime.
	 */
	protected String time;
	private String country,zip,building;
	protected String state,department,institution;
	/**
	 * Filled in getAddress from country_array; a matching name's index becomes the country
	 * spinner's selection.
	 */
	private String[] countries;
	private ImageView giftImage;
	/**
	 * Progress dialog shared by the redeem flow: the UserMaster callback dismisses it and the
	 * daily-count step shows the same instance again.
	 */
	private ProgressDialog pg;
	private Context context;
	/**
	 * Stays null until ViewItem parses catalog_price; AsyncSave treats a null price as a failed
	 * redemption.
	 */
	public String catalogItemPrice;
    /**
     * Chooses between the address dialog and a direct save, and which closing message
     * callCloudCode shows.
     */
    private boolean isPhysical;
	private Tracker mTracker;
	@Override
	public void onStart() {
	  super.onStart();
	}
	

	@Override
	public void onStop() {
	  super.onStop();
	}

	@Override
	   protected void onResume() {
	       super.onResume();
	       // mTracker is assigned in onCreate, which runs before onResume, so it is set here; the
	       // screen name appends an int attribute id, not text.
	       mTracker.setScreenName("Image~" + android.R.attr.name);
	       mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	     }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the window
		// is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.giftselected);
		
 		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		context=this;
		giftImage=(ImageView) findViewById(R.id.sample_image_row);
		gcard=(TextView) findViewById(R.id.gcard);
		gpoints=(TextView) findViewById(R.id.pointsvalue);
		redeem=(Button) findViewById(R.id.redeembutton1);
		// giftcard and giftcardpoints are used without null checks below, so callers must pass the
		// gcard and gcardpoints extras.
		final Bundle extras = getIntent().getExtras();
		giftcard=extras.getString("gcard");
		giftcardpoints=extras.getString("gcardpoints");
		socketID=extras.getString("socketid");
		catalogid=extras.getString("catalogid");
		isPhysical=extras.getBoolean("isPhysical");
		Log.e("------------isPhysical 1----------", String.valueOf(isPhysical));
		
		// Api keeps the socket id in a class-level field, and the APIRequestHistory logs read it
		// back from there.
		Api.socketid = socketID;
		CrashReporter application = (CrashReporter) getApplication();
		mTracker = application.getDefaultTracker();
		
		Log.e("Catalog id =", String.valueOf(catalogid));
		Log.e("Socket id =", String.valueOf(socketID));
		
		// Address1, Address2 and Address3 map to department, building and address; AsyncSave
		// writes them back under the same keys.
		department = prefs.getString("Address1", "");
		building = prefs.getString("Address2", "");
		address = prefs.getString("Address3", "");
		institution=prefs.getString("Institution","");
		city = prefs.getString("City", "");
		zip = prefs.getString("Zip", "");
		state = prefs.getString("State", "");
		country = prefs.getString("Country", "");
		userid=prefs.getString("userid", "");
		redeemsPerDay=prefs.getString("GiftRedeemsPerDay", "");
		gcard.setText(giftcard);
		gpoints.setText(giftcardpoints);
		
		

		//get gift logo
		if(giftcard.equals("Lab shoutout on our AB or twitter channels"))
		{
			// Exact item names are tested first, then substrings in this order, so the first match
			// picks the image; a name matching none leaves giftImage unchanged.
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.labshoutouticonsmall));
		}
		else if(giftcard.equals("$100 off your next order of $500 or greater*"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.labdiscounticon));
		}
		else if(giftcard.equals("25% off in-person qPCR training"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.trainingicon));
		}
		else if(giftcard.equals("15% off qPCR instrument compliance service"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.serviceicon));
		}
		else if(giftcard.contains("Amazon"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.amazonbig));
		}
		else if(giftcard.contains("Paypal"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.paypalicon));
		}
		else if(giftcard.contains("Taobao"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.taobaoicon));
		}
		else if(giftcard.contains("Starbucks"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.starbucksicon));
		}
		else if(giftcard.contains("David"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.david_jones));
		}
		else if(giftcard.contains("Hifi"))
		{
			giftImage.setImageDrawable(getResources().getDrawable(R.drawable.jb_hifi));
		}
		
		// A missing id or an id of "0" skips the price lookup and shows a message whose OK returns
		// to HomeTab, so this screen is left before a redemption can start.
		if(catalogid ==null || socketID ==null || catalogid.equalsIgnoreCase("0") || socketID.equalsIgnoreCase("0"))
		{
			showMessage2("Reagent Rewards program is unable to redeem your gift at this time. Please try again later.");
		}
		else
		new ViewItem().execute(catalogid);
		
		// Each tap runs the chain points check, approval check, daily limit, confirmation; each
		// step starts only from the previous step's callback.
		redeem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				System.out.println("works...........");
				Log.e("----------cloud not null----------", "cloud call");

				pg = ProgressDialog.show(GiftSelected.this, "", "Loading...");
				// The user's row is matched by the Email column against the stored userid
				// preference.
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
				query.whereEqualTo("Email",prefs.getString("userid", null));
				query.findInBackground(new FindCallback<ParseObject>() {

					public void done(List<ParseObject> objects, ParseException e) {
						// Dismissed before branching because the daily-count step below shows this
						// same dialog again.
						if (pg.isShowing())
							pg.dismiss();
						if (e == null) {
							// Takes the first matching row, so the query must return at least one
							// UserMaster row for this email.
							pointsEarned = objects.get(0).getInt("PointsEarned");
							SharedPreferences.Editor ed = prefs.edit();
							// Caches the fresh total under Points, which AsyncSave later reads to
							// compute the points left after the order.
							ed.putString("Points", String.valueOf(pointsEarned));
							ed.apply();
							// apply schedules the write and commit writes synchronously; both
							// persist the same edit.
							ed.commit();

							// A row without isApproved counts as approved; only an explicit false
							// blocks redemption.
							boolean isApproved = true;
							if(objects.get(0).get("isApproved")!=null)
								isApproved = objects.get(0).getBoolean("isApproved");
								if (isApproved) {
								// For example 500 points earned against a cost of "400" passes;
								// 300 earned ends with a toast and finish.
								if (pointsEarned >= Integer.valueOf(giftcardpoints)) {

									// Count the gifts redeemed in the last 24 hours
									pg.show();
									// AsyncSave writes one Flag 2 ScannedProducts row per
									// redemption, so this counts the user's own recent
									// redemptions.
									ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ScannedProducts");
									query.whereEqualTo("Flag", 2);
									query.whereEqualTo("Email", userid);

									Date today = new Date();
									today.setTime(System.currentTimeMillis());
									Date yesterday = new Date();
									// The window runs from now minus DAY_IN_MILLIS (86,400,000 ms)
									// up to now, both bounds exclusive.
									yesterday.setTime(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
									Log.e("------today----------", today.toString());
									Log.e("------yesterday----------", yesterday.toString());

									query.whereLessThan("createdAt",today);
									query.whereGreaterThan("createdAt",yesterday);

									query.findInBackground(new FindCallback<ParseObject>() {

										public void done(
												List<ParseObject> gifts,
												ParseException error) {
											Log.e("------------------no of gifts--------------", String.valueOf(gifts != null ? gifts.size() : 0));
											
											if (pg.isShowing()) {
												pg.dismiss();
											}

											if (error == null) {
												// With redeemsPerDay "3", two rows in the window
												// allow the confirmation; three rows show the limit
												// message.
												if (gifts.size() < Integer.valueOf(redeemsPerDay)) {

										        	// A GiftPreference of lab, in any letter case,
										        	// selects the work-use warranty text; the preference
										        	// must be set, since toLowerCase is called on it
										        	// directly.
										        	if(prefs.getString("GiftPreference", null).toLowerCase().equals("lab")){
										        		showConfirmMessage("I warrant that I will use this item solely for the benefit of my lab or other work related purposes and that I am not prohibited by employment, contract, law,regulation, or any code of conduct or an industry standard binding on my employer or myself from accepting a free item from Life Technologies and if necessary, have collected my employers approval to receive this item.");
										        	}
										        	else{
										        		showConfirmMessage(" I warrant that I am not prohibited by employment, contract, or law from accepting a gift from Life Technologies.");
										        	}												} else {
													showMessage2("We only allow " + redeemsPerDay + " gift card redemptions per day. Please wait 24 hrs and try redeeming again.");
												}

											} else {
												error.printStackTrace();
												showMessage2("Reagent Rewards program is unable to redeem your gift at this time. Please try again later.");
											}
										}
									});
								} else {
									// Not enough points closes the screen after a toast, with no
									// dialog.
									Toast.makeText(getBaseContext(),"Sorry you don't have enough points to redeem this gift.",Toast.LENGTH_LONG).show();
									finish();
								}
							} else {
								// Reached only when isApproved is present and false.
								showMessage2("Validation of your account is required before you can redeem your first gift card. This process can take up to 3 days.");

							}
						}
					}
				});
			}
		});
		
		
		

	}
	
	private void getCatalogID(final String catIDcol) {
		pg = ProgressDialog.show(context, "", "Loading...");

		ParseQuery<ParseObject> giftObj = new ParseQuery<ParseObject>("Gifts");
		giftObj.whereEqualTo("Country", prefs.getString("Country", null));
		giftObj.getFirstInBackground(new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject object, ParseException e) {
				pg.cancel();
				if (e == null) {
					if(object.isDataAvailable()){
					catalogid = object.getString(catIDcol);
					socketID = object.getString("socketID");
					Api.socketid = socketID;
					if (catalogid == null || socketID == null) {
						showMessage2("Reagent Rewards program is unable to redeem your gift at this time. Please try again later.");
					} else {
						new ViewItem().execute(catalogid);
					}}	
				} else {
					e.printStackTrace();
					Log.e("Catalog = null", "------------------------");
				}
			}
		});
	}

	protected void showMessage(String orderno) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		builder.setMessage("Order placed. Order number : " + orderno	+ ". Gift Confirmation has been sent to your mail.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(GiftSelected.this, HomeTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				GiftSelected.this.finish();
			}
		});
		myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * OK reopens HomeTab with CLEAR_TOP, finishing activities above it in the stack, and closes
	 * this screen.
	 */
	protected void showMessage2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		builder.setMessage(giftcardpoints +" points has been reedeemed. Coupon code will be mailed to you.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(GiftSelected.this, HomeTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				GiftSelected.this.finish();
			}
		});
		myAlertDialog = builder.create();
		myAlertDialog.show();
	}
	
	public void testCloudCode(){
		Log.e("----------cloud----", "cloud call");

		System.out.println("cloud call");
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("email", "test.user@mail.example");
		params.put("username", "Test User");
		params.put("fname", "Test");
		params.put("salesorderno", "111");
		params.put("useremail", "test.user@mail.example");
		params.put("products", "P123");

		ParseCloud.callFunctionInBackground("sendPush", params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object object, ParseException e) {

						if (e == null) {
							Log.e("----------cloud null-----------", "cloud call");
							Toast.makeText(context, "Cloud code..not working....",
									Toast.LENGTH_SHORT).show();
						} else {
							Log.e("----------cloud not null----------", "cloud call");
							Toast.makeText(context, "Cloud code.  working.....",
									Toast.LENGTH_SHORT).show();

						}

					}
				});		
		
		Log.e("----------is physical-----------", String.valueOf(isPhysical));

		if(!isPhysical){
			showMessage2("Coupon has been mailed to "+prefs.getString("userid", null));
		}
		else{
			//notify user - will be mailed to physical address
			showMessage2("Coupon will be mailed to your address");
		}
}
	
	/**
	 * Sends the user's email, item name, order number as coupon, institution and full name to the
	 * mailGiftCard cloud function; the callback ignores the result, so the closing message appears
	 * whether or not the call succeeds.
	 */
	public void callCloudCode(){
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("email", prefs.getString("userid", null));
		params.put("gift", giftcard);
		params.put("coupon", ccode);
		params.put("inst", prefs.getString("Institution", null));
		params.put("username", prefs.getString("Fname", null)+" "+prefs.getString("Lname", null));

		ParseCloud.callFunctionInBackground("mailGiftCard", params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object object, ParseException e) {
					}
				});		
		
		Log.e("----------is physical-----------", String.valueOf(isPhysical));

		// Non-physical items report the email address the coupon goes to; physical ones report
		// postal delivery.
		if(!isPhysical){
			showMessage2("Coupon has been mailed to "+prefs.getString("userid", null));
		}
		else{
			//notify user - will be mailed to physical address
			showMessage2("Coupon will be mailed to your address");
		}
}
	
	/**
	 * Used for errors and for the final success text; OK starts HomeTab with NEW_TASK and
	 * CLEAR_TASK, so the old task is cleared and back cannot return here.
	 */
	private void showMessage2(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(GiftSelected.this, HomeTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				GiftSelected.this.startActivity(i);
				GiftSelected.this.finish();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	 
	/**
	 * Yes sends physical items to the address dialog and others straight to AsyncSave; No only
	 * dismisses, leaving the user on this screen to tap redeem again.
	 */
	private void showConfirmMessage(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage(message);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
					if(isPhysical)
						showAddressDialog();
					else
						new AsyncSave().execute();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();

	}
	/**
	 * Builds a fresh address form each call, prefilled from the activity's address fields. Proceed
	 * copies every field into those fields before validating, so when a check fails and this
	 * method calls itself, the new form shows what the user already typed.
	 */
	protected void showAddressDialog() {
		LayoutInflater inflater=LayoutInflater.from(context);
		View view=inflater.inflate(R.layout.address_edit, null);
		final EditText addressEdit=(EditText) view.findViewById(R.id.address_edit_text);
		final EditText cityEdit=(EditText) view.findViewById(R.id.city_edit_text);
		 final Spinner stateSpinner=(Spinner) view.findViewById(R.id.state_spinner);
		 final EditText zipEdit=(EditText) view.findViewById(R.id.zip_edit_text);
		 final EditText departmentEdit=(EditText) view.findViewById(R.id.department_edit_text);
		 final EditText institutionEdit=(EditText) view.findViewById(R.id.institution_edit_text);
		 final EditText buildingEdit=(EditText) view.findViewById(R.id.building_edit_text);
		 final Spinner countrySpinner=(Spinner) view.findViewById(R.id.country_spinner);
		 final TextView stateText=(TextView) view.findViewById(R.id.state_text);
		getAddress(departmentEdit,buildingEdit,institutionEdit,addressEdit,cityEdit,zipEdit,stateSpinner,stateText,countrySpinner);
		
		
		// State label and spinner are shown only while United States is the selected country.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				if(countrySpinner.getSelectedItem().toString().equals("United States")){
					stateText.setVisibility(View.VISIBLE);
					stateSpinner.setVisibility(View.VISIBLE);
				}
				else{
					stateText.setVisibility(View.GONE);
					stateSpinner.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		AlertDialog.Builder b=new AlertDialog.Builder(context);
		b.setTitle("Address");
		b.setView(view);
		// Back and outside taps cannot close the form; only Proceed or Cancel can, and Cancel
		// saves nothing.
		b.setCancelable(false);
		b.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {			
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty street address only shows a toast; AlertDialog buttons dismiss the
				// dialog after their handler, so the form closes and no save starts.
				if(addressEdit.getText().length()>0)
				{
					address = addressEdit.getText().toString();
					department=departmentEdit.getText().toString();
					building=buildingEdit.getText().toString();
					// The state spinner's value is taken even when it is hidden for other
					// countries.
					state=stateSpinner.getSelectedItem().toString();
					country=countrySpinner.getSelectedItem().toString();
					zip=zipEdit.getText().toString();
					city=cityEdit.getText().toString();
					institution=institutionEdit.getText().toString();
	
					// Checks run in order department, building, institution, address, city,
					// country, US state, zip; the first failure shows its toast and reopens the
					// form, and only a form passing all starts AsyncSave.
					if(department==null || department.isEmpty()){
						Toast.makeText(context, "Please enter your department",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(building==null || building.isEmpty()){
						Toast.makeText(context, "Please enter your building or room number",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(institution==null || institution.isEmpty()){
						Toast.makeText(context, "Please enter your institution",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(address==null || address.isEmpty()){
						Toast.makeText(context, "Please enter your address",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(city==null || city.isEmpty()){
						Toast.makeText(context, "Please enter your City",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(countrySpinner.getSelectedItem().toString().equals("Select country")){
						Toast.makeText(context, "Please enter your Country",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(countrySpinner.getSelectedItem().toString().equals("United States") && (stateSpinner.getSelectedItem().toString().equals("Select State"))){
						Toast.makeText(context, "Please select your state",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else if(zip==null || zip.isEmpty()){
						Toast.makeText(context, "Please enter your zip code",Toast.LENGTH_LONG).show();
						showAddressDialog();
					}
					else{
						new AsyncSave().execute();
					}

					// Runs after both the reopen and the save paths, closing the form that was
					// just submitted.
					dialog.cancel();
				}
				else{
					Toast.makeText(context, "Please enter your address",Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert=b.create();
		alert.show();
		
	}

	/**
	 * Fills the form from the activity fields and selects the country whose name equals country
	 * exactly; no match leaves the spinner's default selection.
	 */
	private void getAddress(EditText departmentEdit,EditText buildingEdit,EditText institutionEdit,EditText addressEdit, 
			EditText cityEdit, EditText zipEdit, Spinner stateSpinner,TextView stateText,Spinner countrySpinner) {
		addressEdit.setText(address);
		cityEdit.setText(city);
		zipEdit.setText(zip);
		departmentEdit.setText(department);
		institutionEdit.setText(institution);
		buildingEdit.setText(building);
		countries=getResources().getStringArray(R.array.country_array);
		int i;
		for(i=0;i<countries.length;i++)
		{
			if(countries[i].equals(country))
			{
				countrySpinner.setSelection(i);
				break;
			}
		}
		// State selection is restored only for United States; any other country hides both state
		// views.
		if(!country.equals("") && country.equals("United States"))
		{
			stateSpinner.setVisibility(View.VISIBLE);
			String states[]=getResources().getStringArray(R.array.state_array);
			for(i=0;i<states.length;i++)
			{
				if(states[i].equals(state))
				{
					stateSpinner.setSelection(i);
					break;
				}
			}	
		}
		else
		{
			stateSpinner.setVisibility(View.GONE);
			stateText.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Places the order off the main thread and returns the order number as a String, or null on
	 * any failure, which onPostExecute turns into the error message.
	 */
	class AsyncSave extends AsyncTask {

		private ProgressDialog pg;

		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(GiftSelected.this, "","Redeeming Gift...");
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			String orderno = "0";

			// The price comes from ViewItem; tapping through before it arrives leaves
			// catalogItemPrice null and the redemption fails here.
			if(catalogid!=null && catalogItemPrice!=null)
			{
				Log.e("Place Order", "catalogid " + catalogItemPrice);
				JSONObject response = null;
				Api api = new Api(GiftSelected.this);
				response = api.placeOrder(catalogid,catalogItemPrice,prefs.getString("userid", "NA"));

				try {
					// Reads order_place_response, order_place_result, order_number; a missing key
					// throws JSONException, which is caught and leaves orderno at "0".
					orderno = response.getJSONObject("order_place_response").getJSONObject("order_place_result").getString("order_number").toString();
					Log.e("Order Number", orderno);
					if (!orderno.equals("0")) {
						String objectId = prefs.getString("ObjectId", null);
						// Example: PointsRedeemed "100", Points "500", cost "200" gives sum 300
						// and pointsLeft 300.
						int redeemed = Integer.valueOf(prefs.getString("PointsRedeemed", "0"));
						int pointsLeft = Integer.valueOf(prefs.getString("Points", "0"));
						int sum = redeemed + Integer.valueOf(giftcardpoints);
						pointsLeft -= Integer.valueOf(giftcardpoints);

						Date date = new Date();
						time = DateFormat.format("hh:mm MM.dd.yyyy", date).toString();

						// This Flag 2 row is what the daily-limit query in onCreate counts.
						ParseObject scnprod = new ParseObject("ScannedProducts");
						scnprod.put("CouponName", giftcard);
						scnprod.put("Email",prefs.getString("userid", "NIL"));
						scnprod.put("CouponPoints", giftcardpoints);
						scnprod.put("ScannedTime", time);
						scnprod.put("Flag", 2);
						scnprod.put("CouponRefNo",orderno);
						

						scnprod.saveInBackground();
						
						// Records the order with status Pending; its save result is only logged.
						ParseObject obj = new ParseObject("GiftCardOrders");
						obj.put("email", prefs.getString("userid", "NIL"));
						obj.put("country", prefs.getString("Country",null));
						obj.put("catalogID", catalogid);
						obj.put("giftAmount", giftcardpoints);
						obj.put("giftName", giftcard);
						obj.put("orderID", orderno);
						obj.put("socketID", socketID);
						obj.put("status", "Pending");
						
						
						obj.saveInBackground(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e==null){
									Log.e("GiftCardOrders save","Success");
								}
								else
									Log.e("GiftCardOrders save","Failed");

								
							}
						});
						
						// Setting the object id lets this save update the existing user row
						// without fetching it; the increments change the stored totals, the
						// negative one subtracting the cost from PointsEarned.
						ParseObject user_parseobj = new ParseObject("UserMaster");
						user_parseobj.setObjectId(objectId);
						user_parseobj.increment("PointsRedeemed",Integer.valueOf(giftcardpoints));
						user_parseobj.increment("PointsEarned",0 - Integer.valueOf(giftcardpoints));
						user_parseobj.put("Address1", department);
						user_parseobj.put("Address2", building);
						user_parseobj.put("Address3", address);
						user_parseobj.put("Institution",institution);
						user_parseobj.put("City", city);
						// An empty state is not written, so any previously saved state stays on
						// the server and in preferences.
						if(state!=null && !state.isEmpty())
						user_parseobj.put("State", state);
						user_parseobj.put("Country",country);
						user_parseobj.put("Pincode", zip);
						user_parseobj.saveInBackground();

						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("Points", String.valueOf(pointsLeft));
						ed.putString("PointsRedeemed", String.valueOf(sum));
						ed.putString("Address1", department);
						ed.putString("Address2", building);
						ed.putString("Address3", address);
						ed.putString("Institution", institution);
						ed.putString("City", city);
						if(state!=null && !state.isEmpty())
						ed.putString("State", state);
						ed.putString("Country", country);
						ed.putString("Zip", zip);
						ed.apply();
						ed.commit();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Logs the request details Api left in its class-level fields together with the
				// response.
				ParseObject apiRequest = new ParseObject("APIRequestHistory");
				apiRequest.put("catalogID", catalogid);
				apiRequest.put("checksum", Api.hmacSha1);
				apiRequest.put("giftName", giftcard);
				apiRequest.put("key", Api.key);
				apiRequest.put("log", response.toString());
				apiRequest.put("method", Api.method);
				apiRequest.put("socketID", Api.socketid);
				apiRequest.put("email", prefs.getString("userid", null));
				apiRequest.put("time", Api.time);
				apiRequest.put("uuid", Api.uuid);
				apiRequest.saveInBackground();
				
				// "0" means no order number was read, so it is turned into null and onPostExecute
				// shows the error message.
				if(orderno.equals("0"))
				{
					Log.e("Orderno = 0", "--------------------");
					orderno=null;
				}
				else
				{
					Log.e("Orderno = "+orderno, "--------------------");
				}
			}
			else
			{
				Log.e("Catalog Id & catcalog price = null", "--------------------");
				orderno=null;
			}

			
			
			return orderno;
		}

		@Override
		protected void onPostExecute(Object result) {
			pg.cancel();
			// A non-null String is the order number: it becomes ccode and callCloudCode mails the
			// coupon.
			if (result!=null && result instanceof String) {
				if(!result.toString().equals("0")){
				    ccode=result.toString();
				    callCloudCode();
				}
				else{
					showMessage2();
				}
			}
			else{
				showMessage2("Reagent Rewards program is unable to redeem your gift at this time. Please try again later.");
			}
		}

	}
	
	//Load an image from a URL in background
	class LoadImage extends AsyncTask {

		ImageView img;
		String imageuri;

		@Override
		protected Object doInBackground(Object... arg0) {
			Bitmap bitmap = null;
			try {
				img = (ImageView) arg0[0];
				imageuri = (String) arg0[1];
				URL url = new URL(imageuri);
				bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				Bitmap b = (Bitmap) result;
				img.setImageBitmap(b);
			}
		}

	}
	
	/**
	 * Fetches the catalog item for the given id in the background, logs the request to
	 * APIRequestHistory, and on the main thread reads catalog_price into catalogItemPrice.
	 */
	class ViewItem extends AsyncTask{

		JSONObject jObj;
		private ProgressDialog pg;


		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(GiftSelected.this, "","Loading...");
		}



		@Override
		protected Object doInBackground(Object... arg0) {

			// A null id skips the call, leaving jObj null so onPostExecute only logs.
			if(arg0[0]!=null)
			{
				jObj = new Api(GiftSelected.this).viewItem(arg0[0].toString());
				Log.e("APIs", "---------------");

				ParseObject apiRequest = new ParseObject("APIRequestHistory");
				apiRequest.put("catalogID", catalogid);
				apiRequest.put("checksum", Api.hmacSha1);
				apiRequest.put("giftName", giftcard);
				apiRequest.put("key", Api.key);
				apiRequest.put("log", jObj.toString());
				apiRequest.put("method", Api.method);
				apiRequest.put("socketID", Api.socketid);
				apiRequest.put("email", prefs.getString("userid", null));
				apiRequest.put("time", Api.time);
				apiRequest.put("uuid", Api.uuid);
				apiRequest.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						if(e==null)
							Log.e("API success", "-----------------------");
						else
						{
							Log.e("API error", "---------------");
							e.printStackTrace();
						}
					}
				});
				
			}


			return jObj;
		}

		@Override
		protected void onPostExecute(Object result) {

			if(jObj!=null)
			{
				try {
					// Path is view_item_response, view_item_result, item, catalog_price; a missing
					// key is caught and leaves catalogItemPrice null.
					catalogItemPrice = jObj.getJSONObject("view_item_response").getJSONObject("view_item_result").getJSONObject("item")
							.getString("catalog_price");
					Log.e("Catalog Price------------------", catalogItemPrice);
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.e("Catalog price = null------------------", "--------------------");
			}

			// Cancelled after parsing on every path, so the loading dialog always closes.
			pg.cancel();
		}

	}
	
}
