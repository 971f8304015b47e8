/*
 * Collects one email address and hands it back to the activity that launched this screen. OK
 * returns RESULT_OK with the text in the "email" extra, or RESULT_CANCELED when the field is
 * empty, then closes.
 */
package com.dorrevia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;

public class EmailInputActivity extends DorreViaActivity {

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_input_layout);

        initComponents();
        initActionBar();
    }

    @Override
    protected void initActionBar() {
        initActionBar(R.layout.general_actionbar_layout);

        this.setSupportTitle("Email");

        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    private void initComponents() {
        emailField = (EditText) findViewById(R.id.input_email_field);
    }

    public void onOkClick(View v) {

        // Only an empty string cancels. Any non-empty text, even one that is not an email, is
        // returned as OK.
        if(emailField.getText().toString().length() == 0) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent mResultIntent = new Intent();
            mResultIntent.putExtra("email", emailField.getText().toString());
            setResult(Activity.RESULT_OK, mResultIntent);
        }

        finish();
    }
}
