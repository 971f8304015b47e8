package com.dorrevia.app;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * Disclaimer screen with a back-only action bar. It renders the HTML disclaimer title into the
 * public more-info layout and keeps no other state.
 */
public class MoreInfoPublicActivity extends DorreViaActivity {
	
	private TextView titleField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initActionBar(R.layout.general_backactionbarlogo_layout);
		
		setContentView(R.layout.moreinfo_public_layout);
		
		initComponents();
	}
	
	public void initComponents(){
		titleField = (TextView) findViewById(R.id.disclaimer_title_field);
		// The title resource is parsed as HTML, so markup inside it is displayed as styling.
		titleField.setText(Html.fromHtml(getString(R.string.disclaimer_title_text)));
	}

}
