/*
 * Key names for stored configuration: the current user, session data and preferences.
 */
package com.dorrevia.app.utils;

public class Constants {

	public static final String CONFIG_CURRENT_USER = "current_user";
	
	public static final String CONFIG_SESSION_DATA = "session_data";
	
	public static final String CONFIG_PREFERENCES = "CONFIG_PREFERENCES";
	
}
