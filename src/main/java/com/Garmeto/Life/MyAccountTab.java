/*
 * Hosts the account screen as two tabs, Profile (MyAccount) and Instruments (Instrument), with
 * edit and logout buttons. onCreate builds each tab from the custom indicator layout and stores
 * the indicator labels in tab order. changeTabIndicator can then recolor them by index whenever
 * the tab changes. The edit button opens EditAccount on the Profile tab, or InstrumentEdit with
 * the instrument lists from Instrument.adapter on any other tab. Logout clears the stored
 * preferences, the message database and the cached picture, then returns to Login_new.
 */
package com.Garmeto.Life;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;

import java.io.File;
import java.util.ArrayList;

public class MyAccountTab extends TabActivity {
	
	private Context context;
	private View tab;
	private TextView divider;
	private static TabHost.TabSpec spec;
	private String to;
	/**
	 * Public and static; it is assigned in onCreate, and the edit handler checks it for null
	 * before reading the current tab.
	 */
	public static TabHost tabHost;
	private LayoutInflater inflater;
	private Button editAccount;
	private ArrayList<TextView> label = new ArrayList<TextView>();
	private static final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f); 

	Button logout;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myaccounttab);	
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		editAccount = (Button)findViewById(R.id.editbutton);
		logout = (Button) findViewById(R.id.logoutbutton);
		context=this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			to = extras.getString("to");
		}
		
		editAccount.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tab 0 is Profile, so this branch edits account details and every other tab edits
				// instruments.
				if(tabHost!=null && tabHost.getCurrentTab() == 0)
				{
				Intent i = new Intent(MyAccountTab.this,  EditAccount.class);
				startActivity(i);
				}
				else{
					// With zero instruments a toast is shown instead of opening the editor, which
					// would otherwise receive empty lists.
					if(Instrument.adapter.getCount()>0)
					{
						Intent i = new Intent(MyAccountTab.this, InstrumentEdit.class);
						i.putExtra("Instruments", Instrument.adapter.getInstruments());
						i.putExtra("Serials", Instrument.adapter.getSerials());
						i.putExtra("Images", Instrument.adapter.getImageUrls());
						i.putExtra("PrimaryOwners", Instrument.adapter.getPrimaryOwners());
						i.putExtra("EnabledForServicePoints", Instrument.adapter.getEnabled());
						startActivity(i);
					}

					else{

						Toast.makeText(context, "Please add a Instrument before you can edit it.", Toast.LENGTH_LONG).show();
					}
					
					
				}
				
			}

		
		});
		
		
		tabHost = getTabHost();
		tab = inflater.inflate(R.layout.myaccount_custom_tab,
				getTabWidget(), false);
		divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
		// Each indicator takes weight 0.5 from params, so the two tabs split the widget width
		// equally.
		tab.setLayoutParams(params);
		label.add((TextView) tab.findViewById(R.id.tabtext));
		label.get(0).setText("Profile");
		Intent myInfo = new Intent(this, MyAccount.class);
		spec = tabHost.newTabSpec("Scan").setIndicator(tab).setContent(myInfo);
		tabHost.addTab(spec);
		
		tab = inflater.inflate(R.layout.myaccount_custom_tab,
				getTabWidget(), false);
		
		tab.setLayoutParams(params);	
		label.add((TextView) tab.findViewById(R.id.tabtext));
		label.get(1).setText("Instruments");
		Intent myInstrument = new Intent(this, Instrument.class);
		spec = tabHost.newTabSpec("Instruments").setIndicator(tab)
				.setContent(myInstrument);
		tabHost.addTab(spec);
		
		// An extra "to" equal to "instruments" opens the Instruments tab first; any other value,
		// or none, leaves Profile selected.
		if(to != null && to.equals("instruments")){
			tabHost.setCurrentTab(1);
		}
		// Called once here so the starting tab, which may be Instruments, gets its colors before
		// any change event fires.
		changeTabIndicator();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				changeTabIndicator();
			}
		});
		

		logout.setOnClickListener(new View.OnClickListener(){

			private Dialog di;
			
			@Override
			public void onClick(View v) {
				
				// Clear all preferences but keep the dual login and "ask later" settings
				SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(MyAccountTab.this);
				String dualLogin = prefs.getString("DualLogin", "0");
				boolean askLater = prefs.getBoolean("AskLater", false);
				
				SharedPreferences.Editor ed= prefs.edit();
				ed.clear();
				// The first commit writes the cleared state, and the second writes back the two
				// values saved above.
				ed.commit();
				ed.putString("DualLogin", dualLogin);
				ed.putBoolean("AskLater", askLater);
				ed.commit();

				// Removes the database file named Messagedatabase and the cached profile picture,
				// which MyAccount would otherwise show after the next login.
				File f = getDatabasePath("Messagedatabase");
				if(f.exists())
				{
					f.delete();

				}
				File sdRoot; String dir;
				sdRoot = Environment.getExternalStorageDirectory();
				dir = "/Pictures/LifeTechnologies/";
				File photo = new File(sdRoot, dir + "myPicture.png");
				if (photo.exists()) {
					photo.delete();
				}
				
				Log.e("----------------Login status------------", String.valueOf(HomePage.loginStatus));
				
				startActivity(new Intent(MyAccountTab.this,Login_new.class));
			
				// finish closes this tab host, so going back from the login screen does not return
				// to the logged-out account.
				finish();
				
				
				
			}
		});

	}

	/**
	 * Indicator i matches label i because labels were added in tab order. For example, with tab 1
	 * selected, tab 1 shows its divider and white text, while tab 0 turns dark gray and its
	 * divider becomes invisible but keeps its space.
	 */
	private void changeTabIndicator() {
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			tab = getTabWidget().getChildAt(i);
			divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
			if (tab.isSelected()) {
				divider.setVisibility(View.VISIBLE);
				label.get(i).setTextColor(Color.WHITE);
			} else {
				label.get(i).setTextColor(Color.DKGRAY);
				divider.setVisibility(View.INVISIBLE);
			}
		}
	}
}
