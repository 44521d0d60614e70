/*
 * Shows the signed-in user's scan history. onCreate reads the stored user id from the default
 * shared preferences, shows a loading dialog and queries Parse in the background for
 * ScannedProducts rows whose Email matches that id and whose Flag is 1. The callback fills three
 * parallel lists (product names, "Scanned on:" times and one fixed drawable per row) and hands
 * them to CustomAdapter. CustomAdapter binds the name and time into recycled row views through
 * ViewHolder. The callback cancels the progress dialog on every path; an empty result shows a
 * notice dialog and a query error shows a retry message.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ScannedProducts extends Activity {
	SharedPreferences login;
	private ArrayList<String> pnames = new ArrayList<String>();
	private ArrayList<String> ptimes = new ArrayList<String>();
	private ArrayList<Drawable> pimages = new ArrayList<Drawable>();
	private String userid;
	private AlertDialog myAlertDialog;
	private ProgressDialog pg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.scannedproducts);
	    pg=ProgressDialog.show(this, "", "Loading...");
	    login=PreferenceManager.getDefaultSharedPreferences(ScannedProducts.this);
		// userid is null when no "userid" preference has been stored.
		userid=login.getString("userid",null);
		
		ListView lv=(ListView) findViewById(android.R.id.list);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ScannedProducts");
		query.whereEqualTo("Email", userid);
		query.whereEqualTo("Flag", 1);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> resultList, ParseException e)
			{
				if (e == null)
				{
					// With zero matches no adapter is set, so the list stays empty and showMessage
					// tells the user why.
					if(resultList.size()>0)
					{
						for(int i=0;i<resultList.size();i++)
						{
							// All three lists grow at the same index for each row, so position i
							// in the adapter refers to the same record in each list.
							pnames.add(resultList.get(i).get("ProductName").toString());
							ptimes.add("Scanned on: "+resultList.get(i).get("ScannedTime").toString());
							pimages.add(getResources().getDrawable(R.drawable.tm));
						}
						CustomAdapter adapter = new CustomAdapter(ScannedProducts.this,pnames,ptimes,pimages);
						lv.setAdapter(adapter);
						pg.cancel();
					}
					else
					{
						pg.cancel();
						showMessage();
					}
				}
				else
				{
					pg.cancel();
					new AlertDialog.Builder(ScannedProducts.this).setTitle("Sorry").setMessage("Error retrieving data. Please try again").setPositiveButton("Ok", null).show();
				}
			}
		});
	}
	protected void showMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Register");
		builder.setMessage("Sorry, There are no products in your history.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();
			}
		});

		myAlertDialog = builder.create();
		myAlertDialog.show();
	}
	/**
	 * The adapter keeps references to the activity's own lists rather than copies. getCount
	 * follows the name list, so the time list must be at least as long.
	 */
	class CustomAdapter extends BaseAdapter {
		ViewHolder holder;

		private LayoutInflater inflater;
		private ArrayList<String> data;
		private ArrayList<String> timedata;
		private ArrayList<Drawable> imgdata;

		CustomAdapter(Context context, ArrayList<String> items,ArrayList<String> timeitems,ArrayList<Drawable> imgitems) {
			inflater = LayoutInflater.from(context);
			data = items;
			timedata=timeitems;
			imgdata=imgitems;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when the ListView has none to recycle. The ViewHolder
			// stored as the view's tag saves repeated findViewById calls when the view is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.scannedproductsrow, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.ScannedProdname1);
				holder.text1 = (TextView) convertView.findViewById(R.id.timestamp);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(data.get(position));
			holder.text1.setText(timedata.get(position));

			return convertView;
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position itself rather than a record, so callers that want the product name
		 * must index the lists.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

	}
	static class ViewHolder {
		TextView text;
		TextView text1;
	}
}
