package com.dorrevia.app;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.dorrevia.app.utils.TemporalPersistenceUtil;

/**
 * Shows the disclaimer for the deal stored in TemporalPersistenceUtil.holdedDeal, so that field
 * must be set before this screen starts. The deal's business name is inserted into HTML-formatted
 * string resources. Which text pair is shown depends on is_printed_only.
 */
public class MoreInfoExclusiveActivity extends DorreViaActivity {
	
	private TextView dynamicField;
	private TextView legalStuffField;
	private TextView titleField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initActionBar(R.layout.general_backactionbarlogo_layout);
		
		setContentView(R.layout.moreinfo_exclusive_layout);
		
		initComponents();
	}
	
	public void initComponents(){
		titleField = (TextView) findViewById(R.id.disclaimer_title_field);
		titleField.setText(Html.fromHtml(getString(R.string.disclaimer_title_text)));
		
		this.dynamicField = (TextView) findViewById(R.id.moreinfo_exlusive_dynamic_field);
		this.legalStuffField = (TextView) findViewById(R.id.moreinfo_exlusive_legal_field);		
		
		// A string comparison on the literal avoids calling a method on a null field. Any value
		// other than "true", including null, takes the no-print branch.
		if ("true".equals(TemporalPersistenceUtil.holdedDeal.is_printed_only)){
			dynamicField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_print_text, TemporalPersistenceUtil.holdedDeal.business_name)));
			// The legal text is set as plain text, unlike the dynamic field, which is parsed as
			// HTML.
			legalStuffField.setText(getString(R.string.exclusivedeal_content_print_legal_text));
		}
		else{
			dynamicField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_no_print_text, TemporalPersistenceUtil.holdedDeal.business_name)));			
			legalStuffField.setText(getString(R.string.exclusivedeal_content_no_print_legal_text));
		}
	}

}
