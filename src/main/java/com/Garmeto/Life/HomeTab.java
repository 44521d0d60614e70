/*
 * Hosts a four-tab home screen in which each tab runs its own activity: Points, Add Points,
 * Messages and Try Products, in that child order. onCreate inflates a custom indicator for each
 * tab and records its label in the label list, so list position and tab-widget child position must
 * stay in step for changeTabIndicator to style the right text. Restyling runs on every tab change,
 * and also when onResume applies a "tabindex" extra. onNewIntent replaces the stored intent so
 * that onResume sees the extras of the latest launch. The tab host and the Messages badge are
 * static, so they stay reachable without a reference to this instance.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class HomeTab extends TabActivity {
	
	/**
	 * Reused for each tab as it is built; only the host keeps the finished specs.
	 */
	private static TabHost.TabSpec spec;
    public static TabHost tabHost;
    /**
     * Index of the tab to show: 0 (Points) until an intent extra names another.
     */
    private int tabindex = 0;
    private String email;
    /**
     * One layout object is shared by all four indicators; their equal weights let the tab widget
     * split its width evenly among them.
     */
    private static final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
    private SharedPreferences prefs;
	/**
	 * Scratch reference: onCreate and changeTabIndicator overwrite divider, tab and tabimage as
	 * they walk the tabs, so these hold whichever tab was handled last.
	 */
	private TextView divider;
	private LayoutInflater inflater;
	/**
	 * Label of each tab in creation order: 0 Points, 1 Add Points, 2 Messages, 3 Try Products.
	 */
	public ArrayList<TextView> label = new ArrayList<TextView>();
	private ImageView tabimage;
	/**
	 * Attached to the Messages tab icon and handed to Messages.countMessages together with the
	 * stored user id.
	 */
	public static BadgeView badge;
	private View tab;
	private Context context;
	private AlertDialog myAlertDialog;
	

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
		
	@Override
	public void onStop()
	{	
		super.onStop();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
        // Without this, getIntent would keep returning the first launch intent, and onResume would
        // never see the tabindex of a later one.
        setIntent(intent);
	}
    
    	
	@Override
	public void onResume()
	{
		super.onResume();
		if(tabHost!=null)
		{
		}
		// Any extras on the current intent select the tab that their "tabindex" names, the Messages
		// tab (index 2) when none is named, once: they are then cleared. With no extras, tabindex
		// keeps its current value.
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
		tabindex = extras.getInt("tabindex", 2);
		// Clearing the extras stops a later resume, after the user has switched tabs, from jumping
		// back to the same tab.
		getIntent().replaceExtras((Bundle) null);
		tabHost.setCurrentTab(tabindex);
	    changeTabIndicator(tabHost);
		}
	}
	
	/**
	 * Shows the pending push payload held by PushReceiver in a dialog built from the notifications
	 * layout and titled "Notification".
	 */
	private void showPush()
	{
		if (PushReceiver.payLoad != null && PushReceiver.payLoad != "") 
		{
			
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.notifications);
		    dialog.setTitle("Notification");
			TextView notiftext = (TextView) dialog.findViewById(R.id.notiftext);
			notiftext.setText(PushReceiver.payLoad);
			
			dialog.show();
			
		}
		
	}
	
    /**
     * Builds the four tabs in a fixed order that the label list and changeTabIndicator depend on,
     * then applies the initial styling and installs the change listener.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hometab);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getResources();
        tabHost = getTabHost();  // The activity TabHost
        context = this;
        // Clears any payload left from an earlier push.
        PushReceiver.payLoad = "";
        
        prefs  = PreferenceManager.getDefaultSharedPreferences(context);  
        // Null when no user id has been saved; the message count is then not requested.
        email = prefs.getString("userid",null);
        
        //Points tab
        tab = inflater.inflate(R.layout.home_custom_tab, getTabWidget(), false);
        divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
        tab.setLayoutParams(params);
        label.add((TextView) tab.findViewById(R.id.tabtext));
	    label.get(0).setText("Points");
	    tabimage = (ImageView) tab.findViewById(R.id.tabimage);
		tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_points_blue));
		Intent scanIntent = new Intent(this, HomePage.class);
        spec = tabHost.newTabSpec("Scan")
                .setIndicator(tab)
                .setContent(scanIntent);
        tabHost.addTab(spec);
        
        //Add Points tab
        tab = inflater.inflate(R.layout.home_custom_tab, getTabWidget() , false);
        tab.setLayoutParams(params);
        label.add((TextView) tab.findViewById(R.id.tabtext));
        label.get(1).setText("Add Points");
        tabimage = (ImageView) tab.findViewById(R.id.tabimage);
		tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_addpoints_grey));
		divider.setVisibility(View.INVISIBLE);
        Intent myIntent = new Intent(this, EnterProductTab.class);
        spec = tabHost.newTabSpec("Manual Entry")
                .setIndicator(tab)
                .setContent(myIntent);
        tabHost.addTab(spec);

       // Messages tab
        tab = inflater.inflate(R.layout.home_custom_tab, getTabWidget() , false);
        tab.setLayoutParams(params);
        label.add((TextView) tab.findViewById(R.id.tabtext));
	    label.get(2).setText("Messages");
	   	tabimage = (ImageView) tab.findViewById(R.id.tabimage);
		tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_messages_grey));
		divider.setVisibility(View.INVISIBLE);
        Intent messagesIntent = new Intent(this, Messages.class);
        spec = tabHost.newTabSpec("My Account")
                .setIndicator(tab)
                .setContent(messagesIntent);
        
        // The badge attaches to the Messages icon view that tabimage holds at this point, so it
        // must be created before tabimage is reassigned for the next tab.
        badge = new BadgeView(context, tabimage);
        if(email != null)
        {
        	Messages.countMessages(email,badge);
        }
       
        tabHost.addTab(spec);
        //Try Products tab
        tab = inflater.inflate(R.layout.home_custom_tab, getTabWidget() , false);
        tab.setLayoutParams(params);
        label.add((TextView) tab.findViewById(R.id.tabtext));
        label.get(3).setText("Try Products");
        tabimage = (ImageView) tab.findViewById(R.id.tabimage);
		tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_samples_grey));
		divider.setVisibility(View.INVISIBLE);
        Intent tryProductsIntent = new Intent(this, TryProductsTab.class);
        spec = tabHost.newTabSpec("Try Products")
                .setIndicator(tab)
                .setContent(tryProductsIntent);
        tabHost.addTab(spec);

        // With null the icons stay as set above, and only the dividers and label colours are
        // brought in line with the selected tab.
        changeTabIndicator(null);
        
        // tabindex is still 0 here, because onResume, which may change it, runs after onCreate.
        tabHost.setCurrentTab(tabindex);
	    
        // Any tab change triggers a full restyle, icons included. The host view is passed only as
        // a non-null flag to enable icon swapping.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				changeTabIndicator(tabHost);
			}
			
        });
  
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Activity Result :", requestCode+", "+resultCode);
		
		// Request 1 returning RESULT_CANCELED closes this screen.
		if(requestCode==1 && resultCode==RESULT_CANCELED)
		{   
			this.finish();
		}		
		
	}
    
    //Updates divider, text color and (when a view is given) icon of each tab according to the selected tab
    private void changeTabIndicator(View view)
    {
    	// Child index 0..3 must line up with the label list and the icon branches. Any extra child
    	// gets no branch, so its label and icon are left untouched. The selected label is white
    	// and the others are dark grey.
    	for (int indx = 0; indx < getTabWidget().getChildCount(); indx++) {
			// For instance, with Messages selected and a non-null view, child 2 gets a visible
			// divider, a blue icon and a white label, while children 0, 1 and 3 get hidden
			// dividers, grey icons and dark grey labels.
			tab=getTabWidget().getChildAt(indx);
			divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
			// tabimage is looked up only when icons will change; otherwise it may still point to
			// another tab's icon, but it is not used.
			if(view != null)
				tabimage = (ImageView) tab.findViewById(R.id.tabimage);
			if (tab.isSelected()) {
				divider.setVisibility(View.VISIBLE);
				
				if(indx == 0)
				{
					if(view != null)
						tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_points_blue));
					// label.get(indx) is the same TextView as this child's tabtext, because
					// onCreate adds labels in the same order as tabs.
					label.get(0).setTextColor(Color.WHITE);
				}
				else if(indx == 1)
				{
					if(view != null)
						tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_addpoints_blue));
					label.get(1).setTextColor(Color.WHITE);
				}
				else if(indx == 2)
				{
					if(view != null)
						tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_messages_blue));
					label.get(2).setTextColor(Color.WHITE);
				}
				else if(indx == 3)
				{
					if(view != null)
						tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_samples_blue));
					label.get(3).setTextColor(Color.WHITE);
				}
				
			} 
				else 
				{
				divider.setVisibility(View.INVISIBLE);
				if(indx == 0)
				{
					if(view != null)
					tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_points_grey));
					label.get(0).setTextColor(Color.DKGRAY);
				}
				else if(indx == 1)
				{
					if(view != null)
					tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_addpoints_grey));
					label.get(1).setTextColor(Color.DKGRAY);
				}
				else if(indx == 2)
				{
					if(view != null)
					tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_messages_grey));
					label.get(2).setTextColor(Color.DKGRAY);
				}
				else if(indx == 3)
				{
					if(view != null)
					tabimage.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_samples_grey));
					label.get(3).setTextColor(Color.DKGRAY);
				}
			    
				}
		
			
		}
    }
}
