/*
 * Sends sign-up requests for social logins, and an email update, to the backend, each as a POST
 * with the device id in the query string. Each method builds a fresh client, reads the user's
 * details from its arguments, logs the parameters and passes the reply to the caller's handler. An
 * exception raised while the request is built is only printed, so the handler then gets no
 * callback.
 */
package com.dorrevia.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 *  This helper class provides methods for doing request from the login flow.
 */
public class LoginDelegateRequestUtils {
	
    /**
     * Posts the Facebook profile and token to the sign-up endpoint; extra supplies seven user
     * fields.
     */
    public static void doFacebookLogin(Context mContext,String provider,Bundle extra,AsyncHttpResponseHandler mResponseHandler){
    	
    	try{
    		AsyncHttpClient client = new AsyncHttpClient();
			
			RequestParams params = new RequestParams();
			params.put("social_agent", "facebook");
			// Bundle.getString returns null for a missing key, so absent details raise no
			// exception here.
			params.put("email", extra.getString("email"));
			params.put("first_name", extra.getString("first_name"));
			params.put("last_name", extra.getString("last_name"));
			params.put("social_token", extra.getString("social_token"));
			params.put("social_expires", extra.getString("social_expires"));
			params.put("social_id", extra.getString("social_id"));
	        params.put("user_field_avatar", extra.getString("user_field_avatar"));	
			
	        LoggerUtils.logParamsFromRequest(params);
	        
	        // The path is joined to the host with no separator, so the host must end in a slash.
	        String url2Call = ServerHostUtils.getServerHost() + "api/accounts/signup/?device_id=" + DeviceUtils.getDeviceId(mContext);
	        
	        // The post is asynchronous, and the method returns before any reply reaches
	        // mResponseHandler.
	        client.post(url2Call, params, mResponseHandler);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		
    }
    
    /**
     * Sends the same request as the Facebook login with the agent google-oauth2, plus a fixed
     * Bearer token type.
     */
    public static void doGooglePlusLogin(Context mContext, String provider, Bundle extra, AsyncHttpResponseHandler mResponseHandler){
    	
    	try{
	    	AsyncHttpClient client = new AsyncHttpClient();
			
			RequestParams params = new RequestParams();
			params.put("social_agent", "google-oauth2");
			params.put("email", extra.getString("email"));
			params.put("first_name", extra.getString("first_name"));
			params.put("last_name", extra.getString("last_name"));
			params.put("social_token", extra.getString("social_token"));
			params.put("social_expires", extra.getString("social_expires"));
			params.put("social_id", extra.getString("social_id"));
	        params.put("user_field_avatar", extra.getString("user_field_avatar"));	
	        params.put("social_token_type", "Bearer");
	        LoggerUtils.logParamsFromRequest(params);
	        
	        // Builds the same sign-up URL as doFacebookLogin, inline.
	        client.post(ServerHostUtils.getServerHost() + "api/accounts/signup/?device_id=" + DeviceUtils.getDeviceId(mContext), params, mResponseHandler);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		
    }
    
    /**
     * Sends only the email, names, token and id; unlike the other providers, it sends no expiry or
     * avatar.
     */
    public static void doTwitterLogin(Context mContext, String provider,Bundle extra,AsyncHttpResponseHandler mResponseHandler){
    
		try{
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
	        params.put("social_agent", "twitter");
			params.put("email", extra.getString("email"));
			params.put("first_name", extra.getString("first_name"));
			params.put("last_name", extra.getString("last_name"));
			params.put("social_token", extra.getString("social_token"));
	        params.put("social_id", extra.getString("social_id"));	
	       
	        LoggerUtils.logParamsFromRequest(params);
	        
	        client.post(ServerHostUtils.getServerHost() + "api/accounts/signup/?device_id=" + DeviceUtils.getDeviceId(mContext), params, mResponseHandler);
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Updates the account's email through the edit-email endpoint and logs the URL before the
     * parameters.
     */
    public static void doTwitterPostLogin(Context mContext, String email,AsyncHttpResponseHandler mResponseHandler){
        
		try{
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
	        params.put("email", email);
			String url = ServerHostUtils.getServerHost() + "api/accounts/edit-email/?device_id=" + DeviceUtils.getDeviceId(mContext);
			Log.i("URL", url);
			LoggerUtils.logParamsFromRequest(params);
	        client.post(url, params, mResponseHandler);
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    
}
