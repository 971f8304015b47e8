/*
 * Shows toasts and builds alert and progress dialogs for a given context.
 */
package com.dorrevia.app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class DialogUtils {
	
	public static void showToastMessage(Context mContext, String message){
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
	
	public static Dialog createAlertMessage(Context mContext, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message).setTitle("Alerta");
		// The dialog is created but not shown, so the caller must call show.
		Dialog dialog = builder.create();
		return dialog;
	}
	
	public static ProgressDialog createLoadingMessage(Context mContext, String message){
		// Shown at once, indeterminate and not cancelable, so it stays until hideLoadingMessage
		// dismisses it.
		ProgressDialog pDialog = ProgressDialog.show(mContext, null, message,true, false, null); 
		return pDialog;
	}
	
	public static void hideLoadingMessage(ProgressDialog pDialog){
		pDialog.dismiss();
	}
}
