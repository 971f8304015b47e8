package com.dorrevia.app.utils;

import android.util.Log;

import com.loopj.android.http.RequestParams;

public class LoggerUtils {
	
	/**
	 * Logs the request's params with their values.
	 */
	public static void logParamsFromRequest(RequestParams params){
		Log.i("params", params.toString());
	}
	
}
