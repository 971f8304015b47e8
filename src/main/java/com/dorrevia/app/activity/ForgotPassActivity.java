/*
 * Sends a password-reset request for a typed email and reports the result in dialogs. submitEmail
 * checks the text and only then calls doForgotPasswordRequest, which posts the email with the
 * device_id. The success dialog closes the screen when its OK is pressed. An error code gets an
 * incorrect-email message, while network failures or unreadable replies get a communication-error
 * message.
 */
package com.dorrevia.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.ServerHostUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgotPassActivity extends DorreViaActivity{

    private EditText emailField;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass_layout);

        initComponents();
        initActionBar();
    }

    /**
     * Replaces the default action bar with the back layout and hides the built-in title.
     */
    protected void initActionBar() {
        initActionBar(R.layout.general_backactionbar_layout);

        this.setSupportTitle("Forgot Password");

        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

    }
    private void initComponents() {
        emailField = (EditText) findViewById(R.id.forgotpass_email_field);
    }

    public void onForgotPasswordClick(View view) {
        // Validation happens in submitEmail, before any request is made.
        submitEmail(emailField.getText().toString());
    }

    private void doForgotPasswordRequest() {

        final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
        pDialog.show();

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();

            // The field is read again here; it holds the same text submitEmail checked, since the
            // request starts straight after the check.
            params.put("email", emailField.getText().toString());

            Log.i("Url Forgot Password", ServerHostUtils.getServerHost() + "api/accounts/forgot-password/?device_id=" + DeviceUtils.getDeviceId(this));
            // device_id goes in the query string and the email in the POST body.
            client.post(ServerHostUtils.getServerHost() + "api/accounts/forgot-password/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    pDialog.dismiss();
                    try {
                        JSONObject jresponse = new JSONObject(content);
                        Log.i("Response Url Forgot Password", jresponse.toString());
                        // Any code other than API_SUCCESS is reported as an incorrect email.
                        // Transport failures and unreadable replies get showFailureDialog instead.
                        if (jresponse.getString("code").equals("API_SUCCESS")) {

                            showDialogForExit();

                        } else {
                            new AlertDialog.Builder(ForgotPassActivity.this)
                                    .setMessage("Incorrect email.")
                                    .setPositiveButton("Ok", null)
                                    .show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that isn't JSON or has no "code" is treated like a network
                        // failure.
                        showFailureDialog();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    pDialog.dismiss();
                    Log.i("fail", "onFailure: " + content);
                    // Transport failures show the same communication-error dialog as unreadable
                    // replies.
                    showFailureDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitEmail(String mail){

        // Empty text and text failing the check below get the same message.
        if(mail.equals("")){
            new AlertDialog.Builder(this)
                    .setMessage("Enter a valid email address.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else  if(mail.contains(".") && mail.contains("@") ) {
            doForgotPasswordRequest();
        }  else{
            new AlertDialog.Builder(this)
                    .setMessage("Enter a valid email address.")
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }

    private void showDialogForExit(){
        // Pressing OK on the success dialog finishes the screen. The failure dialogs have no
        // listener and leave the user on the form to retry.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ForgotPassActivity.this.finish();
            }
        };
        new AlertDialog.Builder(this)
                .setMessage("We reset your password and we sent you an email, please check your inbox.")
                .setPositiveButton("Ok", dialogClickListener)
                .show();
    }
    private void showFailureDialog(){
        new AlertDialog.Builder(this)
                .setMessage("There was an error in the comunication, please try again.")
                .setPositiveButton("Ok", null)
                .show();
    }
}
