/*
 * Signs a user in or up with Twitter and reports the outcome to the LoginDelegate set through
 * setLoginDelegate. doLogin runs on the calling thread: it fetches the access token, verifies the
 * user, packs name, id and token into a Bundle, and then calls the delegate's register or login
 * success, or its failure callback. doRegister only sets the register flag before calling doLogin.
 * The lifecycle hooks are empty because this flow keeps no activity state.
 */
package com.dorrevia.app.controller.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Twitter sign-in. Results go to mDelegate as a Bundle with the keys that
 * LoginDelegateRequestUtils.doTwitterLogin reads. Twitter gives no email, so none is sent.
 */
public class TTLoginDelegate extends SocialLoginController {

    public static final String PROVIDER_NAME = "TT";

    public static final String ACCESS_TOKEN_FIELD = "social_token";
    public static final String FIRST_NAME_FIELD = "first_name";
    public static final String LAST_NAME_FIELD = "last_name";
    public static final String ID_FIELD = "social_id";

    private boolean registering = false;

    public TTLoginDelegate(Context context) {
        super(context);
    }

    /**
     * Must be called before doLogin or doRegister, since both end by calling mDelegate.
     */
    public void setLoginDelegate(LoginDelegate lDelegate) {
        mDelegate = lDelegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void doLogin() {
        Log.i("TTDelegate", "Do TTLogin");
        // The flag is set before the network calls, so it stays true even when the login fails.
        setInitialized(true);
        Bundle returnBundle = new Bundle();
        try {
            Twitter twitter = new Twitter();
            String token = twitter.getOAuthAccessToken();
            User user = twitter.verifyCredentials();
            // The full name is split at its first space into first and last name.
            String[] names = user.getName().split(" ", 2);
            returnBundle.putString(FIRST_NAME_FIELD, names[0]);
            returnBundle.putString(LAST_NAME_FIELD, names.length > 1 ? names[1] : "");
            returnBundle.putString(ACCESS_TOKEN_FIELD, token);
            returnBundle.putString(ID_FIELD, String.valueOf(user.getId()));
            // The same token is stored under both ACCESS_TOKEN_FIELD and the inherited
            // SOCIAL_TOKEN key.
            returnBundle.putString(SOCIAL_TOKEN, token);
        } catch (TwitterException e) {
            // On failure the Bundle carries only the error message; no name, id or token fields
            // are added.
            returnBundle.putString(SOCIAL_RAW_ERROR, e.getMessage());
            mDelegate.onLoginFail(PROVIDER_NAME, returnBundle);
            return;
        }
        if (registering) {
            mDelegate.onRegisterSuccess(PROVIDER_NAME, returnBundle);
        } else {
            mDelegate.onLoginSuccess(PROVIDER_NAME, returnBundle);
        }
    }

    public void doRegister() {
        registering = true;
        doLogin();
    }

    @Override
    public void doLogout() {
        setInitialized(false);
    }
}
