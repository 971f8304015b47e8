package com.dorrevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {
	/*
	 * Constants to access user fields
	 */
	public final static String USER_FIELD_AVATAR = "user_field_avatar";
    public final static String USER_FIELD_API_ID = "user_field_api_id";
    public final static String USER_FIELD_API_SECRET = "user_field_api_secret";
    public final static String USER_FIELD_EMAIL = "email";
    public final static String USER_FIELD_TOKEN = "user_token";
    public final static String USER_FIELD_FIRSTNAME = "first_name";
	public final static String USER_FIELD_LASTNAME = "last_name";
	public final static String USER_FIELD_PHONE = "phone";


    /*
     * Constants for API access
     */
    private final static String DEFAULT_USER_API_ID = "YOUR_DEFAULT_API_ID";
    private final static String DEFAULT_USER_API_SECRET = "YOUR_DEFAULT_API_SECRET";
    

	/**
	 * Save locally all the user data after login or signup
	 */
	public static void saveUserFromResponseString(Context currentContext, String response) throws JSONException{
		// Every method reads and writes this same preferences file, so its name must match in all
		// of them.
		SharedPreferences preferences = currentContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		try{
			// Only data.user_info is kept. Any parse failure is logged and swallowed, so nothing
			// is written and an earlier stored user stays in place.
			editor.putString("current_user", new JSONObject(response).getJSONObject("data").getJSONObject("user_info").toString());
			editor.commit();
		}catch (Exception e) {
			Log.i("user-session", "No logged user");
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the logued user from shared preferences
	 */
	public static String getLoguedUser(Context currentContext){
		SharedPreferences preferences = currentContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES", Context.MODE_PRIVATE);
		// Null when no user has been saved.
		String userJSON = preferences.getString("current_user", null);
		return userJSON;
	}
	/**
	 * Get the api id for a specific user
	 */
	public static String getUserApiId(Context currentContext){
        String loguedUserApiId = getUserField(currentContext, USER_FIELD_API_ID);
        // With no stored user, or no API id in it, the default credentials are returned instead.
        loguedUserApiId = loguedUserApiId!=null ? loguedUserApiId : DEFAULT_USER_API_ID;
        return loguedUserApiId;
    }
	/**
	 * Get the secret password for a specific user
	 */
    public static String getUserApiSecret(Context currentContext){
    	String loguedUserApiSecret = getUserField(currentContext, USER_FIELD_API_SECRET);
        loguedUserApiSecret = loguedUserApiSecret!=null ? loguedUserApiSecret : DEFAULT_USER_API_SECRET;
        return loguedUserApiSecret;
    }
    /**
     * Get a field value by name
     */
    public static String getUserField(Context currentContext, String field){
    	String userField = null;
    	try{
        	// Any failure here, including no stored user or unparsable JSON, makes this method
        	// return null.
        	JSONObject juser = new JSONObject(getLoguedUser(currentContext));
        	// isNull is true for both a missing key and a JSON null, so neither comes back as the
        	// text "null".
        	if(!juser.isNull(field)){
        		userField = juser.getString(field);	
        	}
        	
        }catch (Exception e) {
			e.printStackTrace();
		}
    	return userField;
    }
    
    /**
     * Return the user complete name (first name + last name)
     */
    public static String getUserCompleteName(Context currentContext){
    	String userCompleteName = null;
    	try{
    		JSONObject juser = new JSONObject(getLoguedUser(currentContext));
    		// If either name key is missing, getString throws and the method returns null rather
    		// than a partial name.
    		userCompleteName = juser.getString(USER_FIELD_FIRSTNAME) + " " + juser.getString(USER_FIELD_LASTNAME);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return userCompleteName;
    }

	/**
	 * Return the location of the user's avatar (null otherwise)
	 */
	public static String getUserFieldAvatar(Context currentContext) {
		String userField = null;
		try{
			userField = getUserField(currentContext,USER_FIELD_AVATAR);
			// An empty path becomes null. A null field makes length() throw, which the catch also
			// turns into null.
			userField = userField.length()>0 ? userField : null;
		}catch (Exception e) {
			e.printStackTrace();
			userField = null;
		}
		return userField;
	}
    
    /**
     * Clear all stored user information
     */
    public static void clearUserPreferences(Context currentContext){
    	SharedPreferences preferences = currentContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// This wipes every key in the file, session_data included, not just the user.
		editor.clear();
		editor.commit();
    }
    

    /**
     * Check if the user is logged using the shared preferences
     */
    public static boolean isLogued(Context currentContext){
    	SharedPreferences preferences = currentContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES", 
				Context.MODE_PRIVATE);
		String loguedUser = preferences.getString("current_user", null);
		// Only the presence of the key counts; the stored JSON is not checked.
		return loguedUser!=null;
    }
    
    /**
     * Save session data using the response of a successful json.
     */
	public static void saveSessionDataFromResponseString(Context mContext,
			String response) throws JSONException {
		SharedPreferences preferences = mContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// A response without "data" throws before anything is committed, and the user is not saved
		// either.
		editor.putString("session_data", new JSONObject(response).getJSONObject("data").toString());
		editor.commit();
		/* Save current logged user */
		saveUserFromResponseString(mContext, response);
	}
	/**
	 * Merge a location city into the user's session data
	 */
	public static void mergeSessionDataAndLocationCity(Context mContext, final String cityLocation) throws JSONException {
		/* Open preferences and get session data */
		SharedPreferences preferences = mContext.getApplicationContext().getSharedPreferences("CONFIG_PREFERENCES",Context.MODE_PRIVATE);
		try{
			String userSessionValue = preferences.getString("session_data", null);
			JSONObject jsession_response = new JSONObject(userSessionValue);
			// The stored value is the whole "data" object; only its nested "session_data" object
			// receives the city.
			if(jsession_response.has("session_data")){
				JSONObject jsession_data = jsession_response.getJSONObject("session_data");
				jsession_data.put("current_city", cityLocation);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("session_data", jsession_response.toString());
				editor.commit();
				return;
			}else{
				// Falls through to the rebuild below.
				throw new JSONException("bad session");
			}
		}catch (Exception e) {
			/* Corrupt user session */
		}
		
		/* In case the session_data is running out of data, recreate it */
		try{
			// The rebuild replaces the whole stored value, so other fields of the earlier data
			// object are lost.
			JSONObject jsession_response = createEmptySessionDataTemplate();
			JSONObject jsession_data = new JSONObject();
			jsession_data.put("current_city", cityLocation);
			jsession_response.put("session_data",jsession_data);
			/* Save the modifications */
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("session_data", jsession_response.toString());
			editor.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Create a base empty session data JSON. Only one input allowed as an
	 * attribute of session data ("current_city")
	 */
	private static JSONObject createEmptySessionDataTemplate() {
		JSONObject jsession_response = null;
		try {
			jsession_response = new JSONObject();
			JSONObject jsession_data = new JSONObject();
			// Putting null removes the key in org.json, so the inner object starts empty until the
			// city is added.
			jsession_data.put("current_city",null);
			jsession_response.put("session_data", jsession_data);
		} catch (Exception e) {
			jsession_response = null;
		}
		return jsession_response;
	}
	/**
	 * Get the current logued user city location from session data. If not
	 * present , returns "My Location"
	 */
	public static String getCurrentCityLocationFromSessionData(Context mContext) {
		SharedPreferences preferences = mContext.getApplicationContext()
				.getSharedPreferences("CONFIG_PREFERENCES",
						Context.MODE_PRIVATE);
		try {
			String userSessionValue = preferences.getString(
					"session_data", null);
			JSONObject jsession_response = new JSONObject(userSessionValue);
			String currentCity = jsession_response.getJSONObject(
					"session_data").getString(
					"current_city");
			// A literal "null" string is treated like a missing city.
			if (currentCity == null || "null".equals(currentCity) || currentCity.length()==0) {
				return "My Location";
			}
			return currentCity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "My Location";
	}
}
