/*
 * Receives Parse push broadcasts and copies the "alert" field from the JSON in the com.parse.Data
 * extra into the static payLoad.
 */
package com.Garmeto.Life;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver
{

private static final String TAG = "------------------------------MyPushReceiver------------------";

/**
 * Shared across instances; it holds the last alert parsed successfully and keeps its previous
 * value when parsing fails.
 */
public static String payLoad = "";

@Override
public void onReceive(Context context, Intent intent) 
{


String action = intent.getAction();
String channel = intent.getExtras().getString("com.parse.Channel");

try 
{
	payLoad=new JSONObject(intent.getExtras().getString("com.parse.Data")).getString("alert");
} 
catch (Exception e) 
{
	e.printStackTrace();
}

Log.e("-------------------------PayLoad----------------",payLoad);

}
}
