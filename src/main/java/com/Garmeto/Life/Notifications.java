/*
 * Shows a list screen with no title bar and provides a static helper that pulls the alert and
 * extra values out of a push payload. getNotifications scans every key, matching those two names
 * case-insensitively, and only logs what it finds; nothing is handed to the list.
 */
package com.Garmeto.Life;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;

import com.Alnodor.Life.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends ListActivity {
	private static final String TAG = "--------------------Notifications-----------------";
	private ListView list; 
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifications);
		list = getListView();
	}

	/**
	 * A key missing from the payload leaves its value empty, and a JSONException stops the scan
	 * before anything is logged.
	 */
	public static void getNotifications(JSONObject push){

		String message="",extra="";
		String key;

		try {
			Iterator<String> itr = push.keys();

			while (itr.hasNext()) {

				key = itr.next();
				if(key.equalsIgnoreCase("alert"))
					message = push.getString(key);

				if (key.equalsIgnoreCase("extra"))
					extra = push.getString(key);
			}
			Log.e(TAG, message);
			Log.e(TAG, extra);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}


}
