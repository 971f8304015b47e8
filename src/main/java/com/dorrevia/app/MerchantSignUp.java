package com.dorrevia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Screen that only shows the merchant sign-up layout and inflates its options menu. Returning true
 * from onCreateOptionsMenu makes that menu display.
 */
public class MerchantSignUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_signup_layout);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.merchant_sign_up, menu);
		return true;
	}

}
