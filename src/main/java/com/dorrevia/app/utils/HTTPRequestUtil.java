/*
 * Decides whether an API response reports success from its code field.
 */
package com.dorrevia.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPRequestUtil {

	public static final String CODE_FIELD = "code";
	public static final String API_SUCCESS = "API_SUCCESS";
	
	
	public static boolean responseWasSuccess(String response) throws JSONException{
		return responseWasSuccess(new JSONObject(response));
	}
	
	public static boolean responseWasSuccess(JSONObject jresponse) throws JSONException{
		// A missing code field throws JSONException; any value other than API_SUCCESS returns
		// false.
		return (jresponse.getString(CODE_FIELD).equals(API_SUCCESS)); 
	}
	
}
