/*
 * Builds a two-tab screen whose tabs host EnterProduct2 and EnterPromoCode as embedded activities,
 * each with a custom indicator view inflated from the same layout. Each indicator's label is kept
 * in a list in the order the tabs are added, so list index i matches tab widget child i.
 * changeTabIndicator restyles every indicator once after setup and again on each tab change. The
 * selected tab gets a white label and a visible divider, and the others get dark gray labels with
 * hidden dividers.
 */
package com.Garmeto.Life;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.Alnodor.Life.R;

import java.util.ArrayList;

public class EnterProductTab extends TabActivity{

	private TabHost tabHost;
	private Context context;
	private LayoutInflater inflater;
	private View tab;
	private TextView divider;
	private TabHost.TabSpec spec;
	/**
	 * Tab labels in tab order; changeTabIndicator indexes this list with the widget child index,
	 * so a tab added without appending its label here would shift or overrun the lookup.
	 */
	private ArrayList<TextView> label = new ArrayList<TextView>();
	/**
	 * Shared by both indicators; the equal 0.5 weight lets the two tabs split the widget's width
	 * evenly.
	 */
	final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
	        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.enter_product_tab);
		
		this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);		
		tabHost = this.getTabHost();
		
		context = this;
		
		//sales order number tab
		tab = inflater.inflate(R.layout.enter_product_custom_tab, getTabWidget(), false);
		// Made visible here, but changeTabIndicator hides it again on every tab that is not
		// selected.
		divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
		tab.setLayoutParams(params);
		label.add((TextView)tab.findViewById(R.id.tabtext));
		label.get(0).setText("Sales Order Number");
		Intent soTabIntent = new Intent(this, EnterProduct2.class);
		spec = tabHost.newTabSpec("SalesOrderTab").setIndicator(tab).setContent(soTabIntent);
		tabHost.addTab(spec);
		
		//promo code tab
		tab = inflater.inflate(R.layout.enter_product_custom_tab, getTabWidget(), false);
		divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
		tab.setLayoutParams(params);
		label.add((TextView)tab.findViewById(R.id.tabtext));
		label.get(1).setText("Rewards Code");
		Intent promoTabIntent = new Intent(this, EnterPromoCode.class);
		spec = tabHost.newTabSpec("RewardsCodeTab").setIndicator(tab).setContent(promoTabIntent);
		tabHost.addTab(spec);
		
		//changing tab color according to selection
				changeTabIndicator();
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					
					@Override
					public void onTabChanged(String tabId) {
						changeTabIndicator();
					}
				});
		
	}
	
	private void changeTabIndicator() {
		
		for(int i=0; i < this.getTabWidget().getChildCount(); i++){
			tab = this.getTabWidget().getChildAt(i);
			divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
			if(tab.isSelected()){
				divider.setVisibility(View.VISIBLE);
				label.get(i).setTextColor(Color.WHITE);
			}else{
				label.get(i).setTextColor(Color.DKGRAY);
				divider.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
}
