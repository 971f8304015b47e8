package com.dorrevia.app.utils;

/**
 * 
 * Used to share signout flow constants
 * 
 *
 */
public interface SignoutFlowInterface {

	public static final String ACTIVITY_LOGOUT_RESULT = "logoutresult";
	/**
	 * ACTIVITY_LOGOUT_RESULT is a string key, and the two ints are separate request and result
	 * values.
	 */
	public static final int ACTIVITY_LOGOUT_REQUEST_CODE = 100;
	public static final int ACTIVITY_LOGOUT_VALUE_OK = 10000;
	
}
