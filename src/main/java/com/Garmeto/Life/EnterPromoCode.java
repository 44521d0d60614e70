/*
 * Redeems a rewards code typed by the user against Parse, from an activity that builds all its
 * dialogs on its parent and so expects to be embedded, as in EnterProductTab. A click runs guards
 * in order (connectivity, empty input, blocked list, five failed attempts).
 * checkMonthlyLimitExceeded then counts this month's promo rewards, and getPromo fetches and
 * validates the code. addPoints and savePoints then save the claimed code, a ScannedProducts row
 * and a UserMaster increment in one batch. Each outcome of the limit check and lookup, except a
 * query error, is written to LogPromoCode, and each failure bumps the in-memory counter that can
 * trigger lockAccount.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EnterPromoCode extends Activity {

	private Button next;
	private EditText promoCodeBox;
	private ProgressDialog pg;
	private String promoCode;
	private SharedPreferences prefs;
	private String userid;
	private String blockedEmails;
	/**
	 * Batch for saveAllInBackground: setPromoClaimed clears it and adds the promo object, then
	 * savePoints appends the ScannedProducts and UserMaster objects, so those calls must run in
	 * that order.
	 */
	private ArrayList<ParseObject> parseObjects;
	/**
	 * Result of the latest validation, passed to logPromoCodeUse; set true once a code passes
	 * every check, before the save itself has finished.
	 */
	private boolean promoStatus = false;
	/**
	 * Counts failed outcomes logged in this activity instance only; it starts at zero again
	 * whenever the activity is recreated.
	 */
	private int failedAttempt = 0;

	/**
	 * Confirms before leaving; Yes forwards the back press to the parent activity rather than
	 * finishing this one.
	 */
	public void onBackPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle("Quit");
		builder.setMessage("Are you sure you want to quit ?");

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getParent().onBackPressed();
			}
		});

		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_promo_code);
		promoCodeBox = (EditText) findViewById(R.id.promocode);
		next = (Button) findViewById(R.id.next);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userid = prefs.getString("userid", null);
		blockedEmails = prefs.getString("BlockedUsers", null);
		parseObjects = new ArrayList<ParseObject>();
		
		promoCodeBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(v == promoCodeBox){
					if(hasFocus){
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(promoCodeBox, InputMethodManager.SHOW_FORCED);
					}else{
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(promoCodeBox.getWindowToken(), 0);
					}
				}
			}
		});
		
		next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isOnline()){
					// Guard order matters: the empty and blocked checks come before the lock, so
					// after five failures an empty box still only shows a toast and only a
					// non-empty, unblocked submission calls lockAccount.
					if(promoCodeBox.getText().toString().isEmpty()){
						Toast.makeText(EnterPromoCode.this.getBaseContext(), "Please enter a promo code", Toast.LENGTH_SHORT).show();
					}else if (blockedEmails!=null && blockedEmails.contains(userid)) {
						showBlockedMessage();
					}else if(failedAttempt >= 5){
						lockAccount();
					}else{
						// Stored in the field because logPromoCodeUse reads the field, not a
						// parameter.
						promoCode = promoCodeBox.getText().toString();
						checkMonthlyLimitExceeded(userid);
					}
				}else{
					Toast.makeText(EnterPromoCode.this.getBaseContext(), "Sorry, No Internet Connectivity. Please try later.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	//lock user's account if 5 times failed attempts of scanning promo code
	protected void lockAccount() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", prefs.getString("userid", null));
		params.put("name", prefs.getString("Fname", null) + " " + prefs.getString("Lname", null));
		params.put("country", prefs.getString("Country", null));
		params.put("inst", prefs.getString("Institution", null));
		params.put("instrument", prefs.getString("InstrumentTitle", null));
		params.put("serial", prefs.getString("Serial", null));

        // Fire-and-forget: with no callback the navigation below does not wait for the cloud
        // function's result.
        ParseCloud.callFunctionInBackground("lockAccount", params, null);

        //redirect user to account_locked layout
		Intent intent = new Intent(this, AccountLocked.class);
		// These flags start AccountLocked as the root of a new task, clearing the existing
		// activities so back cannot return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	protected void showBlockedMessage(){
		AlertDialog.Builder b = new AlertDialog.Builder(EnterPromoCode.this.getParent());
		b.setTitle("Info");
		b.setCancelable(false);
		b.setMessage("Sorry, you have been blocked from using Rewards Code for vioalting our terms of use. Please contact admin to resolve the issue.");
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				promoCodeBox.setText("");
				// Switches HomeTab's tab host to tab 0, leaving the rewards code screen.
				HomeTab.tabHost.setCurrentTab(0);
			}
		});
		AlertDialog d = b.create();
		d.show();
	}
	
	
	/**
	 * Each rejection branch below dismisses the progress dialog itself and shows its own message;
	 * only the success path leaves it up, for addPoints to dismiss.
	 */
	protected void getPromo(final String promoCode) {
		
		pg = ProgressDialog.show(getParent(), "", "Loading...");
	
		ParseQuery promoQuery = new ParseQuery("PromoCodes");
		promoQuery.whereEqualTo("PromoCode", promoCode);

		promoQuery.getFirstInBackground(new GetCallback<ParseObject>() {
			  public void done(ParseObject object, ParseException e) {
				    if (e == null) {
				    	if(object.isDataAvailable()){
				    		//both date fields must be present
				    		if(object.getDate("PromoStartDate")!=null && object.getDate("PromoEndDate")!=null){
				    			// ClaimStatus "0" marks an unclaimed code; a missing or other
				    			// value is reported as already claimed.
				    			if(object.getString("ClaimStatus")!=null && object.getString("ClaimStatus").equals("0")){
				    				if(isWithinDate(object.getDate("PromoStartDate"), object.getDate("PromoEndDate"))){
				    					//check point value is gt than 0
				    					if(object.getInt("Points")>0){
				    						Log.d("PromoDone", object.getInt("Points")+" f");
				    						promoStatus = true;
				    						int points = object.getInt("Points");
				    						// Marks the code claimed only in memory and queues it
				    						// in parseObjects; the change reaches the server only
				    						// if savePoints runs.
				    						setPromoClaimed(object);
				    						
				    						addPoints(points, promoCode);
				    						
				    					}else{
				    						// 'points' is 0
				    						pg.dismiss();
				    						promoStatus = false;
				    						showErrorMessage("Promo code is not recogonized. Please try again.");
				    						Log.e("-----promo code-----","points-------0-----");
				    					}
				    				}else{
				    					//not within dates
				    					pg.dismiss();
				    					promoStatus = false;
				    					showErrorMessage("Promo code expired.");
				    					Log.e("-----promo code-----","-------Expired-----");
				    				}
				    			}else{
				    				//already claimed
				    				pg.dismiss();
				    				promoStatus = false;
				    				showErrorMessage("This promo code has already been claimed.");
				    			}
				    		}else{
				    			//there is not date field avaialble-----error
				    			pg.dismiss();
				    			promoStatus = false;
				    			showErrorMessage("Promo code error.");
				    		}
				    	}else{
				    		//not data available
				    		pg.dismiss();
				    		promoStatus = false;
			    			showErrorMessage("Promo code is not recogonized. Please try again.");
			    			Log.e("-----promo code-----","----No data avail-----");
				    	}
				    } else {
				      // something went wrong
				    	e.printStackTrace();
				    	pg.dismiss();
				    	promoStatus = false;
		    			showErrorMessage("Promo code is not recogonized. Please try again.");
		    			Log.e("-----promo code-----","-------parse exception-----");
				    }
				    // Runs once per callback, after whichever branch ran, so every lookup is
				    // logged and every non-success adds a failed attempt.
				    logPromoCodeUse(promoStatus);
			  }
		});
	}

	//logging promo code's use in LogPromoCode class
	protected void logPromoCodeUse(boolean status) {
		ParseObject logPromoCode = new ParseObject("LogPromoCode");
		logPromoCode.put("Email", userid);
		logPromoCode.put("PromoCode", promoCode);
		logPromoCode.put("Successful", status);
		// saveEventually queues the log entry for saving even when the device is offline.
		logPromoCode.saveEventually();
		
		//update failed attempt counter when fails
		if(!status)
			failedAttempt++;
		
	}
	
	//check with db for limit exceeded message
	protected void checkMonthlyLimitExceeded(String userEmail) {
        pg = ProgressDialog.show(getParent(), "", "Loading...");

		//setting dates in Date objects for from and to field in query
		Calendar firstDay = Calendar.getInstance();
		// Start of the month: day 1 at 00:00:00.000 of the current month.
		firstDay.set(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 1, 0, 0, 0);
		firstDay.set(Calendar.MILLISECOND, 0);

		Calendar lastDay = Calendar.getInstance();
		// Upper bound keeps the current date's year, month and time of day and only sets the
		// day-of-month field to 31.
		lastDay.set(Calendar.DATE, 31);
		
		ParseQuery query = new ParseQuery("ScannedProducts");
		query.whereEqualTo("Email", userEmail);
		// Flag 3 and CouponName "Temporary Promotion" are the same values addPoints writes, so
		// this counts promo rewards already saved.
		query.whereEqualTo("Flag", 3);
		query.whereEqualTo("CouponName", "Temporary Promotion");
		query.whereGreaterThanOrEqualTo("createdAt", firstDay.getTime());
		query.whereLessThanOrEqualTo("createdAt", lastDay.getTime());
		query.countInBackground(new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				pg.cancel();
                Log.d("PromoDone", e+" obj "+count);
				if(e == null){
					Log.e("----result length", String.valueOf(count)); 
					// Example: two saved promo rewards this month give count 2, so the code is not
					// even fetched, and the attempt is logged as failed and counts toward the
					// lock.
					if(count >= 2){
						showLimitExceededMessage();
                        promoStatus = false;
				    	logPromoCodeUse(promoStatus);
					}else{
						getPromo(promoCode);
					}
				}else{
					// On a query error nothing is logged and failedAttempt does not change.
					Toast.makeText(EnterPromoCode.this.getBaseContext(), "Sorry some error occured. Please try later", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	protected void showLimitExceededMessage() {
		//show message with dialog and ok button
		AlertDialog.Builder b = new AlertDialog.Builder(EnterPromoCode.this.getParent());
		b.setTitle("Info");
		b.setMessage("Sorry, you have exceeded the maximum limit(2) of Rewards Codes that can be used in a month.");
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				promoCodeBox.setText("");
			}
		});
		AlertDialog d = b.create();
		d.show();
		
	}

	protected void setPromoClaimed(ParseObject promoObject) {
		promoObject.put("ClaimStatus", "1");
		parseObjects.clear();
		parseObjects.add(promoObject);
	}

	/**
	 * Builds the ScannedProducts row and a UserMaster reference, then checks the point cap against
	 * the locally stored total before saving.
	 */
	protected void addPoints(final int points, String pCode) {
		
		ParseObject scannedProds = new ParseObject("ScannedProducts");
		scannedProds.put("CouponName", "Temporary Promotion");
		scannedProds.put("CouponRefNo", pCode);
		scannedProds.put("CouponPoints", String.valueOf(points));
		scannedProds.put("Email", userid);
		scannedProds.put("Flag", 3);
		final ParseObject userMaster = new ParseObject("UserMaster");
		String userObjectId = prefs.getString("ObjectId", null);
		// Dismissed before the branch so the error paths below do not leave it showing; savePoints
		// shows it again.
		if(pg.isShowing()) pg.dismiss();
		// If ObjectId is missing or the cap is exceeded, nothing is saved, so the ClaimStatus set
		// by setPromoClaimed stays unsaved.
		if(userObjectId != null){
			// A new object given an existing id refers to that user's row, so the increment below
			// is applied to the stored PointsEarned value when saved.
			userMaster.setObjectId(userObjectId);
		// Example: stored Points "8000" and a 500-point code give 8500, which is compared with
		// ProductInfo.MAXPOINTS.
		int sumPoints = Integer.valueOf(prefs.getString("Points", "0"))+points;
			Log.e("-------points--------", String.valueOf(points));
			Log.e("-------sum points-", String.valueOf(sumPoints));
		
			if(sumPoints<=ProductInfo.MAXPOINTS){
				//update "PointsEarned"
				userMaster.increment("PointsEarned", points);
				savePoints(points, scannedProds, userMaster);
				
			}else{
				//show message max 9000 points can be earned
				showErrorMessage("Maximum points you can earn is 9000. Please redeem and try again.");
			}
		}else{
			showErrorMessage("Sorry, Could not add points. Please try later.");
		}
		
	}
	
	protected void savePoints(final int points, ParseObject scannedProds, ParseObject userMaster) {
		
		pg.show();
		// Appended after the promo object that setPromoClaimed left in the list, so all three are
		// saved in one call.
		parseObjects.add(scannedProds);
		parseObjects.add(userMaster);
		
		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {
			public void done(ParseException e) {
				pg.dismiss();
				if (e == null) {
					SharedPreferences.Editor ed = prefs.edit();
					// The local total is updated only after the batch saves, so it reflects
					// confirmed points.
					ed.putString("Points", String.valueOf(Integer.valueOf(prefs.getString("Points", "0")) + points));
					ed.commit();
					showMessage("Congrats, You have earned "+points+" promotional points.");
				} else {
					showErrorMessage("Sorry, Could not add points. Please try later.");
				}
			}
		});
	}

	private void showMessage(String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
	    builder.setTitle("Congratulations");
	    builder.setMessage(message);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
				promoCodeBox.setText("");
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(promoCodeBox.getWindowToken(), 0);
            }
        });
	    AlertDialog myAlertDialog = builder.create();
	    myAlertDialog.show();
	}

	protected boolean isWithinDate(Date fDate, Date tDate) {
		Calendar today = Calendar.getInstance();   
		
		Calendar fromDate = Calendar.getInstance();
		Calendar toDate = Calendar.getInstance();
		
		fromDate.setTime(fDate);
		toDate.setTime(tDate);

		// Both comparisons are strict and use the device clock, so a start time equal to now
		// fails.
		if(today.after(fromDate) && today.before(toDate)){
			return true;
		}else
		return false;

	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void showErrorMessage(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle("Sorry");
		builder.setMessage(message);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						promoCodeBox.setText("");
					}
				});
		
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}
}
