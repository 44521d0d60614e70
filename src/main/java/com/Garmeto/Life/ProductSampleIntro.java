/*
 * Shows an intro screen with a "get started" button on the first visit and a close button on later
 * visits; either button only finishes the activity. The IntroShown flag is read first and then set
 * to true on every opening.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.Alnodor.Life.R;

public class ProductSampleIntro extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_sample_intro);
		
		Button getstarted  = (Button)findViewById(R.id.get_started);
		Button close  = (Button)findViewById(R.id.close);
		
		SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(ProductSampleIntro.this);
		// Read before the write below, so the first visit still sees false and keeps the original
		// buttons.
		boolean isshown =prefs.getBoolean("IntroShown", false);
		if(isshown){
			getstarted.setVisibility(View.GONE);
			close.setVisibility(View.VISIBLE);
		}
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("IntroShown", true);
		ed.apply();
		ed.commit();
		
		
		getstarted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
