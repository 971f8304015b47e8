package com.dorrevia.app.utils;

import com.loopj.android.http.RequestParams;

public class LoggerUtils {
	
	/**
	 * Returns nothing; everything is left to listParamsWithValues.
	 */
	public static void logParamsFromRequest(RequestParams params){
		params.listParamsWithValues();
	}
	
}
