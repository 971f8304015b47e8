/*
 * Starts an activity by its class from a context, or from an activity when a result is expected
 * under a request code.
 */
package com.dorrevia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class NavigationUtil {

	public static void startActivity(Context mContext, Class activityClass){
		Intent mIntent = new Intent(mContext,activityClass);
		mContext.startActivity(mIntent);
	}
	
	public static void startActivityForResult(Activity mContext, Class activityClass, int requestCode){
		Intent mIntent = new Intent(mContext,activityClass);
		mContext.startActivityForResult(mIntent,requestCode);
	}
	
}
