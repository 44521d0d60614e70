/*
 * Shows the points result passed in its extras and, once per user, triggers the referral bonus
 * tied to their invite. onCreate fills the total from the "pts" extra and shows or hides the
 * bonus, maximum-points and service-points notes based on the other extras. Unless the
 * ReferralBonusGiven preference is already set, it looks up an unrewarded InviteList row for the
 * current user and calls the addInviteBonus cloud function with the invitee, the inviting user and
 * the referral points. On success it marks the row and the preference so the lookup is not
 * repeated. The submit button returns to HomeTab.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Garmeto.utils.Debug;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductInfo extends Activity{
	private TextView prodname;
	private TextView points;
	private TextView quantity;
	private TextView tp;
	private TextView agentspoints;
	private String salesorderno;
	private Button save;
	private boolean sharedPointsFlag;
	private boolean pointsExceeded;
	private boolean limit;
	private int servicePoints;
	private int bonus;
	/**
	 * Used only in the maximum-limit message; whether the limit was reached arrives as the
	 * pointsExceeded extra.
	 */
	public static final int MAXPOINTS=9000;
	private TextView sharedPointsTxtView;
	private TextView bonusText;
	private TextView servicePointsText;
	SharedPreferences login;
	private String lifepoints;
	protected Object dateFacDB;
	TextView qtyTextView;
	
	EditText editDialog;
	private ArrayList<CharSequence> prod=new ArrayList<CharSequence>();
	private ArrayList<CharSequence> qty=new ArrayList<CharSequence>();
	private ArrayList<CharSequence> pts=new ArrayList<CharSequence>();
	private ArrayList<CharSequence> imgs=new ArrayList<CharSequence>();
	private ArrayList<CharSequence> emails=new ArrayList<CharSequence>();
	private ArrayList<CharSequence> objectIds=new ArrayList<CharSequence>();
	
	/**
	 * Read from the pointsLost extra and logged.
	 */
	private int pointsLost=0;
	
	
	@Override
	public void onStart(){
		super.onStart();
		
	}
	@Override
	public void onStop(){
		super.onStop();
		
	}

	
	
	@Override
	 public void onCreate(final Bundle savedInstanceState) {
	   //Remove title bar
	  super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.productinfo);
		tp=(TextView)findViewById(R.id.points);
		bonusText=(TextView)findViewById(R.id.bonustext);
		sharedPointsTxtView=(TextView)findViewById(R.id.sharedpts);
		servicePointsText=(TextView)findViewById(R.id.service_points);
		
		// Default preferences supply the user id, the referral settings and the ReferralBonusGiven
		// flag used below.
		login=PreferenceManager.getDefaultSharedPreferences(this);
		
		Bundle extras=getIntent().getExtras();
		final String pts=extras.getString("pts");
		lifepoints =login.getString("Points", null);
		
		// Missing boolean and int extras read as false and 0, so absent extras hide the optional
		// notes.
		sharedPointsFlag=extras.getBoolean("sharedFlag");
		pointsExceeded=extras.getBoolean("pointsExceeded");
		servicePoints=extras.getInt("ServicePoints");
		bonus=extras.getInt("bonus");
		
		// Example: bonus 20 shows "Applied special promotion. 20 bonus points added."; 0 or less
		// hides the line.
		if(bonus>0){
			bonusText.setVisibility(View.VISIBLE);
			bonusText.setText("Applied special promotion. "+bonus+" bonus points added.");
		}
		else{
			bonusText.setVisibility(View.GONE);
		}
		
		pointsLost=extras.getInt("pointsLost");	
		Log.e("pointslost==============", String.valueOf(pointsLost));
		((TextView)findViewById(R.id.maxptstext)).setVisibility(View.GONE);
		// The limit note is hidden first and shown only when the extra says the limit was reached.
		if(pointsExceeded){
			Log.e("---------------------------points exceeded","-----------------");
			
			((TextView)findViewById(R.id.maxptstext)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.maxptstext)).setText("Max limit of "+MAXPOINTS+" points reached. Please redeem your points");
		}
		
		Debug.showLog("Service points "+servicePoints);
		if(servicePoints>0){
			servicePointsText.setText(servicePoints+" Service Points Earned");
			servicePointsText.setVisibility(TextView.VISIBLE);
		}
		else{
			servicePointsText.setVisibility(TextView.GONE);
		}
		
		// pts must be a decimal integer string or Integer.valueOf throws; the round trip
		// normalises it, e.g. "0042" shows as 42.
		tp.setText(String.valueOf(Integer.valueOf(pts)));
		
		
		save=(Button)findViewById(R.id.submit_button);
		
		// The flag is set only after a successful cloud call, so a failed attempt is retried the
		// next time this screen opens.
		if(!login.getBoolean("ReferralBonusGiven", false)){
		ParseQuery<ParseObject> query=new ParseQuery<ParseObject>("InviteList");
		query.whereEqualTo("invitee", login.getString("userid", null));
		query.whereEqualTo("bonusGiven", false);
		query.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(final List<ParseObject> objects, ParseException e) {
				if(e==null){
					// Only the first unrewarded invite is used; its bonusGiven is checked again
					// although the query already filtered on it.
					if(!objects.isEmpty()&&!objects.get(0).getBoolean("bonusGiven")){
					HashMap<String,String> params=new HashMap<String,String>();
					params.put("invitee", login.getString("userid", null));
					params.put("user", objects.get(0).getString("user"));
					// Referral points come from the ReferralPoint preference, "0" when unset.
					params.put("points", login.getString("ReferralPoint", "0"));
					ParseCloud.callFunctionInBackground("addInviteBonus", params,new FunctionCallback<String>(){

						@Override
						public void done(String object, ParseException e) {
							if(e==null){
								// The invite row is saved in the background without waiting, while
								// the local flag is committed right away, so later visits skip the
								// query whatever the save's outcome.
								objects.get(0).put("bonusGiven", true);
								objects.get(0).saveInBackground();
								SharedPreferences.Editor ed=login.edit();
								ed.putBoolean("ReferralBonusGiven", true);
								ed.commit();
								
							}
						}
						
					});
					
					}
				}
			}
			
		});
		}
		 
		save.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				Intent i=new Intent(ProductInfo.this,HomeTab.class);
				// CLEAR_TOP closes any activities above an existing HomeTab in this task instead
				// of stacking a new one; finish then drops this screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				startActivity(i);
				finish();
				
			}
			
		});
		
			 
		
		
	
	
	 }
}
