/*
 * Shows a contact form and posts its contents to the server's contact endpoint. onCreateView
 * pre-fills the name and email from the stored user and hides both rows when a user is logged in,
 * so only the message is typed. The accept button checks that the message is not empty and then
 * calls doContactRequest. That method shows a loading dialog and sends the form asynchronously.
 * Its callbacks dismiss the dialog and then show either a confirmation or, through
 * showFailureDialog, a retry prompt.
 */
package com.dorrevia.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrevia.app.R;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.LoggerUtils;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ContactFragment extends Fragment {
	
	/**
	 * The three form fields are kept as fields because the click listener and doContactRequest
	 * read them after onCreateView returns.
	 */
	private EditText nameField;
	private EditText emailField;
	private EditText messageField;
	
	@Override
	public View onCreateView(LayoutInflater lInflater, ViewGroup vContainer, Bundle savedInstanceState) {
		
		View rootView = lInflater.inflate(R.layout.contact_layout, null);
		
		nameField = (EditText) rootView.findViewById(R.id.contact_name_field);
		// Fields are filled even when their rows are hidden below, so a logged-in user's stored
		// name and email are still sent with the request.
		nameField.setText(UserUtils.getUserCompleteName(getActivity()));
		emailField = (EditText) rootView.findViewById(R.id.contact_email_field);
		emailField.setText(UserUtils.getUserField(getActivity(), "email"));
		messageField = (EditText) rootView.findViewById(R.id.contact_message_field);
		LinearLayout nameParentLayout = (LinearLayout) nameField.getParent();
		LinearLayout emailParentLayout = (LinearLayout) emailField.getParent();
		if(UserUtils.isLogued(getActivity())) {
			nameParentLayout.setVisibility(View.GONE);
			emailParentLayout.setVisibility(View.GONE);
		} else {
			nameParentLayout.setVisibility(View.VISIBLE);
			emailParentLayout.setVisibility(View.VISIBLE);
		}
		
		View acceptButton = rootView.findViewById(R.id.contact_acept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only an exactly empty message is rejected; a message of spaces passes and is
				// sent.
				if(messageField.getText().toString().equals(""))
					new AlertDialog.Builder(getActivity())
						.setMessage("The message field can't to be blank")
						.setPositiveButton("Ok", null)
						.show();
				else
					doContactRequest();
			}
		});
		
		return rootView;
	}
	
	/**
	 * The request carries the user's API id, the name, the email and the message as form
	 * parameters, plus the device id in the query string. For example, device id "abc" gives host
	 * + "api/misc/contact-us/?device_id=abc".
	 */
	private void doContactRequest() {
		final Dialog pDialog = DialogUtils.createLoadingMessage(getActivity(), "Please wait");
		pDialog.show();
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("user", UserUtils.getUserField(getActivity(), "user_field_api_id"));
			params.put("name", nameField.getText().toString());
			params.put("email_address", emailField.getText().toString());
			params.put("message", messageField.getText().toString());
			LoggerUtils.logParamsFromRequest(params);
	    	client.post(ServerHostUtils.getServerHost()+"api/misc/contact-us/?device_id=" + DeviceUtils.getDeviceId(getActivity()),
	    				params,
	    				new AsyncHttpResponseHandler() {
	    					
					    	@Override
					    	public void onSuccess(String content) {
					    		// The loading dialog is dismissed before the response is parsed,
					    		// so it closes whichever dialog follows.
					    		pDialog.dismiss();
					    		try {
					    			JSONObject jresponse = new JSONObject(content);
					    			Log.i("login-response", "" + content);
					    			// Confirmation appears only for code "API_SUCCESS". Any other
					    			// code, or JSON that fails to parse, shows the retry dialog.
					    			if(jresponse.getString("code").equals("API_SUCCESS")) {
					    				DialogUtils.createAlertMessage(getActivity(), "Your message has been sent!").show();
					    			} else {
					    				showFailureDialog();
					    			}
					    		} catch (Exception e) {
					            	e.printStackTrace();
					            	showFailureDialog();
					            }
	    			    	}

			    		
					    	@Override
					    	public void onFailure(Throwable error, String content) {
            					// A transport or HTTP failure ends the same way as a rejected
            					// response: dialog closed, retry prompt shown.
            					pDialog.dismiss();
            					Log.i("fail", "onFailure: " + content);
            					showFailureDialog();
					    	}
					    });
		} catch (Exception e) {
			// Only exceptions thrown while building or sending the request land here; the
			// callbacks handle their own.
			e.printStackTrace();
		}
	}
	
	private void showFailureDialog() {
		// Once the user has left this screen there is no activity to show it in.
		if (getActivity() == null) {
			return;
		}
		new AlertDialog.Builder(getActivity())
			.setMessage("There was an error in the comunication, please try again.")
			.setPositiveButton("Ok", null)
			.show();
	}
	
}
