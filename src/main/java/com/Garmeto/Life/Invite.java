/*
 * Lets the signed-in user invite a friend by email for a referral bonus read from preferences. On
 * submit, the address is checked against the InviteList and UserMaster Parse classes in chained
 * background queries, and each step runs only after the previous callback reports no error and no
 * match. When every check passes, sendInviteEmail opens an email chooser, and onActivityResult
 * then saves an InviteList row for the address. The fields email_id and message carry the entered
 * values from the click handler into the callbacks and into onActivityResult.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Invite extends Activity{
	
	private EditText email;
	private Button submit;
	private TextView titleText;
	private TextView inviteText;
	private TextView messageText;
	private SharedPreferences prefs;
	private String EMAIL_SUBJECT = "Reagent Rewards Invite";
	/**
	 * Read once in onCreate from the "ReferralPoint" preference, defaulting to "0", and shown
	 * exactly as stored, so "50" gives the title "Get 50 bonus points".
	 */
	private String referralPoints;

	/**
	 * Overwritten on each submit click; the callbacks and onActivityResult read them later, so a
	 * second click before the chooser returns changes the values saved in the InviteList row.
	 */
	private String email_id = null;
	private String message = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		email = (EditText)findViewById(R.id.ins_serial);
		submit = (Button)findViewById(R.id.submit);
		titleText = (TextView)findViewById(R.id.title);
		inviteText = (TextView)findViewById(R.id.inviteText);
		messageText = (TextView)findViewById(R.id.message);
		
		referralPoints = prefs.getString("ReferralPoint", "0");
		titleText.setText("Get "+referralPoints+" bonus points");
		inviteText.setText("Invite a friend to "+getResources().getString(R.string.app_name)+" and receive "+referralPoints+" bonus points when he/she signs up and redeems points for their first order.");
		submit.setOnClickListener(new View.OnClickListener() {
			
			// Held by the listener so the nested callbacks can dismiss it; a later click replaces
			// it with a new dialog.
			ProgressDialog pg;
			@Override
			public void onClick(View v) {
				
				email_id = email.getText().toString();
				message = messageText.getText().toString();
				
				// An invalid address only shows a toast, and no query or dialog starts.
				if(Register.isValidEmail(email_id))
				{
					// The dialog can be cancelled by the user. Each branch below dismisses
					// it before showing a dialog or opening the chooser.
					pg = ProgressDialog.show(Invite.this, "", "Loading...", true, true);
					ParseQuery<ParseObject> queryList = new ParseQuery<ParseObject>("InviteList");
					queryList.whereEqualTo("invitee", email_id);
					queryList.findInBackground(new FindCallback<ParseObject>() {
						
						@Override
						public void done(List<ParseObject> objects, ParseException e) {
							
							if(e == null)
							{
								if(objects.size() > 0)
								{
									pg.dismiss();
									showMessageDialog("Sorry, the user is already invited");
								}
								else
								{
									// Reached only when no invite exists for the address; a match
									// on the UserMaster Email field means the friend already has
									// an account.
									ParseQuery<ParseObject> queryUser = new ParseQuery<ParseObject>("UserMaster");
									queryUser.whereEqualTo("Email", email_id);
									queryUser.findInBackground(new FindCallback<ParseObject>() {
										
										@Override
										public void done(List<ParseObject> objects, ParseException e) {
											
											if(e == null)
											{
												if(objects.size() > 0)
												{
													pg.dismiss();
													showMessageDialog("Sorry "+email_id+" is an existing user");
												}
												else
												{
												// The InviteList lookup is repeated after the user
												// check, and the chooser opens only when it still
												// returns no rows.
												ParseQuery<ParseObject> queryList2 = new ParseQuery<ParseObject>("InviteList");
												queryList2.whereEqualTo("invitee", email_id);
												queryList2.findInBackground(new FindCallback<ParseObject>() {
													
													@Override
													public void done(List<ParseObject> objects, ParseException e) {
														
														if(e == null)
														{
															if(objects.isEmpty())
															{	
																pg.dismiss();
																// The stored user id becomes currentUserID and
																// appears in the body after "Email:"; it is null
																// when the preference is absent.
																String userID = prefs.getString("userid", null);
																sendInviteEmail(userID,email_id,EMAIL_SUBJECT,message);
																	
															}
															else
															{
																pg.cancel();
																showMessageDialog("Sorry "+email_id+" is already invited");
															}
																
														}
														else
														{
															pg.dismiss();
															showMessageDialog("Sorry, the invite could not be sent. Please try again.");
														}
														
													}
												});
											}
											}
											else
											{
												pg.dismiss();
												showMessageDialog("Sorry, the invite could not be sent. Please try again.");
											}
										}
									});
									
								}
								
							}
							else
							{
								// Any query error ends the flow with the same retry message, and
								// nothing is saved.
								pg.dismiss();
								showMessageDialog("Sorry, the invite could not be sent. Please try again.");
							}
							
						}
					});
				}
				else
				{
					Toast.makeText(Invite.this.getBaseContext(), "Please enter a valid email", Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}
	
	/**
	 * Neither requestCode nor resultCode is checked, so a row is saved whenever the chooser
	 * returns, whether or not an email was actually sent. The row records the invitee, the
	 * inviting user id and both flags as false, and it records the message only when that is
	 * non-empty.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Activity result", "=================");
		
		//mark as invited
		Log.e("Add to Invite list", "=================");
		ParseObject invite = new ParseObject("InviteList");
		invite.put("invitee", email_id);
		invite.put("user", prefs.getString("userid", null));
		invite.put("registered", false);
		invite.put("bonusGiven", false);
		if(!message.isEmpty()){
			invite.put("msg", message);
		}
		// Saved in the background with no callback, so the activity neither waits for nor reacts
		// to the outcome.
		invite.saveInBackground();
		
	}
	
	/**
	 * Builds an ACTION_SEND intent for the one recipient and opens a chooser with request code 1,
	 * whose return reaches onActivityResult. The user's message comes before the fixed invite
	 * text, and Html.fromHtml turns each <BR> into a line break.
	 */
	private void sendInviteEmail(String currentUserID, String recipient, String subject, String message) {
		String userName = prefs.getString("Fname", null)+" "+prefs.getString("Lname", null);
		
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);


		String inviteText =  message + "<BR><BR>Your friend " +userName+ " (Email: " +currentUserID+ ") has invited you to join Northwind Labs Reagent Rewards program. The program allows you to convert your reagent purchases into rewards such as Amazon gift cards. "+
				"<BR><BR>To learn more about the program visit"+
				"<BR>http://info.labvendor.example/qpcr/reagentrewards/furl?CID=fl-we111088.html"+
				"<BR><BR>Download app from App Store:"+
				"<BR>https://itunes.apple.com/us/app/reagent-rewards/idYOUR_APP_STORE_ID?mt=8"+
				"<BR><BR>Download app from Google Play Store:"+
				"<BR>https://play.google.com/store/apps/details?id=com.Alnodor.Life"+"<BR><BR>";

		
		// The body is attached whenever message is non-null; an empty message still sends the
		// fixed text, starting with two line breaks.
		if(message != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(inviteText));
		}
		
		startActivityForResult(Intent.createChooser(intent, "Send Email"), 1);
	}
	
	/**
	 * Shows a titled alert with one OK button that only closes it; used for every refusal and
	 * error outcome.
	 */
	private void showMessageDialog(String text) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Invite");
		alertDialogBuilder
				.setMessage(text)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	
	/**
	 * True only when an active network exists and is connected or connecting; false when there is
	 * no active network.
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
}
