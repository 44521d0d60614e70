/*
 * Lets a user ask for a password reset by email. Pressing submit looks the address up in the
 * UserMaster class and branches on that row's Password field. The locked marker opens
 * AccountLocked; a non-empty value calls the resetPasswordMailer cloud function and, on success,
 * shows a dialog that stores a PasswordReset flag and closes; an empty or missing value gets a
 * notice instead. An address with no row brings up the not-found dialog, and the second button
 * opens the reset page in a browser and closes this screen.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;

public class ForgotPassword_new extends Activity {
	EditText emailField;
	Button submit;
	private SharedPreferences prefs;
	private SharedPreferences.Editor ed;
	private Context context;
	private boolean emailExists;
	private Button reset2;
	/**
	 * Page opened by reset2 so the reset can be done on the external site instead.
	 */
	private String resetURL="https://www.northwindlabs.example/order/catalog/en/US/adirect/lt?cmd=ForgotPasswordStep1";
	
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgotpassword_new);
		context=this;
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Editor kept for the success dialog, which writes the PasswordReset flag through it.
		ed=prefs.edit();
		emailField=(EditText)findViewById(R.id.emailedit);
		submit=(Button)findViewById(R.id.submit);
		reset2=(Button)findViewById(R.id.reset2);
		reset2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri link = Uri.parse(resetURL);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, link);
				startActivity(browserIntent);
				finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			private ProgressDialog pg;

			@Override
			public void onClick(View v) {
				// An empty field is refused with a message before any query runs.
				if(!emailField.getText().toString().equals("")){
					pg = ProgressDialog.show(ForgotPassword_new.this, "", "Loading...", true,true);
					final String email=emailField.getText().toString();
					if(!email.equals("")){
						ParseQuery<ParseObject> q=new ParseQuery<ParseObject>("UserMaster");
						q.whereEqualTo("Email", email);
						q.findInBackground(new FindCallback<ParseObject>() {
							private String pass;

							@Override
							public void done(List<ParseObject> objects,
									ParseException e) {
								// The loading dialog is closed as soon as the lookup returns,
								// before any branch.
								pg.cancel();
								if(e==null){
									// Only the first row with this email is examined.
									if(objects.size()>0){
										emailExists=true;
										pass=objects.get(0).getString("Password");
										// "R.R.1" marks a locked account
										if(pass!=null && pass.equals("R.R.1")){
											Intent i=new Intent(ForgotPassword_new.this, AccountLocked.class);
											startActivity(i);
											finish();
										}else if(pass!=null && !pass.isEmpty()){
											HashMap<String, String> params = new HashMap<String, String>();
											params.put("email", email);
											ParseCloud.callFunctionInBackground("resetPasswordMailer", params, new FunctionCallback<Object>() {
												@Override
												public void done(Object object, ParseException e) {
													if(e==null){
														showPasswordEmailed();
													}else{
														Toast.makeText(ForgotPassword_new.this.getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
													}
												}
											});
										}else if(pass==null || pass.isEmpty()){
											Toast.makeText(ForgotPassword_new.this.getBaseContext(), "This is a Northwind Labs account", Toast.LENGTH_LONG).show();
										}
									}else{
										// A successful query with no rows means no account uses
										// this address.
										showEmailNotFound();													
									}
								}else{									
									e.printStackTrace();
									Toast.makeText(ForgotPassword_new.this.getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
								}
							}
						});
					}		
				}else{
					Toast.makeText(ForgotPassword_new.this.getBaseContext(), "Please enter a valid email", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showEmailNotFound(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sorry");
		builder.setMessage("Your email is invalid. Please re-enter.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){						 
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();}
		});
		final AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Closing this dialog records in the default preferences that a reset was requested and ends
	 * the screen; apply and commit both write the same edit.
	 */
	private void showPasswordEmailed(){
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setTitle("");
		builder2.setMessage("Your password has been emailed. Please login with new password.");
		builder2.setPositiveButton("OK", new DialogInterface.OnClickListener(){						 
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				ed.putBoolean("PasswordReset", true);
				ed.apply();
				ed.commit();
				finish();
			}
		});
		final AlertDialog myAlertDialog2 = builder2.create();
		myAlertDialog2.show();
	}

}
