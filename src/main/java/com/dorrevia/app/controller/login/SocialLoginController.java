/*
 * Base for the provider-specific login delegates. It holds the Context, the LoginDelegate that
 * receives results, and an initialized flag that subclasses set in doLogin. The lifecycle hooks do
 * nothing here, so the hosting activity can forward every call while subclasses override only the
 * ones they need. Results reach the LoginDelegate as Bundles keyed by the constants below and by
 * the subclasses' own field names.
 */
package com.dorrevia.app.controller.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class SocialLoginController{
    /**
     * Shared Bundle keys. The Facebook delegate writes SOCIAL_TOKEN and SOCIAL_RAW_ERROR, and both
     * delegates write SOCIAL_RAW_RESULT.
     */
    public static final String SOCIAL_TOKEN = "SOCIAL_TOKEN";
    public static final String SOCIAL_REGISTER = "SOCIAL_REGISTER";
    public static final String SOCIAL_RAW_RESULT = "SOCIAL_RAW_RESULT";
    public static final String SOCIAL_RAW_ERROR = "SOCIAL_RAW_ERROR";
    
    public interface LoginDelegate{
    	
    	public static final int ACTIVITY_SIGNUP_COMPLETE = 809;
    	 
        void onLoginSuccess(String provider, Bundle userValues);
        void onRegisterSuccess(String provider, Bundle userValues);
        void onLoginFail(String provider, Bundle errors);
        void onLogout(String provider, Bundle errors);
    }


    protected LoginDelegate mDelegate;
    protected Context mContext;
    /**
     * Starts false. Subclasses set it in doLogin and use it to skip lifecycle work before a login
     * has begun.
     */
    private boolean initialized;

    protected static final String PROVIDER_NAME = "Social";
	
	public SocialLoginController(Context context) {
        mContext = context;
        initialized = false;
    }
	
	public void setInitialized(boolean init) {
        initialized = init;
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {};

    public void onStart() {};

    public void onStop() {};

    public void onDestroy() {};

    public void onActivityResult(int requestCode, int resultCode, Intent data) {};

    public void onSaveInstanceState(Bundle outState) {
    };
    
    public abstract void doLogin();
    public abstract void doRegister();
    public abstract void doLogout();
}
