/*
 * Runs the sign-in screen. A login first tries the SOAP web service through
 * SoapUserAuthentication, then SoapUserEmail, then validateLogin. If the service rejects the
 * credentials, it falls back to matching the Parse UserMaster table. A matched Parse record goes
 * through getVariablesFromParse, which copies the profile into default SharedPreferences through
 * the shared editor `ed` and ends in gotoHome. A web user with no Parse record is sent to
 * RegisterPage3 with prefilled data. Legacy Parse-only users get migration dialogs whose wording
 * and buttons depend on the stored "DualLogin" and "AskLater" preferences.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each network step runs in an AsyncTask or a Parse background callback, and each step starts the
 * next one from its completion handler. The steps share the fields `ed`, `login`, `password` and
 * `METHOD_NAME`.
 */
public class Login_new extends Activity {
	private Button loginbutton, register;
	private EditText idfield, passwordfield;
	private TextView forgotText;
	protected String userid;
	private String password;
	SharedPreferences login;
	SharedPreferences.Editor ed;
	/**
	 * Starts true, is overwritten from the launching intent's "Internet" extra, and is recomputed
	 * by isOnline() on every login click.
	 */
	private boolean connection = true;
	private final String NAMESPACE = "http://www.comergent.com/webservices/";
	private final String URL = "https://www.norvale.example/order/catalog/msg/lt/soap";
	private final String SOAP_ACTION = "http://www.norvale.example/order/catalog/msg/lt/soap";	
	/**
	 * Shared by all three SOAP tasks; each task overwrites it at the start of doInBackground
	 * before building its request, so the request name never depends on which task ran last.
	 */
	private String METHOD_NAME = "UserAuthenticationRequest";
	protected boolean success;
	/**
	 * Holds the text form of the last UserKey returned by the authentication call, whether or not
	 * it turned out numeric.
	 */
	private String webResponse = "";
	private String registerURL = Credentials.getRegisterLink();
	private boolean currentLifetechUser = false;
	private String pass;
	private String resetURL = "https://www.norvale.example/order/catalog/en/US/adirect/lt?cmd=ForgotPasswordStep1";
	
	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public void onStop() {
	   super.onStop();
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears a static login flag on HomePage every time this screen comes to the foreground,
		// including on first launch after onCreate.
		HomePage.loginStatus = false;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //no top title
    	
		
			setContentView(R.layout.login);
			
			// The extras are optional; without them `connection` keeps its default of true and no
			// warning is shown.
			Bundle extras = getIntent().getExtras();
			
			if(extras != null){
				connection = extras.getBoolean("Internet");
		    	if(connection == false){
		    		Toast t = Toast.makeText(getBaseContext(), "No Network Connectivity.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
		    	}
			}
	
				login = PreferenceManager.getDefaultSharedPreferences(this);
				ed = login.edit();
				
				RelativeLayout layout=(RelativeLayout) findViewById(R.id.LoginBackgroundLayout);
				// Tapping anywhere on the background dismisses the soft keyboard.
				layout.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						hideKeyboard(v);
						// Returning false leaves the touch unconsumed, so views underneath still
						// receive it.
						return false;
					}
				});
				// The stored id is lowercased to match the lowercasing applied at login; it is
				// kept in the field but not written into the id box.
				userid = login.getString("userid",null);
				
				if(userid != null){userid = userid.toLowerCase();}
				pass = login.getString("password",null);
				
				idfield = (EditText) findViewById(R.id.username1);
				passwordfield = (EditText) findViewById(R.id.password);
				register = (Button) findViewById(R.id.registerbutton);
				loginbutton = (Button) findViewById(R.id.loginbutton1);
				forgotText = (TextView) findViewById(R.id.forgot); 
				
				// Opens the password reset page in an external browser; nothing is written to
				// preferences.
				forgotText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri link = Uri.parse(resetURL); 
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,link); 
						startActivity(browserIntent);
					}
				});
				
				//listener for register button click
				register.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						registerWithLifetech();
					}
				});
				
		        //listener for login button click
				loginbutton.setOnClickListener (new OnClickListener ()
				{
					public void onClick(View view)
					{
						// Both boxes must be non-empty; a whitespace-only entry still passes this
						// check.
						if (!idfield.getText().toString().equals("") && !passwordfield.getText().toString().equals(""))
						{
							// Connectivity is rechecked on each click rather than trusted from the
							// launch extra.
							connection = isOnline();
					    	
							//if no internet conn, show taost
					    	if(!connection){
					    		Toast t = Toast.makeText(getBaseContext(), "No Network Connectivity.", Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
					    	}
					    	
					    	else
					    	{
								// The lowercased id and the raw password are kept in fields;
								// `password` is later written to preferences and placed in the
								// registration data, so it must be set before the chain below
								// starts.
								userid = idfield.getText().toString().toLowerCase();
								password = passwordfield.getText().toString();
								
								userid = userid.toLowerCase();
								
								// Starts the chain: SOAP authentication, then either the e-mail
								// lookup or the Parse fallback.
								SoapUserAuthentication authentication = new SoapUserAuthentication();
								authentication.execute(userid,password);
					    	}
							
						}
							
						else
						{
							Toast t = Toast.makeText(getBaseContext(), "Please enter Userid/Password.", Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					}
				});
	}

		/**
		 * Opens the registration link from Credentials in an external browser.
		 */
		protected void registerWithLifetech() {
			Uri link = Uri.parse(registerURL); 
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,link); 
			startActivity(browserIntent);
		}

		/**
		 * Reports true while a network is connected or still connecting, so a link that is coming
		 * up counts as online.
		 */
		private boolean isOnline() {
	        ConnectivityManager cm =
	            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
		
		/**
		 * Uses the touched view's window token; HIDE_NOT_ALWAYS leaves the keyboard up if the user
		 * opened it explicitly.
		 */
		protected void hideKeyboard(View v) {
			//hide soft keyboard
			InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		/**
		 * Called after the web service has confirmed the user and produced an e-mail address. It
		 * looks up that e-mail in UserMaster. A match logs the user in from Parse. No match
		 * fetches the full web profile so the user can finish registering. A query error only
		 * shows a toast.
		 */
		protected void validateLogin(final String email, final String username, final String pass, final String responseCode) {
			// The final true makes the dialog cancelable with the back button, which only hides
			// the dialog; the query keeps running.
			final ProgressDialog pg = ProgressDialog.show(this, "","Loading...", true, true);
			
			ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
			query.whereEqualTo("Email",email);
			
			Log.e("LoginRR",email);
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(final List resultList, ParseException e) {
					Log.d("LoginRR","in done");
					pg.cancel();
					if(e==null){
						// Only the first matching row is read by getVariablesFromParse; if there
						// are duplicate e-mails, the others are ignored. With no match, the
						// username, password and user key are passed on so SoapUserGetRequest can
						// ask the service for the profile.
						if(resultList.size()>0){
								success=true;
								getVariablesFromParse(resultList,email);
								// Runs in parallel with the profile copy, so parameters it stores
								// only take effect on later reads of preferences.
								fetchSystemParams();
						}
						else{
							//get user details from lifetech
							new SoapUserGetRequest().execute(username,pass,responseCode);
						}
					} else {
						Log.d("ParseException",e+" f");
						e.printStackTrace();
						Toast t = Toast.makeText(getBaseContext(), "Login failed. Please try again.", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
			});
		}
		
		
		/**
		 * First migration prompt for a legacy Parse user. "Yes" leads to the migration offer. "No"
		 * either just closes (when a user key is present) or explains how to register (when
		 * responseCode is null, as in both calls from the Parse fallback).
		 */
		protected void showMigrateDialog(final String message, final String email, final String username, final String pass, final String responseCode, final List<ParseObject> obj) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
				builder.setTitle("Info");
				builder.setMessage(message);
	     
				 
		        builder.setPositiveButton("Yes",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	dialog.cancel(); 
		                    	showSecondDialog(email,username,pass,responseCode,obj,false);
		                    
		                    }
		                });
		        
		        // After "No" with a null responseCode, showMigrateNoDialog decides whether the
		        // Parse account may still be used.
		        builder.setNegativeButton("No",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                    	if(responseCode!=null)
		                    			dialog.cancel();
		                    	else{
		                    		dialog.cancel();
		                    		showMigrateNoDialog(username,email,obj,pass,responseCode,false);
		                    	}
		            
		                    }
		                });
		     		 
		        AlertDialog d = builder.create();  
		        
		        d.show();
			
		}
		
		/**
		 * Tells the user to register on the web. Only when "DualLogin" is "1" does "OK" go on to
		 * log the user in from the Parse record; otherwise the user stays on this screen. The
		 * `afterMay31` parameter is not read here.
		 */
		protected void showMigrateNoDialog(final String username, final String email, final List<ParseObject> obj, final String password, final String responseCode, boolean afterMay31){
			AlertDialog.Builder b=new AlertDialog.Builder(this);
			b.setTitle("Register");
			
			// A missing preference defaults to "0", so the stricter wording is shown until a
			// "DualLogin" value of "1" has been stored.
			if(login.getString("DualLogin", "0").equals("1")){
				b.setMessage("To create a Norvale Sciences account, visit Norvale Sciences website from a computer or use Register option from the app.");
			}else{
				b.setMessage("In order to access the app, you must have a Norvale Sciences account. You can register online at the Norvale Sciences website or use Register using the app.");
			}
			
		    b.setNeutralButton("OK", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(login.getString("DualLogin", "0").equals("1")){
						//User already exists in parse
						getVariablesFromParse(obj, email);
					}
					
				}
			});
		    
		    AlertDialog d = b.create();  
			
			d.show();
			
		}
		
		/**
		 * Offers to move points into a web account. "Yes" hands off to MigrateAccount and closes
		 * this screen. The negative button depends on "DualLogin": with "1" the user can defer and
		 * still log in; otherwise "No" only closes the dialog.
		 */
		protected void showSecondDialog(final String email, final String userid,final String password, final String responseCode, final List<ParseObject> obj, boolean afterMay31){
			AlertDialog.Builder b=new AlertDialog.Builder(this);
			b.setTitle("Info");
			b.setMessage("You can migrate all points information from your Reagent Rewards Account to your Norvale Sciences web account. Would you like to migrate now?");
		    b.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Login_new.this, MigrateAccount.class);
					// The "email" extra receives the `userid` argument, which the Parse fallback
					// fills with the typed login id.
					i.putExtra("email", userid);
					i.putExtra("password", password);
					
					// Exactly one origin flag is set: "LifetechUser" when a service user key
					// exists, otherwise "ParseUser".
					if(responseCode!=null){
						i.putExtra("LifetechUser",true);
					}else{
						i.putExtra("ParseUser", true);
					}
					
					dialog.cancel();
					
					startActivity(i);
					finish();
					
				}
			});
		    
		    if(login.getString("DualLogin", "0").equals("1")){
		    // Storing "AskLater" true makes later logins skip showMigrateDialog and open this
		    // dialog directly. The login then proceeds from the Parse record.
		    b.setNegativeButton("Ask me later", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// A fresh editor is used here, and it is committed immediately, independent of
					// the shared field editor.
					SharedPreferences.Editor ed = login.edit();
					ed.putBoolean("AskLater", true);
					ed.commit();
					getVariablesFromParse(obj, email);
					
				}
			});
		    }else{
		    	// Without dual login, declining leaves the user on the login screen with no
		    	// session.
		    	b.setNegativeButton("No",  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		    }
		    
		    
			AlertDialog d = b.create();  
			
			d.show();
		}
		
		/**
		 * Copies every SystemParams row into default preferences as FieldName to FieldValue. If
		 * two rows share a FieldName, the later one in the result wins. A row named "DualLogin"
		 * changes which dialogs the next login shows. Errors and empty results leave preferences
		 * untouched.
		 */
		protected void fetchSystemParams() {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("SystemParams");
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					if(e==null){
						if(!objects.isEmpty()){
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login_new.this);
							Editor ed = prefs.edit();
							
							for(int i=0;i<objects.size();i++){
								ed.putString(objects.get(i).getString("FieldName"), objects.get(i).getString("FieldValue"));
							}
							
							// apply() already queues the write; the following commit() writes
							// synchronously and returns success.
							ed.apply();
							ed.commit();
							
						}
					}
				}
			});
		}
		
		/**
		 * Loads the first UserMaster record into the shared editor and then opens the home tab. A
		 * locked account is routed to AccountLocked and nothing is written. The caller must pass a
		 * non-empty list, because item 0 is read unconditionally. The second argument, not the
		 * `userid` field, is what gets stored under "userid".
		 */
		@SuppressWarnings("deprecation")
		protected void getVariablesFromParse(final List<ParseObject> resultList,final String userid) {
			Log.e("get vars from parse", "------------");
			
			// This dialog is not cancelable; every branch below dismisses it before leaving the
			// screen.
			final ProgressDialog pg = ProgressDialog.show(this, "","Loading...");
			final int pts = resultList.get(0).getInt("PointsEarned");
			final boolean lockFlag = resultList.get(0).getBoolean("lockAccount");
			// The lock check comes before any preference writes, so a locked account leaves the
			// stored profile as it was.
			if(lockFlag){
				pg.dismiss();
				Intent i = new Intent(Login_new.this,AccountLocked.class);
				startActivity(i);
				finish();
			}
			
			else{
			// customerType, Country, City and Pincode are taken as-is and may be null. Fname and
			// Lname are converted with toString(), so those two columns must be present.
			final String custType = resultList.get(0).getString("customerType");
			String country = resultList.get(0).getString("Country");
			final int redeemed = resultList.get(0).getInt("PointsRedeemed");
			final String objectId = resultList.get(0).getObjectId();
			String myfirstname = resultList.get(0).get("Fname").toString();
			String mylastname = resultList.get(0).get("Lname").toString();
			String myinstitution = "";
			String myinstrumenttitle = "";
			String myserial = "";
			String myState = "";
			// Stays null when the column is missing or null, and is stored as null, which clears
			// the key.
			String giftPref =null;
			String address1 = "";
			String address2 = "";
			String address3 = "";
			String functionType = "";
			boolean isApproved = true;
			
			if(resultList.get(0).get("Institution") != null)
			myinstitution = resultList.get(0).get("Institution").toString();
			
			if(resultList.get(0).containsKey("GiftPreference") && resultList.get(0).getString("GiftPreference")!=null){
				giftPref = resultList.get(0).get("GiftPreference").toString();
			}
			
			if(resultList.get(0).get("InstrumentTitle") != null)
			myinstrumenttitle = resultList.get(0).get("InstrumentTitle").toString();
			
			if(resultList.get(0).get("SerialNo") != null){
			myserial = resultList.get(0).get("SerialNo").toString();
			Log.e("------serial------ ", myserial);
			}
			
			if(resultList.get(0).get("State")!=null){
				myState = resultList.get(0).get("State").toString();
			}else{
				// A missing State is written as null, which removes any state stored by a previous
				// user.
				ed.putString("State", null);
			}
			
			// Defaults to false unless the record has a non-null value.
			boolean isNewGiftMsgShown = false;
			if(resultList.get(0).has("IsNewGiftMsgShown") && resultList.get(0).get("IsNewGiftMsgShown")!=null){
				isNewGiftMsgShown = resultList.get(0).getBoolean("IsNewGiftMsgShown");
			}
			ed.putBoolean("isNewGiftMsgShown", isNewGiftMsgShown);
			ed.putString("userid", userid);
			// Stores the `password` field set by the login click, not a value from the record.
			ed.putString("password", password);
			
			if(resultList.get(0).get("State")!=null){
				ed.putString("State", myState);
			}
			ed.putString("Points", String.valueOf(pts));
			ed.putString("ObjectId", objectId);
			ed.putString("CustomerType", custType);
			ed.putString("GiftPreference", giftPref);
			ed.putString("PointsRedeemed", String.valueOf(redeemed));
			ed.putString("Country", country);
			ed.putString("Fname", myfirstname);
			ed.putString("Lname", mylastname);
			ed.putString("Institution", myinstitution);
			// getCreatedAt() is dereferenced without a null check, so the record must come from
			// the server with its creation time set.
			ed.putString("userCreatedAt", resultList.get(0).getCreatedAt().toString());
			
			if(resultList.get(0).get("functionType") != null){
				functionType = resultList.get(0).get("functionType").toString();
			}
			ed.putString("functionType", functionType);
			// Empty strings are stored for missing Institution, InstrumentTitle and functionType.
			// Missing address parts are stored as empty strings, while a null City or Pincode
			// skips the write and leaves any earlier value.
			if(myinstrumenttitle != null)
			ed.putString("InstrumentTitle", myinstrumenttitle);
			
			if(resultList.get(0).get("Address1")!=null){
				address1 = resultList.get(0).getString("Address1");
			}
			if(resultList.get(0).get("Address2")!=null){
				address2 = resultList.get(0).getString("Address2");
			}
			if(resultList.get(0).get("Address3")!=null){
				address3 = resultList.get(0).getString("Address3");
			}
			if(resultList.get(0).get("isApproved")!=null){
				isApproved = resultList.get(0).getBoolean("isApproved");
			}
			String city = resultList.get(0).getString("City");
			String zip = resultList.get(0).getString("Pincode");
			
			if(address1!=null)
				ed.putString("Address1", address1);
			if(address2!=null)
				ed.putString("Address2", address2);
			if(address3!=null)
				ed.putString("Address3", address3);
			if(city!=null)
				ed.putString("City", city);
			if(zip!=null)
				ed.putString("Zip", zip);
			ed.putBoolean("isApproved", isApproved);
			
			// InstrumentAdded is true only when the array exists and has at least one entry; for
			// example, [] gives false.
			if(resultList.get(0).getJSONArray("instrumentName") != null && resultList.get(0).getJSONArray("instrumentName").length() > 0)
				ed.putBoolean("InstrumentAdded", true);
			else
				ed.putBoolean("InstrumentAdded", false);
			
			// With a serial, the instrument group is looked up first, and the commit and gotoHome
			// happen in its callback. With no serial, everything is committed at once.
			if(myserial != null && !myserial.isEmpty() && !myserial.equals("")) {
			ed.putString("Serial", myserial);
			ParseQuery<ParseObject> query = ParseQuery.getQuery("InstrumentGroup");
			query.whereEqualTo("serialNo", myserial);
			
			query.findInBackground(new FindCallback<ParseObject>() {
				
				private int grppts;

				@Override
				public void done(List<ParseObject> insresultList, ParseException e) {
					// Every outcome dismisses the dialog, commits the shared editor and calls
					// gotoHome. Only the stored group points differ: the first group's
					// "groupPoints" when found, otherwise "0".
					pg.dismiss();
					if(e==null){
						if(insresultList.size()>0){
							grppts = insresultList.get(0).getInt("groupPoints");
							
							ed.putString("InstrumentGroupPoints", String.valueOf(grppts));
							ed.putString("InstrumentGroupObjectId", insresultList.get(0).getObjectId());
							
							ed.apply();
							ed.commit();
							gotoHome();
						}
						else{
									ed.putString("InstrumentGroupPoints", "0");
									
									ed.apply();
									ed.commit();
									gotoHome();
						}
					}
					else{
						ed.putString("InstrumentGroupPoints", "0");
						
						ed.apply();
						ed.commit();
						gotoHome();
					}
				}
			});
			} else {
				pg.dismiss();
				// Clears any serial kept from a previous user.
				ed.putString("Serial", null);
				
				ed.apply();
				ed.commit();
				gotoHome();
			}
				
			}
		}
		
		/**
		 * Tells a user that the web login is linked. "OK" marks the UserMaster record with
		 * "currentLifetechUser" and queues the save with saveEventually, so leaving for the home
		 * tab does not wait for the network.
		 */
		public void showLifeTechMessage(final ParseObject userMaster){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
			builder.setTitle("Login");
			builder.setMessage("Reagent Rewards App now supports a Norvale Sciences web account to login. We noticed that your e-mail is linked with Norvale Sciences account. You may begin to login using your Norvale Sciences e-mail and password; all your rewards information will continue to be available. If you have any questions, please e-mail support@norvale.example");
        
			builder.setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  userMaster.put("currentLifetechUser", true);
                  userMaster.saveEventually();
                  gotoHome();
                }
            });
			
			AlertDialog dialog = builder.create();  
			
			dialog.show();
		}

		/**
		 * Adds the logged-in e-mail to the Parse installation's "Email" list and opens HomeTab. It
		 * reads "userid" from committed preferences and falls back to the field, so callers commit
		 * the editor before calling it.
		 */
		protected void gotoHome() {
			Log.e("------goto Home-------", "----------------");
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
	        // addUnique leaves the list unchanged when the value is already there, so repeat
	        // logins on one device do not duplicate it.
	        installation.addUnique("Email", login.getString("userid", userid));
	        // The save is queued; HomeTab opens without waiting for its result, which is only
	        // logged.
	        installation.saveEventually(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if(e==null){
						Debug.showLog("Installation saved successfully");
					}
					else{
						e.printStackTrace();
						Debug.showLog("Installation not saved successfully");
					}
				}
			});
	        
	        
			Intent i = new Intent(Login_new.this, HomeTab.class);
			startActivity(i);
			finish();
			
		}
		
		boolean isValidEmail(CharSequence target) {
			if (target == null) {
				return false;
			} else {
				return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
						.matches();
			}
		}
		/**
		 * Accepts anything Double.parseDouble accepts. "12345" and " 42 " give true, and "abc" and
		 * "null" give false. A null argument throws NullPointerException, which is not caught
		 * here.
		 */
		public boolean isNumeric(String str) {
	        boolean result = false;

	        try {
	            Double.parseDouble(str);
	            result = true;
	        } catch (NumberFormatException e) {
	            result = false;
	        }

	        return result;
	    }
		
		/**
		 * Same test used inline elsewhere: only the exact string "1" counts, and an absent key
		 * counts as "0".
		 */
		public boolean checkDualLogin() {
			return login.getString("DualLogin", "0").equals("1");
		}
		
		/**
		 * Checks the typed id and password against the web service, then branches. A numeric key
		 * continues the web path. Anything else, including any exception, falls back to the Parse
		 * UserMaster table. The progress dialog created before the task starts is dismissed on
		 * each path that reaches a result.
		 */
		class SoapUserAuthentication extends AsyncTask<Object,Object,Object>{
			private String user;
			private String pass;
			private ProgressDialog pg;
			@Override
			protected void onPreExecute() {
				pg = ProgressDialog.show(Login_new.this, "","Loading...");
			}
			@Override
			protected Object doInBackground(Object... params) {
				user = params[0].toString();
				pass = params[1].toString();
				// The request body is UserAuthenticationRequest with a RemoteUser block carrying
				// the service's own login and a UserContact block carrying the user's credentials.
				METHOD_NAME = "UserAuthenticationRequest";
				SoapObject Response=null;
				String result = null;
				SoapObject userGetRequest= new SoapObject(NAMESPACE, METHOD_NAME);
				PropertyInfo RemoteUser = new PropertyInfo();
				RemoteUser.setName("RemoteUser");
				SoapObject innerRemoteuser = new SoapObject();
				innerRemoteuser.addProperty("UserLogin","YOUR_SERVICE_LOGIN");
				innerRemoteuser.addProperty("UserAuthenticator",
						"YOUR_SERVICE_PASSWORD");
				RemoteUser.setValue(innerRemoteuser);
				RemoteUser.setType(String.class);
				userGetRequest.addProperty(RemoteUser);
				
				PropertyInfo UserContact = new PropertyInfo();
				UserContact.setName("UserContact");
				SoapObject innerUserContact = new SoapObject();
				innerUserContact.addProperty("UserLogin",user);
				innerUserContact.addProperty("UserPassword",pass);
				UserContact.setValue(innerUserContact);
				UserContact.setType(String.class);
				userGetRequest.addProperty(UserContact);
				
				// SOAP 1.1 envelope with .NET-style encoding enabled, sent to `URL` with
				// `SOAP_ACTION` as the action header.
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(userGetRequest);
				HttpTransportSE transportSE = new HttpTransportSE(URL);
				
				try {
					transportSE.call(SOAP_ACTION, soapEnvelope);
					Response = (SoapObject) soapEnvelope.bodyIn;
					
					// Any missing element or failed cast along dXML, UserContact and UserKey
					// throws, which is caught and leaves `result` null; a network failure
					// therefore also reaches the Parse fallback.
					SoapObject dXML = (SoapObject) Response.getProperty("dXML");
					SoapObject userContact = (SoapObject) dXML.getProperty("UserContact");
					Object userkey = userContact.getProperty("UserKey");
					webResponse = String.valueOf(userkey);

					// a numeric user key means the credentials were accepted
					if(isNumeric(webResponse)){						
						result = webResponse;
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				// Either the numeric key as a string or null; onPostExecute branches on exactly
				// this.
				return result;
			}
			
			@Override
			protected void onPostExecute(Object args) {
				// A non-null result means the service accepted the user, so the key is forwarded
				// to fetch the account e-mail.
				if(args != null){
					pg.dismiss();
					Log.e("User exists in lifetech", "----------");
					// a web login: a legacy answer left on the screen's editor is not kept
					Login_new.this.ed.putBoolean("parseOnlyUser", false);
					String response = args.toString();
					Log.e("---------Response", response);
					// A separate, immediately committed editor records the service username, while
					// the shared field editor is committed later in getVariablesFromParse.
					SharedPreferences.Editor ed = login.edit();
					ed.putString("lifetechusername", user);
					
					ed.apply();
					ed.commit();
					// Parameter order must be user, password, key, because SoapUserEmail reads
					// params by index.
					new SoapUserEmail().execute(user,pass,response);
				}
				else{
					// Fallback: matches UserMaster rows on both Email and Password exactly as
					// typed, with the id already lowercased.
					ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
					query.whereEqualTo("Email", user);
					query.whereEqualTo("Password", pass);
					Log.e("user", user);
					
					query.findInBackground(new FindCallback<ParseObject>(){

						@Override
						public void done(final List<ParseObject> resultList,
								ParseException e) {
							// Dismissed before the result is checked; when `e` is non-null,
							// nothing else happens and the user stays on this screen.
							pg.dismiss();
							
							if(e==null){
								
								Log.e("result size------", String.valueOf(resultList.size()));
								
								if(resultList.size()>0){
									Log.e("User exists in parse", "----------");
									
									// Recorded on the shared editor, which is only committed if a
									// later step calls getVariablesFromParse.
									ed.putBoolean("parseOnlyUser", true);
									
									// With dual login on, the first prompt appears until the user
									// chooses "Ask me later"; without it, the stricter prompt is
									// always shown and offers no way to proceed from Parse alone.
									if(login.getString("DualLogin", "0").equals("1")){
										if(!login.getBoolean("AskLater", false)){
											//user with a preference to see box everytime
											showMigrateDialog("You've logged in with an account that was created using an older version of the app. Now you can use your Norvale Sciences web account username and password to access Reagent Rewards. After September 30th, only Norvale Sciences web accounts will be supported. Do you have an existing Norvale Sciences web account?",user,user,pass,null,resultList);
											
										}
										else{
											//not want to migrate but exists in parse
											showSecondDialog(user,user,pass,null,resultList,false);
											 
										}
									}else{
										showMigrateDialog("You are logging in with an account that was created using an older version of the app. Now you can only login using your Norvale Sciences Web account username and password. Do you have an existing Norvale Sciences web account?",user,user,pass,null,resultList);
									}
									
									// Runs alongside the dialogs, so updated parameters apply to
									// the next login.
									fetchSystemParams();
								}
								else{
									Log.e("User doe not exist", "----------");
									// Reached when the service gave no key and no Parse row
									// matched the id and password.
									Toast t = Toast.makeText(getBaseContext(), "Invalid username or password. Please try again", Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.show();
									Log.e("Response", "null");
								}
							}
						}
						
					});
					
				}
			}
			
			
		}
		
		/**
		 * Fetches the web user's record with UserGetRequest, using the login and the key from
		 * authentication, and passes the lowercased e-mail on to validateLogin. Any failure,
		 * including a network error, becomes null and shows an invalid-credentials toast.
		 */
		class SoapUserEmail extends AsyncTask<Object,Object,Object>{
			private String user;
			private String pass;
			private String key;
			ProgressDialog pg;
			
			@Override
			protected void onPreExecute() {
				pg = ProgressDialog.show(Login_new.this, "","Loading...");
				
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// Indexes follow the caller: 0 user, 1 password, 2 user key.
				key = params[2].toString();
				user = params[0].toString();
				pass = params[1].toString();
				METHOD_NAME = "UserGetRequest";
				SoapObject Response=null;
				
				SoapObject userGetRequest= new SoapObject(NAMESPACE, METHOD_NAME);
				PropertyInfo RemoteUser = new PropertyInfo();
				RemoteUser.setName("RemoteUser");
				SoapObject innerRemoteuser = new SoapObject();
				innerRemoteuser.addProperty("UserLogin","YOUR_SERVICE_LOGIN");
				innerRemoteuser.addProperty("UserAuthenticator",
						"YOUR_SERVICE_PASSWORD");
				RemoteUser.setValue(innerRemoteuser);
				RemoteUser.setType(String.class);
				userGetRequest.addProperty(RemoteUser);
				
				PropertyInfo UserContact = new PropertyInfo();
				UserContact.setName("UserContact");
				SoapObject innerUserContact = new SoapObject();
				innerUserContact.addProperty("UserLogin",user);
				// The request identifies the user by login and key; the password is not sent in
				// this call.
				innerUserContact.addProperty("UserKey", key);
				
				//user get request
				
				UserContact.setValue(innerUserContact);
				UserContact.setType(String.class);
				userGetRequest.addProperty(UserContact);
				
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(userGetRequest);
				HttpTransportSE transportSE = new HttpTransportSE(URL);
				
				try {
					
					transportSE.call(SOAP_ACTION, soapEnvelope);
					Response = (SoapObject) soapEnvelope.bodyIn;
				} catch (Exception e1) {
					Response = null;
					e1.printStackTrace();
				}
				
				return Response;
			}
			
			@Override
			protected void onPostExecute(Object args) {
				pg.dismiss();
				if(args != null){
					SoapObject response = (SoapObject) args;
					
					// e-mail address sits at a fixed position inside the user contact
					SoapObject dXML = (SoapObject) response.getProperty(0);
					// Property 2 of the body's first child is taken as the user contact and its
					// property 4 as the e-mail; these casts and indexes are outside any try, so a
					// differently shaped reply throws on the main thread.
					SoapObject userContact = (SoapObject) dXML.getProperty(2);
					String email = userContact.getProperty(4).toString();
					email = email.toLowerCase();
					
					// The service user key travels on as responseCode, which validateLogin hands
					// to SoapUserGetRequest if no Parse record exists.
					validateLogin(email,user,pass,key);
					
				} else {
					Toast t = Toast.makeText(getBaseContext(), "Invalid username or password. Please try again", Toast.LENGTH_LONG);
					t.show();
				}
			}
			
		}
		
		/**
		 * Used when a web user has no UserMaster row. It requests the full profile and opens
		 * RegisterPage3 with the known fields prefilled, then closes this screen. Any error in the
		 * request or its first parsing steps shows an invalid-credentials toast instead.
		 */
		class SoapUserGetRequest extends AsyncTask<Object,Object,Object>{
			private String user;
			private String pass;
			private String key;
			ProgressDialog pg;
			/**
			 * Positional list handed to RegisterPage3; inserting or reordering entries shifts
			 * every later index.
			 */
			private ArrayList<CharSequence> pageOneData = new ArrayList<CharSequence>();

			@Override
			protected void onPreExecute() {
				pg = ProgressDialog.show(Login_new.this, "","Loading...");
				
			}
			
			/**
			 * Builds the same UserGetRequest as SoapUserEmail. The navigation to the contact is
			 * only logged, but a failure there still nulls the response.
			 */
			@Override
			protected Object doInBackground(Object... params) {
				key = params[2].toString();
				user = params[0].toString();
				pass = params[1].toString();
				METHOD_NAME = "UserGetRequest";
				SoapObject Response=null;
				
				SoapObject userGetRequest= new SoapObject(NAMESPACE, METHOD_NAME);
				PropertyInfo RemoteUser = new PropertyInfo();
				RemoteUser.setName("RemoteUser");
				SoapObject innerRemoteuser = new SoapObject();
				innerRemoteuser.addProperty("UserLogin","YOUR_SERVICE_LOGIN");
				innerRemoteuser.addProperty("UserAuthenticator",
						"YOUR_SERVICE_PASSWORD");
				RemoteUser.setValue(innerRemoteuser);
				RemoteUser.setType(String.class);
				userGetRequest.addProperty(RemoteUser);
				
				PropertyInfo UserContact = new PropertyInfo();
				UserContact.setName("UserContact");
				SoapObject innerUserContact = new SoapObject();
				innerUserContact.addProperty("UserLogin",user);
				innerUserContact.addProperty("UserKey", key);
				
				//user get request
				
				UserContact.setValue(innerUserContact);
				UserContact.setType(String.class);
				userGetRequest.addProperty(UserContact);
				
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(userGetRequest);
				HttpTransportSE transportSE = new HttpTransportSE(URL);
				
				try {
					
					transportSE.call(SOAP_ACTION, soapEnvelope);
					Response = (SoapObject) soapEnvelope.bodyIn;
					
					SoapObject dXML = (SoapObject) Response.getProperty(0);
					SoapObject userContact = (SoapObject) dXML.getProperty(2);
					
					Log.e("UsergetReq",String.valueOf(userContact.getProperty(0)));
					Log.e("Response",String.valueOf(Response));
				} catch (Exception e1) {
					Response = null;
					e1.printStackTrace();
				}
				
				return Response;
			}
			
			/**
			 * Reads each profile field by name only when present, so missing fields stay null
			 * rather than throwing; only the first UserContactAddress entry is consulted.
			 */
			@Override
			protected void onPostExecute(Object args) {
				pg.dismiss();
				if(args != null){
					SoapObject response = (SoapObject) args;
					
					String email = null,fName = null,lName= null,country= null,address1 = null,address2 = null,address3 = null,city=null,zip=null;
					SoapObject addressList = null, userContactAddress = null;
						// Each lookup re-walks from the body's first child to UserContact, so all
						// fields come from the same contact element.
						if(((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).hasProperty("EmailAddress")){
							email = (((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).getProperty("EmailAddress").toString());
						}
						if(((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).hasProperty("FirstName")){
							fName = (((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).getProperty("FirstName").toString());
						}
						if(((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).hasProperty("LastName")){
							lName = (((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).getProperty("LastName").toString());
						}
						if(((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).hasProperty("UserCountry")){
							country = (((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).getProperty("UserCountry").toString());
						}
						if(((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).hasProperty("UserContactAddressList")){
							addressList = (SoapObject) ((SoapObject) ((SoapObject) response.getProperty(0)).getProperty("UserContact")).getProperty("UserContactAddressList");
						}
						if(addressList!=null){
							if(addressList.hasProperty("UserContactAddress")){
							userContactAddress = (SoapObject) addressList.getProperty("UserContactAddress");
							}
						}
						if(userContactAddress!=null){
							if(userContactAddress.hasProperty("Address1")){
								address1 = userContactAddress.getPropertyAsString("Address1");
							}
							if(userContactAddress.hasProperty("Address2")){
								address2 = userContactAddress.getPropertyAsString("Address2");
							}
							if(userContactAddress.hasProperty("Address3")){
								address3 = userContactAddress.getPropertyAsString("Address3");
							}
							if(userContactAddress.hasProperty("City")){
								city = userContactAddress.getPropertyAsString("City");
							}
							if(userContactAddress.hasProperty("Zip")){
								zip = userContactAddress.getPropertyAsString("Zip");
							}
						}
					
					pageOneData.add(fName);
					pageOneData.add(lName);
					// The e-mail is dereferenced here, so the reply must include EmailAddress.
					pageOneData.add(email.toLowerCase());
					pageOneData.add("NA");
					pageOneData.add(country);
					pageOneData.add(password);//password entered by the user
					pageOneData.add(null);
					pageOneData.add(null);
					pageOneData.add(address1);
					pageOneData.add(address2);
					pageOneData.add(address3);
					pageOneData.add(city);
					pageOneData.add(zip);
					
			        // The service username is passed separately from the positional list.
			        Intent i= new Intent(Login_new.this,RegisterPage3.class);
			        i.putExtra("pg1data", pageOneData);
			        i.putExtra("lifetechUsername", user);
			        startActivity(i);
			        finish();
					
				} else {
					
					Toast t = Toast.makeText(getBaseContext(), "Invalid username or password. Please try again", Toast.LENGTH_LONG);
					t.show();
				}
			}
			
			
		}
		
}
