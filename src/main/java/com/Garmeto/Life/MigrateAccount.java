/*
 * Lets a user move an existing account to a new email address. The screen reads a login and
 * password, then uses the boolean extras it was started with to pick a check: either it matches
 * them against a Parse UserMaster row, or it authenticates them against a SOAP service. On the
 * SOAP path, a second SOAP call may look up the account's email when the login is not itself an
 * email. A Parse query then decides whether the migrateUser1 or migrateUser2 cloud function runs.
 * Each success path updates the installation's Email, stores the credentials in shared preferences
 * and hands over to Splash_new, while the pg field carries one progress dialog across these
 * asynchronous steps.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MigrateAccount extends Activity {

	/**
	 * Login typed on the form, captured on each click. gotoSplash stores it as lifetechusername,
	 * and the SOAP path's Parse lookup filters on it.
	 */
	private String email;

	private EditText emailFeild;

	private EditText passwordFeild;

	/**
	 * Password typed on the form. Both cloud-call helpers send this value as pwd, not their
	 * newPassword argument.
	 */
	private String password;

	private Button migrateButton;

	/**
	 * Both flags come from the launching Intent's extras. parseUser wins in the click handler, and
	 * if neither is true a click with valid input starts nothing.
	 */
	private boolean lifeTechUser=false;
	private boolean parseUser = false;
	/**
	 * Shared by the activity and the outer task's callbacks. Each ProgressDialog.show call
	 * replaces it, so later show and dismiss calls act on the newest dialog.
	 */
	private ProgressDialog pg;
	private TextView infoText;
	private SharedPreferences prefs;
	/**
	 * Credentials of the account being migrated into, passed in as extras. The SOAP path sends
	 * textEmail as oldemail, while the Parse path sends it as newemail.
	 */
	private String textEmail;
	private String textPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.migrate);
		
		emailFeild = (EditText) findViewById(R.id.ins_serial);
		passwordFeild = (EditText) findViewById(R.id.password);
		migrateButton = (Button) findViewById(R.id.migrate_button);
		infoText = (TextView) findViewById(R.id.sample_points);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		// Without extras both flags stay false, so the button never starts a migration.
		Bundle extras = getIntent().getExtras();
		if(extras !=null){
			lifeTechUser = extras.getBoolean("LifetechUser",false);
			parseUser = extras.getBoolean("ParseUser",false);
			textEmail = extras.getString("email");
			textPassword = extras.getString("password");
		}

		if(parseUser){
			infoText.setText("Please enter your Lifetech email and password to migrate your account");
		}else{
			infoText.setText("Please enter your Reagent Rewards email and password to migrate your account");
		}

		migrateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				email = emailFeild.getText().toString();

				password = passwordFeild.getText().toString();

				// getText().toString() returns a string, so in practice only an empty password is
				// rejected here.
				if(email == null || password == null || password.isEmpty()){

					Toast t= Toast.makeText(getBaseContext(), "Please enter a valid userid/password", Toast.LENGTH_LONG);
					t.show();
				}else{
					if(parseUser){
						getAccountFromLifeTech(email,password);
					}else if(lifeTechUser){
						getAccountFromParse(email,password);
					}
				}
			}
		});

	}

	/**
	 * Verifies the user on lifetech and migrates the account data to the verified email.
	 */
	protected void getAccountFromLifeTech(String email2, String password2) {
		// do soap call to lifetech to check if user is valid and get the data.
		Log.e("---get acc from life------", "---------------");
		// Runs the SOAP authentication off the main thread. This path continues in the task's
		// onPostExecute.
		SoapUserAuthentication soapCall = new SoapUserAuthentication();
		soapCall.execute(email2, password2);
	}


	/**
	 * if the user is varified on parse, migrate the old user data to the new email.
	 */
	protected void getAccountFromParse(final String email2, final String password2) {
		// Cancelable, indeterminate dialog kept in pg so the callbacks below can hide it and
		// reshow it.
		pg = ProgressDialog.show(MigrateAccount.this, "", "Loading...",true,true);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
		// Any UserMaster row whose Email and Password both match exactly counts as verified.
		query.whereEqualTo("Email", email2);
		query.whereEqualTo("Password", password2);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> users, ParseException e) {
				pg.dismiss();
				if (e == null) {
					if (!users.isEmpty()) {
						
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("oldemail",email2);
						params.put("newemail",textEmail);
						params.put("pwd", textPassword);
						// Reshows the dialog that was just dismissed for the cloud call instead of
						// creating a new one.
						pg.show();
						ParseCloud.callFunctionInBackground("migrateUser1", params, new FunctionCallback<Object>() {

							@Override
							public void done(Object result, ParseException e) {
								pg.dismiss();
								if(e==null && result !=null)
								{
									// Swaps the installation's Email entry for the new address.
									// saveEventually queues the save so the flow can move on
									// without waiting.
									ParseInstallation inst = ParseInstallation.getCurrentInstallation();
									inst.remove("Email");
									inst.add("Email",textEmail);
									inst.saveEventually();

									Toast t = Toast.makeText(getBaseContext(), "Account Migrated Successfully.", Toast.LENGTH_LONG);
									t.show();
									gotoSplash(textEmail,textPassword);

								}else{
									Toast t = Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG);
									t.show();
								}
							}
						});
					} else {

						Toast t = Toast.makeText(getBaseContext(), "Sorry, the user does not exist", Toast.LENGTH_LONG);
						t.show();
					}
				}
				else{
					Toast t = Toast.makeText(getBaseContext(), "Sorry, the user does not exist", Toast.LENGTH_LONG);
					t.show();
				}
			}
		});
	}


	/**
	 * Persists the migrated account as the current login, starts Splash_new, and finishes this
	 * activity so Back does not return here. lifetechusername always comes from the typed email
	 * field, whichever address the caller passes.
	 */
	private void gotoSplash(String lifetechEmail, String password) {
		SharedPreferences.Editor ed=prefs.edit();
		ed.putString("userid", lifetechEmail);
		ed.putString("lifetechusername", email);
		ed.putString("password", password);
		ed.putBoolean("parseOnlyUser", false);
		// commit writes synchronously, so the values are on disk before Splash_new starts.
		ed.commit();
		
		Intent i = new Intent(this, Splash_new.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Accepts anything Double.parseDouble parses, e.g. "42", "-3.5" or "1e3"; for "abc" it returns
	 * false. A null argument throws NullPointerException, which this catch does not handle.
	 */
	public boolean isNumeric(String str) {
		boolean numeric = false;
		try{
			Double.parseDouble(str);
			numeric = true;
		}
		catch (NumberFormatException e) {
			// str is not numeric
		}
		
		return numeric;
	}

	/**
	 * Calls UserAuthenticationRequest with the typed credentials; params must be the login, then
	 * the password. A numeric value in the reply counts as success, and onPostExecute then picks
	 * the migration route.
	 */
	class SoapUserAuthentication extends AsyncTask<Object, Object, Object>{

		private String user;
		private String pass;

		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(MigrateAccount.this, "", "Loading...");
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			SoapObject response = null;
			Object result = null;

			// Kept in fields so onPostExecute and the nested SoapUserEmail task can reuse them.
			this.user = params[0].toString();
			this.pass = params[1].toString();
			// METHOD_NAME is an activity field shared with SoapUserEmail, so each task sets it
			// before building its request.
			METHOD_NAME = "UserAuthenticationRequest";
			try{

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				//remoteuser
				PropertyInfo PI = new PropertyInfo();

				// RemoteUser and UserContact both carry the same login, with the password sent as
				// UserAuthenticator and again as UserPassword.
				PI.setName("RemoteUser");
				SoapObject inner = new SoapObject();

				inner.addProperty("UserLogin", user);
				inner.addProperty("UserAuthenticator", pass);
				PI.setValue(inner); 
				PI.setType(String.class);
				request.addProperty(PI);

				//usercontact
				PI = new PropertyInfo();
				PI.setName("UserContact");
				inner = new SoapObject();
				inner.addProperty("UserLogin",user);
				inner.addProperty("UserPassword", pass);
				PI.setValue(inner); 
				PI.setType(String.class);
				request.addProperty(PI);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Makes ksoap2 format the envelope the way .NET-style SOAP services expect.
				envelope.dotNet = true;

				envelope.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE (URL);

				androidHttpTransport.call(SOAP_ACTION, envelope);

				response = (SoapObject) envelope.bodyIn;

				// Reads the first property of the third property of the body's first property. A
				// missing index or failed cast is caught below and leaves result null.
				webResponse = ((SoapObject) ((SoapObject) response.getProperty(0)).getProperty(2)).getProperty(0)+"";
				// Only a numeric value counts as authenticated: "12345" passes, while an error
				// text leaves result null. The value is later passed to SoapUserEmail as its key.
				if(isNumeric(webResponse))
					result = webResponse; 

			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			if(pg != null && pg.isShowing())
				pg.dismiss();
			if(result!=null){
				if(!pg.isShowing())
					pg.show();
				// If the login is already an email, it becomes the new address directly; otherwise
				// SoapUserEmail first fetches the account's email.
				if(Register.isValidEmail(user)){
					ParseQuery<ParseObject> userMasterQuery = new ParseQuery<ParseObject>("UserMaster");
					userMasterQuery.whereEqualTo("Email", email);
					userMasterQuery.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> users,ParseException e) {
							if(pg.isShowing())
								pg.dismiss();
							// migrateUser2 runs only when a UserMaster row already exists for the
							// login and that login differs, ignoring case, from the email the
							// screen was opened with. A query error, no row, or the same address
							// all fall back to migrateUser1.
							if (e == null && !users.isEmpty() && !textEmail.equalsIgnoreCase(email)) {
								cloudCallMigrateUser2(user,pass);

							}else{
								cloudCallMigrateUser1(user,pass);
							}
						}
					});
				} else
					new SoapUserEmail().execute(user,pass,result);


			}else{
				Toast t = Toast.makeText(getBaseContext(), "Invalid username/password. Please try again", Toast.LENGTH_LONG);
				t.show();
			}


		}


		/**
		 * Asks the migrateUser2 cloud function to move textEmail's data onto newEmail. A non-null
		 * result updates the installation and logs in through gotoSplash with newEmail and
		 * newPassword; an error or null result only shows a toast.
		 */
		protected void cloudCallMigrateUser2(String newEmail, String newPassword) {
			Log.e("-----migrate user 2---------","-----------------");
			Log.e("--migrate2---u------",newEmail);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("oldemail",textEmail);
			params.put("newemail",newEmail);
			params.put("pwd", password);
			if(pg!=null)
				pg.show();
			ParseCloud.callFunctionInBackground("migrateUser2", params, new FunctionCallback<Object>() {

				@Override
				public void done(Object result, ParseException e) {
					if(pg != null && pg.isShowing())
						pg.cancel();
					if(e==null && result !=null)
					{
						Log.e("-----migrate user 2---------","--------success---------");
						ParseInstallation inst = ParseInstallation.getCurrentInstallation();
						inst.remove("Email");
						inst.add("Email",newEmail);
						inst.saveEventually();

						Toast t = Toast.makeText(getBaseContext(), "Account Migrated Successfully.", Toast.LENGTH_LONG);
						t.show();
						gotoSplash(newEmail,newPassword);
					}else{
						Log.e("-----migrate user 2---------","--------Failed---------");
						Toast t = Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG);
						t.show();
					}
				}
			});
		}

		/**
		 * Fetches the account record for a login that is not an email; params are the login, the
		 * password and the numeric key from authentication. Its own pg field shadows the
		 * activity's dialog, which only the failure branch dismisses.
		 */
		class SoapUserEmail extends AsyncTask<Object, Object, Object>{

			private String user;
			private String pass;
			private String key;

			ProgressDialog pg;
			private String lifetechEmail;


			@Override
			protected void onPreExecute() {
				pg = ProgressDialog.show(MigrateAccount.this, "", "Loading...");
			}

			@Override
			protected Object doInBackground(Object... params) {

				SoapObject response = null;
				Object result = null;

				key = params[2].toString();
				this.user = params[0].toString();
				this.pass = params[1].toString();


				METHOD_NAME = "UserGetRequest";

				try{

					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					//remoteuser
					PropertyInfo PI = new PropertyInfo();

					PI.setName("RemoteUser");
					SoapObject inner = new SoapObject();

					// RemoteUser carries fixed credentials here, and the user is identified by
					// login and key in UserContact.
					inner.addProperty("UserLogin", "YOUR_ADMIN_LOGIN");
					inner.addProperty("UserAuthenticator","YOUR_ADMIN_PASSWORD");
					PI.setValue(inner); 
					PI.setType(String.class);
					request.addProperty(PI);

					//usercontact
					PI = new PropertyInfo();
					PI.setName("UserContact");
					inner = new SoapObject();
					inner.addProperty("UserLogin",user);
					inner.addProperty("UserKey", key);
					PI.setValue(inner); 
					PI.setType(String.class);
					request.addProperty(PI);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;

					envelope.setOutputSoapObject(request);

					HttpTransportSE androidHttpTransport = new HttpTransportSE (URL);

					androidHttpTransport.call(SOAP_ACTION, envelope);

					response = (SoapObject) envelope.bodyIn;

					// The whole body is returned and parsed on the main thread in onPostExecute.
					result = response ; 



				}catch(Exception e){
					e.printStackTrace();

				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				pg.dismiss();
				if(result!=null){
					SoapObject response = (SoapObject) result;

					// Takes the record's fifth property as the email and lowercases it, so the
					// Parse match and the comparison below use one form.
					lifetechEmail =  ((SoapObject) ((SoapObject) response.getProperty(0)).getProperty(2)).getProperty(4).toString();
					lifetechEmail = lifetechEmail.toLowerCase();

					ParseQuery<ParseObject> userMasterQuery = new ParseQuery<ParseObject>("UserMaster");
					userMasterQuery.whereEqualTo("Email", lifetechEmail);
					userMasterQuery.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> users,ParseException e) {
							if(pg.isShowing())
								pg.dismiss();
							// Same route rule as in the outer task, applied to the fetched email.
							if (e == null && !users.isEmpty() && !textEmail.equalsIgnoreCase(lifetechEmail)) {
								cloudCallMigrateUser2(lifetechEmail,pass);

							}else{
								cloudCallMigrateUser1(lifetechEmail,pass);
							}
						}
					});
					
				}else{
					// Also closes the activity's dialog, which the outer task's onPostExecute
					// reshows before starting this task.
					MigrateAccount.this.pg.dismiss();
					Toast t = Toast.makeText(getBaseContext(), "Invalid username or password. Please try again", Toast.LENGTH_LONG);
					t.show();
				}

			}

		}


	}
	

	/**
	 * Asks the migrateUser1 cloud function to move textEmail's data onto newEmail, with the same
	 * success and failure handling as cloudCallMigrateUser2.
	 */
	public void cloudCallMigrateUser1(String newEmail, String newPassword) {
		Log.e("-----migrate user 1---------","-----------------");
		Log.e("--migrate1---u------",newEmail);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oldemail",textEmail);
		params.put("newemail",newEmail);
		params.put("pwd", password);
		// pg is usually dismissed at this point, so show reuses the existing dialog.
		if(pg!=null)
			pg.show();
		ParseCloud.callFunctionInBackground("migrateUser1", params, new FunctionCallback<Object>() {

			@Override
			public void done(Object result, ParseException e) {
				if(pg != null && pg.isShowing())
					pg.dismiss();
					if(e==null && result !=null)
					{
						Log.e("-----migrate user 1---------","--------success---------");
						ParseInstallation inst = ParseInstallation.getCurrentInstallation();
						inst.remove("Email");
						inst.add("Email",newEmail);
						inst.saveEventually();

						Toast t = Toast.makeText(getBaseContext(), "Account Migrated Successfully.", Toast.LENGTH_LONG);
						t.show();
						gotoSplash(newEmail,newPassword);

					}else{
						Log.e("-----migrate user 1---------","--------Failed---------");
						Toast t = Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG);
						t.show();
					}
				}
			});
	}

	/**
	 * Endpoint settings shared by both SOAP tasks.
	 */
	private final String NAMESPACE = "http://www.comergent.com/webservices/"; 
	private String METHOD_NAME = "UserAuthenticationRequest"; 
	private final String URL = "https://soap.example/catalog/soap";
	private final String SOAP_ACTION = "http://soap.example/catalog/soap";
	/**
	 * Holds the last value parsed from an authentication reply, before the numeric check.
	 */
	private String webResponse ="";
}
