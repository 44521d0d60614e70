package com.Garmeto.Life;

import android.app.Activity;
import android.os.Bundle;

import com.Alnodor.Life.R;

/**
 * 
 * This class is used to provide details about the application.
 *
 */
public class About extends Activity{
	/**
	 * Shows the static about layout only; this screen keeps no state.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
