/*
 * Registration popup shown over DashboardActivity. It offers Google+ or Facebook sign-up, email
 * sign-up, sign-in for existing members, or closing. Creating the view builds fresh Facebook and
 * Google+ login delegates, stores them in DashboardActivity's static fields and registers this
 * popup as their callback. A successful social login posts the provider data to the backend. When
 * the response code is "API_SUCCESS", the popup saves the user, closes and refreshes the dashboard
 * into its logged-in state. The other login callbacks do nothing.
 */
package com.dorrevia.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dorrevia.app.R;
import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.controller.login.FbLoginDelegate;
import com.dorrevia.app.controller.login.GPlusLoginDelegate;
import com.dorrevia.app.controller.login.SocialLoginController;
import com.dorrevia.app.utils.LoginDelegateRequestUtils;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

public class RegisterPopupDialogFragment extends DialogFragment implements SocialLoginController.LoginDelegate
{
	/**
	 * Set by the one-argument constructor and set again in onAttach. A popup rebuilt through the
	 * empty constructor therefore still gets its activity.
	 */
	DashboardActivity mParentActivity = null;

	public RegisterPopupDialogFragment(DashboardActivity activity)
    {
        super();
        this.mParentActivity = activity;
    }

	/** Used by the framework when it rebuilds the popup, e.g. after a rotation. */
	public RegisterPopupDialogFragment()
	{
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the popup is attached to any activity other than
		// DashboardActivity.
		this.mParentActivity = (DashboardActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each view creation replaces both static delegates, so afterwards they are the ones bound
		// to this popup.
		DashboardActivity.mFbLoginDelegate = new FbLoginDelegate(this.mParentActivity);
        // The delegate's onCreate gets the saved state before this popup is registered as its
        // listener.
        DashboardActivity.mFbLoginDelegate.onCreate(savedInstanceState);
        DashboardActivity.mFbLoginDelegate.setLoginDelegate(this);
        
        DashboardActivity.mGPlusLoginDelegate = new GPlusLoginDelegate(this.mParentActivity);
        DashboardActivity.mGPlusLoginDelegate.onCreate(savedInstanceState);
        DashboardActivity.mGPlusLoginDelegate.setLoginDelegate(this);
		
		View rootView = inflater.inflate(
				R.layout.register_dialog_popup, container, false);	
		
		rootView.findViewById(R.id.btnClosePopup).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onPopupClose();
			}
		});
		
		rootView.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onPopupClose();
			}
		});
		
		
		rootView.findViewById(R.id.btnAlreadyMember).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onAlreadyMember(v);
			}
		});
		
		rootView.findViewById(R.id.btnRegisterGoogle).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				doGpLogin();
			}
		});
		
		rootView.findViewById(R.id.btnRegisterFacebook).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				doFbLogin();
			}
		});
		
		rootView.findViewById(R.id.btnEmailSignUp).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onEmailSignup(v);
			}
		});


		return rootView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // FEATURE_NO_TITLE removes the dialog's title bar. Window features must be requested
	    // before any content is set, which is why this precedes setContentView.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.register_dialog_popup);
	    return dialog;
	}
	
	public void onPopupClose(){
		dismiss();
		
	}
	
	public void onAlreadyMember(View v){
		
		// The popup closes first, then the activity's own sign-in flow runs.
		this.dismiss();
		
		mParentActivity.onSignInClick(v);
		
		
	}
	
	public void onEmailSignup(View v){
		
		this.dismiss();
		
		mParentActivity.onSignUpClick(v);
		
		
	}


	@Override
	public void onLoginSuccess(String loginProvider, Bundle data) {
		AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler(){
			@Override
            public void onStart() {
                // called before request is started
                Log.i("info", "onStart");
            }
 
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jresponse = new JSONObject(content);
					// Any other code is ignored without notice. A response without a "code" field
					// throws JSONException, which the catch below prints.
					if (jresponse.getString("code").equals("API_SUCCESS")) {
						
						// saveUserString catches its own exceptions, so a failed save still goes
						// on to dismiss and refresh the dashboard.
						saveUserString(jresponse.toString());
						
						RegisterPopupDialogFragment.this.dismiss();

						RegisterPopupDialogFragment.this.mParentActivity.prepareLoguedView();
						
						// These calls reach into the activity's fragment field and assume it is
						// present once login succeeds.
						RegisterPopupDialogFragment.this.mParentActivity.fragment.initList();
						RegisterPopupDialogFragment.this.mParentActivity.fragment.prepareDealViews();
						
						RegisterPopupDialogFragment.this.mParentActivity.trackDealList();
					}
				} catch (Exception e ) {
					e.printStackTrace();
				}
			}
 
			@Override
            public void onFailure(Throwable error, String content) {
                Log.i("info", "onFailure");
            }

		};
		
		// Only "Fb" and "Gp" send a request. Any other provider string builds the handler but
		// never uses it.
		if (loginProvider.equals("Fb")){
			 LoginDelegateRequestUtils.doFacebookLogin(mParentActivity, loginProvider, data, mAsyncHttpResponseHandler);
		 }else if (loginProvider.equals("Gp")){
			 LoginDelegateRequestUtils.doGooglePlusLogin(mParentActivity, loginProvider, data, mAsyncHttpResponseHandler);
		 }
	}

	@Override
	public void onRegisterSuccess(String loginProvider, Bundle data) { }

	@Override
	public void onLoginFail(String loginProvider, Bundle data) { }

	@Override
	public void onLogout(String loginProvider, Bundle data) { }
	
	
	private void doFbLogin(){
		// Registers this popup as the callback again right before starting login, in case the
		// static delegate's listener was changed since the view was created.
		DashboardActivity.mFbLoginDelegate.setLoginDelegate(this);
		DashboardActivity.mFbLoginDelegate.doLogin();
	}
	
	private void doGpLogin(){
		DashboardActivity.mGPlusLoginDelegate.setLoginDelegate(this);
		DashboardActivity.mGPlusLoginDelegate.doLogin();

	}
	
	private void saveUserString(String rawUser) {
		try {
			// Errors while saving are printed and swallowed here rather than passed to the
			// response handler.
			UserUtils.saveUserFromResponseString(mParentActivity, rawUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
