/*
 * Signs a user in with Google+ through a PlusClient and turns the result into a Bundle for the
 * LoginDelegate. onCreate builds the client and onStart connects it. Each successful connection,
 * whether started by onStart, doLogin or a resolved error, reaches onConnected, which runs
 * serializeAndReturnCurrentPerson. That method fetches an OAuth token and its lifetime on a
 * background thread, then builds the bundle on the main thread. A failed connection that has a
 * resolution starts the resolution activity, and onActivityResult reconnects when it returns
 * RESULT_OK. onCreate must run before any other method, because every other method uses
 * mPlusClient.
 */
package com.dorrevia.app.controller.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GPlusLoginDelegate extends SocialLoginController
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Hides the base class's "Social" constant. It is passed as provider in every delegate call.
	 */
	public static final String PROVIDER_NAME = "Gp";
    public static final String ACCESS_TOKEN_FIELD = "social_token";
    public static final String EXPIRES_FIELD = "social_expires";
    public static final String EMAIL_FIELD = "email";
    public static final String FIRSTNAME_FIELD = "first_name";
    public static final String LASTNAME_FIELD = "last_name";
    public static final String ID_FIELD = "social_id";
    public static final String SOCIAL_AGENT_FIELD = "social_agent";
    public static final String SOCIAL_AGENT_VALUE = "google-oauth2";
    public static final String SOCIAL_AVATAR_URL = "user_field_avatar";

	/**
	 * Used both to build the PlusClient and, joined with spaces after "oauth2:", as the scope
	 * string for GoogleAuthUtil.getToken.
	 */
	public static final String[] AUTH_SCOPES = new String[] {
		"https://www.googleapis.com/auth/plus.login",
		"https://www.googleapis.com/auth/userinfo.email",
        "https://www.googleapis.com/auth/developerssite"
	};

    /**
     * Built in onPostExecute when the current person is known. The loadPeople path reuses it, or
     * creates a new one if it is still null.
     */
    private Bundle mReturnBundle;
    /**
     * Picks onRegisterSuccess over onLoginSuccess in onPostExecute. It is set only by doRegister.
     */
    private boolean registering;


	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/* Client used to interact with Google APIs. */
	private PlusClient mPlusClient;

	/* Last connection result from onConnectionFailed callbacks. */
	private ConnectionResult mConnectionResult;


	public GPlusLoginDelegate(Context context){
				super(context);
	}
    
    public void setLoginDelegate(LoginDelegate lDelegate){
        mDelegate = lDelegate;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// GPlus callbacks
		mPlusClient = new PlusClient.Builder(mContext, this, this)
				.setScopes(AUTH_SCOPES)
				.build();
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {
		mPlusClient.connect();
	}

	@Override
	public void onStop() {
		mPlusClient.disconnect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(isInitialized()) {
			// Reconnects only if the user finished the resolution activity started in
			// onConnectionFailed. A cancelled resolution leaves the client disconnected.
			if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == Activity.RESULT_OK) {
				mConnectionResult = null;
				mPlusClient.connect();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void doLogin() {
        setInitialized(true);

        // An already connected client won't call onConnected again, so the person is serialized
        // directly. Otherwise connect leads to onConnected, which does it.
        if (!mPlusClient.isConnected()) {

                mPlusClient.connect();

        }else{
            serializeAndReturnCurrentPerson();
        }

	}

    private void serializeAndReturnCurrentPerson() {

        // getToken and the tokeninfo HTTP call block, so they run in doInBackground. The delegate
        // calls happen in onPostExecute on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {

                // Stays null if getToken throws, and onPostExecute then reports a failed login.
                String tok = null;
                try {
                    // The scope string becomes "oauth2:" followed by the three scopes separated by
                    // single spaces. getToken can throw, for example when user consent is needed,
                    // and that leaves tok null.
                    tok = GoogleAuthUtil.getToken(
                            mContext,
                            mPlusClient.getAccountName(),
                            "oauth2:" + TextUtils.join(" ", AUTH_SCOPES));


                    // Runs only if getToken returned without throwing. The result is kept in a
                    // field because doInBackground can return only the token.
                    expiresInSeconds = getExpiration(tok);


                } catch (final Exception transientEx) {
                    transientEx.printStackTrace();
                }

                return tok;
            }

            // Asks Google's tokeninfo endpoint about the token and reads its expires_in value. Any
            // I/O or parse failure gives 0. For example, a body of {"expires_in":3599} gives 3599.
            private long getExpiration(String tok) {

                long outVal = 0;
                StringBuffer mBuffer = null;
                URL url = null;
                HttpURLConnection con = null;
                BufferedReader reader = null;

                try {

                    mBuffer = new StringBuffer();

                    // The token is appended to the query string without URL encoding.
                    url = new URL("https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=" + tok);
                    con = (HttpURLConnection) url.openConnection();


                    reader = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        mBuffer.append(line);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The reader and connection are closed in finally, so they are released even
                    // when reading throws.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                }

                try {

                    // expires_in is read with getString and then parsed. A missing key or
                    // non-numeric text lands in the catch and keeps 0.
                    outVal = Long.parseLong(
                            new JSONObject(mBuffer.toString())
                                    .getString("expires_in"));


                } catch (Exception e) {
                    e.printStackTrace();
                }

                return outVal;
            }

            // Written in doInBackground and read in onPostExecute. AsyncTask makes writes done in
            // the background step visible in onPostExecute.
            private long expiresInSeconds;

            @Override
            protected void onPostExecute(String tok) {

                // No token: the sign-in failed.
                if (tok == null) {
                    mDelegate.onLoginFail(PROVIDER_NAME, new Bundle());
                    return;
                }

                Person currentPerson = null;

				 // When the client already has the current person, the full bundle is built here.
				 // Otherwise the person is loaded asynchronously below.
				 if(mPlusClient.getCurrentPerson() != null){
					 currentPerson = mPlusClient.getCurrentPerson();

					 JSONObject rawValues = new JSONObject();
				     // expiresInSeconds is added to the current time in milliseconds. With 0 the
				     // expiry equals now.
				     Date expiresDate = new Date(System.currentTimeMillis() + expiresInSeconds * 1000);
					 try {
						// A JSONException stops filling rawValues at the failing field. The bundle
						// below is still filled in full.
						rawValues.put(SOCIAL_AGENT_FIELD, SOCIAL_AGENT_VALUE);
						rawValues.put(EMAIL_FIELD, mPlusClient.getAccountName());
						rawValues.put(FIRSTNAME_FIELD, currentPerson.getName().getGivenName());
						rawValues.put(LASTNAME_FIELD, currentPerson.getName().getFamilyName());
						rawValues.put(ACCESS_TOKEN_FIELD, tok);
						rawValues.put(EXPIRES_FIELD, expiresDate.toString());
						rawValues.put(ID_FIELD, currentPerson.getId());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					 
	                mReturnBundle = new Bundle();
	                mReturnBundle.putString(SOCIAL_AGENT_FIELD, SOCIAL_AGENT_VALUE);
	                mReturnBundle.putString(EMAIL_FIELD, mPlusClient.getAccountName());
	                mReturnBundle.putString(FIRSTNAME_FIELD, currentPerson.getName().getGivenName());
	                mReturnBundle.putString(LASTNAME_FIELD, currentPerson.getName().getFamilyName());
	                mReturnBundle.putString(ACCESS_TOKEN_FIELD, tok);
	                mReturnBundle.putString(EXPIRES_FIELD, expiresDate.toString());
	                mReturnBundle.putString(ID_FIELD, currentPerson.getId());
	                mReturnBundle.putString(SOCIAL_RAW_RESULT, rawValues.toString());
	                
	                String profile_picture_url = null;
					String personPhotoUrl = currentPerson.getImage().getUrl();
					// Asks for a 480-pixel image when the URL carries the size parameter "?sz=50".
					// Any other URL is used unchanged.
					profile_picture_url = personPhotoUrl.replace("?sz=50", "?sz=480");
	                mReturnBundle.putString(SOCIAL_AVATAR_URL, profile_picture_url);
	                
	                if (!registering) {
	                    mDelegate.onLoginSuccess(PROVIDER_NAME, mReturnBundle);
	                } else {
	                    mDelegate.onRegisterSuccess(PROVIDER_NAME, mReturnBundle);
	                }

                }else {

					// This path adds only SOCIAL_RAW_RESULT, with the name, photo URL and account
					// email, and reports through onLoginSuccess.
					mPlusClient.loadPeople(new PlusClient.OnPeopleLoadedListener() {

						@Override
						public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
							// If the buffer is null or empty, the delegate gets no call from this
							// listener.
							if (personBuffer != null && personBuffer.getCount() > 0) {

								Person person = personBuffer.get(0);

								String personName = person.getDisplayName();
								String personPhotoUrl = person.getImage().getUrl();

								JSONObject rawValues = new JSONObject();
								try {
									rawValues.put("personName", personName);
									rawValues.put("personPhoto", personPhotoUrl);
									rawValues.put("personEmail", mPlusClient.getAccountName());
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (mReturnBundle == null) {
									mReturnBundle = new Bundle();
								}
								mReturnBundle.putString(SOCIAL_RAW_RESULT, rawValues.toString());

								mDelegate.onLoginSuccess(PROVIDER_NAME, mReturnBundle);
							}
							if (personBuffer != null) {
								// The buffer is closed whether or not a person was read from it.
								personBuffer.close();
							}
						}
					}, "me");
				}
            }

        };
        task.execute();
    }

	@Override
	public void doLogout() {
		if (mPlusClient.isConnected()) {
			// Clearing the default account means the next connection asks the user to pick an
			// account again. The client is then reconnected at once.
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
			mPlusClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs whether or not doLogin has been called, so the connect started in onStart also
		// reports to the delegate.
		serializeAndReturnCurrentPerson();
	}

	@Override
	public void onDisconnected() {
		Log.d(getClass().getName(), "disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		if (result.hasResolution())
			try {
				// The resolution activity returns through onActivityResult with
				// REQUEST_CODE_RESOLVE_ERR. If it can't be started, a plain reconnect is tried
				// instead.
				result.startResolutionForResult((Activity) mContext, REQUEST_CODE_RESOLVE_ERR);
			} catch (Exception e) {
				mPlusClient.connect();
            }

        // Kept even when the error has no resolution. onActivityResult clears it after a
        // successful resolution.
        mConnectionResult = result;
	}
	
	public void doRegister(){
        registering = true;
        doLogin();
    }
}
