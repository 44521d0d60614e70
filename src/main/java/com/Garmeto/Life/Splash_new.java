/*
 * Splash screen that waits 500 ms and then routes the user to Login_new or, after a successful
 * re-login, to HomeTab. With no network it goes straight to the login screen. With no stored
 * userid and password it fetches system parameters first. Otherwise it re-authenticates, either
 * directly against the Parse UserMaster table (parse-only users with DualLogin "1") or first
 * through the SOAP call in SoapUserAuthentication, whose numeric reply leads on to validateLogin.
 * validateLogin rebuilds the default shared preferences from the user's record, keeping a few
 * preserved keys, and may chain an InstrumentGroup query before fetchSystemParams and the final
 * activity switch.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Splash_new extends Activity {
	SharedPreferences login;
	boolean inParse=true;
	/**
	 * These static fields are shared by all instances. userid is overwritten in each onCreate from
	 * preferences and later read by onPostExecute and saveInstallation.
	 */
	public static String userid,manufacturer=Build.MANUFACTURER,model=Build.MODEL,AndroidVersion=Build.VERSION.RELEASE;
	private boolean parseOnlyUser;
	private String password;
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.splash);
		login=PreferenceManager.getDefaultSharedPreferences(Splash_new.this);
		userid=login.getString("userid",null);
		password=login.getString("password",null);
		parseOnlyUser=login.getBoolean("parseOnlyUser",false);
		Handler handler=new Handler();
		// The Handler is created on the main thread, so after the 500 ms delay the Runnable runs
		// there and can start activities directly.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// When offline, Login_new receives the extra "Internet" set to false and no
				// credential check is attempted.
				if(!isOnline())
				{
					Intent i=new Intent(getApplicationContext(),Login_new.class);
					i.putExtra("Internet", false);
					startActivity(i);
					finish();
					return;
				}
				if(userid!=null && password!=null)
				{
					// Example: parseOnlyUser true with DualLogin "1" goes to Parse directly.
					// parseOnlyUser true with DualLogin "0", or parseOnlyUser false, goes through
					// SOAP first.
					if(parseOnlyUser && checkDualLogin())
					{
						validateLogin(userid,password);		
					}
					else
					{
						// The SOAP login uses the stored lifetechusername, which defaults to an
						// empty string, together with the same stored password the Parse path
						// uses.
						String username=login.getString("lifetechusername", "");

						SoapUserAuthentication soapUserAuthentication=new SoapUserAuthentication();
						soapUserAuthentication.execute(username,password);
					}
				}
				else
				{
					// fetchSystemParams only starts a background query, so its values reach the
					// preferences whenever its callback runs, which can be after Login_new has
					// started.
					fetchSystemParams();
					Intent i=new Intent(getApplicationContext(),Login_new.class);
					startActivity(i);
					finish();
				}
			}
		}, 500);
	}
	/**
	 * Appends userid to the current installation's Email array only when the installation has no
	 * appVersion and a userid is known. saveEventually queues the save so it can complete later,
	 * and the callback only logs the outcome.
	 */
	private void saveInstallation() {  
		Log.e("------------get installation-----------", "");
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		if(installation!=null){
			String app=installation.getString("appVersion");

			if(app==null && userid!=null)
			{
				installation.add("Email",userid);
				installation.saveEventually(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							Log.e("-----New Installation-----", "------saved------");
						}
						else
						{
							Log.e("-----New Installation-----", "------save failed------");
						}
					}
				});
			}
		}
	}
	/**
	 * DualLogin is stored as a string. Only the exact value "1" counts as enabled, and a missing
	 * key reads as "0".
	 */
	public boolean checkDualLogin(){
		return login.getString("DualLogin","0").equals("1");
	}
	/**
	 * Returns true while a connection is still being set up as well as when it is up, and false
	 * when there is no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = 
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	/**
	 * Raw AsyncTask: params arrive as Object[] with the username at index 0 and the password at
	 * index 1. The result is the numeric id string or null.
	 */
	class SoapUserAuthentication extends AsyncTask
	{
		private ProgressDialog pg;
		private String user;
		private String pass;
		private final String NAMESPACE="http://www.comergent.com/webservices/";
		private final String URL="https://www.catalog-service.example/order/catalog/msg/lt/soap";
		private final String SOAP_ACTION="http://www.catalog-service.example/order/catalog/msg/lt/soap";
		private final String METHOD_NAME="UserAuthenticationRequest";
		private String webResponse="";
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Object doInBackground(Object... params) {
			Object result=null;
			user=params[0].toString();
			pass=params[1].toString();
			try
			{
				// The request carries two nested blocks: RemoteUser with the service's own login,
				// and UserContact with the user's credentials. It is sent as a SOAP 1.1 envelope.
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				PropertyInfo remoteUser=new PropertyInfo();
				remoteUser.setName("RemoteUser");
				SoapObject innerRemoteuser=new SoapObject();
				innerRemoteuser.addProperty("UserLogin","portal_operator");
				innerRemoteuser.addProperty("UserAuthenticator","YOUR_SERVICE_PASSWORD");
				remoteUser.setValue(innerRemoteuser);
				remoteUser.setType(String.class);
				request.addProperty(remoteUser);

				PropertyInfo userContact=new PropertyInfo();
				userContact.setName("UserContact");
				SoapObject innerUserContact=new SoapObject();
				innerUserContact.addProperty("UserLogin",user);
				innerUserContact.addProperty("UserPassword",pass);
				userContact.setValue(innerUserContact);
				userContact.setType(String.class);
				request.addProperty(userContact);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// The dotNet flag makes ksoap2 serialize the request in the form .NET services
				// expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE transport = new HttpTransportSE(URL);
				transport.call(SOAP_ACTION, envelope);
				SoapObject response = (SoapObject) envelope.bodyIn;
				Log.e("----------- Soap response------------", response.toString());
				// the authenticated id is the first child of the response's third property
				SoapObject p1=(SoapObject) response.getProperty(0);
				SoapObject p2=(SoapObject) p1.getProperty(2);
				webResponse=String.valueOf(p2.getProperty(0));
				// Any reply that Double.parseDouble accepts counts as success: "10452" passes,
				// while "Invalid user" becomes null. Any exception, including a cast failure on an
				// unexpected response shape, also yields null.
				result=isNumeric(webResponse)?webResponse:null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				result=null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			if(result!=null){
				Log.e("---------Response--------", result.toString());
				// The Parse lookup uses the stored userid rather than the SOAP username, together
				// with the password that was sent to SOAP.
				validateLogin(userid,pass);
			}
			else
			{
				// A failed SOAP login goes to Login_new without clearing the stored preferences.
				Intent i=new Intent(getApplicationContext(),Login_new.class);
				startActivity(i);
				finish();
				Log.e("---------Response--------","null");
			}
		}
	}
	/**
	 * Returns true for anything Double.parseDouble accepts, such as "42", "-3.5" or "1e3". A null
	 * string throws NullPointerException, which this catch does not handle.
	 */
	public boolean isNumeric(String str) {
		boolean result = false;
		try {
			Double.parseDouble(str);
			result=true;
		} catch(NumberFormatException e) { 
			return result;
		}

		return result;
	}
	/**
	 * Copies every SystemParams row into the default preferences as FieldName to FieldValue,
	 * overwriting keys of the same name. Nothing is written on an error or an empty result.
	 * saveInstallation runs as soon as the query starts, not after it completes.
	 */
	protected void fetchSystemParams(){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("SystemParams");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e){
				if (e == null && !objects.isEmpty()){
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(Splash_new.this);
					SharedPreferences.Editor ed = prefs.edit();
					for(int i=0;i<objects.size();i++){
						ed.putString(objects.get(i).getString("FieldName"),objects.get(i).getString("FieldValue"));
					}
					ed.apply();
					ed.commit();
				}
			}
		});
		saveInstallation();
	}
	/**
	 * findInBackground does not block, so this returns inParse as it stands at call time. The
	 * callback may later set inParse to false on an error or an empty TestMigration result.
	 */
	protected boolean isInParseServer(){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("TestMigration");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects,ParseException e) {
				if (e == null){
					if(objects.isEmpty())
					{
						inParse=false;
					}
				}
				else
				{
					inParse=false;
				}
			}
		});
		return inParse;
	}
	/**
	 * Uses only the first UserMaster record matching the email. Unless the account is locked, it
	 * rewrites the default preferences from that record and goes to HomeTab. On a query error or
	 * no match it clears all preferences and returns to Login_new.
	 */
	protected void validateLogin(String email,String pass)
	{
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
		query.whereEqualTo("Email", email);
		query.findInBackground(new FindCallback<ParseObject>() {
			private String myfirstname,mylastname,address1,address2,address3,country;
			private String objectId;
			private String custType;
			private String giftPref=null;
			private int pts;
			private boolean success,isApproved=true;
			// The editor is created once and shared with the nested InstrumentGroup callback, so
			// on that path the edits made here are committed there.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Splash_new.this);
			final SharedPreferences.Editor ed = prefs.edit();
			private int redeemed;
			private String mytitle;
			private String myinstitution;
			private String myinstrumenttitle;
			private String myserial;
			private String myState;
			private String functionType=null;
			public void done(List<ParseObject> resultList, ParseException e){
				if (e == null){

					if(resultList.size()>0)
					{
						// A locked account goes to AccountLocked without touching the preferences.
						if(resultList.get(0).getBoolean("lockAccount"))
						{
							Intent i=new Intent(getApplicationContext(),AccountLocked.class);
							startActivity(i);
							finish();
						}

						else
						{
							success=true;
							pts=resultList.get(0).getInt("PointsEarned");
							custType=resultList.get(0).getString("customerType");

							// giftPref stays null unless the key exists with a non-null value.
							if(resultList.get(0).containsKey("GiftPreference"))
							{
								if(resultList.get(0).getString("GiftPreference")!=null)
								{
									giftPref=resultList.get(0).getString("GiftPreference");
								}
							}
							country=resultList.get(0).getString("Country");
							redeemed=resultList.get(0).getInt("PointsRedeemed");
							objectId=resultList.get(0).getObjectId();
							// Fname and Lname must be non-null on the record, or toString throws
							// inside the callback.
							myfirstname=resultList.get(0).get("Fname").toString();
							mylastname=resultList.get(0).get("Lname").toString();
							if(resultList.get(0).get("Address1")!=null){
								address1=resultList.get(0).get("Address1").toString();
							}
							if(resultList.get(0).get("Address2")!=null){
								address2=resultList.get(0).get("Address2").toString();
							}
							if(resultList.get(0).get("Address3")!=null){
								address3=resultList.get(0).get("Address3").toString();
							}
							// isApproved defaults to true when the field is absent.
							if(resultList.get(0).get("isApproved")!=null)
							{
								isApproved=resultList.get(0).getBoolean("isApproved");
							}
							if(resultList.get(0).get("Institution")!=null){
								myinstitution=resultList.get(0).get("Institution").toString();
							}
							else
								myinstitution="";

							if(resultList.get(0).get("InstrumentTitle")!=null){
								myinstrumenttitle=resultList.get(0).get("InstrumentTitle").toString();
							}
							if(resultList.get(0).get("SerialNo")!=null){
								myserial=resultList.get(0).get("SerialNo").toString();
								Log.e("----serial------", myserial);
							}
							if(resultList.get(0).get("State")!=null){
								myState=resultList.get(0).get("State").toString();
							}

							// These values are read before ed.clear() so they can be put back. On
							// apply or commit the clear runs first, and the puts made in the same
							// editor are kept.
							boolean sampleIntroShown = prefs.getBoolean("IntroShown",false);
							String tempLifeUsername=prefs.getString("lifetechusername", null);
							String servicePointInstrumentObjectId=prefs.getString("ServicePointInstrumentObjectId",null);
							String servicePointInstrument=prefs.getString("ServicePointInstrument",null);
							String servicePoints=prefs.getString("ServicePoints",null);
							boolean enabledForServicePoints=prefs.getBoolean("EnabledForServicePoints", false);
							// parseOnlyUser is restored only when it was true, since a missing key
							// already reads as false.
							if(prefs.getBoolean("parseOnlyUser",false))
							{
								ed.clear();
								ed.putBoolean("parseOnlyUser",true);
							}
							else
								ed.clear();
							ed.putString("ServicePointInstrumentObjectId",servicePointInstrumentObjectId);
							ed.putString("ServicePointInstrument",servicePointInstrument);
							ed.putString("ServicePoints",servicePoints);
							ed.putBoolean("EnabledForServicePoints",enabledForServicePoints);
							ed.putBoolean("IntroShown",sampleIntroShown);
							// Defaults to false unless the record has a non-null
							// IsNewGiftMsgShown.
							boolean isNewGiftMsgShown=false;
							if(resultList.get(0).has("IsNewGiftMsgShown") && resultList.get(0).get("IsNewGiftMsgShown") !=null){
								isNewGiftMsgShown=resultList.get(0).getBoolean("IsNewGiftMsgShown");
							}
							if(tempLifeUsername!=null)
								ed.putString("lifetechusername", tempLifeUsername);
							ed.putString("userid", email);
							ed.putString("password", pass);
							if(resultList.get(0).get("State")!=null)
								ed.putString("State", myState);
							else
								ed.putString("State", null);
							if(address1!=null){
								ed.putString("Address1",address1);
							}
							if(address2!=null){
								ed.putString("Address2",address2);
							}
							if(address3!=null){
								ed.putString("Address3",address3);
							}
							// InstrumentAdded is true only for a non-empty instrumentName array.
							if(resultList.get(0).getJSONArray("instrumentName")!=null && resultList.get(0).getJSONArray("instrumentName").length()>0)
							{
								ed.putBoolean("InstrumentAdded",true);
							}
							else{
								ed.putBoolean("InstrumentAdded",false);
							}
							ed.putBoolean("isApproved",isApproved);
							ed.putBoolean("isNewGiftMsgShown",isNewGiftMsgShown);
							ed.putString("Points",String.valueOf(pts));
							ed.putString("ObjectId",objectId);
							ed.putString("CustomerType",custType);
							ed.putString("GiftPreference",giftPref);
							ed.putString("PointsRedeemed", String.valueOf(redeemed));
							ed.putString("Country", country);
							ed.putString("Fname", myfirstname);
							ed.putString("Lname",mylastname);
							ed.putString("Institution", myinstitution);
							ed.putString("userCreatedAt",  resultList.get(0).getCreatedAt().toString());
							if(resultList.get(0).get("functionType")!=null){
								functionType=resultList.get(0).get("functionType").toString();
							}
							ed.putString("functionType", functionType);
							// InstrumentTitle is stored only when a non-empty serial is present as
							// well.
							if(myinstrumenttitle!=null && myserial!=null && !myserial.equals(""))
							{
								ed.putString("InstrumentTitle", myinstrumenttitle);
							}
							if(myserial!=null && !myserial.equals(""))
							{
								ed.putString("Serial", myserial);
							}
							else
								ed.putString("Serial", null);				
							// These locals shadow the address fields. Their non-null getString
							// values rewrite the same Address keys put above.
							String address1=resultList.get(0).getString("Address1");
							String address2=resultList.get(0).getString("Address2");
							String address3=resultList.get(0).getString("Address3");
							String city=resultList.get(0).getString("City");
							String zip=resultList.get(0).getString("Pincode");
							if(address1!=null)
								ed.putString("Address1", address1);
							if(address2!=null)
								ed.putString("Address2", address2);
							if(address3!=null)
								ed.putString("Address3", address3);
							if(city!=null)
								ed.putString("City", city);
							if(zip!=null)
								ed.putString("Zip",zip);
							//InstrumentGroup								
							if(myserial!=null && !myserial.equals("")){
								// With a serial, the group points come from the first
								// InstrumentGroup row whose serialNo matches. Without a match the
								// points are stored as "0".
								ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("InstrumentGroup");
								query.whereEqualTo("serialNo",myserial);
								query.findInBackground(new FindCallback<ParseObject>() {
									private int grppts;
									private String objId;

									public void done(List<ParseObject> resultList, ParseException e) {
										if (e == null){
											if(resultList.size()>0){
												grppts=resultList.get(0).getInt("groupPoints");
												objId=resultList.get(0).getObjectId();
												ed.putString("InstrumentGroupPoints",String.valueOf(grppts));
												ed.putString("InstrumentGroupObjectId",objId);
												ed.apply();
												ed.commit();
												// fetchSystemParams is called after the commit, so
												// SystemParams keys written by its callback land
												// after the user's values and win on any name clash.
												fetchSystemParams();
												Intent i=new Intent(getApplicationContext(),HomeTab.class);
												startActivity(i);
												finish();
											}
											else{
												ed.putString("InstrumentGroupPoints","0");
												ed.apply();
												ed.commit();
												fetchSystemParams();
												Intent i=new Intent(getApplicationContext(),HomeTab.class);
												startActivity(i);
												finish();
											}

										}else{
											// A group query error wipes all preferences, including
											// the credentials read in onCreate, and returns to
											// login.
											ed.clear();
											ed.apply();
											ed.commit();
											fetchSystemParams();
											Intent i=new Intent(getApplicationContext(),Login_new.class);
											startActivity(i);
											finish();
										}
									}
								});
							}
							else{
								// With no serial, the group points are "0" and the flow goes
								// straight to HomeTab.
								ed.putString("InstrumentGroupPoints","0");
								ed.apply();
								ed.commit();
								fetchSystemParams();
								Intent i=new Intent(getApplicationContext(),HomeTab.class);
								startActivity(i);
								finish();
							}
						}
					}

					else
					{
						// No UserMaster match wipes all preferences, so the next launch takes the
						// no-credentials path.
						ed.clear();
						ed.apply();
						ed.commit();
						fetchSystemParams();
						Intent i=new Intent(getApplicationContext(),Login_new.class);
						startActivity(i);
						finish();
					}

				}
				else
				{
					// A UserMaster query error is handled like no match: the stored credentials
					// are wiped and the user is sent back to Login_new.
					ed.clear();
					ed.apply();
					ed.commit();
					fetchSystemParams();
					Intent i=new Intent(getApplicationContext(),Login_new.class);
					startActivity(i);
					finish();
				}
			}
		});

	}
}
