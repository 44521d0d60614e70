/*
 * Shows the user's PointsEarned total by querying the UserMaster row whose Email equals the stored
 * "userid" preference. The query runs in the background, and its callback writes the value into
 * the TextView; on an error or an empty result the view is left unchanged.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class RewardPoints extends Activity {
	private TextView lifetimepoints;
	private int points;
	private String userid;
	
	/**
	 * Both lifecycle overrides only call the superclass.
	 */
	@Override
	public void onStart()
	{		
		super.onStart();
	}
	
	@Override
	public void onStop() {		
		super.onStop();		
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewardpoints);
        
        lifetimepoints=(TextView)findViewById(R.id.lifetimepoints);
	    userid = PreferenceManager.getDefaultSharedPreferences(this).getString("userid",null);
        ParseQuery<ParseObject> pointsQuery = new ParseQuery<ParseObject>("UserMaster");
        pointsQuery.whereEqualTo("Email", userid);
        
        pointsQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
					// When several rows share the email, only the first one returned is shown.
					if(e==null)
					if(objects.size()>0)
					{
						points=objects.get(0).getInt("PointsEarned");
						lifetimepoints.setText(String.valueOf(points));
					}
			}
		});
    }

}
