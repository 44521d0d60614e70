/*
 * Static helpers. A single ProgressDialog is kept in a static field, so only one is shown at a
 * time and any screen's hideProgress closes it.
 */
package com.Garmeto.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Small dialog, toast and keyboard helpers the screens share.
 */
public class UI {
	/**
	 * Holds the dialog of whichever screen showed it last; hideProgress sets it back to null.
	 */
	private static ProgressDialog progress;

	public static void showOKAlert(Context context, String message, DialogInterface.OnClickListener listener){
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
		.setPositiveButton("OK", listener).show();
	}
	public static void showProgress(Context context){
		// Any earlier dialog is closed first, so calling this twice still leaves only one.
		hideProgress();
		// Indeterminate and not cancelable, so it stays until hideProgress is called.
		progress=ProgressDialog.show(context, "", "Loading...", true, false);
	}
	public static void hideProgress(){
		if(progress!=null && progress.isShowing()){
			try{
				progress.dismiss();
			}catch(IllegalArgumentException e){
				Debug.showLog("the screen that showed the progress has gone");
			}
		}
		progress=null;
	}
	public static void showToast(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	public static void hideKeyboard(Context context, View view){
		InputMethodManager imm=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
