/*
 * Signs a user in with Facebook and turns the result into a Bundle for the LoginDelegate. doLogin
 * makes or restores the active Session and opens it. Every state change then reaches the single
 * SessionStatusCallback. While the session is open, that callback sends one batch of two Graph
 * requests: one for the user's profile and one for the profile picture. The picture request's
 * callback reports success or failure. The hosting activity must forward onCreate, onStart,
 * onStop, onActivityResult and onSaveInstanceState, and the hooks guarded by isInitialized do
 * nothing until doLogin has run once.
 */
package com.dorrevia.app.controller.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FbLoginDelegate extends SocialLoginController {

    /**
     * Passed as the provider argument of every delegate call. It hides the base class's protected
     * "Social" constant of the same name.
     */
    public static final String PROVIDER_NAME = "Fb";

    /**
     * Keys used in the Bundle handed to the delegate. The Google delegate uses the same key
     * strings, so receivers can read both providers alike.
     */
    public static final String ACCESS_TOKEN_FIELD = "social_token";
    public static final String EXPIRES_FIELD = "social_expires";
    public static final String EMAIL_FIELD = "email";
    public static final String FIRST_NAME_FIELD = "first_name";
    public static final String LAST_NAME_FIELD = "last_name";
    public static final String ID_FIELD = "social_id";
    public static final String SOCIAL_AGENT_FIELD = "social_agent";
    public static final String SOCIAL_AGENT_VALUE = "facebook";
    public static final String SOCIAL_AVATAR_URL = "user_field_avatar";

    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

    /**
     * Requested only when a session restored with a cached token is reopened. The later
     * openForRead in doLogin asks for no permissions.
     */
    public static final List<String> ALL_PERMISSIONS = Arrays.asList("email");

    /**
     * One instance is registered for the restored session, for both open requests and in onStart,
     * so removeCallback in onStop can remove it by identity.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Replaced with a new Bundle on every status change. The Graph callbacks write into the field,
     * not into a local copy, so they fill whatever bundle is current when they run.
     */
    private Bundle mReturnBundle;
    /**
     * Kept from onCreate for doLogin to pass to Session.restoreSession. It can be null on a first
     * launch.
     */
    private Bundle mSavedInstanceState;

    /**
     * Picks onRegisterSuccess instead of onLoginSuccess in the picture callback. It is set only by
     * doRegister.
     */
    private boolean registering = false;


    public FbLoginDelegate(Context context){
        super(context);
    }

    public void setLoginDelegate(LoginDelegate lDelegate) {
        mDelegate = lDelegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        if (isInitialized()) {
            Session session = Session.getActiveSession();
        }
    }

    @Override
    public void onStart() {
        if (isInitialized()) {
            // The callback is added to the active session only after doLogin has set one. Before
            // that, isInitialized is false and this is skipped.
            Session.getActiveSession().addCallback(statusCallback);
        }
    }

    @Override
    public void onStop() {
        if (isInitialized()) {
            Session.getActiveSession().removeCallback(statusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isInitialized()) {
            // Hands the login dialog's result to the SDK, which completes the open and then
            // invokes statusCallback.
            Session.getActiveSession().onActivityResult((Activity) mContext,
                    requestCode, resultCode, data);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Session session = Session.getActiveSession();
        // Stores the session in outState. After recreation, onCreate keeps that bundle for doLogin
        // to restore from.
        Session.saveSession(session, outState);
    }

    @Override
    public void doLogin() {
        Log.i("FBDelegate", "Do FBLogin");
        // Set first, so that onStart, onStop, onActivityResult and doLogout start acting on the
        // active session from now on.
        setInitialized(true);

        Session session = Session.getActiveSession();
        if (session == null) {

            if (mSavedInstanceState != null) {
                // A restored session comes back with statusCallback already attached.
                session = Session.restoreSession(((Activity) mContext), null, statusCallback, mSavedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder((Activity) mContext)
                        .setApplicationId("YOUR_FACEBOOK_APP_ID")
                        .build();
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened at
            // once with the email permission.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest((Activity) mContext)
                        .setPermissions(ALL_PERMISSIONS)
                        .setCallback(statusCallback));
            }
        }

        // A newly built session is in state CREATED, neither opened nor closed, so it goes here
        // and opens for read. An opened or closed session takes the else branch instead.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest((Activity) mContext)
                    .setCallback(statusCallback));
        } else {
            Log.i("FBDelegate", "Session active!");
            // The true argument allows the login UI to be shown if the session can't be opened
            // from cache.
            Session.openActiveSession(((Activity) mContext), true, statusCallback);
        }

    }

    public void doRegister() {
        Log.i("FBDelegate", "Do FBRegister");
        // The flag is set before doLogin so it is already true when the picture callback runs.
        registering = true;
        doLogin();
    }
    @Override
    public void doLogout() {
        if (isInitialized()) {
            // Dropping the bundle makes sure no fields from the last login reach a later callback.
            mReturnBundle = null;
            final Session session = Session.getActiveSession();
            if (!session.isClosed()) {
                // Clearing the token information also removes the cached token, so the next
                // doLogin won't find a CREATED_TOKEN_LOADED session.
                session.closeAndClearTokenInformation();
            }
        }
    }


    /**
     * Facebook Login Callback
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        /**
         * Every status change rebuilds mReturnBundle and, if there is no exception and the session
         * is open, sends a new pair of Graph requests.
         */
        @Override
        public void call(final Session session, SessionState state, Exception exception) {

            mReturnBundle = new Bundle();



            if (exception != null) {
                // On error the bundle holds only the exception message under SOCIAL_RAW_ERROR.
                mReturnBundle.putString(SOCIAL_RAW_ERROR, exception.getMessage());
                mDelegate.onLoginFail(PROVIDER_NAME, mReturnBundle);

            } else if (state.isOpened()) {
                // Put in before either request runs, so even a failure report carries the token.
                mReturnBundle.putString(SOCIAL_TOKEN, session.getAccessToken());
                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {

                            // callback after Graph API response with user object
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // A null user, for example from a failed profile request, leaves
                                // the bundle holding only SOCIAL_TOKEN.
                                if (user != null) {
                                    Log.i("USER", user.getInnerJSONObject().toString());
                                    mReturnBundle.putString(SOCIAL_AGENT_FIELD, SOCIAL_AGENT_VALUE);
                                    mReturnBundle.putString(EMAIL_FIELD, (String) user.asMap().get("email"));
                                    mReturnBundle.putString(FIRST_NAME_FIELD, user.getFirstName());
                                    mReturnBundle.putString(LAST_NAME_FIELD, user.getLastName());
                                    mReturnBundle.putString(ACCESS_TOKEN_FIELD, session.getAccessToken());
                                    // The expiry is stored as Date.toString text, not as epoch
                                    // milliseconds.
                                    mReturnBundle.putString(EXPIRES_FIELD, session.getExpirationDate().toString());
                                    mReturnBundle.putString(ID_FIELD, user.getId());
                                    mReturnBundle.putString(SOCIAL_RAW_RESULT, user.getInnerJSONObject().toString());


                                }
                            }
                        });

                Bundle params = new Bundle();
                params.putString("access_token", session.getAccessToken());
                // With redirect=false the Graph API answers with JSON holding data.url, instead of
                // redirecting to the image itself. That URL is read below.
                params.putString("redirect", "false");
                params.putString("width", "480");
                params.putString("height", "480");
                Request requestNew = new Request(session, "me/picture", params, HttpMethod.GET,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                GraphObject picture_info = response.getGraphObject();
                                JSONObject picture_data = null;
                                // A null graph object means the picture request failed, and the
                                // else branch reports that.
                                if (picture_info != null) {
                                    if (picture_info.getInnerJSONObject() != null) {
                                        String profile_picture_url = null;
                                        try {
                                            picture_data = picture_info.getInnerJSONObject().getJSONObject("data");
                                            profile_picture_url = picture_data.getString("url");
                                            mReturnBundle.putString(SOCIAL_AVATAR_URL, profile_picture_url);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    if(!registering) {
                                        mDelegate.onLoginSuccess(PROVIDER_NAME, mReturnBundle);
                                    }
                                    else{
                                        mDelegate.onRegisterSuccess(PROVIDER_NAME, mReturnBundle);
                                    }
                                } else {
                                    // The picture request failed, so the login is reported failed.
                                    mDelegate.onLoginFail(PROVIDER_NAME, mReturnBundle);
                                }
                            }
                        });

                // Both requests are sent in one asynchronous batch. Delegate calls come only from
                // the picture request's callback.
                Request.executeBatchAsync(Arrays.asList(request, requestNew));
            }
        }
    }

}
