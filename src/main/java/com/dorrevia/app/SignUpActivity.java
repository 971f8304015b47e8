/*
 * Registration screen that sends the typed details as a signup form and, on a reply whose "code"
 * is "API_SUCCESS", stores the whole reply as the user, sets RESULT_OK and finishes. It also
 * offers social sign-up. onCreate builds FbLoginDelegate, GPlusLoginDelegate and TTLoginDelegate
 * into static fields on DashboardActivity and registers this activity as their listener. A
 * delegate's success comes back through onLoginSuccess, which posts the provider data to the
 * server. A "TT" reply flagged random_email opens EmailInputActivity, whose result
 * onActivityResult posts again with the entered email. The delegates must exist before any
 * lifecycle or result callback runs, because those callbacks call them without null checks.
 */
package com.dorrevia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.EmailInputActivity;
import com.dorrevia.app.controller.login.FbLoginDelegate;
import com.dorrevia.app.controller.login.GPlusLoginDelegate;
import com.dorrevia.app.controller.login.SocialLoginController;
import com.dorrevia.app.controller.login.TTLoginDelegate;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.LoginDelegateRequestUtils;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.json.JSONObject;

public class SignUpActivity extends DorreViaActivity implements SocialLoginController.LoginDelegate {

	public static int mAction;
	
	private EditText nameField;
	private EditText lastNameField;
	private EditText birthDateField;
	private EditText genderField;
	private EditText emailField;
	private EditText phoneNumberField;
	private EditText passwordField;
	private EditText repasswordField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_layout);
		
		// Each assignment replaces whatever delegate the static field held, so every later call in
		// this class reaches the instance created here unless other code reassigns the field.
		DashboardActivity.mFbLoginDelegate = new FbLoginDelegate( this);
		DashboardActivity.mFbLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mFbLoginDelegate.setLoginDelegate(this);

		DashboardActivity.mGPlusLoginDelegate = new GPlusLoginDelegate( this);
		DashboardActivity.mGPlusLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mGPlusLoginDelegate.setLoginDelegate(this);
	
		DashboardActivity.mTTLoginDelegate = new TTLoginDelegate( this);
		DashboardActivity.mTTLoginDelegate.onCreate(savedInstanceState);
		DashboardActivity.mTTLoginDelegate.setLoginDelegate(this);
		
		initComponents();
		
		initActionBar();
	}
	
	
	/**
	 * Sets "Register" through setSupportTitle on the back-button bar layout, then turns off the
	 * action bar's own title display.
	 */
	protected void initActionBar() {
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Register");
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}


	@Override
	public void onBackActionClick() {
		finish();
	}
	
	
	/**
	 * Only the Fb and GPlus delegates get resume, pause and destroy calls; the TT delegate is
	 * reached only through activity results and doLogin.
	 */
	@Override
	public void onResume() {
		super.onResume();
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
	
	/**
	 * Every result goes to all three delegates whatever its request code, so each can pick out its
	 * own. Only the email screen's result, and only when it returned an Intent, is handled here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DashboardActivity.mFbLoginDelegate.onActivityResult(requestCode, resultCode, data);
		DashboardActivity.mGPlusLoginDelegate.onActivityResult(requestCode, resultCode, data);
		DashboardActivity.mTTLoginDelegate.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == EMAIL_INPUT_REQUEST_CODE && data != null) {
			// Posts the email from the "email" extra. Only an "API_SUCCESS" reply stores the user
			// and closes the screen; other codes, parse errors and transport failures leave the
			// user on this screen with no message.
			LoginDelegateRequestUtils.doTwitterPostLogin( this, data.getStringExtra("email"), new AsyncHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(String response) {
			    	try {
			    		JSONObject jresponse = new JSONObject(response);
			    		if (jresponse.getString("code").equals("API_SUCCESS")) {
			    			saveUserString( jresponse.toString());
			    			setResult( RESULT_OK);
			    			finish();
			    		}
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
			    }
			    
			    @Override
			    public void onFailure(Throwable e,
			            String response) {
			    	
			    }
			});
		}
	}
	
	// ================= USER DEFIENED ===================== 
	
	private void initComponents()
	{
		// The date is read once, when the fields are set up, and is the picker's starting date
		// every time it opens; Calendar.MONTH is zero-based, as DatePickerDialog expects.
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        
        nameField =(EditText) findViewById(R.id.signup_name_field);
        lastNameField =(EditText) findViewById(R.id.signup_lastname_field);
		birthDateField = (EditText) findViewById(R.id.signup_birthdate_field);
		birthDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	DatePickerDialog dDialog = new DatePickerDialog(SignUpActivity.this, new DatePickerDialog.OnDateSetListener() {
        		   	
        		   	// when dialog box is closed, below method will be called.
        			   @Override
        			   public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {                                      
        				   // The picker's month is zero-based, hence the +1: picking 5 March 1990
        				   // gives selectedMonth 2 and the text "3-5-1990 ", trailing space
        				   // included, which is sent as birth_date unchanged.
        				   birthDateField.setText((selectedMonth + 1) + "-" + selectedDay + "-" + selectedYear + " ");
        			   }
        		  }, year, month, day);
            	dDialog.show();
            }
        });
		genderField = (EditText) findViewById(R.id.signup_gender_field);
		genderField.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder( SignUpActivity.this);
				final String[] genderOptions ={"Male","Female","Rather not say"};
				
				builder.setTitle("Select").setItems( genderOptions, new DialogInterface.OnClickListener() {
					
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's index into genderOptions, so the field holds
						// the label itself, e.g. "Rather not say", and that label is sent as
						// gender.
						genderField.setText( genderOptions[ which]);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		emailField = (EditText) findViewById(R.id.sigup_mail_field);
		phoneNumberField = (EditText) findViewById(R.id.signup_phone_field);
		passwordField = (EditText) findViewById(R.id.signup_password_field);
		repasswordField = (EditText) findViewById(R.id.signup_repassword_field);
	}
	 
	// ====================== ON CLICK ======================
	 
	public void onSignUpClick(View view) {
	
		// The warning appears only when name, email, password and repeated password are all empty;
		// with any one of them filled, for example just the email, the form is sent and the
		// server's reply decides.
		if( nameField.getText().toString().equals("") &&
				 emailField.getText().toString().equals("") &&
				 passwordField.getText().toString().equals("") &&
				 repasswordField.getText().toString().equals("")) {
				 AlertDialog.Builder mBuilder = new AlertDialog.Builder( SignUpActivity.this);		   		
					mBuilder.setMessage("Incorrect Fields, Please check.")
					.setPositiveButton("Ok", null)
					.show();
		} else{
		// The loading dialog is dismissed in both response callbacks before anything else runs, so
		// it is gone before any follow-up dialog appears.
		final Dialog pDialog = DialogUtils.createLoadingMessage( this , "Please wait");
		pDialog.show();
		try
		{
			AsyncHttpClient client = new AsyncHttpClient();
			
			RequestParams params = new RequestParams();
			params.put("token", "");
			params.put("social_agent", "");
			params.put("email", emailField.getText().toString());
			params.put("full_name", nameField.getText().toString());
			params.put("last_name", lastNameField.getText().toString());
			params.put("birth_date", birthDateField.getText().toString());
			params.put("gender", genderField.getText().toString());
			params.put("phone", phoneNumberField.getText().toString());
			// Both password fields are sent as typed; no comparison of them happens in this
			// method.
			params.put("password1", passwordField.getText().toString());
			params.put("password2", repasswordField.getText().toString());
			
			// The device id goes in the query string, while the fields travel as form parameters
			// in the POST body.
			client.post( ServerHostUtils.getServerHost() + "api/accounts/signup/" + "?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {
				
				@Override
			    public void onSuccess(String response) {
			    	pDialog.dismiss();
			    	try {
						JSONObject jresponse = new JSONObject( response);
						Log.i("login-response",""+ response);
			    		
						// Only code "API_SUCCESS" counts as success, and the whole reply is stored
						// as the user. A reply without "code", or one that is not JSON, throws and
						// is caught below, which shows the failure dialog.
						if (jresponse.getString("code").equals("API_SUCCESS")){
							saveUserString( jresponse.toString());
							setResult( RESULT_OK);
							finish();
						}else{
							// A well-formed reply with any other code is taken as a field problem,
							// not a communication error, so it shows the same message as the
							// empty-form check.
							AlertDialog.Builder mBuilder = new AlertDialog.Builder( SignUpActivity.this);		   		
							mBuilder.setMessage("Incorrect Fields, Please check.")
							.setPositiveButton("Ok", null)
							.show();
				    	}
			    	} catch (Exception e) {
						e.printStackTrace();
						showFailureDialog();
					}
			    }
			    
			    @Override
			    public void onFailure(Throwable e,
			            String response) {
			    	// Reached for transport errors and error HTTP statuses, so the user sees the
			    	// communication-error message rather than the field message.
			    	pDialog.dismiss();
			    	Log.i("fail", "onFailure: "+response);
			    	showFailureDialog();		    		
			    }
			});
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	public void onFbRegisterClick(View view) {
		doFbLogin();
	}

	
	public void onGpRegisterClick(View view) {
		doGpLogin();
	}
	
	
	public void onTtRegister(View view) {
		doTtLogin();
	}
	
	/**
	 * This activity is set as listener again just before login, so the result reaches
	 * onLoginSuccess here even if the shared delegate's listener was changed after onCreate.
	 */
	private void doFbLogin() {
		DashboardActivity.mFbLoginDelegate.setLoginDelegate( this);
		DashboardActivity.mFbLoginDelegate.doLogin();
	}
	
	private void doTtLogin() {
		DashboardActivity.mTTLoginDelegate.setLoginDelegate( this);
		DashboardActivity.mTTLoginDelegate.doLogin();
	}
	
	private void doGpLogin() {
		DashboardActivity.mGPlusLoginDelegate.setLoginDelegate( this);
		DashboardActivity.mGPlusLoginDelegate.doLogin();
	}
	
	
	// ================= LOGIN DELEGATE ===================
	
	public void onLoginFail(String provider, Bundle extra) {
		
	}


	@Override
	public void onLoginSuccess(String provider, Bundle extra) {
		// Shared by the "Fb" and "Gp" paths: only "API_SUCCESS" stores the user and finishes; any
		// other code or an unparseable reply is just logged and the screen stays open with no
		// message.
		AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler () {
		    
		    @Override
		    public void onStart() {
		        // called before request is started
		    	Log.i( "info","onStart");
		    }
		    
		    @Override
		    public void onSuccess(String response) {
		    	try{
					JSONObject jresponse = new JSONObject( response);
					if ( jresponse.getString( "code").equals("API_SUCCESS")) {
						saveUserString( jresponse.toString());
		                setResult( RESULT_OK);
		                finish();
					}
				}catch( Exception e){
					e.printStackTrace();
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	Log.i( "info","onFailure");
		    }
		};
		
		// The provider string picks the request; a provider other than "Fb", "Gp" or "TT" sends
		// nothing.
		if( provider.equals("Fb"))
			LoginDelegateRequestUtils.doFacebookLogin( this, provider, extra, mAsyncHttpResponseHandler);
		else if( provider.equals("Gp"))
			LoginDelegateRequestUtils.doGooglePlusLogin( this, provider, extra, mAsyncHttpResponseHandler);
		else if( provider.equals("TT")) {
			
			AsyncHttpResponseHandler ttAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
			    
			    @Override
			    public void onStart() {
			        // called before request is started
			    }
			    
			    @Override
			    public void onSuccess(String response) {
			    	try {
			    		JSONObject jresponse = new JSONObject( response);
			    		if (jresponse.getString("code").equals("API_SUCCESS") ) {
			    			// When data.random_email is true the reply is not stored; the user is
			    			// asked for an email first. A reply without "data" or "random_email"
			    			// throws and is only logged.
			    			if ( jresponse.getJSONObject("data").getBoolean( "random_email")) {
			    				//Show input email alert
			    				startActivityForResult( new Intent( SignUpActivity.this, EmailInputActivity.class), EMAIL_INPUT_REQUEST_CODE);
			    				// The entered email is posted in onActivityResult
			    			} else {
			    				saveUserString( jresponse.toString());
			    				setResult( RESULT_OK);
			    	            finish();
			    			}
			    		}
			    	} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			    
			    @Override
			    public void onFailure(Throwable e, String response) {
			    }
			};
			
			LoginDelegateRequestUtils.doTwitterLogin( this, provider, extra, ttAsyncHttpResponseHandler);
		}
	}


	@Override
	public void onRegisterSuccess(String provider, Bundle extra) {
		
	}


	@Override
	public void onLogout(String provider, Bundle extra) {
		
	}
	
	// ================= OTHER METHODS ====================
	
	private void showFailureDialog() {
		// Used for transport failures and for signup replies that cannot be parsed or lack "code".
		AlertDialog.Builder mBuilder = new AlertDialog.Builder( this);		   		
		mBuilder.setMessage("There was an error in the comunication, please try again.")
		.setPositiveButton("Ok", null)
		.show();
	}
	
	
	/**
	 * Save errors are swallowed, so callers still set RESULT_OK and finish even when the user
	 * could not be stored.
	 */
	private void saveUserString( String rawUser) {
		try{
			UserUtils.saveUserFromResponseString( this, rawUser);
		}catch( Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Tags the EmailInputActivity launch so onActivityResult can tell its result from the ones
	 * meant only for the delegates.
	 */
	private static final int EMAIL_INPUT_REQUEST_CODE = 200;
}
