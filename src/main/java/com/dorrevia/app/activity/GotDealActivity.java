/*
 * Shows a confirmation screen for the deal stored in TemporalPersistenceUtil.holdedDeal. onCreate
 * fills three text views from HTML string resources, and the first two are formatted with the
 * deal's business_name. onStart reports a view event that carries the deal id. Both steps read
 * holdedDeal, so it must be set before this activity starts. The close button finishes the screen,
 * while the my-deals button opens MyVouchersActivity and then finishes, so going back does not
 * return here.
 */
package com.dorrevia.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.dorrevia.app.MyVouchersActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.TemporalPersistenceUtil;

public class GotDealActivity extends Activity {

	public Tracker tracker;
	
	@Override
	public void onStart() {
		super.onStart();

		// This runs each time the activity becomes visible, so returning to this screen logs
		// another View event for the same deal.
		TemporalPersistenceUtil.initTracker(getApplicationContext());
		TemporalPersistenceUtil.trackEvent("Deal Voucher", "Vouchers", "View", TemporalPersistenceUtil.holdedDeal.id);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public TextView description1Field;
	public TextView description2Field;
	public TextView description3Field;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gotdeal_layout);
		
		// This must run before the setText calls below, because they use the fields it assigns.
		initComponents();
		
		// getString substitutes the business name into the resource's format argument, and
		// Html.fromHtml then renders any markup in the result.
		description1Field.setText(Html.fromHtml(this.getString(R.string.public_deal_description_1, TemporalPersistenceUtil.holdedDeal.business_name)));
		description2Field.setText(Html.fromHtml(this.getString(R.string.public_deal_description_2, TemporalPersistenceUtil.holdedDeal.business_name)));
		description3Field.setText(Html.fromHtml(this.getString(R.string.public_deal_description_3)));
	}
	
	private void initComponents() {
		description1Field = (TextView)findViewById(R.id.public_deal_description1_field);
		description2Field = (TextView)findViewById(R.id.public_deal_description2_field);
		description3Field = (TextView)findViewById(R.id.public_deal_description3_field);
	}
	
	public void onCloseClick(View v) {
		finish();
	}
	
	public void onMyDealsClick(View v) {
		NavigationUtil.startActivity(this, MyVouchersActivity.class);
		
		finish();
	}
}
