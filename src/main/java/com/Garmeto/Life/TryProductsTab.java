/*
 * Hosts two tabs, "Available Samples" running AvailableProductSamples and "My Samples" running
 * MySamples. Each tab has a custom indicator inflated from the same layout. The label list keeps
 * each tab's text view in the order the tabs are added, so its index matches the tab widget's
 * child index. changeTabIndicator uses that pairing to restyle the indicators on start and on
 * every tab change, and the help icon opens ProductSampleIntro.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.Alnodor.Life.R;

import java.util.ArrayList;

public class TryProductsTab extends TabActivity {
	private ArrayList<TextView> label = new ArrayList<TextView>();
	private TabHost tabHost;
	private TabHost.TabSpec spec;
	private LayoutInflater inflater;
	private View tab;
	private TextView divider;
	private Context context;
	private ImageView help;
	/**
	 * A weight of 0.5 on each indicator makes the two tabs split the widget's width evenly.
	 */
	final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.try_product_tab);

		help = (ImageView) findViewById(R.id.help);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		tabHost = getTabHost();
		context = this;

		// attachToRoot is false because addTab attaches the indicator itself. The widget is still
		// passed so the layout's parameters resolve against it.
		tab = inflater.inflate(R.layout.enter_product_custom_tab,
				getTabWidget(), false);
		divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
		tab.setLayoutParams(params);

		label.add((TextView) tab.findViewById(R.id.tabtext));
		label.get(0).setText("Available Samples");
		Intent avilablesamples = new Intent(this, AvailableProductSamples.class);

		spec = tabHost.newTabSpec("Available Samples").setIndicator(tab)
				.setContent(avilablesamples);
		tabHost.addTab(spec);

		tab = inflater.inflate(R.layout.enter_product_custom_tab,
				getTabWidget(), false);
		divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
		divider.setVisibility(View.VISIBLE);
		tab.setLayoutParams(params);

		label.add((TextView) tab.findViewById(R.id.tabtext));
		label.get(1).setText("My Samples");
		Intent mysamples = new Intent(this, MySamples.class);

		spec = tabHost.newTabSpec("My Samples").setIndicator(tab)
				.setContent(mysamples);
		tabHost.addTab(spec);

		// Called once here so the initially selected tab is styled before any change event fires.
		changeTabIndicator();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				changeTabIndicator();

			}
		});

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TryProductsTab.this,ProductSampleIntro.class);
				startActivity(i);
			}
		});

	}

	/*
	 * To Change the Top Indicator on Changing Tabs
	 */

	private void changeTabIndicator() {
		// label.get(i) must pair with child i. A tab added without adding its label in the same
		// order would mislabel tabs or throw IndexOutOfBoundsException.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			tab = getTabWidget().getChildAt(i);
			divider = (TextView) tab.findViewById(R.id.hometabSelectedDivider);
			if (tab.isSelected()) {
				divider.setVisibility(View.VISIBLE);
				// Change the text color of selected tab
				label.get(i).setTextColor(Color.WHITE);
			} else {
				label.get(i).setTextColor(Color.DKGRAY);
				divider.setVisibility(View.INVISIBLE);
			}
		}

	}

}
