/*
 * Logs messages at error level only outside production builds, replacing a null tag or message
 * with the text NULL.
 */
package com.Garmeto.utils;

import android.util.Log;

import com.Garmeto.Life.Credentials;

public class Debug {
	public static void showLog(String tag, String msg){
		if(!Credentials.isProduction()){
			Log.e(tag == null?"NULL":tag, msg == null?"NULL":msg);
		}
	}
	public static void showLog(String msg){
		if(!Credentials.isProduction()){
			Log.e("-------------LOG----------------", msg == null?"NULL":msg);
		}
	}
}
