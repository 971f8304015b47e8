/*
 * Lets a logged-in user set a new password. The click handler checks the two fields locally and
 * then posts both to the backend's change-password endpoint with this device's id. On a success
 * answer it shows a toast and finishes with RESULT_OK; otherwise it shows an alert. A loading
 * dialog is shown for the length of the request.
 */
package com.dorrevia.app.experimental;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends a new password and its repeat to the backend for the logged-in user.
 */
public class ChangePasswordActivity extends DorreViaActivity {

	private EditText passwordField;
	private EditText repasswordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Change Password");

		passwordField = (EditText) findViewById(R.id.editprofile_newpassword_field);
		repasswordField = (EditText) findViewById(R.id.editprofile_renewpassword_field);
	}

	public void onChangePasswordClick(View v) {
		String password = passwordField.getText().toString();
		// An empty password and a mismatch give the same message. For example, "newpass1" and
		// "newpass2" stop here and no request is sent.
		if (password.length() == 0 || !password.equals(repasswordField.getText().toString())) {
			showMessage("The passwords don't match.");
			return;
		}

		final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
		RequestParams params = new RequestParams();
		params.put("password1", password);
		params.put("password2", repasswordField.getText().toString());
		// The backend identifies the session by the device id in the query string, not by anything
		// in the form body.
		new AsyncHttpClient().post(ServerHostUtils.getServerHost() + "api/accounts/change-password/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// Both callbacks dismiss the dialog first, so it closes whatever the outcome.
				pDialog.dismiss();
				try {
					// If the answer cannot be read, the exception is caught and control falls
					// through to the failure message below.
					if (HTTPRequestUtil.responseWasSuccess(content)) {
						Toast.makeText(ChangePasswordActivity.this, "Your password has been changed", Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showMessage("Your password could not be changed.");
			}

			@Override
			public void onFailure(Throwable error, String content) {
				pDialog.dismiss();
				showMessage("There was an error in the comunication, please try again.");
			}
		});
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Ok", null).show();
	}
}
