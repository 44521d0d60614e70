/*
 * Sends taps on Parse push notifications to HomeTab by overriding the receiver's choice of
 * activity to open.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class MyReceiver extends ParsePushBroadcastReceiver {
	
	    @Override
	    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
	        return HomeTab.class;    
	    }
	}
