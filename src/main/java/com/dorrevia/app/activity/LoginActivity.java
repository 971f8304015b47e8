/*
 * Handles sign-in by email and password and through Facebook, Google+ and Twitter. Each path ends
 * with RESULT_OK once the server answers with code API_SUCCESS and the user JSON has been saved
 * through UserUtils. The social delegates are created in onCreate, stored in static fields on
 * DashboardActivity, and passed lifecycle and activity-result calls from here. When a delegate
 * reports success, onLoginSuccess posts its data to the server through LoginDelegateRequestUtils.
 * A Twitter login whose response sets random_email detours through EmailInputActivity, and
 * onActivityResult completes it with the typed address. A successful sign-up also closes this
 * screen.
 */
package com.dorrevia.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.SignUpActivity;
import com.dorrevia.app.controller.login.FbLoginDelegate;
import com.dorrevia.app.controller.login.GPlusLoginDelegate;
import com.dorrevia.app.controller.login.SocialLoginController;
import com.dorrevia.app.controller.login.TTLoginDelegate;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.LoginDelegateRequestUtils;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class LoginActivity extends DorreViaActivity implements SocialLoginController.LoginDelegate {

	private EditText usernameField;
	private EditText passwordField;
	
	/**
	 * Request code for EmailInputActivity; onActivityResult uses it to tell that result apart from
	 * other results.
	 */
	private final static int EMAIL_INPUT_REQUEST_CODE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		
		initComponents();
		initActionBar();
		
		// Login Social Delegates
		DashboardActivity.mFbLoginDelegate = new FbLoginDelegate(this);
		// Each delegate receives onCreate with the saved state and then this activity as its
		// listener, so its callbacks reach onLoginSuccess and the other LoginDelegate methods
		// below. Because the fields are static, each new LoginActivity replaces the delegates
		// created by the previous one.
		DashboardActivity.mFbLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mFbLoginDelegate.setLoginDelegate(this);
		
		DashboardActivity.mGPlusLoginDelegate = new GPlusLoginDelegate(this);
		DashboardActivity.mGPlusLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mGPlusLoginDelegate.setLoginDelegate(this);
		
		DashboardActivity.mTTLoginDelegate = new TTLoginDelegate(this);
		DashboardActivity.mTTLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mTTLoginDelegate.setLoginDelegate(this);
	}
	
	@Override
	public void onResume() {
      super.onResume();

      // Only the Facebook and Google+ delegates receive resume, pause and destroy calls. The
      // Twitter delegate gets onCreate and onActivityResult only.
      DashboardActivity.mFbLoginDelegate.onResume();
      DashboardActivity.mGPlusLoginDelegate.onResume();
   }
	
	@Override
	public void onPause() {
	      super.onPause();

	      DashboardActivity.mFbLoginDelegate.onPause();
	      DashboardActivity.mGPlusLoginDelegate.onPause();
	   }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
   	
        DashboardActivity.mFbLoginDelegate.onDestroy();
        DashboardActivity.mGPlusLoginDelegate.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Every result goes to all three delegates first, whatever its request code, so each
    	// delegate can pick out the results of its own login flow. The checks below then handle
    	// this screen's own request codes.
    	DashboardActivity.mFbLoginDelegate.onActivityResult(requestCode, resultCode, data);
        DashboardActivity.mGPlusLoginDelegate.onActivityResult(requestCode, resultCode, data);
        DashboardActivity.mTTLoginDelegate.onActivityResult(requestCode, resultCode, data);
        
        // Result from EmailInputActivity after a Twitter login flagged random_email. The typed
        // email completes that login. A cancelled input returns no Intent and posts nothing.
        if (requestCode == EMAIL_INPUT_REQUEST_CODE && data != null) {
        	// On API_SUCCESS the response is saved as the user and the screen closes with
        	// RESULT_OK. Any other code, a parse error or a network failure leaves the screen open
        	// without a message.
        	LoginDelegateRequestUtils.doTwitterPostLogin(this, data.getStringExtra("email"), new AsyncHttpResponseHandler() {

	            @Override
	            public void onSuccess(String content) {
	            	try {
	            		JSONObject jresponse = new JSONObject(content);
	            		if (jresponse.getString("code").equals("API_SUCCESS")) {
	            			saveUserString(jresponse.toString());
	            			LoginActivity.this.setResult(RESULT_OK);
	            			LoginActivity.this.finish();
	            		}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }

	            @Override
	            public void onFailure(Throwable error, String content) {
	            	
	            }
	        });
        	
        	return;
        } else if(requestCode == ACTIVITY_SIGNUP_COMPLETE) {
        	// The request code matches gotoSignup. A successful signup also closes the login screen.
        	if (resultCode == RESULT_OK) {
        		finish();
        	}
        }
   	}

	@Override
	public void onLogout(String provider, Bundle extra) {
		
	}

	/**
	 * Builds one response handler that the Facebook and Google+ paths share, then picks the server
	 * call by provider tag: "Fb", "Gp" or "TT". Twitter gets its own handler because a success may
	 * still need an email address. Any other tag sends no request.
	 */
	@Override
	public void onLoginSuccess(String provider, Bundle extra) {
		
		AsyncHttpResponseHandler mAsyncHttpResponseHandler;
			
		mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
			
            @Override
            public void onSuccess(String content) {
            	try {
    				 JSONObject jresponse = new JSONObject(content);
    				 // Only "API_SUCCESS" counts. Any other code, or a JSON error, shows the
    				 // failure dialog and the screen stays open.
    				 if (jresponse.getString("code").equals("API_SUCCESS")) {
    					 
    					 saveUserString(jresponse.toString());
    					 
    					 LoginActivity.this.setResult(RESULT_OK);
    					 LoginActivity.this.finish();
    				 } else {
    					 showFailureDialog();
    				 }
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    				showFailureDialog();
    			}
            	
            }
            
            @Override
            public void onStart() {
            	Log.i("info", "onStart");
            }

            @Override
            public void onFailure(Throwable error, String content) {
            	Log.i("info", "onFailure");
            	showFailureDialog();
            }
        };
		
        if(provider.equals("Fb")) {
        	LoginDelegateRequestUtils.doFacebookLogin(this, provider, extra, mAsyncHttpResponseHandler);	
        } else if(provider.equals("Gp")) {
        	LoginDelegateRequestUtils.doGooglePlusLogin(this, provider, extra, mAsyncHttpResponseHandler);	
        } else if (provider.equals("TT")) {
        	
        	AsyncHttpResponseHandler ttAsyncHttpResponseHandler;
        	// Unlike the shared handler, this one shows no dialog. A network failure, a code other
        	// than API_SUCCESS or a parse error leaves the screen unchanged.
        	ttAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

	            @Override
	            public void onStart() {
	                // called before request is started
	            }

	            @Override
	            public void onSuccess(String content) {
	            	
	            	try {
	    				 JSONObject jresponse = new JSONObject(content);
	    				 if (jresponse.getString("code").equals("API_SUCCESS")) {
	    					 
	    					 // Twitter gives no e-mail, so ask the user for one first
	    					 if (jresponse.getJSONObject("data").getBoolean("random_email")) {
	    						 // The user is not saved on this branch. The email-input result in
	    						 // onActivityResult posts the Twitter login again and saves that
	    						 // response.
	    						 LoginActivity.this.startActivityForResult(new Intent(LoginActivity.this, EmailInputActivity.class), EMAIL_INPUT_REQUEST_CODE);
	    					 } else {
	    						 saveUserString(jresponse.toString());
		    					 
		    					 LoginActivity.this.setResult(RESULT_OK);
		    					 LoginActivity.this.finish(); 
	    					 }
	    					 
	    				 }
	    				
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	            	
	            }

	            @Override
	            public void onFailure(Throwable error, String content) {

	            }
	        };
        	
        	LoginDelegateRequestUtils.doTwitterLogin(this, provider, extra, ttAsyncHttpResponseHandler);
    
        } 
	}

	@Override
	public void onLoginFail(String provider, Bundle extra) {
		
	}

	@Override
	public void onRegisterSuccess(String provider, Bundle extra) {
		
	}
	
	/**
	 * Installs the back-button action bar layout and then turns off the support action bar's own
	 * title display.
	 */
	@Override
	protected void initActionBar() {
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Log In");
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	private void initComponents() {
		usernameField = (EditText)findViewById(R.id.login_username_field);
		passwordField = (EditText)findViewById(R.id.login_password_field);
	}

	public void onLoginClick(View v) {
		doLogin();
	}
	
	public void onFbLoginClick(View v) {
		doFbLogin();
	}
	
	public void onGpLoginClick(View v) {
		doGpLogin();
	}
	
	public void onTtLoginClick(View v) {
		doTtLogin();
	}
	
	public void onSignUpClick(View v) {
		gotoSignup();
	}
	
	private void gotoSignup() {
		// The request code is the one checked in onActivityResult.
		NavigationUtil.startActivityForResult(this, SignUpActivity.class, ACTIVITY_SIGNUP_COMPLETE);
	}
	
	public void onForgotPasswordClick(View v) {
		gotoForgotPassword();
	}
	
	private void gotoForgotPassword() {
		NavigationUtil.startActivity(this, ForgotPassActivity.class);
	}
	
	/**
	 * Posts the typed email and password to the accounts login endpoint, with the device id in the
	 * query string. Both callbacks dismiss the loading dialog first. API_SUCCESS saves the user
	 * and finishes with RESULT_OK. Any other code shows the incorrect-credentials alert, and a
	 * network failure shows the communication error dialog. A JSON parse error only prints a stack
	 * trace and leaves the screen open.
	 */
	private void doLogin() {
		final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
		pDialog.show();
		
        try {
	        AsyncHttpClient client = new AsyncHttpClient();
	        RequestParams params = new RequestParams();
	        params.put("email", this.usernameField.getText().toString());
	        params.put("password", this.passwordField.getText().toString());
	        client.post(ServerHostUtils.getServerHost() + "api/accounts/login/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {
	
	            @Override
	            public void onSuccess(String content) {
	            	pDialog.dismiss();
	            	try {
	            		
	    				JSONObject jresponse = new JSONObject(content);
	   				 if (jresponse.getString("code").equals("API_SUCCESS")) {
	   					 
	   					 saveUserString(jresponse.toString());
	   					 
	   					 LoginActivity.this.setResult(RESULT_OK);
	   					 LoginActivity.this.finish();
	   				 } else {
	   					 AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
	   					 builder.setMessage("Incorrect Email or Password.")
	   						    .setPositiveButton("Ok", null).show();
	   				 }
	   				
	   			} catch (Exception e) {
	   				e.printStackTrace();
	   			}
	            }
	
	            @Override
	            public void onFailure(Throwable error, String content) {
	            	pDialog.dismiss();
	            	Log.i("fail", "onFailure: " + content);
	            	showFailureDialog();
	            }
	        });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void doFbLogin() {
		// The listener is registered again before each login because the delegate lives in a
		// static field. This keeps its callbacks pointed at the current activity.
		DashboardActivity.mFbLoginDelegate.setLoginDelegate(this);
		DashboardActivity.mFbLoginDelegate.doLogin();
	}
	
	private void doTtLogin() {
		DashboardActivity.mTTLoginDelegate.setLoginDelegate(this);
		DashboardActivity.mTTLoginDelegate.doLogin();
	}
	
	private void doGpLogin() {
		DashboardActivity.mGPlusLoginDelegate.setLoginDelegate(this);
		DashboardActivity.mGPlusLoginDelegate.doLogin();
	}
	
	/**
	 * Shown for network failures on any path and for social logins whose response is rejected or
	 * cannot be parsed.
	 */
	private void showFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("There was an error in the comunication, please try again.")
			   .setPositiveButton("Ok", null).show();
	}
	
	/**
	 * Saves the raw API response through UserUtils. A failure there is only printed, and the
	 * callers still finish with RESULT_OK.
	 */
	private void saveUserString(String rawUser) {
		try {
			UserUtils.saveUserFromResponseString(LoginActivity.this, rawUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
