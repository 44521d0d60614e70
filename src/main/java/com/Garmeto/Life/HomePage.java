/*
 * Shows the signed-in user's rewards home screen: a points total, a tube image picked by points
 * band, buttons for history, redeem, invite, help and account, and at most one special message.
 * onCreate binds the views, wires the click handlers, checks the temporary-password flag and may
 * show a one-time gift notice. onResume reloads points and approval from the UserMaster table,
 * refreshes the user's instrument data and fetches the special message. Shared preferences carry
 * state between these steps: userid, ObjectId, CustomerType and functionType are read, and Points,
 * isApproved, the service-point instrument fields and functionType are written. Redeeming can go
 * through a job-function dialog that answers through onCustomerTypeChosen.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.Life.dialogs.ChooseCustomerTypeDialog;
import com.Garmeto.Life.listeners.ChooseCustomerTypeListener;
import com.Garmeto.utils.Debug;
import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HomePage extends FragmentActivity implements ChooseCustomerTypeListener, Serializable{
	private Button but;
	private transient Button redeem;
	private transient TextView points;
	private TextView tv;
	/**
	 * True between onResume and onPause, so background save callbacks only show toasts while this
	 * screen is in front.
	 */
	private boolean visible;
	private transient TextView spl_msg_title;
	private transient TextView spl_msg_content;
	/**
	 * Guards getSpecialMessage in onResume; while it stays false the message query runs on every
	 * resume.
	 */
	private boolean splMsgShown = false;
	private static final String TAG = "-------------------Notifications--------------------------";
	public static boolean loginStatus=true;
	ArrayList<String> items = new ArrayList<String>();
	ArrayList<Drawable> imgitems = new ArrayList<Drawable>();
	protected int pts;
	protected int grppts;
	/**
	 * Default shared preferences, assigned in onCreate and again in onResume; every preference
	 * read and write in this class goes through this field.
	 */
	transient SharedPreferences prefs;
	/**
	 * E-mail of the signed-in user, read once in onCreate; the UserMaster, UserInstruments and
	 * Messages queries all match on it.
	 */
	private String userid;
	protected Dialog di;
	private transient ImageView invite;
	private transient TextView history;
	private transient AlertDialog myAlertDialog;
	private transient ImageView myAccount;
	private LinearLayout mainLayout;
	static boolean addBonusCalled = false;
	private ListView listview;
	private LinearLayout layout;
	private transient View rectangle;
	transient ImageView tube;
	private String serial = null;
	private PopupWindow popUp;
	PopupWindow pw;
	/**
	 * Defaults to true and keeps its previous value when the server row has no isApproved column;
	 * the result is mirrored into preferences on resume.
	 */
	private boolean isApproved = true;
	private String channel;
	/**
	 * Visible link text that makeLinkClickable looks for inside a rendered type-6 message.
	 */
	private static final String REGISTER_INSTRUMENT = "Register Instrument";
	protected boolean click;
	protected String clicked;
	/**
	 * Set to this activity in onCreate so dialogs, toasts and alerts built inside anonymous
	 * callbacks have a context.
	 */
	private Context context;
	
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Debug.showLog("-----------Home New Intent----------------");
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override 
	public void onPause(){
		super.onPause();
		visible = false;
	}
	
	@Override  
	public void onResume(){
		super.onResume();
		visible = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pts = Integer.valueOf(prefs.getString("Points", "0"));
		String userId = prefs.getString("userid",null);
		if(userId == null){
			Intent intent = new Intent(this, Login_new.class);
			startActivity(intent);
			this.finish();
		}
		points.setText(String.valueOf(pts));
		// Looked up again because setPointsLevel, called just below and from the query callback,
		// draws into this view.
		tube = (ImageView)findViewById(R.id.sample_image_row);
		serial = prefs.getString("Serial",null);
		setPointsLevel(pts);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserMaster");
		query.whereEqualTo("Email", userid);
		// Only the first matching row is used. Any server total above ProductInfo.MAXPOINTS is
		// written back as the cap before it is shown and cached.
		query.findInBackground(new FindCallback<ParseObject>(){

			public void done(List<ParseObject> result, ParseException e) {
				if (e == null) {
					if (result.size() > 0) {
						String p = String.valueOf(result.get(0).getInt("PointsEarned"));
						// points are capped at 9000
						if(result.get(0).getInt("PointsEarned") > ProductInfo.MAXPOINTS){
							p = String.valueOf(ProductInfo.MAXPOINTS);
							ParseObject obj = new ParseObject("UserMaster");
							obj.setObjectId(prefs.getString("ObjectId", null));
							obj.put("PointsEarned", ProductInfo.MAXPOINTS);
							obj.saveInBackground();
						}
						points.setText(p);
						// The same value goes to the label, the tube image and the "Points"
						// preference, so the next resume starts from it.
						setPointsLevel(Integer.valueOf(p));

						if(result.get(0).get("isApproved") != null)
							isApproved = result.get(0).getBoolean("isApproved");
						
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("Points", p);
						ed.putBoolean("isApproved", isApproved);
						ed.apply();
						ed.commit();
					}
				}
			}			
		});
		// Failures while building or starting the instrument query are caught and logged, so
		// onResume still goes on to the special message.
		try {
			refreshUserInstrumentObjects();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(!splMsgShown)
			getSpecialMessage();
	}
	
	/**
	 * Asks before leaving; only "Yes" calls the inherited back handling, and "No" just closes the
	 * dialog.
	 */
	public void onBackPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Quit");
		builder.setMessage("Are you sure you want to quit ?");
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						HomePage.super.onBackPressed();
					}
				});

		myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	@Override
	public void onCreate (Bundle bundle){
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// Starts the push service on the application context so it is not tied to this activity's
		// lifetime.
		Intent pushIntent = new Intent(getApplicationContext(),PushService.class);
		getApplicationContext().startService(pushIntent);
		this.context = this;
		tube = (ImageView)findViewById(R.id.sample_image_row);
		points = (TextView) findViewById(R.id.homepoints);
		rectangle = findViewById(R.id.myRectangleView);
		redeem = (Button) findViewById(R.id.redeembutton2);
		history = (TextView) findViewById(R.id.pointshistory1);
		invite = (ImageView) findViewById(R.id.invite);
		myAccount = (ImageView) findViewById(R.id.myaccount);
		spl_msg_title = (TextView) findViewById(R.id.spl_msg_title);
		spl_msg_content = (TextView) findViewById(R.id.spl_msg_content);
		spl_msg_content.setMovementMethod(LinkMovementMethod.getInstance());
		spl_msg_title.setVisibility(View.GONE);
		spl_msg_content.setVisibility(View.GONE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		loginStatus=true;
		userid = prefs.getString("userid",null);

		tube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomePage.this,HistoryEdited.class));
			}
		});
		
		history.setOnClickListener(new View.OnClickListener(){
		
			public void onClick(View v) {
				boolean network = isOnline();
				if(network == true){
				Intent intent=new Intent(HomePage.this,HistoryEdited.class);
				startActivity(intent);
				}
				else
				{
					Toast.makeText(getBaseContext(), "No Network Connection", Toast.LENGTH_SHORT).show();

				}
			}
		});
		// Checks run in this order: network, then customer type, then job function. A blank job
		// function opens the chooser dialog instead of RedeemPoints, and a disallowed customer
		// type gets the ineligible alert without reaching the function check.
		redeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean network = isOnline();
				if(network == true){
					if(isCustomerTypeAllowed()){
						if(isFunctionTypeBlank()){
							showChooseFunctionTypeDialog();
						} else{
								Intent intent = new Intent(HomePage.this,RedeemPoints.class);
								startActivity(intent);	
						}
					} else {
						showNotEligibleMessage();
					}
				} else {
					Toast.makeText(getBaseContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// show the temporary password message if the flag is 1
		ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("UserMaster");
		q.whereEqualTo("Email", userid);
		// A flag of exactly "1" shows a long toast; a missing flag, any other value or a failed
		// query shows nothing.
		q.getFirstInBackground(new GetCallback<ParseObject>(){

			@Override
			public void done(ParseObject object, ParseException e) {
				if(e == null){
					if(object!=null){
						if(object.getString("TmpPwdFlag")!=null){
							if(object.getString("TmpPwdFlag").equals("1")){
								Toast.makeText(context, "You have logged in with a temporary password.Please reset your password using My Account", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		});
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, Invite.class);
				startActivity(intent);
			}
		});
		ImageView help = (ImageView) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener(){
		
			public void onClick(View v) {
				// Opens the static HistoryEdited.url in whatever app handles ACTION_VIEW for it.
				String url = HistoryEdited.url;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				
			}
							
		});
		myAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, MyAccountTab.class);
				// Launched for a result with request code 1; this class does not override
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
		
		// One-time notice. The local flag is set only in the save callback, so the dialog comes
		// back on each onCreate until a save succeeds, and always when no ObjectId is stored,
		// since then nothing is saved.
		boolean isNewGiftMsgShown = prefs.getBoolean("isNewGiftMsgShown",
				false);
		if (isNewGiftMsgShown == false) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("Info");
			b.setMessage("Please note that gift options have been updated. Research Rewards program now only supports lab gifts. Your gift preferences and options will be changed accordingly");
			b.setCancelable(false);
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					String userMasterObjId = prefs.getString(
							"ObjectId", null);
					if(userMasterObjId!=null){
						final ParseObject usermaster = new ParseObject(
								"UserMaster");
						usermaster.setObjectId(userMasterObjId);
						usermaster.put("GiftPreference", "Lab");
						usermaster.put("IsNewGiftMsgShown", true);
						// saveEventually keeps the update queued while the device is offline; the
						// preference writes wait for a successful callback.
						usermaster.saveEventually(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e == null) {
									SharedPreferences.Editor ed = prefs.edit();
									ed.putString("GiftPreference", "Lab");
									ed.putBoolean("isNewGiftMsgShown", true);
									ed.commit();
								}
							}
						});
					}
				
				}
			});
			b.create().show();
		}
	}  
	
	/**
	 * Finds the instrument rows where the user is listed in Users or is PrimaryOwner, and stores
	 * one of them as the service-point instrument.
	 */
	private void refreshUserInstrumentObjects() {
		ParseQuery<ParseObject> primaryOwner = new ParseQuery<ParseObject>("UserInstruments");
		primaryOwner.whereEqualTo("PrimaryOwner", userid);
		ParseQuery<ParseObject> user = new ParseQuery<ParseObject>("UserInstruments");
		user.whereEqualTo("Users", userid);
	
		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(user);
		queries.add(primaryOwner);
		
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {
			String servicePointInstrument;
			String servicePointInstrumentObjectId;
			String servicePointInstrumentSerial;
			boolean enabledForServicePoints;
			String servicePoints;
			@Override
			public void done(List<ParseObject> result, ParseException e) {
				if(e==null){
					if(!result.isEmpty()){
						Debug.showLog("Result not empty");
						for(int k=0;k<result.size();k++){
							String serialNumber = result.get(k).getString("SerialNumber");
							if(result.get(k).getString("PrimaryOwner")!=null && result.get(k).getString("PrimaryOwner").equalsIgnoreCase(userid)){
								servicePointInstrumentObjectId = result.get(k).getObjectId();
								servicePointInstrument = result.get(k).getString("InstrumentName");
								enabledForServicePoints = result.get(k).getBoolean("EnabledForServicePoints");
								servicePointInstrumentSerial = result.get(k).getString("SerialNumber");
								// Stored as a string; getInt gives 0 when the column is missing,
								// so such a row saves "0".
								servicePoints = ""+result.get(k).getInt("servicepoints");
							} else if(result.size()==1 && serialNumber!=null && !serialNumber.isEmpty()){
								servicePointInstrumentObjectId = result.get(k).getObjectId();
								servicePointInstrument = result.get(k).getString("InstrumentName");
								enabledForServicePoints = result.get(k).getBoolean("EnabledForServicePoints");
								servicePointInstrumentSerial = result.get(k).getString("SerialNumber");
								servicePoints = ""+result.get(k).getInt("servicepoints");
							}
						}
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("ServicePointInstrumentObjectId", servicePointInstrumentObjectId);
						ed.putString("ServicePointInstrument", servicePointInstrument);
						ed.putString("ServicePoints",servicePoints);
						ed.putString("ServicePointInstrumentSerial", servicePointInstrumentSerial);
						ed.putBoolean("EnabledForServicePoints", enabledForServicePoints);
						ed.commit();
					}
				}
			}
		});
	}

	/**
	 * Tapping the title or the body switches HomeTab to tab index 2.
	 */
	private void goToMessages() {
		spl_msg_title.setOnClickListener(new View.OnClickListener() {
			 @Override
		    public void onClick(View v) {
				 	HomeTab.tabHost.setCurrentTab(2);				  }
			});
			spl_msg_content.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				HomeTab.tabHost.setCurrentTab(2);				}
			});
		
	}

	/**
	 * Tapping the title or the body opens MyAccountTab with extra "to" = "instruments".
	 */
	private void goToInstruments() {
		spl_msg_title.setOnClickListener(new View.OnClickListener() {
			 @Override
		    public void onClick(View v) {
				 Intent intent = new Intent(HomePage.this, MyAccountTab.class);
				 intent.putExtra("to", "instruments");
				 startActivity(intent); }
			});
			spl_msg_content.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, MyAccountTab.class);
				 intent.putExtra("to", "instruments");
				 startActivity(intent);	
				}
			});
		
	}

	/**
	 * The text, as rendered from its HTML, must contain REGISTER_INSTRUMENT. Otherwise indexOf
	 * returns -1 and setSpan throws.
	 * Only the colour changes here; the tap action comes from the listeners set in
	 * goToInstruments.
	 */
	protected void makeLinkClickable(String  text, TextView tv) {
		SpannableString spanString = new SpannableString(Html.fromHtml(text));
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
		spanString.setSpan(fcs, spanString.toString().indexOf(REGISTER_INSTRUMENT), spanString.toString()
			.indexOf(REGISTER_INSTRUMENT) + REGISTER_INSTRUMENT.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  tv.setText(spanString);
		  tv.setMovementMethod(LinkMovementMethod.getInstance());
		
	}


	/**
	 * Picks the newest unexpired message of type 1 or 6 addressed to userid; messageExpiry must be
	 * at or after the current time.
	 */
	private void getSpecialMessage() {
		final Calendar today = Calendar.getInstance();
		ParseQuery<ParseObject> splMsg = new ParseQuery<ParseObject>("Messages");
		splMsg.whereContainedIn("messageType", Arrays.asList(1,6));
		splMsg.whereEqualTo("messageToArray", userid);
		splMsg.whereGreaterThanOrEqualTo("messageExpiry", today.getTime());
		splMsg.addDescendingOrder("createdAt");// newest first
		splMsg.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				if(e==null){
					// Type 6 means an instrument prompt: while InstrumentAdded is false its text
					// is coloured and taps open instruments, and once it is true the message is
					// hidden. Type 1 taps switch to the messages tab.
					if (object.isDataAvailable()) {
						final String title = object.getString("messageTitle");
						final String content = object.getString("messageDetails");
						spl_msg_title.setText(Html.fromHtml(title));
						spl_msg_content.setText(Html.fromHtml(content));
						spl_msg_title.setVisibility(View.VISIBLE);
						spl_msg_content.setVisibility(View.VISIBLE);
						boolean instrumentAdded = prefs.getBoolean("InstrumentAdded", false);
						if(object.getInt("messageType") == 6 && !instrumentAdded){
							makeLinkClickable(content, spl_msg_content);
							goToInstruments();
						}
						else if(object.getInt("messageType") == 6 && instrumentAdded){
							spl_msg_title.setVisibility(View.GONE);
							spl_msg_content.setVisibility(View.GONE);
						}
						else
							goToMessages();
					} else {
						spl_msg_title.setVisibility(View.GONE);
						spl_msg_content.setVisibility(View.GONE);
					}
				} else {
					spl_msg_title.setVisibility(View.GONE);
					spl_msg_content.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Maps points to a tube image in bands. Exact milestones 1000, 3000, 5000 and 9000 and above
	 * get the "full" images. Example: 999 falls in 501..999 and shows level10002, 1000 shows
	 * level1000full, and 1001 shows level30001. Zero or negative shows the empty level10000.
	 */
	private void setPointsLevel(int value) {
		if(value <= 0){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level10000));
		}
		else if(value > 0 && value <=500){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level10001));
		}
		else if(value > 500 && value <=999){	
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level10002));
		}
		else if(value == 1000){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level1000full));
		}
		else if(value > 1000 && value <= 1800){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level30001));
		} 
		else if(value > 1800 && value <= 2300){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level30002));
		}
		else if(value > 2300 && value <= 2999){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level30003));
		}
		else if(value == 3000){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level3000full));
		}
		else if(value > 3000 && value <= 3800){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level50001));
		}
		else if(value > 3800 && value <= 4300){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level50002));
		}
		else if(value > 4300 && value <= 4999){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level50003));
		}
		else if(value == 5000){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level5000full));
		}
		else if(value > 5000 && value <= 5800){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level80001));
		}
		else if(value > 5800 && value <= 6300){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level80002));
		}
		else if(value > 6300 && value <= 8999){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level80003));
		}
		else if(value >= 9000){
			tube.setImageDrawable(getResources().getDrawable(R.drawable.level8000full));
		}
	}
	
	protected void showChooseFunctionTypeDialog() {
		ChooseCustomerTypeDialog dialog = new ChooseCustomerTypeDialog();
		Bundle b = new Bundle();
		// The activity itself is passed as the Serializable listener, which is why HomePage
		// implements Serializable and keeps its views and preferences transient.
		b.putSerializable("listener", this);
		dialog.setArguments(b);
		dialog.show(getSupportFragmentManager(), "customer_type_chooser_dialog");
	}
	
	/**
	 * Shows a single-button alert with no click handler.
	 */
	protected void  showNotEligibleMessage(){
		UI.showOKAlert(context, "We are sorry. You are ineligible to participate in Life science rewards program at this time. "
				+ "Currently the Life science program is only available to non healthcare professionals or government employees. "
				+ "Please contact support@rewards.example to change your employee type.", null);
	}

	/**
	 * Plain substring checks on the stored customer type; a missing value defaults to "" and is
	 * allowed.
	 */
	protected boolean isCustomerTypeAllowed() {
		String customerType = prefs.getString("CustomerType","");
		return !customerType.contains("Employed by Government") && !customerType.contains("Healthcare Professional");
	}
	
	/**
	 * Null and empty both count as blank, so an empty saved choice still sends redeem to the
	 * chooser dialog.
	 */
	protected boolean isFunctionTypeBlank(){				
		String functionType = prefs.getString("functionType",null);
		return functionType == null || functionType.isEmpty();
	}
			

	/**
	 * Shows the pending push payload once, then clears the static field so the same text is not
	 * shown twice.
	 */
	private void showPush() {
		if(PushReceiver.payLoad != null){
			Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.notifications);
			dialog.setTitle("Notification");
			TextView text = (TextView) dialog.findViewById(R.id.notiftext);
			text.setText(PushReceiver.payLoad);
			dialog.show();
			PushReceiver.payLoad = null;
		}
	}

	/**
	 * Converts points into a height in dp for the rectangle view, using a separate formula per
	 * band. Example: 2000 gives (40 + 0.5 × 85) − 10 = 72.5, cut to 72 dp. At a density of 2 that
	 * is 144.5 + 0.5, cut to 145 px, and then 10 is added, giving 155. A value of 1000 gives 40
	 * dp, 9000 gives 296.67 cut to 296, and anything above 9000 is fixed at 296.
	 */
	protected void setPointsLevel1(int pt) {
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int heightDp = 0;
		if(pt<=1000){
			heightDp = (int) (((double)pt / 1000.00) * 40.00);
		}
		else if(pt > 1000 && pt <= 3000){
			heightDp = (int) ((40.00 + (((double)(pt - 1000) / 2000)) * 85.00) - 10);
		}
		else if(pt > 3000 && pt <= 5000){
			heightDp = (int) ((125.00 + (((double)(pt - 3000) / 2000)) * 85.00) - 10);
		}
		else if(pt > 5000 && pt <= 9000){
			heightDp = (int) (210.00 + (((double)(pt - 5000) / 3000)) * 65.00);
		}
		else if(pt > 9000){
			heightDp = 296;
		}
		
		int hpixels = (int) ((heightDp)* scale + 0.5f);

		// The extra 10 px applies only to positive totals; zero or negative collapses the view to
		// height 0.
		if(pt > 0){
			rectangle.getLayoutParams().height = hpixels + 10;
		}
		else
			rectangle.getLayoutParams().height = 0;
	}

	/**
	 * Counts a connecting network as online too, so a request may still fail right after this
	 * returns true.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) 
		{
			return true;
		}
		return false;						 
	}

	@Override
	public void onCustomerTypeChosen(String functionType) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("functionType", functionType);
		ed.commit();
		
		ParseObject userMaster = new ParseObject("UserMaster");
		userMaster.setObjectId(prefs.getString("ObjectId", ""));
		userMaster.put("functionType", functionType);
		userMaster.saveInBackground(new SaveCallback() {
		        @Override
				public void done(ParseException e) {
		        	// A toast appears only while the activity is visible; results that arrive
		        	// after onPause are dropped silently.
		        	if (e == null && visible) {
		        		
		        		UI.showToast(context, "Job function added succesfully");
		        	} else if (e != null && visible) {
		        		
		        		UI.showToast(context, "Sorry, Job function update failed");				        		
		        	}
		        	
		        }
		    
		});
	}
	
}
